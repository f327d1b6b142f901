/*
 * A floating action button that hides when a list is scrolled toward later items and shows again
 * when it is scrolled back. onListScrolled has to be called from the list's scroll callback, and
 * it keeps the last first-visible index and the top offset of that child between calls. Small
 * moves inside the same item are ignored unless they go past a threshold taken from a dimension
 * resource. When animationsDisabled is set, show and hide do nothing.
 */
package de.mirezo.deliveries.ui;

import android.content.Context;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.AbsListView;

import de.mirezo.deliveries.R;

public class AnimatedFloatingActionButton extends FloatingActionButton {
    private int scrollThreshold, lastScrollOffset, lastFirstVisible;
    public boolean animationsDisabled;

    public AnimatedFloatingActionButton(final Context context) {
        super(context);
        readScrollThreshold(context);
    }

    public AnimatedFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readScrollThreshold(context);
    }

    public AnimatedFloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readScrollThreshold(context);
    }

    private void readScrollThreshold(final Context context) {
        scrollThreshold = context.getResources().getDimensionPixelOffset(R.dimen.fabScrollThreshold);
    }

    @Override
    public final void show() {
        if (!animationsDisabled) super.show();
    }

    public final void onListScrolled(final AbsListView view, final int firstVisibleItem,
                               final int visibleItemCount) {
        // An empty list gives no offset to compare, so nothing changes.
        if (visibleItemCount == 0) return;
        if (firstVisibleItem == lastFirstVisible) {
            final int newOffset = getScrollOffset(view);
            if (Math.abs(lastScrollOffset - newOffset) > scrollThreshold) {
                // With a threshold of 20, going from offset 0 to -50 hides the button (difference
                // 50, and 0 is greater than -50); going back from -50 to -10 shows it.
                if (lastScrollOffset > newOffset) {
                    hide();
                } else {
                    show();
                }
            }
            // The offset is saved even below the threshold, so a slow scroll made of small steps
            // never toggles the button.
            lastScrollOffset = newOffset;
        } else {
            // The first visible item changed, so the direction alone decides: a higher index hides
            // the button and a lower one shows it.
            if (firstVisibleItem > lastFirstVisible) {
                hide();
            } else {
                show();
            }
            lastScrollOffset = getScrollOffset(view);
            lastFirstVisible = firstVisibleItem;
        }
    }

    private static int getScrollOffset(final AbsListView view) {
        // Returns 0 when there is no view or no child, which counts as being at the top.
        return (view != null && view.getChildAt(0) != null) ? view.getChildAt(0).getTop() : 0;
    }

    @Override
    public final void hide() {
        if (!animationsDisabled) super.hide();
    }
}
