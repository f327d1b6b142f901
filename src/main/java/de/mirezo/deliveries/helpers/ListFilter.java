/*
 * Holds a list filter as an int type, a string value and a display label, and carries it across
 * Android parcels. The creator rebuilds a filter with the parcel constructor, which reads the
 * fields in the order writeToParcel wrote them.
 */
package de.mirezo.deliveries.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;


public class ListFilter implements Parcelable {

    public static final Parcelable.Creator<ListFilter> CREATOR = new ListFilterCreator();
    public final int filterType;
    public final String value;
    public final String label;

    public ListFilter(int filterType, String value, String label) {
        this.filterType = filterType;
        this.value = value;
        this.label = label;
    }

    public ListFilter(Parcel parcel) {
        // The filter type is parcelled as its ordinal
        filterType = parcel.readInt();
        value = parcel.readString();
        label = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListFilter))
            return false;

        ListFilter listFilter = (ListFilter) obj;
        // Two filters match when the types are equal and both strings match; two null strings
        // count as equal.
        return (filterType == listFilter.filterType &&
                StringUtils.equals(value, listFilter.value) &&
                StringUtils.equals(label, listFilter.label));
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes type, value and label in the same order the parcel constructor reads them.
        // Changing one order without the other mixes up the fields.
        parcel.writeInt(filterType);
        parcel.writeString(value);
        parcel.writeString(label);
    }

    public static class ListFilterCreator implements Parcelable.Creator<ListFilter> {

        @Override
        public ListFilter createFromParcel(Parcel source) {
            return new ListFilter(source);
        }

        @Override
        public ListFilter[] newArray(int size) {
            return new ListFilter[size];
        }
    }
}
