package se.obvonia.android.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that, once it has a click listener, takes every touch over its children (the small
 * map) as a click of its own.
 */
public class ToutchableFrameLayout extends FrameLayout {

    public ToutchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return hasOnClickListeners();
    }
}
