/*
 * Turns a text-only child element into a SimpleExtensionElement named after the tag the parser is
 * on, collecting its text until that tag closes.
 */
package com.belravan.client.sdk.internal.modules.chat.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses a text-only child element (senderID, timestamp, mediatype, lasthistorymessage, lastmsgid)
 * into a {@link SimpleExtensionElement} with its name and text.
 */
public class SimpleExtensionProvider extends ExtensionElementProvider<SimpleExtensionElement> {

    @Override
    public SimpleExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        String element = parser.getName();
        StringBuilder value = new StringBuilder();
        // Every TEXT event before the element closes is appended, whatever its depth. With no text
        // the value is empty, and toXML then writes a self-closing tag.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                value.append(parser.getText());
            }
        }
        return new SimpleExtensionElement(element, value.toString());
    }
}
