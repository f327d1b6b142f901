/*
 * TextView that tints each compound drawable given to setTintedDrawables with its current text
 * colour, then places it at start, top, end or bottom, following the layout direction.
 */
package de.mirezo.deliveries.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose compound drawables take the colour of its text.
 */
public class TintingTextView extends TextView {

    public TintingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the drawables at start, top, end and bottom (null for none), each tinted with the
     * current text colour.
     */
    public void setTintedDrawables(final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(tint(start), tint(top), tint(end), tint(bottom));
    }

    private Drawable tint(final Drawable drawable) {
        if (drawable == null) return null;
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource drawable.
        final Drawable tinted = drawable.mutate();
        tinted.setTint(getCurrentTextColor());
        return tinted;
    }
}
