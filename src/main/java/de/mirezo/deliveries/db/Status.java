/*
 * Maps one row of the status table, with a delivery id, date, location, text, translation, a new
 * flag and an index. The public COLUMNS array is filled with a running index right after each
 * property is created, so declaration order is column order. New rows default to IS_NEW true and
 * INDEX 0.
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
import sql.Property.BooleanProperty;
import sql.Property.IntegerProperty;
import sql.Property.LongProperty;
import sql.Property.StringProperty;
import sql.TableDefinition;
import sql.TableReference;

import contract.StatusContract;

import parcel.ParcelableCreator;

public class Status extends AndroidTableModel {

	// Field definitions and table configuration.
	public static final Property[] COLUMNS = new Property[8];
	/**
	 * COLUMNS holds exactly eight slots. A ninth property would push columnIndex past the end and
	 * throw ArrayIndexOutOfBoundsException, so the size must grow with each added column.
	 */
	public static final TableDefinition TABLE;

	public static final LongProperty ID;
	public static final LongProperty DELIVERY;
	public static final StringProperty DATE;
	public static final StringProperty LOCATION;
	public static final StringProperty TEXT;
	public static final StringProperty TRANSLATION;
	public static final BooleanProperty IS_NEW;
	public static final IntegerProperty INDEX;

	public static final ValuesStorage DEFAULT_VALUES;

	public static final Uri URI;

	public static final Parcelable.Creator<Status> CREATOR;

	static {
		// Running position into COLUMNS. Each property is stored at the next slot immediately
		// after it is built.
		int columnIndex = 0;
		TABLE = new TableDefinition(Status.class, COLUMNS, "status", null);

		TableReference schema = new TableReference(Status.class, TABLE.getName());
		ID = new LongProperty(schema, "_id", "PRIMARY KEY AUTOINCREMENT");
		TABLE.setIdProperty(ID);
		COLUMNS[columnIndex++] = ID;
		DELIVERY = new LongProperty(schema, "delivery", "DEFAULT NULL");
		COLUMNS[columnIndex++] = DELIVERY;
		DATE = new StringProperty(schema, "date", "DEFAULT NULL");
		COLUMNS[columnIndex++] = DATE;
		LOCATION = new StringProperty(schema, "location", "DEFAULT NULL");
		COLUMNS[columnIndex++] = LOCATION;
		TEXT = new StringProperty(schema, "text", "DEFAULT NULL");
		COLUMNS[columnIndex++] = TEXT;
		TRANSLATION = new StringProperty(schema, "tr", "DEFAULT NULL");
		COLUMNS[columnIndex++] = TRANSLATION;
		// Stored as column n with SQL default 1, which matches the TRUE default below, so inserted
		// statuses start marked new.
		IS_NEW = new BooleanProperty(schema, "n", "DEFAULT 1");
		COLUMNS[columnIndex++] = IS_NEW;
		// Here INDEX uses the column name i, while the other models name their index column ix.
		INDEX = new IntegerProperty(schema, "i", "DEFAULT 0");
		COLUMNS[columnIndex++] = INDEX;
		
		new Status();
		final ContentValuesStorage defaultValues = new ContentValuesStorage();
		DEFAULT_VALUES = defaultValues;
		defaultValues.values.putNull(DELIVERY.getName());
		defaultValues.values.putNull(DATE.getName());
		defaultValues.values.putNull(LOCATION.getName());
		defaultValues.values.putNull(TEXT.getName());
		defaultValues.values.putNull(TRANSLATION.getName());
		defaultValues.values.put(IS_NEW.getName(), Boolean.TRUE);
		defaultValues.values.put(INDEX.getName(), 0);

		// Named URI rather than CONTENT_URI, unlike the sibling models.
		URI = StatusContract.URI;

		CREATOR = new ParcelableCreator<Status>(Status.class);
	}

	public Status() {
		super();
	}

	public Status(final ModelValues<Status> pModelValues) {
		super();
		readFrom(pModelValues);
	}

	/**
	 * Typed as Status so chained calls keep the subtype.
	 */
	public Status setId(final long identifier) {
		super.setId(identifier);
		return this;
	}

	/**
	 * Returns null while the DELIVERY default is in effect.
	 */
	public Long getDeliveryId() {
		return get(DELIVERY);
	}

	public Integer getIndex() {
		return get(INDEX);
	}

	public String getLocation() {
		return get(LOCATION);
	}

	public String getText() {
		return get(TEXT);
	}

	@Override
	public TableModel cloneModel() {
		return (Status) super.cloneModel();
	}

	@Override
	public Object clone() {
		return (Status) super.cloneModel();
	}

	@Override
	public ValuesStorage getDefaultValues() {
		return DEFAULT_VALUES;
	}
	
	@Override
	public LongProperty getIdProperty() {
		return ID;
	}
	

}
