/*
 * Holds only the interface an adapter implements to give the text label for a list position.
 */
package de.mirezo.deliveries.ui;

/**
 * Fast scrolling through a RecyclerView. Only the adapter side exists so far: the label the
 * scroller's bubble shows for a position.
 */
public final class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
