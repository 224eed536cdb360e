/*
 * A ScrollView that reports each scroll offset change to an optional VIScrollViewListener and
 * stops taking touches while disabled.
 */
package com.norsano.livecams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VIScrollView extends ScrollView {

    /**
     * Null means no listener, and onScrollChanged then does only the base scroll work.
     */
    private VIScrollViewListener scrollViewListener = null;

    public VIScrollView(Context context) {
        super(context);
    }

    public VIScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VIScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(VIScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // When disabled, returning false for ACTION_DOWN means the view does not claim the
                // gesture, so the rest of that gesture's events are not sent to it.
                if (isEnabled()) {
                    result = super.onTouchEvent(ev);
                } else {
                    result = isEnabled();
                }
                break;
            }
            default: {
                result = super.onTouchEvent(ev);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        // A disabled view never intercepts, which leaves touch events to its children.
        if (!isEnabled()) {
            result = false;
        } else {
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

}
