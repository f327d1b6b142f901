package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import lib.app.core.html.HtmlUtils;
import lib.app.core.html.HtmlParser;
import lib.app.core.net.MediaTypes;

import common.app.base.util.RequestHelper;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import f.B;
import f.v;

public class Dynamex extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getNameResId() {
        return R.string.Dynamex;
    }

    @Override
    public int getShortNameResId() {
        return R.string.ShortDynamex;
    }

    @Override
    public int getTextColorResId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.providerDynamexBackgroundColor;
    }

    @Override
    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public B getRequestBody(Delivery aDelivery, int aIndex, String aParam) {
        v mediaType = MediaTypes.FORM;
        return RequestHelper.createBody(this, aDelivery, aIndex, RequestHelper.newBuilder("trackingNumber="), mediaType);
    }

    @Override
    public String getTrackingUrl(Delivery aDelivery, int aIndex, String aParam) {
        return "https://direct.dynamex.com/dxnow5/Track";
    }

    @Override
    public void parseHistory(final HtmlParser aParser, final Delivery aDelivery, final int aIndex) {
        // Jump to the first history row; if the page has no row the parser is exhausted and the
        // loop below adds nothing.
        aParser.skipTo(new String[] {"<div class=\"row listable\">"}, new String[0]);
        while (aParser.hasNext) {
            // The three extracts must stay in this order: status, then date, then location, since
            // each reads forward from the last match. The "<!--" stop keeps a field from being
            // taken past a comment block.
            final String status = HtmlUtils.clean(aParser.extract("0px;\">", "</span>", new String[] {"<!--"}));
            final String date = HtmlUtils.clean(aParser.extract("5px;\">", "</span>", new String[] {"<!--"}));
            final String location = HtmlUtils.clean(aParser.extract("5px;\">", "</span>", new String[] {"<!--"}));

            // The date pattern has no year, so a line reads like "Mar 05 - 3:45 PM".
            addStatus(date(parseDate(date, "MMM dd '-' h:mm a")), status, location, aDelivery.getDeliveryId(), aIndex, false, true);

            // Move on to the next row; if none follows before a comment, the loop ends.
            aParser.skipTo(new String[] {"<div class=\"row listable\">"}, new String[] {"<!--"});
        }
    }

}
