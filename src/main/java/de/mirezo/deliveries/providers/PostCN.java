/*
 * Describes one carrier for Provider, drawn white on dark green with a web tracking link instead
 * of in-app tracking, and adds a lookup from three-letter airport codes to city names. The lookup
 * table is filled once when the class is initialised and only read afterwards by
 * cityForAirportCode, which any code may call without an instance.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PostCN extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    /**
     * IATA codes of the airports that China Post mail passes through, with their city.
     */
    private static final Map<String, String> AIRPORT_CITIES = new HashMap<>();

    static {
        // Codes and cities alternate in one flat array, so its length must stay even; an odd
        // length makes the loop below read past the end and fail class initialisation.
        final String[] pairs = {"PEK", "Beijing, China", "PKX", "Beijing, China", "PVG", "Shanghai, China",
                "SHA", "Shanghai, China", "CAN", "Guangzhou, China", "SZX", "Shenzhen, China",
                "HKG", "Hong Kong", "CTU", "Chengdu, China", "CKG", "Chongqing, China", "XIY", "Xi'an, China",
                "KMG", "Kunming, China", "HGH", "Hangzhou, China", "NKG", "Nanjing, China",
                "XMN", "Xiamen, China", "TSN", "Tianjin, China", "CGO", "Zhengzhou, China",
                "WUH", "Wuhan, China", "URC", "Urumqi, China", "DLC", "Dalian, China", "TAO", "Qingdao, China",
                "SIN", "Singapore", "LHR", "London, United Kingdom", "FRA", "Frankfurt, Germany",
                "LEJ", "Leipzig, Germany", "MUC", "Munich, Germany", "CDG", "Paris, France",
                "AMS", "Amsterdam, Netherlands", "LGG", "Liege, Belgium", "BRU", "Brussels, Belgium",
                "MAD", "Madrid, Spain", "FCO", "Rome, Italy", "MXP", "Milan, Italy", "ZRH", "Zurich, Switzerland",
                "VIE", "Vienna, Austria", "WAW", "Warsaw, Poland", "PRG", "Prague, Czech Republic",
                "BUD", "Budapest, Hungary", "CPH", "Copenhagen, Denmark", "ARN", "Stockholm, Sweden",
                "OSL", "Oslo, Norway", "HEL", "Helsinki, Finland", "IST", "Istanbul, Turkey",
                "SVO", "Moscow, Russia", "DXB", "Dubai, United Arab Emirates", "JFK", "New York, USA",
                "LAX", "Los Angeles, USA", "ORD", "Chicago, USA", "SYD", "Sydney, Australia"};
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys are stored upper case to match the normalisation in cityForAirportCode; a
            // repeated code would keep its last city.
            AIRPORT_CITIES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * The city of an airport code, e.g. "PVG" gives "Shanghai, China"; any other text is
     * returned as it is.
     */
    public static String cityForAirportCode(final String code) {
        // Trimming and upper-casing with Locale.US lets " pvg " find "PVG" whatever the device's
        // language; a null code skips the lookup entirely.
        final String city = code == null ? null : AIRPORT_CITIES.get(code.trim().toUpperCase(Locale.US));
        // On a miss the original argument is returned untrimmed and unchanged, so " ABC " comes
        // back as " ABC ", and null stays null.
        return city != null ? city : code;
    }

    @Override
    public int getId() {
        return R.string.PostCN;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.holo_green_dark;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isSupported() {
        // Not tracked in the app: the tracking page opens on the carrier's website.
        return false;
    }

    /**
     * Link building does not use the airport table; the prefix goes in a fresh builder to
     * TrackingUrlBuilder.build.
     */
    @Override
    public String getUrl(final Delivery delivery, final int num, final String id) {
        // The carrier's public tracking page.
        return TrackingUrlBuilder.build(delivery, num, true, false, new StringBuilder("https://yjcx.chinapost.com.cn/qps/yjcx?mailNum="));
    }
}
