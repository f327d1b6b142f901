/*
 * Table model that keeps its values in ContentValuesStorage and parcels itself by writing its two
 * storage objects as nested parcelables, then reading them back in the same order.
 */
package com.yahoo.squidb.android;

import android.os.Parcel;

import model.TableModel;
import model.ValuesStorage;

/**
 * Abstract {@link TableModel} implementation that parcelizes itself using {@link ContentValuesStorage}
 */
public abstract class AndroidTableModel extends TableModel
        implements ParcelableModel {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ValuesStorage newValuesStorage() {
        return new ContentValuesStorage();
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Reads must follow the order writeToParcel wrote them: setValues first, then values.
        setValues = parcel.readParcelable(ContentValuesStorage.class.getClassLoader());
        values = parcel.readParcelable(ContentValuesStorage.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // These casts throw ClassCastException unless both storages are ContentValuesStorage.
        destination.writeParcelable((ContentValuesStorage) setValues, 0);
        destination.writeParcelable((ContentValuesStorage) values, 0);
    }
}
