/*
 * Describes Sagawa Express as a provider whose web page is opened rather than parsed: isSupported
 * and supportsHistory both return false. The page URL carries no tracking ID. getAlternateId
 * therefore supplies a script that fills the ID in, and onUrlDetected reads the ID back from a
 * visited URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

public class SagawaExpress extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.SagawaExpress;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSagawaExpress;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		// Opens the Japanese input page only when the language is "ja"; every other language gets
		// the English search page.
		return "http://k2k.sagawa-exp.co.jp/p/sagawa/web/okurijo" + (LanguageChecker.isLanguage("ja") ? "input.jsp" : "searcheng.jsp");
	}

	/**
	 * The script writes the tracking ID into the 'main:no1' field and then clicks 'main:toiStart'.
	 */
	@Override
	public String getAlternateId(final Delivery delivery) {
		return "document.getElementById('main:no1').value = '" + delivery.getTrackingId() + "';" +
				"document.getElementById('main:toiStart').click();";
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerSagawaExpressBackgroundColor;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// "main%3Ano1" is "main:no1" with the colon percent-encoded, which matches the field that
		// the script fills.
		if (url.contains("sagawa-exp.co.jp") && url.contains("main%3Ano1=")) {
			final String trackingId = extractUrlParam(url, "main%3Ano1", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
