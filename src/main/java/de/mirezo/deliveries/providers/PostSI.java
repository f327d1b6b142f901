/*
 * Tracks through a web form guarded by an image captcha. fetchAlternate needs a UI activity. It
 * loads the form page, gathers the hidden inputs and the captcha image address, and builds a POST
 * body that ends in the empty captcha field. It then shows a TrackingHelper dialog on the UI
 * thread; the text entered there is URL-encoded and appended to the body prefix before the update
 * starts. getRequestBody turns a body into a form request, and onResponse scans the returned
 * result table into statuses added as one batch.
 */
package de.mirezo.deliveries.providers;

import android.content.Context;
import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;

import tracking.TrackingHelper;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostSI extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId()
    {
        return R.string.DisplayPostSI;
    }

    @Override
    public int getId()
    {
        return R.string.PostSI;
    }

    @Override
    public int getTextColorId()
    {
        return android.R.color.black;
    }

    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerPostSiBackgroundColor;
    }

    @Override
    public int getAltId()
    {
        return R.string.ShortPostSI;
    }

    @Override
    public boolean isPostAu()
    {
        return true;
    }

    @Override
    public boolean supportsHistory()
    {
        return false;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
    {
        return "https://sledenje.posta.si";
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // A newline between adjacent tags that open with <t gives each row and cell its own line
        // for the scanner.
        final HtmlScanner pScanner = new HtmlScanner(pResponse.replace("><t", ">\n<t"));
        final ArrayList<Status> pStatuses = new ArrayList<>();
        pScanner.skipTo("\"main\"");
        // Searches are bounded by updatePanel, so a page without results ends the loop instead of
        // reading into later markup.
        pScanner.skipTo("<table", "updatePanel");
        String pDate, pTime, pDescription, pLocation;
        while (pScanner.hasMore) {
            pDate = TextUtils.stripHtml(pScanner.findBetween("repDate\">", "</td>", "updatePanel"), true);
            pTime = TextUtils.stripHtml(pScanner.findBetween("repClock\">", "</td>", "updatePanel"), true);
            pDescription = TextUtils.clean(pScanner.findBetween("repTitle\">", "</td>", "updatePanel"));
            pLocation = TextUtils.stripHtml(pScanner.findBetween("repSubTitle\">", "</td>", "updatePanel"), true);

            // Rows without a time get midnight so the joined string still fits the pattern, e.g.
            // "05/03/2021" + " " + "00:00" for dd/MM/yyyy HH:mm.
            if (StringUtils.isEmpty(pTime)) {
                pTime = "00:00";
            }

            // Statuses are collected in the list first and handed over together after the loop.
            StatusAdder.add(pDelivery, DateStringBuilder.build(pDate, " ", pTime, "dd/MM/yyyy HH:mm"), pDescription, pLocation, pIndex, pStatuses);
            pScanner.skipTo("<tr", "updatePanel");
        }

        addStatuses(pStatuses, true, false, true);
    }

    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pIndex, final String pPostBody)
    {
        // With no body, null is returned, so no form payload is built.
        return pPostBody == null ? null : RequestBody.create(pPostBody, HttpDefaults.FORM);
    }

    @Override
    public boolean fetchAlternate(final Delivery pDelivery, final int pIndex, final String pAlternateUrl, final CookieJar pRequestContext, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // The captcha dialog needs an activity. Without one, no alternate fetch starts and false
        // is returned.
        if (pParseCallback.activity == null) {
            return false;
        }
        final String pBody = fetchBody("https://sledenje.posta.si", null, null, null, true, null, pRequestContext, pDelivery, pIndex, pParseCallback);
        if (StringUtils.isEmpty(pBody)) {
            return false;
        }

        final HtmlScanner pScanner = new HtmlScanner(pBody);
        // The hidden form inputs become the start of the POST body; a form without them aborts.
        String pStaticPostBody = buildSingleLineFormQuery(pScanner, "<form", "<input type=\"hidden\"", "/>", "</form>");
        if (StringUtils.isEmpty(pStaticPostBody)) {
            return false;
        }

        // buildSingleLineFormQuery moved the scanner forward, so it is rewound so that the captcha
        // search starts from the top of the page.
        pScanner.reset();

        pScanner.skipTo("\"VDACXPanelControl2_acxCaptcha\"");
        String pCaptchaUrl = pScanner.findBetween("<img src=\"", "\"", "</table>");
        if (StringUtils.isEmpty(pCaptchaUrl)) {
            return false;
        }

        // Append tracking number to body
        final String pPostBody = TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder(pStaticPostBody + "&VDACXPanelControl3%24txtCrtnaKoda=")) +
                "&ToolkitScriptManager1=VDACXPanelControl3%24ctl06%7CVDACXPanelControl3%24btnIskanje%24ctl00" +
                        "&ToolkitScriptManager1_HiddenField=&__EVENTTARGET=VDACXPanelControl3%24btnIskanje%24ctl00&__EVENTARGUMENT=&__VD" +
                        "HDock_FLXacxFileX_ctl01=&__acxprint-h-acxPrint=&__LASTFOCUS=&__ASYNCPOST=true&VDACXPanelControl2%24txtCapt" +
                        "cha=";

        // Resolve URL
        pCaptchaUrl = resolveUrl(pCaptchaUrl, "https://sledenje.posta.si", "/");

        // Show captcha dialog.
        final String pFinalHost = pCaptchaUrl;
        // No referer is passed to the dialog. The host is the resolved captcha image address, and
        // the body ends with the empty captcha field that takes the typed answer.
        final String pFinalReferer = null;
        final String pFinalBody = pPostBody;
        // The dialog is built and shown on the UI thread, while this method returns at once.
        pParseCallback.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final TrackingHelper pTask = new TrackingHelper(pParseCallback.activity, getDisplayName(), null, pDelivery, pIndex, pFinalHost, pFinalReferer, null, pRequestContext, pFinalBody, new DefaultTaskListener()
                {
                    @Override
                    public void startUpdate(final Context pContext, final Delivery pResultDelivery, final int pIndex, final String pCaptchaText, final String pBodyPrefix)
                    {
                        // The typed captcha text is URL-encoded and appended to the body prefix,
                        // filling the captcha field at the end of the POST body.
                        super.startUpdate(pContext, pResultDelivery, pIndex, pBodyPrefix + TextUtils.encode(pCaptchaText), null);
                    }
                });
                pTask.show();
            }
        });

        // true only means the captcha dialog was scheduled; the update itself runs after the user
        // answers.
        return true;
    }
}
