/*
 * Models one tracked delivery with optional child shipments, and moves it between a SQLite row, a
 * Parcel and an in-memory copy. Children are stored as a JSON string in childrenJson. getChildren
 * parses that string into the children list only when it differs from childrenParsed.
 * updateChildrenJson writes the list back to the string before each save. Per-child accessors take
 * a child id, where 0 means the delivery itself. persist inserts a row when deliveryId is
 * negative, then updates it and can start a sync.
 */
package de.mirezo.deliveries.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.config.Flags;
import de.mirezo.deliveries.db.CursorReader;
import de.mirezo.deliveries.helpers.DateConverter;
import de.mirezo.deliveries.helpers.ListFilter;
import de.mirezo.deliveries.helpers.ParcelDate;
import de.mirezo.deliveries.helpers.PasswordCipher;
import de.mirezo.deliveries.helpers.StringUtils;
import de.mirezo.deliveries.sync.DeliverySync;
import de.mirezo.deliveries.sync.SyncListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Delivery extends DeliveryBase implements Parcelable, Cloneable {

	private static final String _DELIVERIES_TABLE = "delivery";

	/**
	 * Column names shared by the Cursor constructor and toContentValues; changing one changes both
	 * what is read and what is written.
	 */
	private static final String _COLUMN_ID = "_id";
	private static final String _COLUMN_UUID = "uuid";
	private static final String _COLUMN_TITLE = "title";
	private static final String _COLUMN_ITEMID = "trackingid";
	private static final String _COLUMN_USERNAME = "loginemail";
	private static final String _COLUMN_PASSWORD = "loginpassword";
	private static final String _COLUMN_SHIPPINGDATE = "shippingdate";
	private static final String _COLUMN_POSTCODE = "postcode";
	private static final String _COLUMN_PROVIDER = "provider";
	private static final String _COLUMN_ESTIMATEDDATE = "estimateddate";
	private static final String _COLUMN_LASTUPDATED = "lastupdated";
	private static final String _COLUMN_LASTSAVED = "lastsaved";
	private static final String _COLUMN_DOSYNC = "dosync";
	private static final String _COLUMN_ICON = "icon";
	private static final String _COLUMN_ERROR = "error";
	private static final String _COLUMN_CREATED = "c";
	private static final String _COLUMN_CHILDREN = "ch";
	private static final String _COLUMN_EXTRA = "a";

	// các cột thuộc statuses table
	public static final String _COLUMN_DELIVERYID = "d";

	/**
	 * Cached sort-direction preference; null means it has not been read yet, and resetSortCache
	 * sets it back to null so getLatestStatus reads the preference again.
	 */
	private static Boolean sortDescending = null;

	/**
	 * The childrenJson value the children list was last built from or serialized to; getChildren
	 * and updateChildrenJson compare against it to detect a change.
	 */
	private String childrenParsed;

	public long deliveryId;
	public UUID uuid;
	public String title, trackingId, loginEmail, loginPassword;
	public ParcelDate lastUpdated, shippingDate, lastSaved;
	public String postCode;
	public Provider provider;
	public boolean syncEnabled;
	public RelativeDate estimatedDate, createdDate;
	public Category category;
	public String error, childrenJson;
	/**
	 * Final, so getChildren clears and refills this same list in place; callers holding the
	 * reference see the rebuilt contents.
	 */
	public final List<DeliveryChild> children = new CopyOnWriteArrayList<DeliveryChild>();
	public boolean dirty = false;

	// không lưu
	public List<Status> statuses = new CopyOnWriteArrayList<Status>();

	/**
	 * Sets the core fields through the private constructor, then the remaining dates, error,
	 * children JSON and the inherited extra field.
	 */
	public Delivery(final long id, final UUID uuid, final String title, final String trackingId, final String loginEmail,
			final String loginPassWord, final ParcelDate shippingDate, final String postCode, final Provider provider,
			final Category category, final RelativeDate estimatedDate, final ParcelDate lastUpdated,
			final RelativeDate createdDate, final ParcelDate lastSaved, final boolean syncEnabled, final String error,
			final String childrenJson, final String extra) {
		this(id, uuid, title, trackingId, loginEmail, loginPassWord, shippingDate, postCode, provider, category,
				createdDate, syncEnabled);
		this.estimatedDate = estimatedDate;
		this.lastUpdated = lastUpdated;
		this.lastSaved = lastSaved;
		this.error = error;
		this.childrenJson = childrenJson;
		this.extra = extra;
	}

	/**
	 * Sets only identity and user-entered fields; estimatedDate, lastUpdated, lastSaved, error and
	 * childrenJson stay null.
	 */
	private Delivery(final long id, final UUID uuid, final String title, final String trackingId, final String loginEmail,
			final String loginPassWord, final ParcelDate shippingDate, final String postCode, final Provider provider,
			final Category category, final RelativeDate createdDate, final boolean syncEnabled) {
		deliveryId = id;
		this.uuid = uuid;
		this.title = title;
		this.trackingId = trackingId;
		this.loginEmail = loginEmail;
		loginPassword = loginPassWord;
		this.shippingDate = shippingDate;
		this.postCode = postCode;
		this.provider = provider;
		this.category = category;
		this.syncEnabled = syncEnabled;
		this.createdDate = createdDate;
	}

	/**
	 * Builds a delivery from the cursor's current row, passing the stored password through
	 * PasswordCipher.decrypt and mapping the icon column to a Category via ProviderRegistry.
	 */
	public Delivery(final Cursor cursor) {
		this(CursorReader.getLong(cursor, _COLUMN_ID), CursorReader.getUuid(cursor, _COLUMN_UUID),
				CursorReader.getString(cursor, _COLUMN_TITLE), CursorReader.getString(cursor, _COLUMN_ITEMID),
				CursorReader.getString(cursor, _COLUMN_USERNAME),
				PasswordCipher.decrypt(CursorReader.getString(cursor, _COLUMN_PASSWORD), ""),
				CursorReader.getParcelDate(cursor, _COLUMN_SHIPPINGDATE), CursorReader.getString(cursor, _COLUMN_POSTCODE),
				CursorReader.getProvider(cursor, _COLUMN_PROVIDER),
				ProviderRegistry.getInstance().getCategory(CursorReader.getInt(cursor, _COLUMN_ICON)),
				CursorReader.getRelativeDate(cursor, _COLUMN_ESTIMATEDDATE),
				CursorReader.getParcelDate(cursor, _COLUMN_LASTUPDATED),
				CursorReader.getRelativeDate(cursor, _COLUMN_CREATED),
				CursorReader.getParcelDate(cursor, _COLUMN_LASTSAVED),
				CursorReader.getBoolean(cursor, _COLUMN_DOSYNC),
				CursorReader.getString(cursor, _COLUMN_ERROR),
				CursorReader.getString(cursor, _COLUMN_CHILDREN),
				CursorReader.getString(cursor, _COLUMN_EXTRA));
		// A row whose provider does not resolve is rejected here, because toContentValues and
		// updateChildrenJson call getName on the provider.
		if (provider == null) {
			throw new IllegalArgumentException("Could not load delivery from database. Missing provider!");
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing the order in one
	 * without the other makes every later field read the wrong value. uuid stays null when a null
	 * parcelable was written.
	 */
	private Delivery(final Parcel in) {
		deliveryId = in.readLong();
		final ParcelUuid parcelUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
		if (parcelUuid != null) {
			uuid = parcelUuid.getUuid();
		}
		title = in.readString();
		trackingId = in.readString();
		loginEmail = in.readString();
		loginPassword = in.readString();
		shippingDate = in.readParcelable(ParcelDate.class.getClassLoader());
		postCode = in.readString();
		provider = in.readParcelable(Provider.class.getClassLoader());
		category = in.readParcelable(Category.class.getClassLoader());
		syncEnabled = in.readByte() != 0;
		estimatedDate = in.readParcelable(RelativeDate.class.getClassLoader());
		lastUpdated = in.readParcelable(ParcelDate.class.getClassLoader());
		createdDate = in.readParcelable(RelativeDate.class.getClassLoader());
		lastSaved = in.readParcelable(ParcelDate.class.getClassLoader());
		error = in.readString();
		childrenJson = in.readString();
		extra = in.readString();
		in.readList(statuses, Status.class.getClassLoader());
	}

	/**
	 * Creates an unsaved delivery: id -1 makes persist insert a new row, and the null uuid is
	 * replaced on first save. The created date is now and sync is enabled.
	 */
	public Delivery(final String title, final String trackingId, final String loginEmail, final String loginPassword,
			final ParcelDate shippingDate, final String postCode, final Provider provider, final Category category) {
		this(-1, null, title, trackingId, loginEmail, loginPassword, shippingDate, postCode, provider, category,
				RelativeDate.from(new Date()), true);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns a new list of the flagged statuses in stored order; it is empty when none are
	 * flagged.
	 */
	public List<Status> getActiveStatuses() {
		final List<Status> activeStatuses = new ArrayList<Status>();
		for (final Status status : statuses) {
			if (status.flagged) {
				activeStatuses.add(status);
			}
		}
		return activeStatuses;
	}

	/**
	 * Boxed return type so that a missing category can yield null.
	 */
	public Integer getCategoryId() {
		return category != null ? category.iconRes : null;
	}

	/**
	 * Child id 0 uses the delivery's own attributes through the inherited getAttribute; any other
	 * id delegates to that child, and an unknown id gives null.
	 */
	public ProviderAttribute getAttribute(final String key, final int childId) {
		if (childId == 0) {
			return getAttribute(key, false);
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				return child.getAttribute(key, false);
			}
		}
		return null;
	}

	/**
	 * Reparses only when childrenJson has changed since the last parse or serialization. A JSON
	 * error is reported. An invalid child stops the loop, so children parsed before it are kept
	 * and later ones are dropped.
	 */
	public List<DeliveryChild> getChildren() {
		if (!StringUtils.equals(childrenJson, childrenParsed)) {
			children.clear();
			if (StringUtils.isNotEmpty(childrenJson)) {
				try {
					final JSONArray childrenJsonArray = new JSONArray(childrenJson);
					for (int idx = 0; idx < childrenJsonArray.length(); idx++) {
						children.add(new DeliveryChild(childrenJsonArray.getJSONObject(idx)));
					}
				} catch (final JSONException e) {
					com.a.a.a_2.d().c.a(e);
				} catch (final IllegalArgumentException e) {
					// invalid child data is ignored
				}
			}
			// Recorded even after a failed parse, so the same bad string is not parsed again on
			// every call.
			childrenParsed = childrenJson;
		}
		return children;
	}

	/**
	 * Goes through getChildren, so a changed JSON string is parsed first; returns null when no
	 * child has the id.
	 */
	public DeliveryChild findChild(final int childId) {
		for (final DeliveryChild child : getChildren()) {
			if (child.id == childId) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the child matching both tracking id and provider; otherwise creates one whose id is
	 * one above the highest existing id, never below 2. Example: children 2 and 5 give a new id 6;
	 * no children gives 2. trackingId and provider must be non-null. The new child reaches
	 * childrenJson only at the next updateChildrenJson.
	 */
	public DeliveryChild findOrCreateChild(final String trackingId, final String loginEmail, final String shippingDate,
			final String postCode, final String extra, final Provider provider, final RelativeDate estimatedDate) {
		int maxId = 1;
		for (final DeliveryChild child : getChildren()) {
			if (trackingId.equals(child.trackingId) && provider.matchesProvider(child.provider)) {
				return child;
			} else if (maxId < child.id) {
				maxId = child.id;
			}
		}
		final DeliveryChild child = new DeliveryChild(++maxId, trackingId, loginEmail, shippingDate, postCode, extra, provider,
				estimatedDate);
		children.add(child);
		return child;
	}

	public DeliveryChild getOrAddChild(final String childTrackingId, final String postCode, final Provider provider) {
		return findOrCreateChild(childTrackingId, null, null, postCode, null, provider, null);
	}

	/**
	 * A child with id -2 first gets the lowest unused id from 2 upward; for example, children 2
	 * and 3 give it 4. If another child already has that id, it is updated only when overwrite is
	 * true; otherwise the passed child is dropped.
	 */
	public void addChild(final DeliveryChild child, final boolean overwrite) {
		if (child.id == -2) {
			// -2 marks a child without id: give it the first free one
			int newId;
			for (newId = 2; findChild(newId) != null; newId++) {
			}
			child.id = newId;
		}
		final DeliveryChild existingChild = findChild(child.id);
		if (existingChild != null) {
			if (overwrite) {
				existingChild.update(child.id, child.trackingId, child.loginEmail, child.shippingDate, child.postCode,
						child.extra, child.provider, child.estimatedDate);
			}
		} else {
			children.add(child);
		}
	}

	/**
	 * Only the delivery itself carries a password; every child id returns an empty string.
	 */
	public String getPassword(final int childId) {
		if (childId == 0) {
			return loginPassword;
		} else {
			return "";
		}
	}

	/**
	 * A null filter matches every delivery.
	 */
	public boolean matchesFilter(final ListFilter filter) {
		boolean matchesFilter = true;
		if (filter != null) {
			switch (filter.type) {
				case CATEGORY: {
					// filter.value must be numeric, otherwise Integer.parseInt throws
					// NumberFormatException.
					if (category == null || category.number != Integer.parseInt(filter.value)) {
						matchesFilter = false;
					}
					break;
				}
				case PACKAGE_SERVICE: {
					// Both the provider name, compared with altValue, and the login email,
					// compared with value, must match.
					if (provider == null || !StringUtils.equals(provider.getName(), filter.altValue)
							|| !StringUtils.equals(loginEmail, filter.value)) {
						matchesFilter = false;
					}
					break;
				}
				case PROVIDER: {
					// Also matches when the provider name occurs anywhere in the raw children JSON
					// text, which is a plain substring test.
					if ((provider == null || !StringUtils.equals(provider.getName(), filter.value))
							&& !StringUtils.contains(childrenJson, filter.value)) {
						matchesFilter = false;
					}
					break;
				}
				case DOSYNC: {
					// Matches when syncEnabled equals whether filter.value is exactly "true".
					if ("true".equals(filter.value) != syncEnabled) {
						matchesFilter = false;
					}
					break;
				}
				// Any other filter type matches nothing.
				default: {
					matchesFilter = false;
					break;
				}
			}
		}
		return matchesFilter;
	}

	/**
	 * A child keeps its shipping date as a string, which DateConverter.parse turns into a Date; an
	 * unknown child gives null.
	 */
	public Date getShippingDate(final int childId) {
		if (childId == 0) {
			return shippingDate;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				return DateConverter.parse(child.shippingDate);
			}
		}
		return null;
	}

	public RelativeDate getEstimatedDate(final int childId) {
		if (childId == 0) {
			return estimatedDate;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				return child.estimatedDate;
			}
		}
		return null;
	}

	/**
	 * Unlike the other per-child getters, an unknown child id falls back to the delivery's own
	 * provider instead of null.
	 */
	public Provider getProvider(final int childId) {
		if (childId == 0) {
			return provider;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				return child.provider;
			}
		}
		return provider;
	}

	public String getTrackingId() {
		return getTrackingIdFor(0, false);
	}

	/**
	 * An unknown child id falls back to the delivery's own tracking id; sanitize applies
	 * StringUtils.sanitize to the result.
	 */
	public String getTrackingIdFor(final int childId, final boolean sanitize) {
		String result = trackingId;
		if (childId != 0) {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				result = child.trackingId;
			}
		}
		return sanitize ? StringUtils.sanitize(result) : result;
	}

	public String getPostCode() {
		return getPostCodeFor(0, false);
	}

	/**
	 * An unknown child id yields an empty string, not the delivery's postcode.
	 */
	public String getPostCodeFor(final int childId, final boolean sanitize) {
		String result = "";
		if (childId == 0) {
			result = postCode;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				result = child.postCode;
			}
		}
		return sanitize ? StringUtils.sanitize(result) : result;
	}

	public String getLoginEmailFor(final int childId, final boolean sanitize) {
		String result = "";
		if (childId == 0) {
			result = loginEmail;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				result = child.loginEmail;
			}
		}
		return sanitize ? StringUtils.sanitize(result) : result;
	}

	/**
	 * Picks the earliest set estimate across the delivery and its children, skipping null or unset
	 * dates; returns null when none is set. Example: delivery unset and children estimating the
	 * 5th and the 3rd gives the 3rd. On a tie the first one found is kept.
	 */
	public RelativeDate getEarliestEstimatedDate() {
		RelativeDate earliestEstimatedDate = null;
		if (estimatedDate != null && estimatedDate.isSet()) {
			earliestEstimatedDate = estimatedDate;
		}
		for (final DeliveryChild child : getChildren()) {
			if (child.estimatedDate != null && child.estimatedDate.isSet()) {
				if (earliestEstimatedDate == null || earliestEstimatedDate.after(child.estimatedDate)) {
					earliestEstimatedDate = child.estimatedDate;
				}
			}
		}
		return earliestEstimatedDate;
	}

	/**
	 * Id 0 counts every status. tryMatchFirstChild is true only for child id 1 when no child with
	 * that id exists; Status.matchesCount receives it.
	 */
	public int countStatuses(final int childId) {
		int count = 0;
		if (childId == 0) {
			count = statuses.size();
		} else {
			final boolean tryMatchFirstChild = childId == 1 && findChild(1) == null;
			for (final Status status : statuses) {
				if (status.matchesCount(childId, tryMatchFirstChild)) {
					count++;
				}
			}
		}
		return count;
	}

	public Status getNewestStatus() {
		return getLatestStatus(false);
	}

	/**
	 * sortDescending is true only when the stored direction differs from "DESC"; then the list is
	 * scanned from its end, otherwise from its start. Returns the first status passing the
	 * flaggedOnly filter, or null for an empty list or no flagged status.
	 */
	public Status getLatestStatus(final boolean flaggedOnly) {
		if (sortDescending == null) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext());
			sortDescending = !preferences.getString("SORT_DELIVERIES_DIRECTION", "DESC")
					.equals("DESC");
		}

		Status latestStatus = null;
		if (sortDescending.booleanValue()) {
			for (int i = statuses.size() - 1; i >= 0; i--) {
				final Status status = statuses.get(i);
				if (flaggedOnly && !status.flagged) {
					continue;
				} else {
					latestStatus = status;
					break;
				}
			}
		} else {
			for (final Status status : statuses) {
				if (flaggedOnly && !status.flagged) {
					continue;
				} else {
					latestStatus = status;
					break;
				}
			}
		}
		return latestStatus;
	}

	public List<Status> loadStatuses() {
		final CursorReader cursorReader = CursorReader.getInstance();
		// Selects statuses whose delivery column equals this delivery's row id.
		return cursorReader.query(new String[] { _COLUMN_DELIVERYID }, new String[] { "" + deliveryId });
	}

	public List<Status> loadChildStatuses(final int childId) {
		final CursorReader cursorReader = CursorReader.getInstance();
		// Narrows the query with the "ix" column set to the child id.
		return cursorReader.query(new String[] { _COLUMN_DELIVERYID, "ix" },
				new String[] { "" + deliveryId, String.valueOf(childId) });
	}

	/**
	 * Stamps lastUpdated, reloads statuses from the database and saves. lastSaved changes only if
	 * the children JSON changed.
	 */
	public void refreshStatuses() {
		lastUpdated = new ParcelDate();
		setStatuses(CursorReader.getInstance().getStatusesFor(this));
		save(false);
	}

	public void setEstimatedDate(final int childId, final RelativeDate date) {
		if (childId == 0) {
			estimatedDate = date;
		} else {
			final DeliveryChild child = findChild(childId);
			if (child != null) {
				child.estimatedDate = date;
			}
		}
	}

	public void addStatus(final Status status) {
		statuses.add(status);
	}

	/**
	 * Refills the existing list rather than replacing the reference; null leaves it empty.
	 */
	public void setStatuses(final List<Status> statuses) {
		this.statuses.clear();
		if (statuses != null) {
			this.statuses.addAll(statuses);
		}
	}

	public void save(final boolean updateLastSaved) {
		saveAndSync(updateLastSaved, false, null, null);
	}

	public void saveAndSync(final boolean updateLastSaved, final boolean sync, final Activity activity, final SyncListener callback) {
		persist(updateLastSaved, sync, activity, callback);
	}

	public void delete() {
		// A delivery without a row (id below 0) is left alone. Otherwise its row, statuses and
		// children are removed before it leaves DeliveryCache.
		if (deliveryId >= 0) {
			CursorReader cursorReader = CursorReader.getInstance();
			cursorReader.db.delete(_DELIVERIES_TABLE, _COLUMN_ID + "=?", new String[] { "" + deliveryId });
			cursorReader.deleteStatuses(this);
			cursorReader.deleteChildren(this);
			DeliveryCache.getInstance().remove(this);
		}
	}

	public void clearActiveStatuses() {
		// Nothing is reset, in the database or in memory, when no status is flagged or
		// Flags.noActiveReset is set.
		if (hasActiveStatus() && !Flags.noActiveReset) {
			CursorReader.getInstance().clearActiveStatusesFor(this);
			for (final Status status : statuses) {
				status.flagged = false;
			}
		}
	}

	public boolean hasActiveStatus() {
		boolean hasActiveStatus = false;
		for (final Status status : statuses) {
			if (status.flagged) {
				hasActiveStatus = true;
				break;
			}
		}
		return hasActiveStatus;
	}

	public String getDisplayName() {
		// Falls back from title to tracking id, then to the localized Unnamed string.
		return StringUtils.isEmpty(title) ? StringUtils.isEmpty(trackingId) ? Deliveries.getContext()
				.getString(R.string.Unnamed) : trackingId : title;
	}

	/**
	 * Returns 0 when there are no statuses or no count exceeds 0.
	 */
	public int getMaxStatusValue() {
		int max = 0;
		for (final Status status : statuses) {
			max = status.count > max ? status.count : max;
		}
		return max;
	}

	public static void resetSortCache() {
		sortDescending = null;
	}

	/**
	 * _id is not included, because the row id comes from insert. provider, uuid and category must
	 * be non-null or this throws NullPointerException. The password is stored through
	 * PasswordCipher.encrypt.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(_COLUMN_TITLE, title);
		values.put(_COLUMN_ITEMID, trackingId);
		values.put(_COLUMN_USERNAME, loginEmail);
		values.put(_COLUMN_PASSWORD, PasswordCipher.encrypt(loginPassword, ""));
		values.put(_COLUMN_PROVIDER, provider.getName());
		values.put(_COLUMN_LASTUPDATED, DateConverter.format(DateConverter.getFormat(), lastUpdated));
		values.put(_COLUMN_DOSYNC, syncEnabled ? 1 : 0);
		values.put(_COLUMN_UUID, uuid.toString());
		values.put(_COLUMN_LASTSAVED, DateConverter.format(DateConverter.getFormat(), lastSaved));
		values.put(_COLUMN_SHIPPINGDATE, DateConverter.format(DateConverter.getFormat(), shippingDate));
		values.put(_COLUMN_POSTCODE, postCode);
		values.put(_COLUMN_ESTIMATEDDATE, DateConverter.format(DateConverter.getFormat(), estimatedDate));
		values.put(_COLUMN_ICON, category.number);
		values.put(_COLUMN_ERROR, error);
		values.put(_COLUMN_CREATED, DateConverter.format(DateConverter.getFormat(), createdDate));
		values.put(_COLUMN_CHILDREN, childrenJson);
		values.put(_COLUMN_EXTRA, extra);
		return values;
	}

	/**
	 * Saves the delivery to the database and optionally syncs it.
	 * 
	 * @param updateTimestamp
	 *            whether the last saved date is set even if the children did not change
	 * @param forceSync
	 *            whether a sync is started after saving
	 * @param activity
	 *            the activity used for the sync
	 * @param callback
	 *            the sync listener; a default one is used if null
	 */
	public void persist(final boolean updateTimestamp, final boolean forceSync, final Activity activity,
			final SyncListener callback) {
		// save
		if (uuid == null) {
			// Generated at the first save so that toContentValues can write it.
			uuid = UUID.randomUUID();
		}
		// The inserted values still carry the old children JSON; the update below writes the
		// serialized children and lastSaved.
		if (deliveryId < 0) {
			// new delivery: insert it to obtain its row id
			deliveryId = CursorReader.getInstance().db.insert(_DELIVERIES_TABLE, null,
					toContentValues());
			// Caches the newly saved delivery
			DeliveryCache.getInstance().put(0, this);
		}
		// Serialization must run before the update so the row stores the current children; a
		// changed JSON string also stamps lastSaved.
		boolean timestampSet = updateChildrenJson();
		if (timestampSet || updateTimestamp) {
			lastSaved = new ParcelDate();
		}
		CursorReader.getInstance().db.update(_DELIVERIES_TABLE, toContentValues(), _COLUMN_ID + " = " + deliveryId,
				null);

		// sync
		if (forceSync) {
			// Syncs only this delivery; when no callback is given, a SyncCallback bound to this
			// delivery and activity is used.
			DeliverySync.sync(false, false, activity, callback == null
					? new SyncCallback(this, activity) : callback, true, true, new Delivery[] { this });
		}
	}

	/**
	 * Rewrites childrenJson from the list using short keys, leaving out empty optional fields; an
	 * empty list gives "". Example: a child with id 2, a tracking id and a provider becomes an
	 * object with only i, t and p. Returns true only when the string changed, and records it so
	 * getChildren does not reparse it. Each child's provider must be non-null.
	 */
	public boolean updateChildrenJson() {
		try {
			if (getChildren().size() > 0) {
				final JSONArray childrenJsonArray = new JSONArray();
				for (final DeliveryChild child : getChildren()) {
					final JSONObject childJson = new JSONObject();
					childJson.put("i", child.id);
					if (StringUtils.isNotEmpty(child.trackingId)) {
						childJson.put("t", child.trackingId);
					}
					if (StringUtils.isNotEmpty(child.loginEmail)) {
						childJson.put("l", child.loginEmail);
					}
					if (StringUtils.isNotEmpty(child.shippingDate)) {
						childJson.put("s", child.shippingDate);
					}
					if (StringUtils.isNotEmpty(child.postCode)) {
						childJson.put("po", child.postCode);
					}
					if (StringUtils.isNotEmpty(child.extra)) {
						childJson.put("a", child.extra);
					}
					if (child.estimatedDate != null) {
						final RelativeDate childEstimatedDate = child.estimatedDate;
						childJson.put("e", DateConverter.format(DateConverter.getFormat(), childEstimatedDate));
					}
					childJson.put("p", child.provider.getName());
					childrenJsonArray.put(childJson);
				}
				childrenJson = childrenJsonArray.toString();
			} else {
				childrenJson = "";
			}
			if (!StringUtils.equals(childrenJson, childrenParsed)) {
				childrenParsed = childrenJson;
				return true;
			}
		} catch (final JSONException e) {
			com.a.a.a_2.d().c.a(e);
		}
		return false;
	}

	public Delivery copy() throws CloneNotSupportedException {
		// Only uuid, the dates and the statuses are replaced with new objects below; every other
		// field is whatever super.clone returns.
		final Delivery delivery = (Delivery) super.clone();
		// Deep-copy the uuid, the dates and the statuses
		delivery.uuid = uuid == null ? null : UUID.fromString(uuid.toString());
		delivery.shippingDate = shippingDate == null ? null : new ParcelDate(shippingDate.getTime());
		delivery.estimatedDate = estimatedDate == null ? null : new RelativeDate(estimatedDate, false);
		delivery.lastUpdated = lastUpdated == null ? null : new ParcelDate(lastUpdated.getTime());
		delivery.createdDate = createdDate == null ? null : new RelativeDate(createdDate, false);
		delivery.lastSaved = lastSaved == null ? null : new ParcelDate(lastSaved.getTime());
		delivery.statuses = new CopyOnWriteArrayList<Status>();
		for (final Status status : statuses) {
			delivery.addStatus(status.cloneStatus());
		}
		return delivery;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public boolean equals(final Object other) {
		// Identity is the row id alone, so any two unsaved deliveries with id -1 compare equal.
		return other instanceof Delivery && ((Delivery) other).deliveryId == deliveryId;
	}

	@Override
	public String toString() {
		return title;
	}

	/*
	 * Implementation of Parcelable
	 */
	private static class DeliveryCreator implements Parcelable.Creator<Delivery> {
		@Override
		public Delivery createFromParcel(final Parcel in) {
			return new Delivery(in);
		}

		@Override
		public Delivery[] newArray(final int size) {
			return new Delivery[size];
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Write order must match the Parcel constructor's read order.
		dest.writeLong(deliveryId);
		if (uuid == null) {
			// Writing a null parcelable lets the reader leave uuid null.
			dest.writeParcelable(null, 0);
		} else {
			dest.writeParcelable(new ParcelUuid(uuid), flags);
		}
		dest.writeString(title);
		dest.writeString(trackingId);
		dest.writeString(loginEmail);
		dest.writeString(loginPassword);
		dest.writeParcelable(shippingDate, flags);
		dest.writeString(postCode);
		dest.writeParcelable(provider, flags);
		dest.writeParcelable(category, flags);
		dest.writeByte((byte) (syncEnabled ? 1 : 0));
		dest.writeParcelable(estimatedDate, flags);
		dest.writeParcelable(lastUpdated, flags);
		dest.writeParcelable(createdDate, flags);
		dest.writeParcelable(lastSaved, flags);
		dest.writeString(error);
		dest.writeString(childrenJson);
		// Extra is written through getExtra, while the Parcel constructor assigns the extra field
		// directly.
		dest.writeString(getExtra());
		dest.writeList(statuses);
	}

	public static final Parcelable.Creator<Delivery> CREATOR = new DeliveryCreator();
}
