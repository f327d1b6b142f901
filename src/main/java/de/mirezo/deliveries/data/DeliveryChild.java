/*
 * Holds one child shipment within a delivery: its id, code, comment, description, info, last
 * status and provider. Instances come from explicit values, a JSON object or a Parcel, and every
 * route ends in initialize, so each field is set in one place. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order for a round trip to restore the same
 * values.
 */
package de.mirezo.deliveries.data;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirezo.deliveries.helpers.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryChild extends DeliveryBase implements Parcelable {

	public Provider	provider;
	public int		childId;
	public String	code, comment, description, info;

	// Used by DeliveryChildCreator
	DeliveryChild(final Parcel in, final byte unused) {
		this(in);
	}

	public DeliveryChild(final int childId, final String code, final String comment, final String description, final String info, final String lastStatus, final Provider provider) {
		initialize(childId, code, comment, description, info, lastStatus, provider);
	}

	public DeliveryChild(final JSONObject jsonObject) throws JSONException {
		this(jsonObject.getInt(""), JsonUtils.optString(jsonObject, ""), JsonUtils.optString(jsonObject, ""), JsonUtils.optString(jsonObject, ""), JsonUtils.optString(jsonObject, ""), JsonUtils.optString(jsonObject, ""), Provider.fromName(jsonObject.getString("")));
		// Provider.fromName may return null, so an unknown provider name fails here and a
		// JSON-built child always has a provider.
		if (provider == null) throw new IllegalArgumentException("Could not load delivery child. Provider not found!");
	}

	private DeliveryChild(final Parcel in) {
		// Reads an int, five strings (code, comment, description, info, last status), then the
		// provider; this must match the write order in writeToParcel.
		initialize(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
				(Provider)in.readParcelable(Provider.class.getClassLoader()));
	}

	final void initialize(final int childId, final String code, final String comment, final String description, final String info, final String lastStatus, final Provider provider) {
		this.childId = childId;
		this.code = code;
		this.comment = comment;
		this.description = description;
		this.info = info;
		this.provider = provider;
		this.lastStatus = lastStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// If fields are added, removed or reordered here without the same change in the Parcel
		// constructor, every later field is read into the wrong slot.
		dest.writeInt(childId);
		dest.writeString(code);
		dest.writeString(comment);
		dest.writeString(description);
		dest.writeString(info);
		dest.writeString(getLastStatus());
		dest.writeParcelable(provider, flags);
	}

	/**
	 * Android uses this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new DeliveryChildCreator((byte) 0);
}
