package com.belravan.client.sdk.internal.modules.chat.extensions;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jxmpp.util.XmppDateTime;

/**
 * The MUC {@code <history/>} element of a {@code urn:xmpp:muchistory} query, with an optional
 * message number to page from: {@code sincemsgnumber="30" maxstanzas="20"} asks for the messages
 * numbered 30 on, at most 20 of them.
 */
public class HistoryWithPaginationElement extends MUCInitialPresence.History {
    public static final String SINCE_MESSAGE_NUMBER_ATTRIBUTE = "sincemsgnumber";

    private int sinceMsgNumber = -1;

    public int getSinceMsgNumber() {
        return sinceMsgNumber;
    }

    public void setSinceMsgNumber(int sinceMsgNumber) {
        this.sinceMsgNumber = sinceMsgNumber;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optIntAttribute("maxchars", getMaxChars());
        xml.optIntAttribute("maxstanzas", getMaxStanzas());
        xml.optIntAttribute("seconds", getSeconds());
        if (getSince() != null) {
            xml.attribute("since", XmppDateTime.formatXEP0082Date(getSince()));
        }
        xml.optIntAttribute(SINCE_MESSAGE_NUMBER_ATTRIBUTE, sinceMsgNumber);
        xml.closeEmptyElement();
        return xml;
    }
}
