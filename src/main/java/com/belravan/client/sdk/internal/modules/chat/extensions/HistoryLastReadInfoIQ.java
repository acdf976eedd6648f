/*
 * Carries the last-read message id from a room's reply and writes it back as the IQ's child
 * element. HistoryLastReadInfoProvider builds instances from incoming stanzas.
 */
package com.belravan.client.sdk.internal.modules.chat.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * The room's answer to the last-read query of {@code urn:xmpp:mucreadrecv}:
 * {@code <data><msgid>counter_uid</msgid></data>}, with no msgid when nothing was read yet.
 */
public class HistoryLastReadInfoIQ extends IQ {
    public static final String ELEMENT = "data";
    public static final String NAMESPACE = "jabber:client";
    public static final String MESSAGE_ID_ELEMENT = "msgid";

    private final String lastReadMessageId;

    public HistoryLastReadInfoIQ(String lastReadMessageId) {
        super(ELEMENT, NAMESPACE);
        this.lastReadMessageId = lastReadMessageId;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // A null id gives a self-closing data element, the same as the reply for a room where
        // nothing was read yet. Otherwise the start tag is closed and one msgid child is written.
        if (lastReadMessageId == null) {
            xml.setEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.element(MESSAGE_ID_ELEMENT, lastReadMessageId);
        }
        return xml;
    }
}
