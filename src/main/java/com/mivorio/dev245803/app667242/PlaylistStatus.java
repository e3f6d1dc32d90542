/*
 * Values travel by name(), so renaming or removing a constant turns names already stored or
 * broadcast into ones that valueOf rejects.
 */
package com.mivorio.dev245803.app667242;

/**
 * Where a playlist manager's last job stands. Persisted by name() in the manager's preferences and
 * broadcast as the STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
