package com.belravan.client.sdk.internal.modules.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A child element of a stanza that holds only text, e.g. {@code <senderID xmlns="jabber:client">42</senderID>}.
 * Parsed elements report the stream's default namespace, so they are found with
 * {@code Stanza.getExtension(name, "jabber:client")}.
 */
public class SimpleExtensionElement implements ExtensionElement {
    public static final String DEFAULT_NAMESPACE = "jabber:client";

    private final String element;
    private final String value;

    public SimpleExtensionElement(String element, String value) {
        this.element = element;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return DEFAULT_NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (value == null || value.isEmpty()) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.escape(value);
            xml.closeElement(this);
        }
        return xml;
    }
}
