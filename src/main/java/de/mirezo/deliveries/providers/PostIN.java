/*
 * Tracks items through the IPS web tracking pages, whose table parsing comes from IPSWebTracking.
 * Numbers that isIndiaPostNumber recognises are handled differently: getUrl opens the India Post
 * consignment page instead, isLookupAllowed refuses an automatic lookup, and getAlternateId's
 * script enters the number and moves focus to the captcha. The marker and date-pattern overrides
 * adjust how the IPS result table is read. onUrlDetected recovers the number from itemid or
 * articlenumber links on the three listed hosts.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import org.json.JSONObject;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import parsing.HtmlScanner;

public class PostIN extends IPSWebTracking {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostIN;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostIN;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostIN;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostInTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostInBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery aDelivery, final int aPosition, final String aConfiguration) {
        String trackingId = TrackingNumbers.getTrackingId(aDelivery, aPosition, false, false);
        if (isIndiaPostNumber(trackingId)) {
            return "https://www.indiapost.gov.in/VAS/Pages/trackconsignment.aspx";
        } else {
            // The tracking id is URL-encoded before it goes into the itemid query parameter.
            return "http://ipsweb.ptcmysore.gov.in/ipswebtracking/IPSWeb_item_events.aspx?itemid=" + TextUtils.encode(trackingId) + "&Submit=Submit";
        }
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public boolean isLookupAllowed(Delivery aDelivery, int aPosition) {
        // This is the same test as in getUrl, negated, so a number is either looked up
        // automatically or opened on the India Post page, never both.
        return !isIndiaPostNumber(TrackingNumbers.getTrackingId(aDelivery, aPosition, false, false));
    }

    @Override
    public String getPlaceMarker(HtmlScanner aScanner) {
        return "%\">";
    }

    @Override
    public String getDescriptionMarker(HtmlScanner aScanner) {
        // Two findBetween calls step over the first two cells that follow a %"> marker before the
        // marker is returned. The description is therefore read from a later cell than the place.
        aScanner.findBetween("%\">", "</td>", "</table>");
        aScanner.findBetween("%\">", "</td>", "</table>");
        return "%\">";
    }

    // Script that fills the tracking number into the web form and focuses the captcha field
    @Override
    public String getAlternateId(Delivery aDelivery) {
        return "document.getElementById('ctl00_PlaceHolderMain_ucOERControl_txtOrignlPgTranNo').value = "
                + JSONObject.quote(aDelivery.getTrackingId()) + ";" +
                "document.getElementById('ctl00_PlaceHolderMain_ucOERControl_txtCaptcha').scrollIntoView(true);" +
                "document.getElementById('ctl00_PlaceHolderMain_ucOERControl_txtCaptcha').focus();";
    }

    @Override
    public String getDatePattern() {
        // The pattern puts the month first, uses a 12-hour clock with seconds, and ends with an
        // AM/PM marker.
        return "M/d/yyyy h:mm:ss a";
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
        if (StringUtils.containsAny(aUrl, "ptcmysore.gov.in", "cept.gov.in", "indiapost.gov.in")) {
            String d;
            // itemid wins when a link carries both parameters.
            if (aUrl.contains("itemid=")) {
                d = extractUrlParam(aUrl, "itemid", false);
                aDelivery.set(Delivery.TRACKING_ID, d);
            } else if (aUrl.contains("articlenumber=")) {
                d = extractUrlParam(aUrl, "articlenumber", false);
                aDelivery.set(Delivery.TRACKING_ID, d);
            }
        }
    }

    // Numbers with these prefixes can only be tracked on the India Post website
    public final boolean isIndiaPostNumber(final String aNumber) {
        // Numbers shorter than two characters are never India Post numbers. Only the first two
        // characters of the trimmed number are checked, and only lower-case letters match. For
        // example, rk12 and p1 qualify, while ea12, ec12 and RK12 do not.
        if (aNumber == null || aNumber.length() < 2) {
            return false;
        }

        final String trackingNumber = StringUtils.trim(aNumber);
        switch (trackingNumber.charAt(0)) {
            case 'a':
                return trackingNumber.charAt(1) == 'w';
            case 'r':
                final char c = trackingNumber.charAt(1);
                return c == 'k' || c == 'w';
            case 'p':
                return true;
            case 'e':
                final char e = trackingNumber.charAt(1);
                return e != 'a' && e != 'c';
        }
        return false;
    }
}
