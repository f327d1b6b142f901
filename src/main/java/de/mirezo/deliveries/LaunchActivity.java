/*
 * Main screen built on a two-page pager: page 0 lists every saved delivery and page 1 shows the
 * one that was tapped. showDetails fills page 1 and is the only place that turns paging on; back
 * turns it off again. Every refresh goes through refresh, which runs a RefreshTask over a query
 * and rereads both pages from the database when the task ends; the captcha broadcast triggers the
 * same reload. The add dialog keeps its views and the chosen provider in fields shared by
 * onProviderSwitched, readFields and addDelivery, so these fields always belong to the most
 * recently opened dialog.
 */
package de.mirezo.deliveries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import org.json.JSONException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import crash.CrashReporter;

import database.Database;

import de.mirezo.deliveries.adapters.ProviderAdapter;
import de.mirezo.deliveries.data.AccountStore;
import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.data.Category;
import de.mirezo.deliveries.data.EbayAccount;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.helpers.DeliveryView;
import de.mirezo.deliveries.providers.Amazon;
import de.mirezo.deliveries.providers.Ebay;
import de.mirezo.deliveries.service.RefreshService;
import de.mirezo.deliveries.tasks.RefreshTask;
import de.mirezo.deliveries.ui.AnimatedFloatingActionButton;
import de.mirezo.deliveries.ui.CustomTabsURLSpan;
import de.mirezo.deliveries.ui.DisablingViewPager;
import de.mirezo.deliveries.ui.ListView;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.SecretUtils;
import helpers.TextUtils;

import model.ModelValues;

import sql.Criterion;
import sql.Query;

import storage.DeliveryDetailStore;
import storage.DeliveryStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import tracking.QueryParams;

import util.Broadcasts;

/**
 * The launcher: the saved deliveries, and on a second page the details of the chosen one; adds
 * deliveries and refreshes one or all active ones.
 */
public class LaunchActivity extends AppCompatActivity implements ProviderAdapter.ProviderListener {

    /**
     * Current item 1 means the details page is open; swiping is switched with setPagingEnabled.
     */
    private DisablingViewPager pager;
    private ProgressBar refreshProgress;
    private ListView list, statusList;
    private TextView empty, detailsTitle;
    private Button openWebsite;
    /**
     * Set by showDetails before page 1 is shown, and read only while page 1 is current, by the
     * refresh menu and by reloadDetails.
     */
    private Delivery shown;

    // The open add dialog: the chosen provider and the views its choice changes.
    private Provider chosen;
    private EditText trackingText;
    private TextView providerNote;
    private LinearLayout extraFields;
    /**
     * Both stay null unless the chosen provider asks for an order id; addDelivery decides from
     * loginText being non-null whether to add an account.
     */
    private EditText loginText, tokenText;
    // The delivery that the typed or pasted text gives; its fields prefill the provider's inputs.
    private Delivery detected;
    // A delivery refreshed after a carrier captcha reloads the list and the shown details.
    private final BroadcastReceiver captchaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Receivers registered with registerReceiver run on the main thread, so views can be
            // updated here directly.
            reloadList();
            reloadDetails();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        refreshProgress = findViewById(R.id.refreshProgress);
        pager = findViewById(R.id.pager);
        // Both pages are inflated once and kept; the adapter only attaches and detaches these same
        // views, so the widgets found below stay valid.
        final View[] pages = {getLayoutInflater().inflate(R.layout.page_list, pager, false),
                getLayoutInflater().inflate(R.layout.page_details, pager, false)};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                // A page is identified by its own view, which instantiateItem returns as the key
                // object.
                return view == object;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, final int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(final ViewGroup container, final int position, final Object object) {
                // Removing only detaches the view; the same page is attached again by the next
                // instantiateItem.
                container.removeView((View) object);
            }
        });
        // Paging stays off until a delivery is chosen.
        pager.setPagingEnabled(false);

        list = pages[0].findViewById(R.id.list);
        empty = pages[0].findViewById(R.id.empty);
        final AnimatedFloatingActionButton fab = pages[0].findViewById(R.id.fab);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Only onScroll is used: the button reacts to the first visible row and the number
                // of visible rows.
                fab.onListScrolled(view, firstVisibleItem, visibleItemCount);
            }
        });
        // Rows hold the Delivery objects given to reloadList's adapter, so the cast holds.
        list.setOnItemClickListener((parent, view, position, id) -> showDetails((Delivery) parent.getItemAtPosition(position)));
        fab.setOnClickListener(v -> showAddDialog());

        detailsTitle = pages[1].findViewById(R.id.detailsTitle);
        statusList = pages[1].findViewById(R.id.statusList);
        openWebsite = pages[1].findViewById(R.id.openWebsite);

        // Starts the background refresh unless its next alarm is already armed.
        RefreshService.refreshNow(getApplicationContext(), false);
        // Registered in onCreate and unregistered in onDestroy, so captcha refreshes that finish
        // while the activity exists reload it.
        registerReceiver(captchaReceiver, new IntentFilter(Broadcasts.CAPTCHA_REFRESH_COMPLETED));
        reloadList();
        // The launch intent is checked too, not only later ones, so starting the activity with the
        // refresh-all action refreshes at once.
        handle(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(captchaReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(final Intent intent) {
        // Any other action, or none, is ignored; calling equals on the literal also copes with a
        // null action.
        if ("de.mirezo.deliveries.REFRESH_ALL".equals(intent.getAction())) refreshAll();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // On the details page the shown delivery is refreshed, on the list every active one.
        menu.add(R.string.menu_refresh).setOnMenuItemClickListener(item -> {
            // shown is never null here, because only showDetails moves the pager to page 1, and it
            // sets shown first.
            if (pager.getCurrentItem() == 1) refresh(Delivery.ID.eq(shown.getId()), false);
            else refreshAll();
            return true;
        });
        menu.add(R.string.menu_settings).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // From the details page, back returns to the list and turns swiping off again; from the
        // list, it leaves the activity as usual.
        if (pager.getCurrentItem() == 1) {
            pager.setCurrentItem(0);
            pager.setPagingEnabled(false);
        } else {
            super.onBackPressed();
        }
    }

    private void refreshAll() {
        // Selects every delivery whose DO_SYNC flag is set, the flag that addDelivery sets on each
        // new delivery.
        refresh(Delivery.DO_SYNC.eq(true), true);
    }

    /**
     * Refreshes the deliveries matching rows in the background; the list and the shown details
     * reload when it ends.
     */
    private void refresh(final Criterion rows, final boolean full) {
        // The bar is hidden again only in onRefreshFinished.
        refreshProgress.setVisibility(View.VISIBLE);
        // The listener supplies the rows to refresh and ignores the per-result callbacks. The
        // screen updates only by rereading the database when the task ends.
        new RefreshTask(this, full, false, new RefreshTask.Listener() {
            @Override
            public Query createRefreshQuery() {
                // Wraps the caller's criterion in a DeliveryStore query.
                return DeliveryStore.query(rows);
            }

            @Override
            public void onRefreshFinished(final Context context) {
                refreshProgress.setVisibility(View.GONE);
                // Both pages are rebuilt from stored rows, not from data passed back by the task.
                reloadList();
                reloadDetails();
            }

            @Override
            public void onDataLoaded(final boolean isRefresh, final Object data) {
            }

            @Override
            public void onDataError(final boolean isRefresh, final String errorMessage) {
            }
        }).execute();
    }

    /**
     * The shown delivery read again, if its details page is open.
     */
    private void reloadDetails() {
        // Rereads the delivery by id, so the page shows what the refresh stored. showDetails also
        // rebuilds the list and keeps page 1 selected.
        if (pager.getCurrentItem() == 1) showDetails(Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(shown.getId())));
    }

    /**
     * Rows: category icon and name (with "•" while a status is new), then the error of the last
     * lookup, or else the latest status and the estimated date.
     */
    private void reloadList() {
        final List<Delivery> deliveries = new ArrayList<>();
        // Each row is copied into a Delivery while the cursor is open; try-with-resources closes
        // the cursor even when reading fails.
        try (ModelValues<Delivery> rows = Database.INSTANCE.store.query(Delivery.class, new Query().orderBy(Delivery.ID, true))) {
            while (rows.moveToNext()) deliveries.add(new Delivery(rows));
        }
        // The empty view is shown only when no delivery is saved.
        empty.setVisibility(deliveries.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new ArrayAdapter<Delivery>(this, android.R.layout.simple_list_item_2, android.R.id.text1, deliveries) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // super.getView first writes the delivery's toString into text1, which the next
                // lines overwrite.
                final View view = super.getView(position, convertView, parent);
                final Delivery delivery = getItem(position);
                final TextView name = view.findViewById(android.R.id.text1);
                final Category category = delivery.getProviderIcon();
                name.setText(DeliveryView.hasActiveStatus(delivery) ? DeliveryView.getDisplayName(delivery) + " •" : DeliveryView.getDisplayName(delivery));
                // A category without an icon gets 0, which leaves the start of the row without a
                // drawable.
                name.setCompoundDrawablesRelativeWithIntrinsicBounds(category.iconRes == null ? 0 : category.iconRes, 0, 0, 0);
                final Status latest = DeliveryView.getLatestStatus(delivery);
                // The estimate is read for index 0 only. The next line shows the stored error
                // instead, when there is one; otherwise it passes the status text and the relative
                // date, each null when missing, to TextUtils.join with " · " as separator.
                final RelativeDate eta = RelativeDate.of(TrackingNumbers.getDate(delivery, 0));
                ((TextView) view.findViewById(android.R.id.text2)).setText(delivery.getError() != null ? delivery.getError()
                        : TextUtils.join(latest == null ? null : DeliveryView.getDisplayText(latest), eta == null ? null : eta.getText(), " · "));
                return view;
            }
        });
    }

    /**
     * The error of the last lookup, statuses (links open through CustomTabsURLSpan), details and
     * children of the delivery on the second page; its new marks are cleared.
     */
    private void showDetails(final Delivery delivery) {
        // Set first, so reloadDetails and the refresh menu act on this delivery.
        shown = delivery;
        detailsTitle.setText(DeliveryView.getDisplayName(delivery));
        final List<CharSequence> lines = new ArrayList<>();
        // The last lookup's error leads the list, above the statuses.
        if (delivery.getError() != null) lines.add(withLinks(delivery.getError()));
        // Short date and time in the device locale; for example, 5 March 2021 at 14:30 reads like
        // "3/5/21 2:30 PM" under US English.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (final Status status : DeliveryView.getStatuses(delivery)) {
            // Date and text share one row on two lines, so each status stays a single item.
            lines.add(withLinks(dateFormat.format(StatusFactory.dateOf(status)) + "\n" + DeliveryView.getDisplayText(status)));
        }
        // Details for index 0 come first; each child then adds a header line followed by the
        // details loaded for that child's index.
        addDetails(lines, delivery, 0);
        try (ModelValues<DeliveryChild> rows = Database.INSTANCE.store.query(DeliveryChild.class, new Query().where(DeliveryChild.DELIVERY.eq(delivery.getId())))) {
            while (rows.moveToNext()) {
                final DeliveryChild child = new DeliveryChild(rows);
                lines.add(child.getProvider() + ": " + child.getTrackingId());
                addDetails(lines, delivery, child.getIndex());
            }
        }
        // simple_list_item_1 rows are plain TextViews, so the cast holds.
        statusList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, lines) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView view = (TextView) super.getView(position, convertView, parent);
                // Without a movement method, the CustomTabsURLSpan links in a row would not react
                // to taps.
                view.setMovementMethod(LinkMovementMethod.getInstance());
                return view;
            }
        });

        final Provider provider = delivery.getProvider();
        // With no provider or no default URL the button is hidden, so the listener is only
        // reachable when url is set.
        final String url = provider == null ? null : provider.getUrlDefault(delivery, 0);
        openWebsite.setVisibility(url == null ? View.GONE : View.VISIBLE);
        openWebsite.setOnClickListener(v -> ResourceText.open(this, url));

        // Clearing the new marks before reloadList drops the "•" from this delivery's row.
        DeliveryView.clearActiveStatuses(delivery);
        reloadList();
        // Swiping back to the list is allowed only from this point on.
        pager.setPagingEnabled(true);
        pager.setCurrentItem(1);
    }

    private static void addDetails(final List<CharSequence> lines, final Delivery delivery, final int index) {
        // Each detail becomes one "text: content" row with its links made clickable; the false
        // flag is passed on to DeliveryDetailStore.load unchanged.
        for (final DeliveryDetail detail : DeliveryDetailStore.load(delivery.getId(), index, false)) {
            lines.add(withLinks(detail.getText() + ": " + detail.getContent()));
        }
    }

    /**
     * Linkify marks web URLs with plain URLSpans, and each is then swapped for a CustomTabsURLSpan
     * over the same range.
     */
    private static CharSequence withLinks(final String text) {
        final SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            // The new span is set before the old one is removed, reusing its start and end;
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at the edges outside the link.
            spannable.setSpan(new CustomTabsURLSpan(span.getURL()), spannable.getSpanStart(span), spannable.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.removeSpan(span);
        }
        return spannable;
    }

    /**
     * A number, link or pasted text; a recognised link picks its provider, which the list below
     * can change. Saved as an active delivery and refreshed at once.
     */
    private void showAddDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_add_delivery, null);
        // These fields are reset each time the dialog opens, so an earlier dismissed dialog leaves
        // no provider, login or detection behind.
        trackingText = view.findViewById(R.id.trackingText);
        providerNote = view.findViewById(R.id.providerNote);
        extraFields = view.findViewById(R.id.extraFields);
        chosen = null;
        loginText = tokenText = null;
        detected = null;
        final EditText postCode = view.findViewById(R.id.postCode);
        final EditText title = view.findViewById(R.id.title);
        final Spinner category = view.findViewById(R.id.category);
        final List<String> categories = new ArrayList<>();
        // 0 is no category, 1 to 37 the ones of data/Category.
        for (int number = 0; number <= 37; number++) categories.add(getString(new Category(number).labelRes));
        // The spinner position equals the category number, which addDelivery stores as the
        // delivery's icon.
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories));

        // This activity is passed as the ProviderListener, which is how a tap in the list reaches
        // onProviderSwitched.
        final ProviderAdapter adapter = new ProviderAdapter(this, null, false, false, this);
        final RecyclerView providerList = view.findViewById(R.id.providerList);
        providerList.setLayoutManager(new LinearLayoutManager(this));
        providerList.setAdapter(adapter);
        // Fills the list once, before anything is typed.
        adapter.reloadItems();
        trackingText.addTextChangedListener(new TextChange() {
            @Override
            public void afterTextChanged(final Editable s) {
                // A fresh Delivery on every change, so nothing detected from earlier text lingers;
                // addDelivery detects again from the final text.
                detected = new Delivery();
                Provider.detectFromText(detected, s.toString());
                // Only a detected post code overwrites the field; otherwise the user's entry
                // stays.
                if (detected.getPostCode() != null) postCode.setText(detected.getPostCode());
                final Provider provider = detected.getProvider();
                // A recognised provider narrows the list to that single one, and null lifts the
                // restriction again.
                adapter.providers = provider == null ? null : Collections.singletonList(provider);
                adapter.reloadItems();
                // Picks the detected provider as if it had been tapped, which rebuilds the extra
                // fields from the detected comment.
                if (provider != null) onProviderSwitched(provider);
            }
        });
        ((EditText) view.findViewById(R.id.providerFilter)).addTextChangedListener(new TextChange() {
            @Override
            public void afterTextChanged(final Editable s) {
                // The filter text is kept on the adapter and applied on reload.
                adapter.filter = s.toString();
                adapter.reloadItems();
            }
        });

        // OK reads the views at the moment of the click. The dialog closes either way, so the
        // toast for a rejected input appears after the dialog is gone.
        new AlertDialog.Builder(this).setTitle(R.string.add_delivery).setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> addDelivery(trackingText.getText().toString(),
                        postCode.getText().toString(), title.getText().toString(), category.getSelectedItemPosition()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onProviderSwitched(final Provider provider) {
        chosen = provider;
        // The hint names what this provider expects as its tracking input.
        trackingText.setHint(provider.getTrackingIdLabel());
        providerNote.setText(TextUtils.join(provider.getDisplayName(), provider.getDescription(), "\n"));
        // Old fields are removed first, so switching provider never keeps another provider's
        // inputs.
        extraFields.removeAllViews();
        for (final InputField field : provider.getDetails()) {
            // The value that a pasted link gave starts the input.
            final String linked = detected == null ? null : QueryParams.get(detected.getComment(), field.key);
            final View input;
            // Option keys are the values that get stored, and option values the labels shown. The
            // spinner lists the labels, and readFields maps the selected position back to a key,
            // so both lists must come out in the same order.
            if (field.type == InputField.FieldType.SPINNER) {
                final Spinner spinner = new Spinner(this);
                spinner.setPrompt(field.label);
                spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(field.options.values())));
                // indexOf gives -1 when the link gave no value or an unknown one, and max turns
                // that into the first option.
                spinner.setSelection(Math.max(0, new ArrayList<>(field.options.keySet()).indexOf(linked)));
                input = spinner;
            } else {
                final EditText edit = new EditText(this);
                edit.setHint(field.label);
                // A null value leaves the field empty.
                edit.setText(linked);
                input = edit;
            }
            // The tag marks the view as a provider field for readFields; the login and token views
            // get no tag and are skipped there.
            input.setTag(field);
            extraFields.addView(input);
        }
        // A shop order (eBay, Amazon) is looked up through the user's account: its login and token.
        loginText = tokenText = null;
        // The tracking label's resource id decides whether this provider takes an order id; only
        // then are login and token asked for.
        if (provider.getTrackingIdLabel() == R.string.OrderId) {
            loginText = new EditText(this);
            loginText.setHint(R.string.login_hint);
            tokenText = new EditText(this);
            // An Amazon shop signs in with the account's password.
            tokenText.setHint(provider instanceof Amazon ? R.string.password_hint : R.string.token_hint);
            // Appended after the name and description set above.
            if (provider.getPasswordNote() != null) providerNote.append("\n" + provider.getPasswordNote());
            // The token or password is masked while it is typed.
            tokenText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            extraFields.addView(loginText);
            extraFields.addView(tokenText);
        }
    }

    /**
     * Saves nothing when the chosen provider can't track the input, and shows its message.
     */
    private void addDelivery(final String text, final String postCode, final String title, final int category) {
        final Delivery delivery = new Delivery();
        // Values detected from the raw text come first; the provider picked in the list, or
        // Unknown, then replaces the detected one.
        Provider.detectFromText(delivery, text);
        delivery.setProvider(chosen == null ? Provider.forId(R.string.Unknown) : chosen);
        // Sanitizing comes after setProvider, so it works with the final provider.
        delivery.set(Delivery.TRACKING_ID, Provider.sanitizeId(delivery, delivery.getTrackingId()));
        delivery.set(Delivery.TITLE, title);
        delivery.set(Delivery.ICON, category);
        // The extra fields replace any comment that detection produced.
        delivery.set(Delivery.COMMENT, readFields());
        // An empty post code field keeps whatever detection found.
        if (!postCode.isEmpty()) delivery.set(Delivery.POST_CODE, postCode);
        // Login and token views exist only when the provider asked for an order id.
        if (loginText != null) addAccount(delivery, loginText.getText().toString(), tokenText.getText().toString());
        // A non-null result is the provider's message explaining why it can't track this input;
        // the delivery is then left unsaved, while an account added just before stays stored.
        final String problem = delivery.getProvider().getExtraParam(delivery.getTrackingId(), delivery.get(Delivery.LOGIN_EMAIL));
        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
            return;
        }
        // Column "c" holds the created date (Provider.isCreatedWithin).
        delivery.set(Delivery.ARRIVAL_DATE, DateParser.format(new Date()));
        // Active: refreshed with all others and by the background service.
        delivery.set(Delivery.DO_SYNC, true);
        // Saves the delivery; the refresh below selects it by id, so it has to come after this
        // call.
        TrackingNumbers.update(delivery, true, false, null, null);
        // Shows the new row before its first lookup ends.
        reloadList();
        refresh(Delivery.ID.eq(delivery.getId()), false);
        // Arms the background refresh unless its alarm is already armed.
        RefreshService.refreshNow(getApplicationContext(), false);
    }

    /**
     * The login goes with the delivery; a token given with an eBay order, or a password with an
     * Amazon order, is stored (encrypted) as the account of that login, which the provider finds
     * by its name and the login.
     */
    private void addAccount(final Delivery delivery, final String login, final String token) {
        // The login is kept on the delivery even when no account is created.
        delivery.set(Delivery.LOGIN_EMAIL, login);
        // An empty token, or any provider other than Ebay or Amazon, creates no account.
        if (token.isEmpty() || !(chosen instanceof Ebay || chosen instanceof Amazon)) return;
        try {
            // Amazon gets an AmazonAccount and Ebay an EbayAccount, each holding the encrypted
            // secret; save is called on what add returns.
            AccountStore.getInstance().add(chosen instanceof Amazon ? new AmazonAccount(chosen.getName(), login, SecretUtils.encrypt(token, null), null)
                    : new EbayAccount(chosen.getName(), login, SecretUtils.encrypt(token, null), null)).save();
        } catch (final JSONException e) {
            // A JSON failure is only logged, and the delivery is still saved afterwards.
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * The provider fields as "key=value&key2=value2", the query string the providers read; null
     * without fields.
     */
    private String readFields() {
        final StringBuilder query = new StringBuilder();
        // Walks the field views in the order they were added, so the query keeps the provider's
        // field order.
        for (int i = 0; i < extraFields.getChildCount(); i++) {
            final View input = extraFields.getChildAt(i);
            // The login and token views carry no InputField tag and stay out of the query.
            if (!(input.getTag() instanceof InputField)) continue;
            final InputField field = (InputField) input.getTag();
            // A spinner stores the option key at its selected position; for example, keys [a, b]
            // with the second label selected give "b".
            final String value = input instanceof Spinner
                    ? new ArrayList<>(field.options.keySet()).get(((Spinner) input).getSelectedItemPosition())
                    : ((EditText) input).getText().toString();
            // The "&" goes only between pairs, so two fields give "k1=v1&k2=v2" with no trailing
            // separator.
            if (query.length() > 0) query.append('&');
            query.append(TextUtils.encode(field.key)).append('=').append(TextUtils.encode(value));
        }
        return query.length() == 0 ? null : query.toString();
    }

    /**
     * Both callbacks are left empty, so subclasses override only afterTextChanged.
     */
    private abstract static class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }
}
