/*
 * Acts as a variant of InPost that keeps the parent's behavior but uses its own display, name and
 * alternate-name string resources. It overrides URL detection with an empty body, so a detected
 * URL never changes the delivery.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class Paczkomaty extends InPost {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayPaczkomaty;
	}

	@Override
	public int getId() {
		return R.string.Paczkomaty;
	}

	@Override
	public int getAltId() {
		return R.string.InPost;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
	}

}
