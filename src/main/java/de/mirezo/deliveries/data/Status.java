/*
 * Holds one tracking status of a delivery and moves it between a database row, a Parcel and the
 * screen. A status built from a cursor or a parcel keeps its date only as database-format text,
 * and getDate parses it into a Date on first use. toContentValues and writeToParcel turn the
 * status back into a row or parcel, and the display methods join the text, location, date and
 * count. cloneStatus gives each copy its own Date.
 */
package de.mirezo.deliveries.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.db.CursorReader;
import de.mirezo.deliveries.helpers.DateConverter;
import de.mirezo.deliveries.helpers.StringHelper;

import java.util.Date;

public class Status implements Parcelable, Cloneable {
    /**
     * Raw date in the database format, set only by the cursor and parcel paths; getDate reads it
     * until date is filled.
     */
    private String dateText;
    /**
     * Cached Date; it stays null until getDate parses dateText, unless the public constructor or a
     * caller sets it.
     */
    public Date date;
    public final long statusId;
    public final String location;
    public String text;
    public boolean flagged;
    public int count;

    /**
     * Leaves date null so that parsing waits until getDate is first called.
     */
    private Status(final long statusId, final String dateText, final String location,
                   final String text, final boolean flagged, final int count) {
        this.statusId = statusId;
        this.dateText = dateText;
        this.location = location;
        this.text = text;
        this.flagged = flagged;
        this.count = count;
    }

    public Status(final long statusId, final Date date, final String location,
                  final String text, final boolean flagged, final int count) {
        this.statusId = statusId;
        this.date = date;
        this.location = location;
        this.text = text;
        this.flagged = flagged;
        this.count = count;
    }

    /**
     * The columns "date", "location", "text", "n" and "i" are the ones toContentValues writes; "n"
     * holds flagged and "i" holds count, while "_id" is read here but not written there.
     */
    public Status(final Cursor c) {
        this(CursorReader.getLong(c, "_id"), CursorReader.getString(c, "date"),
                CursorReader.getString(c, "location"), CursorReader.getString(c, "text"),
                CursorReader.getBoolean(c, "n"), CursorReader.getInt(c, "i"));
    }

    public final ContentValues toContentValues(final long deliveryId) {
        final ContentValues values = new ContentValues();
        values.put("delivery", deliveryId);
        // Going through getDate means a status loaded as text is parsed and then formatted again
        // in the same database format.
        final Date d = getDate();
        values.put("date", DateConverter.format(DateConverter.getDatabaseFormat(), d));
        values.put("location", location);
        values.put("text", text);
        values.put("n", flagged ? 1 : 0);
        values.put("i", count);
        return values;
    }

    public final String formatDescription(final int dateMode,
                                          final boolean includeShortest, final boolean includeCount) {
        final Context ctx = Deliveries.getContext();
        final String description = DateConverter.formatForDisplay(ctx, getDate(), dateMode, includeShortest);
        // With includeCount and a count of 3, the DeliveryCountX template gets the date
        // description and 3; a count of 0 or 1 returns the description alone.
        if (includeCount && count > 1)
            return String.format(ctx.getString(R.string.DeliveryCountX), description, count);
        return description;
    }

    public final Date getDate() {
        // While date stays null, each call tries to parse dateText again.
        if (date == null && dateText != null) {
            date = DateConverter.parse(DateConverter.getDatabaseFormat(), dateText);
        }
        return date;
    }

    public final boolean isValid(final boolean hasLocation) {
        // The id check lets -1 and up pass and rejects -2 and below; location is only required
        // when hasLocation is true, and text is always required.
        return statusId > -2L && getDate() != null && (!hasLocation || StringHelper.isNotEmpty(location))
                && StringHelper.isNotEmpty(text);
    }

    public final boolean matchesCount(final int count, final boolean addZero) {
        // with addZero, a count of 0 is treated as the first status
        if (addZero && this.count == 0 && count == 1) return true;
        // Apart from the addZero case, only an exact match counts, so 0 matches 0 and 2 matches
        // only 2.
        return count == this.count;
    }

    public final String getDisplayText() {
        // For stripped text "delivered", location "Hub" and count 2 the result is "#2: Delivered
        // (Hub)"; with a count of 1 or 0 the prefix is left off.
        String t = StringHelper.stripHtml(text, false);
        if (!StringHelper.isEmpty(t))
            t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
        if (StringHelper.isNotEmpty(location))
            t += " (" + location + ")";
        if (count > 1) t = "#" + count + ": " + t;
        return t;
    }

    /**
     * The clone gets its own copy of date, so it does not share the Date object with the
     * original.
     */
    protected final Status cloneStatus() throws CloneNotSupportedException {
        // super.clone copies fields shallowly; the strings can be shared, but Date is mutable, so
        // the next line copies it.
        final Status status = (Status)super.clone();
        status.date = date == null ? null : (Date) date.clone();
        return status;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Sends the standard clone through cloneStatus so that it also gets its own Date copy.
        return cloneStatus();
    }

    @SuppressWarnings("UnconstructableParcelable")
    public static final Creator CREATOR =
            new Creator() {
                @Override
                public Status createFromParcel(final Parcel in) {
                    return new Status(in);
                }

                @Override
                public Status[] newArray(final int size) {
                    return new Status[size];
                }
            };

    private Status(final Parcel p) {
        // The read order long, string, string, string, int, int must match writeToParcel; the date
        // comes in as text and is parsed later by getDate.
        this(p.readLong(), p.readString(), p.readString(), p.readString(), p.readInt() == 1, p.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(statusId);
        // dateText is written when present; otherwise the Date is written in the database format.
        parcel.writeString(dateText != null || date == null ? dateText
                : DateConverter.format(DateConverter.getDatabaseFormat(), date));
        parcel.writeString(location);
        parcel.writeString(text);
        // flagged goes out as 1 or 0, and the parcel constructor reads it back as true only for 1.
        parcel.writeInt(flagged ? 1 : 0);
        parcel.writeInt(count);
    }
}
