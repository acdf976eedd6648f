package co.pridania.budrtcclient.util;

import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Edits of SDP text. Each returns a new description of the same type; the lines keep their order
 * and the text keeps its line separator.
 */
public class BudRTCSDPUtils {

    private static final int MAX_OUTGOING_VIDEO_BANDWIDTH_KBPS = 256;

    /**
     * Removes a codec such as "ILBC/8000" from the audio sections: its payload types leave the
     * m-line, and their rtpmap, fmtp and rtcp-fb lines are dropped.
     */
    public static SessionDescription disableAudioCodec(final SessionDescription sd, final String codec) {
        List<List<String>> sections = sections(sd.description);
        String codecName = codec.toLowerCase(Locale.US);

        for (List<String> section : sections.subList(1, sections.size())) {
            if (!"audio".equals(mediaKind(section))) {
                continue;
            }
            Set<String> payloadTypes = new HashSet<String>();
            for (String line : section) {
                if (line.startsWith("a=rtpmap:")) {
                    String[] parts = line.substring("a=rtpmap:".length()).split(" ", 2);
                    String encoding = parts.length > 1 ? parts[1].toLowerCase(Locale.US) : "";
                    if (encoding.equals(codecName) || encoding.startsWith(codecName + "/")) {
                        payloadTypes.add(parts[0]);
                    }
                }
            }
            if (payloadTypes.isEmpty()) {
                continue;
            }
            List<String> kept = new ArrayList<String>();
            for (String line : section) {
                if (line.startsWith("m=")) {
                    String[] parts = line.split(" ");
                    StringBuilder mLine = new StringBuilder(parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        // port and protocol stay; payload types of the codec go
                        if (i < 3 || !payloadTypes.contains(parts[i])) {
                            mLine.append(' ').append(parts[i]);
                        }
                    }
                    kept.add(mLine.toString());
                } else if (!payloadTypes.contains(payloadTypeOfAttribute(line))) {
                    kept.add(line);
                }
            }
            section.clear();
            section.addAll(kept);
        }
        return new SessionDescription(sd.type, join(sections, separator(sd.description)));
    }

    /**
     * Sets the direction of the video sections that are not rejected: sendonly while video is
     * sent, recvonly otherwise.
     */
    public static SessionDescription ensureCorrectMediaDirection(final SessionDescription sd, final boolean sendVideo) {
        List<List<String>> sections = sections(sd.description);
        String direction = sendVideo ? "a=sendonly" : "a=recvonly";

        for (List<String> section : sections.subList(1, sections.size())) {
            if (!"video".equals(mediaKind(section)) || isRejected(section)) {
                continue;
            }
            boolean replaced = false;
            for (int i = 0; i < section.size(); i++) {
                if (isDirection(section.get(i))) {
                    section.set(i, direction);
                    replaced = true;
                }
            }
            if (!replaced) {
                section.add(direction);
            }
        }
        return new SessionDescription(sd.type, join(sections, separator(sd.description)));
    }

    /**
     * Marks the description as coming from an ICE-lite agent (session-level a=ice-lite).
     */
    public static SessionDescription enableIceLite(final SessionDescription sd) {
        List<List<String>> sections = sections(sd.description);
        if (!sections.get(0).contains("a=ice-lite")) {
            sections.get(0).add("a=ice-lite");
        }
        return new SessionDescription(sd.type, join(sections, separator(sd.description)));
    }

    /**
     * Caps the video that the far end accepts from us with b=AS in each video section that is
     * not rejected; an earlier b=AS line is replaced.
     */
    public static SessionDescription limitOutgoingVideoBandwidth(final SessionDescription sd) {
        List<List<String>> sections = sections(sd.description);
        String bandwidth = "b=AS:" + MAX_OUTGOING_VIDEO_BANDWIDTH_KBPS;

        for (List<String> section : sections.subList(1, sections.size())) {
            if (!"video".equals(mediaKind(section)) || isRejected(section)) {
                continue;
            }
            for (int i = section.size() - 1; i >= 0; i--) {
                if (section.get(i).startsWith("b=AS:")) {
                    section.remove(i);
                }
            }
            int position = 1;
            for (int i = 1; i < section.size(); i++) {
                if (section.get(i).startsWith("c=")) {
                    position = i + 1;
                    break;
                }
            }
            section.add(position, bandwidth);
        }
        return new SessionDescription(sd.type, join(sections, separator(sd.description)));
    }

    // Index 0 holds the session lines; each further entry one media section, m-line first.
    private static List<List<String>> sections(final String description) {
        List<List<String>> sections = new ArrayList<List<String>>();
        sections.add(new ArrayList<String>());
        for (String line : description.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String join(final List<List<String>> sections, final String separator) {
        StringBuilder text = new StringBuilder();
        for (List<String> section : sections) {
            for (String line : section) {
                text.append(line).append(separator);
            }
        }
        return text.toString();
    }

    private static String separator(final String description) {
        return description.contains("\r\n") || !description.contains("\n") ? "\r\n" : "\n";
    }

    private static String mediaKind(final List<String> section) {
        return section.get(0).substring(2).split(" ")[0];
    }

    private static boolean isRejected(final List<String> section) {
        String[] parts = section.get(0).split(" ");
        return parts.length > 1 && "0".equals(parts[1]);
    }

    private static boolean isDirection(final String line) {
        return line.equals("a=sendrecv") || line.equals("a=sendonly")
                || line.equals("a=recvonly") || line.equals("a=inactive");
    }

    // The payload type that an rtpmap, fmtp or rtcp-fb line is about, else null.
    private static String payloadTypeOfAttribute(final String line) {
        for (String prefix : new String[]{"a=rtpmap:", "a=fmtp:", "a=rtcp-fb:"}) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).split(" ", 2)[0];
            }
        }
        return null;
    }
}
