// Stand-in for an XMPP server's XML layer: a small element tree and a pull reader for one XML stream.
package standin.xmpp;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element as read from (or written to) an XMPP stream: its qualified name, attributes,
 * child elements and text.
 */
public class XmlElement {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<XmlElement> children = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    public XmlElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The element name without a namespace prefix. */
    public String getLocalName() {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    public String attr(String key) {
        return attributes.get(key);
    }

    public XmlElement attr(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        return this;
    }

    public String getText() {
        return text.toString();
    }

    public XmlElement text(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        return this;
    }

    public List<XmlElement> getChildren() {
        return children;
    }

    public XmlElement add(XmlElement child) {
        children.add(child);
        return this;
    }

    /** Adds a child with the given name, namespace (may be null) and text (may be null). */
    public XmlElement add(String childName, String xmlns, String value) {
        XmlElement child = new XmlElement(childName);
        child.attr("xmlns", xmlns);
        child.text(value);
        return add(child);
    }

    /** The first child with this local name, or null. */
    public XmlElement child(String localName) {
        for (XmlElement child : children) {
            if (child.getLocalName().equals(localName)) {
                return child;
            }
        }
        return null;
    }

    /** The first child with this local name and declared namespace, or null. */
    public XmlElement child(String localName, String xmlns) {
        for (XmlElement child : children) {
            // A namespace matches only when the child carries its own xmlns attribute; a default
            // namespace inherited from a parent, or one bound to a prefix, does not match here,
            // unlike namespace-aware XML parsing.
            if (child.getLocalName().equals(localName) && xmlns.equals(child.attr("xmlns"))) {
                return child;
            }
        }
        return null;
    }

    /** The text of the first child with this local name, or null. */
    public String childText(String localName) {
        XmlElement child = child(localName);
        return child == null ? null : child.getText().trim();
    }

    public XmlElement copy() {
        XmlElement copy = new XmlElement(name);
        copy.attributes.putAll(attributes);
        copy.text.append(text);
        for (XmlElement child : children) {
            copy.children.add(child.copy());
        }
        return copy;
    }

    /** The opening tag only, for the stream header. */
    public String toStartTag() {
        StringBuilder sb = new StringBuilder();
        appendStart(sb);
        return sb.append('>').toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    private void appendStart(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
    }

    private void appendTo(StringBuilder sb) {
        appendStart(sb);
        if (children.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        // All of an element's text is written before its children, so mixed content read as
        // <a>x<b/>y</a> comes out as <a>xy<b/></a>, whereas an XML DOM keeps each text node in its
        // place.
        sb.append('>').append(escape(text.toString()));
        for (XmlElement child : children) {
            child.appendTo(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String value) {
        if (value.indexOf('&') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            int end = c == '&' ? value.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String entity = value.substring(i + 1, end);
            switch (entity) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    if (entity.startsWith("#x")) {
                        sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                    } else if (entity.startsWith("#")) {
                        sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
                    } else {
                        sb.append('&').append(entity).append(';');
                    }
            }
            i = end + 1;
        }
        return sb.toString();
    }

    /**
     * Reads an XMPP stream: the stream header, each top-level element (stanza or nonza) complete
     * with its children, and the stream end. A new stream header may come at any time (stream
     * restart after TLS or SASL).
     */
    public static class StreamReader {
        public enum Kind { STREAM_OPEN, ELEMENT, STREAM_CLOSE }

        public static class Event {
            public final Kind kind;
            public final XmlElement element;

            Event(Kind kind, XmlElement element) {
                this.kind = kind;
                this.element = element;
            }
        }

        private final Reader reader;

        public StreamReader(Reader reader) {
            this.reader = reader;
        }

        /** The next event, or null at the end of the input. */
        public Event next() throws IOException {
            List<XmlElement> open = new ArrayList<>();
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    StringBuilder chars = new StringBuilder();
                    while (c >= 0 && c != '<') {
                        chars.append((char) c);
                        c = read();
                    }
                    if (!open.isEmpty()) {
                        open.get(open.size() - 1).text.append(unescape(chars.toString()));
                    }
                    if (c < 0) {
                        return null;
                    }
                }
                String tag = readTag();
                if (tag == null) {
                    return null;
                }
                // Comments, processing instructions and CDATA sections are all skipped up to their
                // first '>', so CDATA content never reaches the element's text, whereas an XML
                // parser delivers it as character data.
                if (tag.startsWith("?") || tag.startsWith("!")) {
                    continue;
                }
                if (tag.startsWith("/")) {
                    String closing = tag.substring(1).trim();
                    if (open.isEmpty()) {
                        if (closing.equals("stream:stream") || closing.endsWith(":stream") || closing.equals("stream")) {
                            return new Event(Kind.STREAM_CLOSE, null);
                        }
                        continue;
                    }
                    XmlElement done = open.remove(open.size() - 1);
                    if (open.isEmpty()) {
                        return new Event(Kind.ELEMENT, done);
                    }
                    continue;
                }
                boolean selfClosing = tag.endsWith("/");
                XmlElement element = parseStartTag(selfClosing ? tag.substring(0, tag.length() - 1) : tag);
                if (element.getLocalName().equals("stream")) {
                    return new Event(Kind.STREAM_OPEN, element);
                }
                if (!open.isEmpty()) {
                    open.get(open.size() - 1).children.add(element);
                }
                if (selfClosing) {
                    if (open.isEmpty()) {
                        return new Event(Kind.ELEMENT, element);
                    }
                } else {
                    open.add(element);
                }
            }
        }

        private int read() throws IOException {
            return reader.read();
        }

        /** Reads up to the closing '>' of a tag (the '<' is already read), minding quotes. */
        private String readTag() throws IOException {
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    return sb.toString().trim();
                }
                sb.append((char) c);
            }
        }

        private static XmlElement parseStartTag(String tag) {
            int i = 0;
            while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            XmlElement element = new XmlElement(tag.substring(0, i));
            while (i < tag.length()) {
                while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
                    i++;
                }
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = tag.substring(i, eq).trim();
                int q = eq + 1;
                while (q < tag.length() && Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                if (q >= tag.length()) {
                    break;
                }
                char quote = tag.charAt(q);
                int end = tag.indexOf(quote, q + 1);
                if (end < 0) {
                    break;
                }
                element.attributes.put(key, unescape(tag.substring(q + 1, end)));
                i = end + 1;
            }
            return element;
        }
    }
}
