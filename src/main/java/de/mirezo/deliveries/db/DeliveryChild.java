package de.mirezo.deliveries.db;

import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.android.AndroidTableModel;
import com.yahoo.squidb.android.ContentValuesStorage;

import model.CopyableModel;
import model.ModelChain;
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

/**
 * Row model for the deliverychild table; each row refers to a delivery by id and is ordered by
 * INDEX.
 */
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
		// The length must equal the number of columns assigned below, which is 11.
		final Property[] columns = new Property[11];
		TABLE = new TableDefinition(DeliveryChild.class, columns, "deliverychild", null);

		final TableReference schema = new TableReference(DeliveryChild.class, TABLE.getName());
		ID = new LongProperty(schema, "_id", "PRIMARY KEY AUTOINCREMENT");
		TABLE.setIdProperty(ID);
		DELIVERY = new LongProperty(schema, "delivery", "DEFAULT NULL");
		// The SQL name is "ix"; INDEX defaults to 0 here and in the defaults below.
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

		// Created before the defaults are built so any base-class static setup runs first.
		new DeliveryChild();
		final ContentValuesStorage defaultValues = new ContentValuesStorage();
		VALUES = defaultValues;
		// Defaults mirror the SQL DEFAULT clauses: null everywhere except INDEX, which is 0.
		defaultValues.q.putNull(DELIVERY.i());
		defaultValues.q.put(INDEX.i(), 0);
		defaultValues.q.putNull(CUSTOM_ID.i());
		defaultValues.q.putNull(TRACKING_ID.i());
		defaultValues.q.putNull(PROVIDER.i());
		defaultValues.q.putNull(LOGIN_EMAIL.i());
		defaultValues.q.putNull(SHIPPING_DATE.i());
		defaultValues.q.putNull(POST_CODE.i());
		defaultValues.q.putNull(ESTIMATED_DATE.i());
		defaultValues.q.putNull(ATTRIBUTES.i());

		CONTENT_URI = DeliveryChildContract.URI;

		CREATOR = new ParcelableCreator<DeliveryChild>(DeliveryChild.class);
	}

	public DeliveryChild() {
		super();
	}

	public DeliveryChild(final ModelValues<DeliveryChild> pModelValues) {
		super();
		n(pModelValues);
	}

	public Long getDeliveryId() {
		return c(DELIVERY);
	}

	public String getEstimatedDate() {
		return c(ESTIMATED_DATE);
	}

	public Integer getIndex() {
		return c(INDEX);
	}

	public String getLoginEmail() {
		return c(LOGIN_EMAIL);
	}

	public String getPostCode() {
		return c(POST_CODE);
	}

	public String getProvider() {
		return c(PROVIDER);
	}

	public String getShippingDate() {
		return c(SHIPPING_DATE);
	}

	public String getTrackingId() {
		return c(TRACKING_ID);
	}

	public String getAttributes() {
		return c(ATTRIBUTES);
	}

	/**
	 * Typed form of t that returns DeliveryChild for chaining.
	 */
	public DeliveryChild setId(final long identifier) {
		super.t(identifier);
		return this;
	}

	@Override
	public CopyableModel a_6() {
		return (DeliveryChild) super.a_6();
	}

	@Override
	public Object clone() {
		return (DeliveryChild) super.a_6();
	}

	@Override
	public ValuesStorage e() {
		return VALUES;
	}

	@Override
	public LongProperty s() {
		return ID;
	}

	@Override
	public ModelChain t(final long identifier) {
		super.t(identifier);
		return this;
	}

}
