/*
 * Reads the text content of one XML element with a pull parser.
 */
package xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the text of XML elements.
 */
public final class XmlText {

    /**
     * The text of the element whose start tag the parser is on ("" when empty); the parser is left
     * on its end tag.
     */
    public static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText throws XmlPullParserException when the parser is not on a start tag or when the
        // element has child elements.
        return parser.nextText();
    }
}
