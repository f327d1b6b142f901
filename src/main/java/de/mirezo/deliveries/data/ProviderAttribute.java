/*
 * Holds one key and value pair that can be built from a JSON object's "k" and "v" entries or sent
 * through a Parcel, which carries key then value.
 */
package de.mirezo.deliveries.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderAttribute implements Parcelable {

	public String value;
	/**
	 * Fixed after construction, while value is public and can be changed.
	 */
	final String key;

	public ProviderAttribute(final String key, final String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public ProviderAttribute(final JSONObject jsonObject) throws JSONException {
		// getString throws JSONException when "k" or "v" is missing.
		this(jsonObject.getString("k"), jsonObject.getString("v"));
	}

	private ProviderAttribute(final Parcel in) {
		// Java evaluates arguments left to right, so key is read before value, matching
		// writeToParcel.
		this(in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<ProviderAttribute> CREATOR = new ProviderAttributeCreator();

	private static class ProviderAttributeCreator implements Parcelable.Creator<ProviderAttribute> {
		@Override
		public ProviderAttribute createFromParcel(final Parcel in) {
			return new ProviderAttribute(in);
		}

		@Override
		public ProviderAttribute[] newArray(final int size) {
			return new ProviderAttribute[size];
		}
	}
}
