/*
 * Touch handling can be switched off: when pagingEnabled is false, both overrides return false
 * without calling the superclass, so swipes are neither intercepted nor handled and the current
 * page stays put.
 */
package de.mirezo.deliveries.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This custom view pager allows to disable paging by calling
 * {@link #setPagingEnabled(boolean)}.
 */
public class DisablingViewPager extends ViewPager {
    /**
     * Paging starts enabled, so the pager acts as a normal ViewPager until it is turned off.
     */
    private boolean pagingEnabled = true;

    public DisablingViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(final boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
