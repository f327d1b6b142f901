/*
 * Maps one row of the status_history table onto a model object: an auto-increment id plus three
 * nullable text columns. The static block builds, in a fixed order, the table definition, the four
 * column properties, the default values, the content URI and the parcel creator. The instance
 * methods return those shared statics or read columns through the inherited get.
 */
package de.mirezo.deliveries.db;

import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.android.AndroidTableModel;
import com.yahoo.squidb.android.ContentValuesStorage;

import contract.StatusHistoryContract;

import model.TableModel;
import model.ValuesStorage;

import parcel.ParcelableCreator;

import sql.TableReference;
import sql.Property;
import sql.TableDefinition;

public class StatusHistoryEntry extends AndroidTableModel {

    public static final TableDefinition TABLE;
    public static final Property.LongProperty ID;
    public static final Property.StringProperty TEXT;
    public static final Property.StringProperty LOCATION;
    public static final Property.StringProperty USED;
    public static final ValuesStorage DEFAULT_VALUES;
    public static final Uri URI;
    public static final Parcelable.Creator<StatusHistoryEntry> CREATOR;

    static {
        // The table keeps this array; it is filled once the properties exist
        Property[] properties = new Property[4];
        // The table is built before its columns because the reference that each column is created
        // with takes the table's name.
        TABLE = new TableDefinition(StatusHistoryEntry.class, properties, "status_history", null);
        TableReference propertyContext = new TableReference(StatusHistoryEntry.class, TABLE.getName());

        ID = new Property.LongProperty(propertyContext, "_id", "PRIMARY KEY AUTOINCREMENT");
        // Registers _id as the row id, so the base model's id handling works on this column.
        TABLE.setIdProperty(ID);

        TEXT = new Property.StringProperty(propertyContext, "text", "DEFAULT NULL");
        LOCATION = new Property.StringProperty(propertyContext, "location", "DEFAULT NULL");
        USED = new Property.StringProperty(propertyContext, "used", "DEFAULT NULL");

        properties[0] = ID;
        properties[1] = TEXT;
        properties[2] = LOCATION;
        properties[3] = USED;

        new StatusHistoryEntry();
        // Defaults hold explicit nulls for the three text columns and nothing for _id, so a fresh
        // entry carries no id value.
        DEFAULT_VALUES = new ContentValuesStorage();
        ((ContentValuesStorage) DEFAULT_VALUES).values.putNull(TEXT.getName());
        ((ContentValuesStorage) DEFAULT_VALUES).values.putNull(LOCATION.getName());
        ((ContentValuesStorage) DEFAULT_VALUES).values.putNull(USED.getName());

        URI = StatusHistoryContract.URI;

        CREATOR = new ParcelableCreator<>(StatusHistoryEntry.class);
    }

    @Override
    public TableModel cloneModel() {
        // Both clone methods go through the base model's copy and cast the result, so a copy keeps
        // this subclass's type.
        return (StatusHistoryEntry) super.cloneModel();
    }

    @Override
    public Object clone() {
        return (StatusHistoryEntry) super.cloneModel();
    }

    @Override
    public ValuesStorage getDefaultValues() {
        return DEFAULT_VALUES;
    }

    @Override
    public Property.LongProperty getIdProperty() {
        return ID;
    }

    @Override
    public TableModel setId(long id) {
        // Returns this same model after delegating to the base setter, so callers get the updated
        // object back for further calls.
        super.setId(id);
        return this;
    }

    public String getText() {
        return get(TEXT);
    }

    public String getLocation() {
        return get(LOCATION);
    }
}
