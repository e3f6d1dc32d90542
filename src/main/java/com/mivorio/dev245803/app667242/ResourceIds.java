/*
 * Aliases R.styleable.ScrimInsetsFrameLayout as ResourceIds.Styleable.ScrimInsetsFrameLayout; both
 * names refer to one array object.
 */
package com.mivorio.dev245803.app667242;

/** Resource ids under the names the custom views read them by. */
final class ResourceIds {
    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
