/*
 * Two mutable package statics, shared by every reader, starting at 2048 pixels each way.
 */
package com.mivorio.dev245803.app667242;

/**
 * The largest bitmap the GPU takes, read by MaxTextureSizeLinearLayout on its first hardware
 * accelerated draw. Until then a size every device supports is assumed.
 */
public class TextureLimits {
    static int maxBitmapWidth = 2048;
    static int maxBitmapHeight = 2048;
}
