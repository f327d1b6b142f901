/*
 * Tracks air waybills by posting a form and scraping the HTML report table from the answer.
 * getRequestBody builds the form body from the tracking number plus fixed image-button
 * coordinates. onResponse reads each row's date, time, event and location cells. The rows are
 * gathered into a local list through StatusAdder and handed to addStatuses in one call.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class ICCWorldwide extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.ICCWorldwide;
    }

    @Override
    public int getAltId() {
        return R.string.ShortICCWorldwide;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerIccWorldwideTextColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("http://www.iccworld.com/track.asp?txtawbno="));
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int position, final String details) {
        // The body is form-encoded. The tracking number follows the txtawbno key, and the fixed
        // suffix adds the imageField x and y values that an HTML image submit button sends.
        return RequestBody.create(TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("txtawbno="),
                "&imageField.x=48&imageField.y=2"),
                HttpDefaults.FORM);
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner s = new HtmlScanner(response);

        final ArrayList<Status> statuses = new ArrayList<>();
        // Scanning starts at the report table and moves past its header row, so the first loop
        // pass reads a data row.
        s.skipTo("\"tracking-report\"");
        s.skipTo("</tr>", "</table>");
        // iterate over statuses
        while (s.hasMore) {
            // The four cells are read by repeated findBetween calls on the same left-aligned
            // marker. Each call resumes where the previous one stopped, so these lines must stay
            // in column order.
            final String eventDate = s.findBetween("left\">", "</td>", "</table>");
            final String eventTime = s.findBetween("left\">", "</td>", "</table>");
            final String event = TextUtils.clean(s.findBetween("left\">", "</td>", "</table>"));
            final String location = TextUtils.clean(s.findBetween("left\">", "</td>", "</table>"));
            // Date and time are joined with a space and parsed with a full month name, day, year
            // and a four-digit time without separator; for example, a time cell of 1430 means
            // 14:30.
            StatusAdder.add(delivery, DateStringBuilder.build(eventDate, " ", eventTime, "MMMMMM d, yyyy HHmm"), event, location, position, statuses);
            // The scanner moves to the next row opening tag before the next pass, so the first
            // cell read does not come from the rest of the current row.
            s.skipTo("<tr", "</table>");
        }
        addStatuses(statuses, true, false, true);
    }
}
