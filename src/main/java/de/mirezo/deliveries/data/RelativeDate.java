/*
 * Wraps a point in time and turns its distance from the current clock into a whole count of one
 * unit (day, week, 30-day month or year), then into localized text through ResourceText. calculate
 * measures the gap, and chooseUnit picks the unit by stepping down from the largest allowed one.
 * getText and getShortText format the resulting count and unit. The mCount and mUnit pair is
 * computed on first use and kept until calculate runs again, so the text does not follow later
 * clock changes.
 */
package de.mirezo.deliveries.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.helpers.ParcelDate;

import java.util.Date;
import java.util.GregorianCalendar;

import helpers.ResourceText;

public class RelativeDate extends ParcelDate {

	private static final long serialVersionUID = 4145187245602047158L;

	public static final Parcelable.Creator<ParcelDate> CREATOR = new RelativeDateCreator();

	/**
	 * Both fields stay -1 until a calculation runs, and also after a calculation on a gap of
	 * exactly zero. The text methods treat -1 as not yet computed.
	 */
	private int mCount = -1;
	private long mUnit = -1;

	public RelativeDate() {
		
	}

	public RelativeDate(final Parcel parcel) {
		super(parcel);
	}

	/**
	 * With startOfDay set, this keeps the calendar day of date in the default time zone but moves
	 * the clock to 23:59:59. Milliseconds are left unchanged.
	 */
	public RelativeDate(final Date date, final boolean startOfDay) {
		if (startOfDay) {
			final GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
			calendar.set(GregorianCalendar.MINUTE, 59);
			calendar.set(GregorianCalendar.SECOND, 59);
			setTime(calendar.getTimeInMillis());
		} else
			setTime(date.getTime());
	}

	public static RelativeDate of(final Date date) {
		return create(date, false);
	}

	/**
	 * Returns null instead of throwing when date is null, so a value that failed to parse can be
	 * passed straight through.
	 */
	public static RelativeDate create(final Date date, final boolean startOfDay) {
		if (date == null)
			return null;
		return new RelativeDate(date, startOfDay);
	}

	/**
	 * Uses unit when the gap is at least two of it. Otherwise it steps down one unit and promotes
	 * back to a single larger unit only past a threshold. Example with 45 days and a year cap:
	 * years and 30-day months both come out under 2, weeks give 6.43 and so a count of 6. Six
	 * weeks exceeds 3, so the result becomes 1 month, which the year step keeps.
	 */
	public final void chooseUnit(final double pMs, final long unit) {
		final double amount = pMs / unit;
		if (amount >= 2) {
			mUnit = unit;
			mCount = (int)Math.floor(amount);
		} else {
			final int unitInt = (int)unit;
			// Units are compared as int casts, and the labels use the same casts of the same
			// constants, so each unit reaches its own case. A unit matching no label leaves both
			// fields unchanged.
			switch (unitInt) {
				case (int)DateUtils.DAY_IN_MILLIS:
					mUnit = DateUtils.DAY_IN_MILLIS;
					mCount = (int)Math.floor(amount);
				break;
				case (int)DateUtils.WEEK_IN_MILLIS:
					chooseUnit(pMs, DateUtils.DAY_IN_MILLIS);
					// A gap of 10 to 13 days becomes one week, while 2 to 9 days stay as days.
					if (mUnit == DateUtils.DAY_IN_MILLIS && mCount > 9) {
						mUnit = DateUtils.WEEK_IN_MILLIS;
						mCount = 1;
					}
				break;
				// a month is counted as 30 days
				case (int)(DateUtils.DAY_IN_MILLIS * 30):
					chooseUnit(pMs, DateUtils.WEEK_IN_MILLIS);
					if (mUnit == DateUtils.WEEK_IN_MILLIS && mCount > 3) {
						mUnit = DateUtils.DAY_IN_MILLIS * 30;
						mCount = 1;
					}
				break;
				case (int)DateUtils.YEAR_IN_MILLIS:
					chooseUnit(pMs, DateUtils.DAY_IN_MILLIS * 30);
					if (mUnit == DateUtils.DAY_IN_MILLIS * 30 && mCount > 11) {
						mUnit = DateUtils.YEAR_IN_MILLIS;
						mCount = 1;
					}
				break;
			}
		}
	}

	public final void calculate(final long largestUnit) {
		mCount = -1;
		mUnit = -1;
		// The difference is absolute, so past and future dates at the same distance get the same
		// count.
		final long ms = Math.abs(getTime() - System.currentTimeMillis());
		if (ms == 0)
			return;
		chooseUnit(ms, largestUnit);
	}

	public String getText() {
		if (mCount < 0)
			calculate(DateUtils.YEAR_IN_MILLIS);
		final int count = mCount;
		String text = count + " ";
		if (mUnit == -1)
			calculate(DateUtils.YEAR_IN_MILLIS);
		final int unitInt = (int)mUnit;
		switch (unitInt) {
			case (int)DateUtils.DAY_IN_MILLIS:
				// Day counts of 0 and 1 replace the number with a single word.
				if (count == 0)
					text = ResourceText.getString(R.string.Today);
				else if (count == 1)
					text = ResourceText.getString(R.string.Tomorrow);
				else
					text += ResourceText.getString(R.string.Days);
			break;
			case (int)DateUtils.WEEK_IN_MILLIS:
				text += ResourceText.getString(count == 1 ? R.string.Week : R.string.Weeks);
			break;
			case (int)DateUtils.YEAR_IN_MILLIS:
				text += ResourceText.getString(count == 1 ? R.string.Year : R.string.Years);
			break; 
			case (int)(DateUtils.DAY_IN_MILLIS * 30):
				text += ResourceText.getString(count == 1 ? R.string.Month : R.string.Months);
			break;
		}
		// A unit matching no case returns just the number and a trailing space.
		return text;
	}

	public String getShortText(final boolean underWeek) {
		// underWeek limits a fresh calculation to days. An already cached count and unit are
		// reused even if they were computed with the year cap.
		final long largestUnit = underWeek ? DateUtils.DAY_IN_MILLIS : DateUtils.YEAR_IN_MILLIS;
		String text = "";
		if (mCount < 0)
			calculate(largestUnit);
		text += mCount;
		// In days mode, a count of three or more characters (100 days or more) is returned as a
		// bare number with no unit suffix.
		if (underWeek && text.length() > 2)
			return text;
		if (mUnit == -1)
			calculate(largestUnit);
		final int unitInt = (int)mUnit;
		switch (unitInt) {
			case (int)DateUtils.DAY_IN_MILLIS:
				text += " " + ResourceText.getString(R.string.DayIndex);
			break;
			case (int)DateUtils.WEEK_IN_MILLIS:
				text += " " + ResourceText.getString(R.string.WeekIndex);
			break;
			case (int)DateUtils.YEAR_IN_MILLIS:
				text += " " + ResourceText.getString(R.string.YearIndex);
			break;
			case (int)(DateUtils.DAY_IN_MILLIS * 30):
				text += " " + ResourceText.getString(R.string.MonthIndex);
			break;
		}
		return text;
	}

	public boolean isInFuture() {
		// A time exactly equal to now counts as future.
		return !before(new Date());
	}

	public static class RelativeDateCreator implements Parcelable.Creator {
		@Override
		public Object createFromParcel(final Parcel parcel) {
			return new RelativeDate(parcel);
		}

		@Override
		public Object[] newArray(final int i) {
			return new RelativeDate[i];
		}
	}
}
