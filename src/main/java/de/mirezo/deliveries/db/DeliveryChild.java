/*
 * Maps one row of the deliverychild table to a SquiDB model with eleven columns. These include a
 * DELIVERY id, read back by getDeliveryId, and an INDEX position. The static block creates the
 * properties, fills the column array in order and records the default values. The getters each
 * read a single column.
 */
package de.mirezo.deliveries.db;

import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.android.AndroidTableModel;
import com.yahoo.squidb.android.ContentValuesStorage;

import model.TableModel;
import model.ModelValues;
import model.ValuesStorage;

import sql.Property;
import sql.Property.IntegerProperty;
import sql.Property.LongProperty;
import sql.Property.StringProperty;
import sql.TableDefinition;
import sql.TableReference;

import contract.DeliveryChildContract;

import parcel.ParcelableCreator;

public class DeliveryChild extends AndroidTableModel {

	// Field definitions and table configuration.
	public static final TableDefinition TABLE;

	public static final LongProperty ID;
	public static final LongProperty DELIVERY;
	public static final IntegerProperty INDEX;
	public static final StringProperty CUSTOM_ID;
	public static final StringProperty TRACKING_ID;
	public static final StringProperty PROVIDER;
	public static final StringProperty LOGIN_EMAIL;
	public static final StringProperty SHIPPING_DATE;
	public static final StringProperty POST_CODE;
	public static final StringProperty ESTIMATED_DATE;
	public static final StringProperty ATTRIBUTES;

	public static final ValuesStorage VALUES;

	public static final Uri CONTENT_URI;

	public static final Parcelable.Creator<DeliveryChild> CREATOR;

	static {
		// The array has eleven slots, filled in declaration order below. A new column needs a
		// larger array and its own slot.
		final Property[] columns = new Property[11];
		TABLE = new TableDefinition(DeliveryChild.class, columns, "deliverychild", null);

		final TableReference schema = new TableReference(DeliveryChild.class, TABLE.getName());
		ID = new LongProperty(schema, "_id", "PRIMARY KEY AUTOINCREMENT");
		TABLE.setIdProperty(ID);
		DELIVERY = new LongProperty(schema, "delivery", "DEFAULT NULL");
		// INDEX is stored under the short name ix with a default of 0, which matches its entry in
		// VALUES.
		INDEX = new IntegerProperty(schema, "ix", "DEFAULT 0");
		CUSTOM_ID = new StringProperty(schema, "customid", "DEFAULT NULL");
		TRACKING_ID = new StringProperty(schema, "trackingid", "DEFAULT NULL");
		PROVIDER = new StringProperty(schema, "provider", "DEFAULT NULL");
		LOGIN_EMAIL = new StringProperty(schema, "loginemail", "DEFAULT NULL");
		SHIPPING_DATE = new StringProperty(schema, "shippingdate", "DEFAULT NULL");
		POST_CODE = new StringProperty(schema, "postcode", "DEFAULT NULL");
		ESTIMATED_DATE = new StringProperty(schema, "estimateddate", "DEFAULT NULL");
		ATTRIBUTES = new StringProperty(schema, "attributes", "DEFAULT NULL");
		columns[0] = ID;
		columns[1] = DELIVERY;
		columns[2] = INDEX;
		columns[3] = CUSTOM_ID;
		columns[4] = TRACKING_ID;
		columns[5] = PROVIDER;
		columns[6] = LOGIN_EMAIL;
		columns[7] = SHIPPING_DATE;
		columns[8] = POST_CODE;
		columns[9] = ESTIMATED_DATE;
		columns[10] = ATTRIBUTES;

		new DeliveryChild();
		final ContentValuesStorage defaultValues = new ContentValuesStorage();
		VALUES = defaultValues;
		// Every default is null except INDEX, which is 0. ID is left out, so the autoincrement key
		// is assigned on insert.
		defaultValues.values.putNull(DELIVERY.getName());
		defaultValues.values.put(INDEX.getName(), 0);
		defaultValues.values.putNull(CUSTOM_ID.getName());
		defaultValues.values.putNull(TRACKING_ID.getName());
		defaultValues.values.putNull(PROVIDER.getName());
		defaultValues.values.putNull(LOGIN_EMAIL.getName());
		defaultValues.values.putNull(SHIPPING_DATE.getName());
		defaultValues.values.putNull(POST_CODE.getName());
		defaultValues.values.putNull(ESTIMATED_DATE.getName());
		defaultValues.values.putNull(ATTRIBUTES.getName());

		CONTENT_URI = DeliveryChildContract.URI;

		CREATOR = new ParcelableCreator<DeliveryChild>(DeliveryChild.class);
	}

	public DeliveryChild() {
		super();
	}

	public DeliveryChild(final ModelValues<DeliveryChild> pModelValues) {
		super();
		readFrom(pModelValues);
	}

	/**
	 * Returns a boxed Long, so the result is null while the DELIVERY default is in effect.
	 */
	public Long getDeliveryId() {
		return get(DELIVERY);
	}

	public String getEstimatedDate() {
		return get(ESTIMATED_DATE);
	}

	public Integer getIndex() {
		return get(INDEX);
	}

	public String getLoginEmail() {
		return get(LOGIN_EMAIL);
	}

	public String getPostCode() {
		return get(POST_CODE);
	}

	public String getProvider() {
		return get(PROVIDER);
	}

	public String getShippingDate() {
		return get(SHIPPING_DATE);
	}

	public String getTrackingId() {
		return get(TRACKING_ID);
	}

	public String getAttributes() {
		return get(ATTRIBUTES);
	}

	/**
	 * Declared with a DeliveryChild return type, so chained calls keep the subtype.
	 */
	public DeliveryChild setId(final long identifier) {
		super.setId(identifier);
		return this;
	}

	/**
	 * Returns the copy typed as TableModel even though it is cast to DeliveryChild first. clone
	 * makes the same call but returns it as Object.
	 */
	@Override
	public TableModel cloneModel() {
		return (DeliveryChild) super.cloneModel();
	}

	@Override
	public Object clone() {
		return (DeliveryChild) super.cloneModel();
	}

	@Override
	public ValuesStorage getDefaultValues() {
		return VALUES;
	}

	@Override
	public LongProperty getIdProperty() {
		return ID;
	}


}
