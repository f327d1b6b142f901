/*
 * Maps one row of the delivery table to a SquiDB model. The static block declares each column as a
 * typed property, registers the columns in a table definition, and builds the default values a new
 * row starts with. Getters read single stored values through get. The date getters parse the
 * stored text with DateParser and wrap the result as a RelativeDate or ParcelDate. CONTENT_URI and
 * CREATOR tie the model to its provider contract and to parceling.
 */
package de.mirezo.deliveries.db;

import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.android.AndroidTableModel;
import com.yahoo.squidb.android.ContentValuesStorage;

import de.mirezo.deliveries.data.Category;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.helpers.ParcelDate;

import model.TableModel;
import model.ModelValues;
import model.ValuesStorage;

import sql.Property;
import sql.Property.BooleanProperty;
import sql.Property.IntegerProperty;
import sql.Property.LongProperty;
import sql.Property.StringProperty;
import sql.TableDefinition;
import sql.TableReference;

import java.util.Date;

import storage.TrackingNumbers;

import contract.DeliveryContract;

import helpers.DateParser;

import parcel.ParcelableCreator;

public class Delivery extends AndroidTableModel {

	public static final TableDefinition TABLE;

	public static final LongProperty ID;
	public static final StringProperty TITLE;
	public static final StringProperty TRACKING_ID;
	public static final StringProperty LOGIN_EMAIL;
	public static final StringProperty LOGIN_PASSWORD;
	public static final StringProperty PROVIDER;
	public static final StringProperty LAST_UPDATED;
	public static final BooleanProperty DO_SYNC;
	public static final StringProperty UUID;
	public static final StringProperty LAST_SAVED;
	public static final StringProperty SHIPPING_DATE;
	public static final StringProperty POST_CODE;
	public static final StringProperty ESTIMATED_DATE;
	public static final IntegerProperty ICON;
	public static final StringProperty ERROR;
	public static final StringProperty ARRIVAL_DATE;
	public static final StringProperty COMMENT;

	public static final ValuesStorage DEFAULTS;

	public static final Uri CONTENT_URI;

	public static final Parcelable.Creator<Delivery> CREATOR;

	static {
		// The array is sized for exactly 17 columns and is filled below in column order once every
		// property exists. Adding a column means growing this array and filling one more slot.
		final Property[] columns = new Property[17];
		TABLE = new TableDefinition(Delivery.class, columns, "delivery", null);

		final TableReference schema = new TableReference(Delivery.class, TABLE.getName());
		ID = new LongProperty(schema, "_id", "PRIMARY KEY AUTOINCREMENT");
		// ID is the autoincrement primary key, and it is also what getIdProperty returns.
		TABLE.setIdProperty(ID);
		TITLE = new StringProperty(schema, "title", "DEFAULT NULL");
		TRACKING_ID = new StringProperty(schema, "trackingid", "DEFAULT NULL");
		LOGIN_EMAIL = new StringProperty(schema, "loginemail", "DEFAULT NULL");
		LOGIN_PASSWORD = new StringProperty(schema, "loginpassword", "DEFAULT NULL");
		PROVIDER = new StringProperty(schema, "provider", "DEFAULT NULL");
		LAST_UPDATED = new StringProperty(schema, "lastupdated", "DEFAULT NULL");
		DO_SYNC = new BooleanProperty(schema, "dosync", "DEFAULT 0");
		UUID = new StringProperty(schema, "uuid", "DEFAULT NULL");
		LAST_SAVED = new StringProperty(schema, "lastsaved", "DEFAULT NULL");
		SHIPPING_DATE = new StringProperty(schema, "shippingdate", "DEFAULT NULL");
		POST_CODE = new StringProperty(schema, "postcode", "DEFAULT NULL");
		ESTIMATED_DATE = new StringProperty(schema, "estimateddate", "DEFAULT NULL");
		ICON = new IntegerProperty(schema, "icon", "DEFAULT 0");
		ERROR = new StringProperty(schema, "error", "DEFAULT NULL");
		// Arrival date and comment live in columns named c and a, so raw queries must use those
		// names rather than the field names.
		ARRIVAL_DATE = new StringProperty(schema, "c", "DEFAULT NULL");
		COMMENT = new StringProperty(schema, "a", "DEFAULT NULL");
		columns[0] = ID;
		columns[1] = TITLE;
		columns[2] = TRACKING_ID;
		columns[3] = LOGIN_EMAIL;
		columns[4] = LOGIN_PASSWORD;
		columns[5] = PROVIDER;
		columns[6] = LAST_UPDATED;
		columns[7] = DO_SYNC;
		columns[8] = UUID;
		columns[9] = LAST_SAVED;
		columns[10] = SHIPPING_DATE;
		columns[11] = POST_CODE;
		columns[12] = ESTIMATED_DATE;
		columns[13] = ICON;
		columns[14] = ERROR;
		columns[15] = ARRIVAL_DATE;
		columns[16] = COMMENT;

		new Delivery();
		final ContentValuesStorage defaultValues = new ContentValuesStorage();
		DEFAULTS = defaultValues;
		// The defaults mirror the SQL DEFAULT clauses: null for every text column, false for
		// DO_SYNC and 0 for ICON. ID has no entry, so the autoincrement key is assigned on insert.
		defaultValues.values.putNull(TITLE.getName());
		defaultValues.values.putNull(TRACKING_ID.getName());
		defaultValues.values.putNull(LOGIN_EMAIL.getName());
		defaultValues.values.putNull(LOGIN_PASSWORD.getName());
		defaultValues.values.putNull(PROVIDER.getName());
		defaultValues.values.putNull(LAST_UPDATED.getName());
		defaultValues.values.put(DO_SYNC.getName(), Boolean.FALSE);
		defaultValues.values.putNull(UUID.getName());
		defaultValues.values.putNull(LAST_SAVED.getName());
		defaultValues.values.putNull(SHIPPING_DATE.getName());
		defaultValues.values.putNull(POST_CODE.getName());
		defaultValues.values.putNull(ESTIMATED_DATE.getName());
		defaultValues.values.put(ICON.getName(), 0);
		defaultValues.values.putNull(ERROR.getName());
		defaultValues.values.putNull(ARRIVAL_DATE.getName());
		defaultValues.values.putNull(COMMENT.getName());

		CONTENT_URI = DeliveryContract.URI;

		// Parceling goes through the generic ParcelableCreator bound to this class.
		CREATOR = new ParcelableCreator<Delivery>(Delivery.class);
	}

	public Delivery() {
		super();
	}

	public Delivery(final ModelValues<Delivery> pModelValues) {
		super();
		readFrom(pModelValues);
	}

	/**
	 * Reads the ARRIVAL_DATE column. Returns null when the parsed date is null, because
	 * RelativeDate.of passes null through.
	 */
	public RelativeDate getCreatedDate() {
		return RelativeDate.of(DateParser.parseDate(get(Delivery.ARRIVAL_DATE)));
	}

	public String getError() {
		return get(Delivery.ERROR);
	}

	/**
	 * The value is stored as text, so every call parses LAST_UPDATED again and builds a new
	 * object.
	 */
	public Date getLastUpdated() {
		return ParcelDate.fromDate(DateParser.parseDate(get(Delivery.LAST_UPDATED)));
	}

	public Date getLastSaved() {
		return ParcelDate.fromDate(DateParser.parseDate(get(Delivery.LAST_SAVED)));
	}

	public String getLoginEmail() {
		return get(Delivery.LOGIN_EMAIL);
	}

	public String getLoginPassword() {
		return get(Delivery.LOGIN_PASSWORD);
	}

	public String getPostCode() {
		return get(Delivery.POST_CODE);
	}

	/**
	 * The provider is resolved through TrackingNumbers from this whole delivery. getProviderCode
	 * returns the raw stored column instead.
	 */
	public Provider getProvider() {
		return TrackingNumbers.getProvider(this, 0);
	}

	public String getProviderCode() {
		return get(Delivery.PROVIDER);
	}

	public String getShippingDate() {
		return get(Delivery.SHIPPING_DATE);
	}

	public String getTitle() {
		return get(Delivery.TITLE);
	}

	public String getTrackingId() {
		return get(Delivery.TRACKING_ID);
	}

	public String getUuid() {
		return get(Delivery.UUID);
	}

	public Boolean getDoSync() {
		return get(Delivery.DO_SYNC);
	}

	/**
	 * A null provider stores an empty string rather than SQL null, so getProviderCode afterwards
	 * returns "" instead of the default null.
	 */
	public void setProvider(final Provider pProvider) {
		set(PROVIDER, pProvider == null ? "" : pProvider.getName());
	}

	@Override
	public Object clone() {
		// clone delegates to cloneModel so both return the same kind of copy.
		return cloneModel();
	}

	@Override
	public ValuesStorage getDefaultValues() {
		return DEFAULTS;
	}

	@Override
	public LongProperty getIdProperty() {
		return ID;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	@Override
	public TableModel setId(final long identifier) {
		super.setId(identifier);
		return this;
	}

	/**
	 * Narrows the superclass copy to Delivery, and clone relies on this.
	 */
	@Override
	public Delivery cloneModel() {
		return (Delivery) super.cloneModel();
	}

	public String getComment() {
		return get(Delivery.COMMENT);
	}

	/**
	 * Builds a new Category on every call from the integer in ICON, whose default is 0.
	 */
	public Category getProviderIcon() {
		return new Category(getIcon());
	}

	public Integer getIcon() {
		return get(Delivery.ICON);
	}
}
