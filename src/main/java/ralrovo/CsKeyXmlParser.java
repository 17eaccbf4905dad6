/*
 * Reads a PSKEY_DATABASE XML document and returns the PSKEY entries of the PSKEYS blocks whose
 * BUILD_ID equals the requested build. parse sets up a pull parser on the stream and closes the
 * stream in a finally block. readPskeysEntry walks the root's children, handing a matching block
 * to readPskeyEntries and passing every other element to skip. Each of those methods returns with
 * the parser on the end tag of the element it was given, which is what lets the enclosing loop
 * stop at its own end tag.
 */
package ralrovo;

import android.os.Environment;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses xml database from csr, which contains information about keys.
 */
public class CsKeyXmlParser {
    /**
     * Resolved once, when the class loads, from the external storage root; parse does not read
     * this path, so callers open the stream themselves.
     */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getPath() + "/csr/cskey_db.xml";

    public List<CskeyItem> parse(InputStream in, int buildId)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            // Moves to the root start tag, skipping leading whitespace, so the require check in
            // readPskeysEntry sees PSKEY_DATABASE.
            parser.nextTag();
            return readPskeysEntry(parser, buildId);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private List<CskeyItem> readPskeysEntry(XmlPullParser parser, int buildId) throws XmlPullParserException, IOException {
        List<CskeyItem> list = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, "PSKEY_DATABASE");
        // Stops at the first END_TAG at this level, which is the root's own closing tag, because
        // every child is consumed up to its end tag by skip or readPskeyEntries.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("PSKEYS")) {
                // Only the first attribute is checked; a PSKEYS block whose first attribute is not
                // BUILD_ID is skipped unread.
                String attr = parser.getAttributeName(0);
                if (attr.equalsIgnoreCase("BUILD_ID")) {
                    // A non-numeric BUILD_ID throws NumberFormatException out of parse, after the
                    // finally block has closed the stream.
                    int blockBuildId = Integer.parseInt(parser.getAttributeValue(0));
                    if (buildId != blockBuildId)
                        skip(parser);//skips to next
                    else {
                        List<CskeyItem> entries = readPskeyEntries(parser);
                        // Several blocks with the same BUILD_ID are all merged, in document order.
                        if (entries.size() > 0)
                            list.addAll(entries);
                    }
                } else {
                    skip(parser);
                }
            } else {
                skip(parser);
            }
        }
        return list;
    }

    private List<CskeyItem> readPskeyEntries(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<CskeyItem> list = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, "PSKEYS");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("PSKEY")) {


                int count = parser.getAttributeCount();
                // Elements with fewer than four attributes are skipped. With four or more, any of
                // NAME, ID, OFFSET and LENGTH can still be absent, leaving null or -1, and
                // unrecognised attributes are ignored.
                if (count >= 4) {
                    // missing numeric attributes default to -1
                    int keyOffset = -1, keyId = -1, keyLength = -1;
                    String keyName = null;
                    for (int i = 0; i < count; ++i) {
                        String attributeName = parser.getAttributeName(i);
                        if (attributeName.equalsIgnoreCase("NAME")) {
                            keyName = parser.getAttributeValue(i);
                        } else if (attributeName.equalsIgnoreCase("ID")) {
                            keyId = Integer.parseInt(parser.getAttributeValue(i));
                        } else if (attributeName.equalsIgnoreCase("OFFSET")) {
                            keyOffset = Integer.parseInt(parser.getAttributeValue(i));
                        } else if (attributeName.equalsIgnoreCase("LENGTH")) {
                            keyLength = Integer.parseInt(parser.getAttributeValue(i));
                        }
                    }

                    list.add(new CskeyItem(keyName, keyId, keyOffset, keyLength));
                    // The parser is still on the PSKEY start tag after the attributes are read.
                    // skip consumes up to its end tag; without it, the next loop step would hit
                    // that end tag and end the PSKEYS loop early.
                    skip(parser);
                }
                else
                    skip(parser);

            } else {
                skip(parser);
            }

        }
        return list;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag. For <a><b/></a> starting at a, b raises depth
        // to 2, its end tag lowers it to 1, and a's end tag lowers it to 0, leaving the parser on
        // a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
