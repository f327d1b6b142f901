/*
 * Maps one row of the detail table: an autoincrement id, a DELIVERY id, an INDEX position and two
 * text columns, TEXT and CONTENT. Every default is null except INDEX, which is 0. Only the two
 * text columns and the index have getters.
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

import contract.DeliveryDetailContract;

import parcel.ParcelableCreator;

public class DeliveryDetail extends AndroidTableModel {

	// Field definitions and table configuration.
	public static final TableDefinition TABLE;

	public static final LongProperty ID;
	public static final LongProperty DELIVERY;
	public static final IntegerProperty INDEX;
	public static final StringProperty TEXT;
	public static final StringProperty CONTENT;

	public static final ValuesStorage VALUES;

	public static final Uri CONTENT_URI;

	public static final Parcelable.Creator<DeliveryDetail> CREATOR;

	static {
		final Property[] columns = new Property[5];
		TABLE = new TableDefinition(DeliveryDetail.class, columns, "detail", null);

		final TableReference schema = new TableReference(DeliveryDetail.class, TABLE.getName());
		// Columns here use short names (i, d, ix, t, c), so the id column is i rather than _id.
		// Raw queries against this table must use these names.
		ID = new LongProperty(schema, "i", "PRIMARY KEY AUTOINCREMENT");
		TABLE.setIdProperty(ID);
		DELIVERY = new LongProperty(schema, "d", "DEFAULT NULL");
		INDEX = new IntegerProperty(schema, "ix", "DEFAULT 0");
		TEXT = new StringProperty(schema, "t", "DEFAULT NULL");
		CONTENT = new StringProperty(schema, "c", "DEFAULT NULL");
		columns[0] = ID;
		columns[1] = DELIVERY;
		columns[2] = INDEX;
		columns[3] = TEXT;
		columns[4] = CONTENT;

		new DeliveryDetail();
		final ContentValuesStorage defaultValues = new ContentValuesStorage();
		VALUES = defaultValues;
		defaultValues.values.putNull(DELIVERY.getName());
		defaultValues.values.put(INDEX.getName(), 0);
		defaultValues.values.putNull(TEXT.getName());
		defaultValues.values.putNull(CONTENT.getName());

		CONTENT_URI = DeliveryDetailContract.URI;

		CREATOR = new ParcelableCreator<DeliveryDetail>(DeliveryDetail.class);
	}

	public DeliveryDetail() {
		super();
	}

	/**
	 * Copies the given values into the new model through readFrom.
	 */
	public DeliveryDetail(final ModelValues<DeliveryDetail> pModelValues) {
		super();
		readFrom(pModelValues);
	}

	public String getContent() {
		return get(CONTENT);
	}

	public Integer getIndex() {
		return get(INDEX);
	}

	public String getText() {
		return get(TEXT);
	}

	/**
	 * Casts the superclass copy to DeliveryDetail but returns it as TableModel. clone reuses the
	 * same call.
	 */
	@Override
	public TableModel cloneModel() {
		return (DeliveryDetail) super.cloneModel();
	}

	@Override
	public Object clone() {
		return (DeliveryDetail) super.cloneModel();
	}

	@Override
	public ValuesStorage getDefaultValues() {
		return VALUES;
	}

	@Override
	public LongProperty getIdProperty() {
		return ID;
	}

	/**
	 * Returns this for chaining, typed as TableModel.
	 */
	@Override
	public TableModel setId(final long identifier) {
		super.setId(identifier);
		return this;
	}

}
