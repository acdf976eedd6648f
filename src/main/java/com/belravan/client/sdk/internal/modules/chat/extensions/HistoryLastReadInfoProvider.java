/*
 * Reads the children of a last-read reply until the element that opened at initialDepth closes. It
 * keeps the trimmed text of a msgid tag as the last-read id.
 */
package com.belravan.client.sdk.internal.modules.chat.extensions;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses {@code <data><msgid>counter_uid</msgid></data>} into a {@link HistoryLastReadInfoIQ}.
 */
public class HistoryLastReadInfoProvider extends IQProvider<HistoryLastReadInfoIQ> {

    @Override
    public HistoryLastReadInfoIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        String lastReadMessageId = null;
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && HistoryLastReadInfoIQ.MESSAGE_ID_ELEMENT.equals(parser.getName())) {
                // If several msgid tags appear, the last one wins. If none appears, the id stays
                // null and the IQ is written as an empty element.
                lastReadMessageId = parser.nextText().trim();
            }
        }
        return new HistoryLastReadInfoIQ(lastReadMessageId);
    }
}
