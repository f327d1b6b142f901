package de.mirezo.deliveries.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Date that travels through a Parcel as its millisecond value only.
 */
public class ParcelDate extends Date implements Parcelable {

    private static final long serialVersionUID = -6891277960834946279L;
    public static final Parcelable.Creator<ParcelDate> CREATOR = new ParcelDateCreator();

    /**
     * Allocates a {@code ParcelDate} object and initializes it so that
     * it represents the time at which it was allocated, measured to the
     * nearest millisecond.
     *
     * @see System#currentTimeMillis()
     */
    public ParcelDate() {
        super();
    }

    /**
     * Allocates a {@code ParcelDate} object and initializes it to
     * the specified number of milliseconds since the standard base time
     * known as "the epoch", namely January 1, 1970, 00:00:00 GMT.
     *
     * @param time the milliseconds since January 1, 1970, 00:00:00 GMT.
     * @see java.lang.System#currentTimeMillis()
     */
    public ParcelDate(long time) {
        super(time);
    }

    public ParcelDate(Parcel source) {
        // Reads the single long written by writeToParcel; writer and reader must stay in step.
        super(source.readLong());
    }

    public static ParcelDate fromDate(Date date) {
        // Passes null through, so callers can convert optional dates without their own null check.
        return date == null ? null : new ParcelDate(date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the epoch milliseconds are written; any other state of the object is not kept.
        dest.writeLong(getTime());
    }

    public static class ParcelDateCreator implements Parcelable.Creator<ParcelDate> {

        @Override
        public ParcelDate createFromParcel(Parcel source) {
            return new ParcelDate(source);
        }

        @Override
        public ParcelDate[] newArray(int size) {
            return new ParcelDate[size];
        }
    }

}
