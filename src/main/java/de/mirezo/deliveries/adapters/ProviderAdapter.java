/*
 * Feeds a RecyclerView list of delivery providers grouped into suggestions, favourites and all
 * providers, with optional section header rows and two fixed note rows at the end. reloadItems
 * builds the flat items list from the providers and filter fields plus Provider's partitions, and
 * every RecyclerView callback reads that list by position. Each ListItem is either a header bound
 * to SectionViewHolder or a provider row bound to ProviderViewHolder. A tap on a real provider row
 * goes to the listener, and the fast scroller gets a label per row from getSectionText.
 */
package de.mirezo.deliveries.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.mirezo.deliveries.ui.FastScroller;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.ui.TintingTextView;
import org.apache.commons.lang3.StringUtils;
import helpers.ResourceText;

import java.util.ArrayList;
import java.util.List;

public class ProviderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionIndexer {
    /**
     * View types: ListItem.type holds one of these, and onCreateViewHolder picks the layout by it.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_PROVIDER = 1;

    /**
     * Flat list of rows in display order. It is rebuilt only by reloadItems, which locks on it.
     */
    public final ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Passed to partitionProviders on the next reloadItems, so changing it alone does not refresh
     * the list.
     */
    public boolean showNative = true;

    public final ProviderListener listener;
    public final Provider provider;
    public final Context context;
    /**
     * Suggested providers, listed first. A null list yields no suggestion rows. Like filter, it is
     * read only when reloadItems runs.
     */
    public List<Provider> providers;
    /**
     * Display-name search text. Null or empty keeps every provider.
     */
    public String filter;

    public interface ProviderListener {
        void onProviderSwitched(Provider provider);
    }

    public final boolean includeHidden, includeDisabled;

    /**
     * Pseudo-providers shown as note rows under the provider list. They are never supported and
     * give no URL. The subclasses return a drawable id from getBackgroundColorId.
     */
    public abstract class ProviderDescription extends Provider {
        @Override
        public int getId() {
            return R.string.ProviderDescription;
        }

        @Override
        public int getTextColorId() {
            return android.R.color.black;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public String getUrl(final Delivery delivery, final int errorCount, final String proxy) {
            return null;
        }

        @Override
        public void onUrlDetected(final Delivery delivery, final String url) {
        }

        @Override
        public int getBackgroundColorId() {
            return android.R.color.transparent;
        }
    }

    /**
     * Note row whose open-in-app icon matches the end icon drawn on unsupported providers.
     */
    public class ProviderDescriptionNative extends ProviderDescription {
        @Override
        public int getStringId() {
            return R.string.ProviderSpinnerNotNativeNote;
        }

        @Override
        public int getBackgroundColorId() {
            return R.drawable.ic_open_in_app;
        }
    }

    /**
     * Note row whose captcha icon matches the end icon drawn on providers where isCainiao is true.
     */
    public class ProviderDescriptionCaptcha extends ProviderDescription {
        @Override
        public int getStringId() {
            return R.string.ProviderSpinnerCaptchaNote;
        }

        @Override
        public int getBackgroundColorId() {
            return R.drawable.ic_refresh_captcha;
        }
    }

    public ProviderAdapter(final Context context, final Provider provider, final boolean includeHidden, final boolean includeDisabled,
                           final ProviderListener listener) {
        this.context = context;
        this.provider = provider;
        this.includeHidden = includeHidden;
        this.includeDisabled = includeDisabled;
        this.listener = listener;
    }

    /**
     * Label for the fast scroller: the upper-cased first letter of the display name, prefixed by
     * the usage count when Provider.sortByUsage is set. For example, usage count 12 and name "dhl"
     * give "12 D". Headers, note rows and out-of-range positions give an empty string.
     */
    @Override
    public String getSectionText(final int pos) {
        if (pos != RecyclerView.NO_POSITION && pos < getItemCount()) {
            final Provider provider = getItem(pos).provider;
            if (provider != null && !(provider instanceof ProviderDescription)) {
                return Provider.sortByUsage
                        ? provider.usageCount + " " + provider.getDisplayName().substring(0, 1).toUpperCase()
                        : provider.getDisplayName().substring(0, 1).toUpperCase();
            }
        }
        return "";
    }

    /**
     * Returns null for NO_POSITION or a position past the end, so a caller holding a stale adapter
     * position gets null rather than an exception.
     */
    public ListItem getItem(final int position) {
        return position == RecyclerView.NO_POSITION || position >= items.size() ? null : items.get(position);
    }

    public void reloadItems() {
        synchronized (items) {
            // Index 0 of the partitions is used as favourites and index 1 as all available
            // providers.
            final List<List<Provider>> partitions = Provider.partitionProviders(Provider.getProviders(true), provider, includeHidden, includeDisabled, showNative);

            final List<Provider> suggestions = filterProviders(providers, filter);
            final boolean suggestions2 = suggestions.size() > 0;
            final List<Provider> favorites = filterProviders(partitions.get(0), filter);
            final boolean favorites2 = favorites.size() > 0;
            // With an empty filter, filterProviders returns its input, so the note rows below are
            // added to the partition list itself.
            final List<Provider> available = filterProviders(partitions.get(1), filter);
            // Note rows are appended after filtering, so they stay even when the filter matches
            // nothing.
            available.add(new ProviderDescriptionNative());
            available.add(new ProviderDescriptionCaptcha());
            // This is compared with 2 because the two note rows are always present, so only real
            // providers count. The sections flag below is true when suggestions and favourites
            // both have rows, false when both are empty, and otherwise follows this value. For
            // example, no suggestions, 3 favourites and 5 real providers give headers, while 3
            // favourites with only the note rows give none.
            final boolean available2 = available.size() > 2;
            // section headers are only shown when more than one section has entries
            final boolean sections = suggestions2 != favorites2 ? available2 : suggestions2;

            // The list is cleared and refilled in one locked block and announced with a single
            // notifyDataSetChanged after the last row is added.
            items.clear();

            // Each header goes directly before its group, and only when that group has entries and
            // sections is set.
            if (suggestions2 && sections) {
                items.add(new ListItem(TYPE_SECTION, null, ResourceText.getString(R.string.Suggestions)));
            }
            for (Provider provider : suggestions) {
                items.add(new ListItem(TYPE_PROVIDER, provider, null));
            }

            if (favorites2 && sections) {
                items.add(new ListItem(TYPE_SECTION, null, ResourceText.getString(R.string.Favorites)));
            }
            for (Provider provider : favorites) {
                items.add(new ListItem(TYPE_PROVIDER, provider, null));
            }

            if (available2 && sections) {
                items.add(new ListItem(TYPE_SECTION, null, ResourceText.getString(R.string.AllF)));
            }
            for (Provider provider : available) {
                items.add(new ListItem(TYPE_PROVIDER, provider, null));
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Ranks display names that start with the filter (ignoring case) before names that only
     * contain it, keeps input order within each rank, and drops the rest. For example, filter "ex"
     * over "DPD Express", "Exel" yields "Exel", "DPD Express". A null list gives a new empty list;
     * an empty filter gives the input list itself.
     */
    public final List<Provider> filterProviders(List<Provider> providers, final String filter) {
        if (providers == null) {
            return new ArrayList<>();
        }
        if (StringUtils.isEmpty(filter)) {
            return providers;
        }

        final List<Provider> primaryFiltered = new ArrayList<>();
        final List<Provider> secondaryFiltered = new ArrayList<>();
        for (Provider provider : providers) {
            if (StringUtils.startsWithIgnoreCase(provider.getDisplayName(), filter)) {
                primaryFiltered.add(provider);
            } else if (StringUtils.containsIgnoreCase(provider.getDisplayName(), filter)) {
                secondaryFiltered.add(provider);
            }
        }

        final List<Provider> filteredProviders = new ArrayList<>(primaryFiltered.size() + secondaryFiltered.size());
        filteredProviders.addAll(primaryFiltered);
        filteredProviders.addAll(secondaryFiltered);

        return filteredProviders;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Unknown view types get null; only the two TYPE constants are ever stored in items.
        switch (viewType) {
            case TYPE_SECTION:
                return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_section, parent, false));
            case TYPE_PROVIDER:
                return new ProviderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_provider, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ListItem item = getItem(position);

        switch (item.type) {
            case TYPE_SECTION:
                ((SectionViewHolder) holder).titleView.setText(item.title);
                break;

            case TYPE_PROVIDER:
                final ProviderViewHolder providerHolder = (ProviderViewHolder) holder;
                final Provider provider = item.provider;

                // Holders are reused across note rows and provider rows, so each branch resets
                // clickability, icon visibility, typeface and compound drawables instead of
                // relying on earlier state.
                if (provider instanceof ProviderDescription) {
                    providerHolder.container.setClickable(false);
                    providerHolder.icon.setVisibility(View.GONE);
                    providerHolder.nameView.setTypeface(null, Typeface.NORMAL);
                    providerHolder.nameView.setText(provider.getStringId());
                    // For note rows, getBackgroundColorId holds a drawable id, drawn at the start
                    // of the text.
                    providerHolder.nameView.setTintedDrawables(ResourceText.getDrawable(context, ((ProviderDescription) provider).getBackgroundColorId(), false), null, null, null);
                } else {
                    providerHolder.container.setClickable(true);
                    // SRC_IN keeps the icon's shape and paints it in the provider's background
                    // color.
                    providerHolder.icon.setColorFilter(provider.getBackgroundColor(), PorterDuff.Mode.SRC_IN);
                    providerHolder.icon.setVisibility(View.VISIBLE);

                    Drawable iconEnd = null;
                    // The unsupported check comes first, so the captcha icon shows only for
                    // supported providers where isCainiao is true. Passing null for the other
                    // sides clears any start drawable left by a note row.
                    if (!provider.isSupported()) {
                        iconEnd = ResourceText.getDrawable(context, R.drawable.ic_open_in_app, false);
                    } else if (provider.isCainiao()) {
                        iconEnd = ResourceText.getDrawable(context, R.drawable.ic_refresh_captcha, false);
                    }

                    providerHolder.nameView.setTypeface(null, Typeface.BOLD);
                    providerHolder.nameView.setText(provider.getDisplayName());
                    providerHolder.nameView.setTintedDrawables(null, null, iconEnd, null);
                }
                break;
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;

        public SectionViewHolder(final View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvSection);
        }
    }

    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final ImageView icon;
        public final TintingTextView nameView;

        public ProviderViewHolder(final View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.llProvider);
            icon = itemView.findViewById(R.id.vProvider);
            nameView = itemView.findViewById(R.id.txtProvider);

            // The row is looked up at tap time because the holder's position changes as rows are
            // reused. A stale position gives null, and then no callback is made. Note rows ignore
            // taps because binding sets them unclickable.
            container.setOnClickListener(v -> {
                final ListItem item = getItem(getAdapterPosition());
                final Provider provider = item == null ? null : item.provider;
                if (provider != null) {
                    listener.onProviderSwitched(provider);
                }
            });
        }
    }

    /**
     * Section rows carry only a title and provider rows only a provider; the other field is null.
     */
    public class ListItem {
        public final int type;
        public final Provider provider;
        public final String title;

        public ListItem(int type, Provider provider, String title) {
            this.type = type;
            this.provider = provider;
            this.title = title;
        }
    }
}
