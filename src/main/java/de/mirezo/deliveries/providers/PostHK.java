/*
 * Sends a SOAP request to a mail tracking web service and turns its XML reply into status entries.
 * getRequestBody builds the envelope from device fields and an item number that encrypt encrypts
 * and then Base64-encodes. getHeaders and getUserAgent supply the SOAPAction header and the client
 * string. onResponse walks the reply with a pull parser and hands each "b" element to
 * parseEntries. parseEntries collects one entry's fields and adds a single status once that
 * element closes.
 */
package de.mirezo.deliveries.providers;

import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Xml;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;
import de.mirezo.deliveries.network.HttpDefaults;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import storage.TrackingNumbers;

import language.LanguageChecker;

import helpers.DateParser;

import org.apache.commons.lang3.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import okhttp3.RequestBody;

public class PostHK extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostHK() {
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostHK;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        return "https://m.hongkongpost.hk/mobileAppWS/services/MailTrackingDetail2";
    }

    @Override
    public HashMap<String, String> getHeaders(final String pTrackingNumber, final Delivery pDelivery, final int pNotificationIndex) {
        final HashMap<String, String> headers = new HashMap<>(1);
        // The SOAPAction value is an empty quoted string.
        headers.put("SOAPAction", "\"\"");
        return headers;
    }

    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pNotificationIndex, final String pEmailAddress) {
        /*
           Build a SOAP request body like this:
           <v:Envelope
              xmlns:i="http://www.w3.org/2001/XMLSchema-instance"
              xmlns:d="http://www.w3.org/2001/XMLSchema"
              xmlns:c="http://schemas.xmlsoap.org/soap/encoding/"
              xmlns:v="http://schemas.xmlsoap.org/soap/envelope/"><v:Header />
              <v:Body>
                  <n0:mailTrackingDetail xmlns:n0="http://webServices.hkpost.com/">
                      <ud>
                          <deviceName>Android</deviceName>
                          <model>Nexus 4</model>
                          <osVersion>4.4.4</osVersion>
                          <udid>bdfadd0f-421f-4d3e-ade1-18ab47b1fc4d</udid>
                          <version i:type="d:double">3.05</version>
                      </ud>
                      <itemNo>fZIIGO7nd1UY+FgbyODI4lXbBTb73HxyY7WlPzCdhoP769kZdWS6nwn+dgQwfuVN</itemNo>
                  </n0:mailTrackingDetail>
              </v:Body>
          </v:Envelope>
         */

        final StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:d=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                "xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<v:Header />" +
                "<v:Body>" +
                "<n0:mailTrackingDetail " +
                "xmlns:n0=\"http://webServices.hkpost.com/\">" +
                "<ud>" +
                "<deviceName>Android</deviceName>" +
                "<model>" + Build.MODEL + "</model>" +
                "<osVersion>" + Build.VERSION.RELEASE + "</osVersion>" +
                "<udid>" + UUID.randomUUID().toString() + "</udid>" +
                "<version i:type=\"d:double\">3.05</version>" +
                "</ud>");

        // Stays null if encryption throws. The exception is logged and the body is still built,
        // and StringBuilder appends a null String as the text "null".
        String encrypted = null;
        // The id is read with the first flag set to false.
        final byte[] rawData = TrackingNumbers.getTrackingId(pDelivery, pNotificationIndex, false, false).getBytes();
        final byte[] rawKey = "REPLACE_WITH_KEY".getBytes();
        try {
            // AES accepts only 16-, 24- or 32-byte keys. A key of any other length makes init
            // throw InvalidKeyException, which is caught below.
            final byte[] result = encrypt(rawData, rawKey);
            // Base64.DEFAULT wraps long output and ends it with a line break, and that text goes
            // into itemNo unchanged.
            encrypted = Base64.encodeToString(result, Base64.DEFAULT);
        } catch (final NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), e.getClass().toString(), e);
        }
        requestBuilder.append("<itemNo>").append(encrypted).append("</itemNo>");

        requestBuilder.append("</n0:mailTrackingDetail>" +
                "</v:Body>" +
                "</v:Envelope>");

        return RequestBody.create(requestBuilder.toString(), HttpDefaults.XML);
    }

    /**
     * Encrypts with AES in CBC mode using PKCS5 padding and a fresh 16-byte IV, and returns the IV
     * followed by the ciphertext. Padding always adds bytes up to the next full block. A 13-byte
     * id gives 16 cipher bytes and 32 bytes in total, while a 16-byte id gains a whole padding
     * block and gives 16 + 32 = 48 bytes.
     */
    public final byte[] encrypt(final byte[] rawData, final byte[] rawKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec key = new SecretKeySpec(rawKey, "AES");

        // IV
        final byte[] ivBytes = new byte[16];
        // A new random IV on every call makes the same id encrypt differently each time. The
        // receiver recovers the IV from the first 16 bytes.
        new SecureRandom().nextBytes(ivBytes);
        final IvParameterSpec ivParams = new IvParameterSpec(ivBytes);

        // Encrypt
        final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, ivParams);
        final byte[] encryptedData = c.doFinal(rawData);

        // Concat IV and encrypted data
        final byte[] fullData = new byte[16 + encryptedData.length];
        System.arraycopy(ivBytes, 0, fullData, 0, 16);
        System.arraycopy(encryptedData, 0, fullData, 16, encryptedData.length);
        return fullData;
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pNotificationId, final ParseCallback<?, ?, ?> pCallback) {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // trim removes leading whitespace, because an XML declaration has to be the very first
            // thing in the input.
            parser.setInput(new StringReader(pResponse.trim()));
            String currentTag;

            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                currentTag = parser.getName();
                // Only "b" start tags reached at this level begin an entry, and all other events
                // are passed over.
                if ((event == XmlPullParser.START_TAG) && "b".equals(currentTag)) {
                    parseEntries(parser, currentTag, pDelivery, pNotificationId);
                }
                event = parser.next();
            }
        } catch (final XmlPullParserException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "XmlPullParserException", e);
        } catch (final IOException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "IOException", e);
        }
    }

    /**
     * Reads events until the end tag named pParentTag. Nested "b" elements recurse, so each
     * produces its own status, and the inner call consumes its own end tag. f, g and i keep the
     * last value seen.
     */
    public final void parseEntries(final XmlPullParser parser, final String pParentTag, final Delivery pDelivery, final int pNotificationIndex) throws IOException, XmlPullParserException {
        String currentTag;
        String firstDateString = null;
        String firstInfoEn = null;
        String firstInfoCn = null;
        String firstLocation = null;

        int event = parser.next();
        // A Chinese device language selects the g text instead of the f text.
        final boolean isZh = LanguageChecker.isLanguage("zh");

        while (event != XmlPullParser.END_DOCUMENT) {
            currentTag = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG: {
                    switch (currentTag) {
                        case "b":

                            parseEntries(parser, currentTag, pDelivery, pNotificationIndex);
                            break;
                        case "e":
                            // e fills the location only while it is still empty, and a non-empty
                            // engCountry always replaces it. A non-empty engCountry therefore wins
                            // whichever of the two comes first.
                            if (StringUtils.isEmpty(firstLocation)) {
                                firstLocation = xml.XmlText.readText(parser);
                            }
                            break;
                        case "engCountry":
                            final String location = xml.XmlText.readText(parser);
                            if (StringUtils.isNotEmpty(location)) {
                                firstLocation = location;
                            }
                            break;
                        case "f":
                            firstInfoEn = xml.XmlText.readText(parser);
                            break;
                        case "g":
                            firstInfoCn = xml.XmlText.readText(parser);
                            break;
                        case "i":
                            firstDateString = xml.XmlText.readText(parser);
                            break;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Setting END_DOCUMENT and continuing leaves the loop without another
                    // parser.next(). The caller's loop then resumes right after this element.
                    if (pParentTag.equals(currentTag)) {
                        // The parent tag is closed, so this entry is complete
                        event = XmlPullParser.END_DOCUMENT;
                        continue;
                    }
                    break;
                }
            }
            event = parser.next();
        }

        // Null when the text for the chosen language was absent from the entry.
        final String status = isZh ? firstInfoCn : firstInfoEn;

        // Parse date and adjust format if necessary
        final String format;
        // A time part such as "H:m" is present only when the text contains a colon.
        // StringUtils.contains returns false for null, so a missing date falls to the date-only
        // pattern.
        if (StringUtils.contains(firstDateString, ":")) {
            format = "d-M-y H:m";
        } else {
            format = "d-M-y";
        }
        final Date date = DateParser.parse(format, firstDateString);

        // Exactly one status is added per entry, after its element has closed.
        addStatusParams(date, status, firstLocation, pDelivery.getId(), pNotificationIndex, false, true);
    }

    @Override
    public int getId() {
        return R.string.PostHK;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostHK;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostHkTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostHkBackgroundColor;
    }

    @Override
    public boolean supportsHistory()
    {
        // Only the current state is read, so history is reported as unsupported.
        return false;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pNotificationId) {
        return "https://www.hongkongpost.hk/en/mail_tracking/index.html";
    }

    @Override
    public String getUserAgent() {
        // The SOAP client string this provider reports as its user agent.
        return "ksoap2-android/2.6.0+";
    }

}
