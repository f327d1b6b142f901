package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import b0.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import e.JsonUtils;

import java.util.List;

import lc.LanguageChecker;

import oc.DeliveryDetailStore;
import oc.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vc.TrackingUrlBuilder;

import yc.ParseCallback;

import rc.DateParser;

public class PostSA extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostSA;
	}

	@Override
	public int getId()
	{
		return R.string.PostSA;
	}

	@Override
	public int getDescriptionId()
	{
		return android.R.color.white;
	}

	@Override
	public int getShortNameId()
	{
		return R.color.providerPostSaBackgroundColor;
	}

	@Override
	public boolean isAcs()
	{
		return true;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		// Arabic UI requests Arabic text from the API, every other language requests English.
		String pLanguage = LanguageChecker.isLanguage("ar") ? "ar" : "en";
		return "https://sp.com.sa/umbraco/api/tools/trackshipment?shipmentCode=" + TrackingNumbers.getTrackingNumber(pDelivery, pIndex, true, false) + "&language=" + pLanguage;
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		try {
			JSONObject pJsonObject = new JSONObject(pResponse);
			// Service, sender and recipient are stored even when empty, unlike the providers that
			// check the value first.
			List<DeliveryDetail> pDetails = DeliveryDetailStore.getDetails(pDelivery.getDeliveryId(), pIndex, false);
			// Service
			String pDetailValue = JsonUtils.optString(pJsonObject, "ServiceType");
			DeliveryDetail pDeliveryDetail = DeliveryDetailStore.createDetail(pDelivery.getDeliveryId(), pIndex, R.string.Service, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Sender
			pDetailValue = JsonUtils.optString(pJsonObject, "Source");
			pDeliveryDetail = DeliveryDetailStore.createDetail(pDelivery.getDeliveryId(), pIndex, R.string.Sender, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Recipient
			pDetailValue = JsonUtils.optString(pJsonObject, "Destination");
			pDeliveryDetail = DeliveryDetailStore.createDetail(pDelivery.getDeliveryId(), pIndex, R.string.Recipient, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Statuses
			final JSONArray pJsonArray = pJsonObject.optJSONArray("TrackingInfoItemList");
			// A response without a status list still keeps the details added above.
			if (pJsonArray == null) {
				return;
			}
			String pEventDateString, pEventDescription, pOffice;
			for (int i = 0; i < pJsonArray.length(); i++) {
				final JSONObject pStatusEntry = pJsonArray.getJSONObject(i);
				// Each field goes through pe.b_2.U before parsing and display.
				pEventDateString = pe.b_2.U(JsonUtils.optString(pStatusEntry, "EventDateTime"));
				pEventDescription = pe.b_2.U(JsonUtils.optString(pStatusEntry, "EventDescription"));
				pOffice = pe.b_2.U(JsonUtils.optString(pStatusEntry, "Office"));
				addStatusParams(DateParser.parse("y-M-d'T'H:m:s", pEventDateString), pEventDescription, pOffice, pDelivery.getDeliveryId(), pIndex, false, true);
			}
		} catch (JSONException e) {
			Logger.getInstance(Deliveries.getContext()).logException(getName(), "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl)
	{
		// Only URLs from this domain that carry a tid parameter set the tracking id.
		if (pUrl.contains("sp.com.sa") && pUrl.contains("tid=")) {
			String pTrackingId = buildParamString(pUrl, "tid", false);
			pDelivery.setValue(Delivery.TRACKING_ID, pTrackingId);
		}
	}

	@Override
	public String getUrlDefault(Delivery pDelivery, int pIndex)
	{
		String pLanguage = LanguageChecker.isLanguage("ar") ? "ar" : "en";
		return TrackingUrlBuilder.appendTrackingNumber(pDelivery, pIndex, true, false, new StringBuilder("https://www.sp.com.sa/" + pLanguage + "/tracktrace/?tid="));
	}
}
