/*
 * LinearLayout that records the canvas's maximum bitmap width and height into TextureLimits on its
 * first draw, then turns drawing off again.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; this flag makes the first draw reach the override.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // Runs after the first draw whatever the canvas; a software canvas on that pass leaves
        // TextureLimits unchanged.
        setWillNotDraw(true);
    }
}
