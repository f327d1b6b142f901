/*
 * Adapts an Android ContentValues map to the ValuesStorage interface, passing each read, write and
 * removal straight to the wrapped map. It is Parcelable by writing that map as one nested
 * parcelable. The CREATOR reads the map back and wraps it again, so a storage written with
 * writeToParcel is restored with equal contents.
 */
package com.yahoo.squidb.android;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import model.ValuesStorage;

import java.util.Map;
import java.util.Set;

/**
 * A {@link ValuesStorage} backed by an Android {@link ContentValues} object.
 */
public class ContentValuesStorage extends ValuesStorage implements Parcelable {

    /**
     * Rebuilds storage from writeToParcel output. A null entry in the parcel becomes an empty
     * ContentValues, so createFromParcel never reaches the constructor's null check.
     */
    public static final Parcelable.Creator<ContentValuesStorage> CREATOR = new Parcelable.Creator<ContentValuesStorage>() {
        @Override
        public ContentValuesStorage createFromParcel(Parcel in) {
            ContentValues values = in.readParcelable(ContentValues.class.getClassLoader());
            if (values == null) {
                values = new ContentValues();
            }
            return new ContentValuesStorage(values);
        }

        @Override
        public ContentValuesStorage[] newArray(int size) {
            return new ContentValuesStorage[size];
        }
    };

    /**
     * Public and final: callers may read and change the map directly, but can never swap it for
     * another.
     */
    public final ContentValues values;

    public ContentValuesStorage() {
        values = new ContentValues();
    }

    /**
     * The given map is kept as is, not copied, so later changes through either reference show up
     * in both.
     */
    public ContentValuesStorage(ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("Can't create a ContentValuesStorage with null ContentValues");
        }
        this.values = values;
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Set<Map.Entry<String, Object>> valueSet() {
        return values.valueSet();
    }

    @Override
    public void putAll(ValuesStorage other) {
        // Two ContentValuesStorage objects are merged map to map. Any other storage is copied
        // entry by entry through put(key, value, false).
        if (other instanceof ContentValuesStorage) {
            values.putAll(((ContentValuesStorage) other).values);
        } else {
            for (Map.Entry<String, Object> entry : other.valueSet()) {
                put(entry.getKey(), entry.getValue(), false);
            }
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putNull(String key) {
        values.putNull(key);
    }

    @Override
    public void put(String key, Integer value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Long value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Short value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Byte value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Float value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Double value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    @Override
    public int describeContents() {
        // Both the describeContents result and the flags in writeToParcel come from, or are passed
        // on to, the wrapped ContentValues.
        return values.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode depend only on the wrapped map, so two storages with equal
        // key-value contents are equal and hash alike.
        return (o instanceof ContentValuesStorage) && values.equals(((ContentValuesStorage) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

}
