// Stand-in for WebRTC: a peer connection that writes offer SDP text, gathers host candidates on
// the machine's interfaces, applies answers and runs the ICE states; no media is sent.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.DISABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String CRLF = "\r\n";
    /**
     * The codec lists are fixed, so every offer carries the same payload types whatever the device
     * can encode, unlike WebRTC, whose offers list the codecs its encoder and decoder factories
     * provide.
     */
    private static final String[] AUDIO_CODECS = {
            "111 opus/48000/2", "103 ISAC/16000", "104 ISAC/32000", "9 G722/8000",
            "102 ILBC/8000", "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"};
    private static final String[] VIDEO_CODECS = {"100 VP8/90000", "101 VP9/90000"};

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final SecureRandom random = new SecureRandom();

    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final Map<String, Long> trackSsrcs = new HashMap<String, Long>();
    // Media kinds in the order their sections first appeared; a section stays once offered.
    private final List<String> sectionKinds = new ArrayList<String>();
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final List<String> candidates = new ArrayList<String>();
    private final List<String> candidateInterfaces = new ArrayList<String>();

    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private final String cname;
    private final long sessionId;
    private int sessionVersion = 1;

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean disposed;

    /**
     * The constraints argument is ignored here, while WebRTC applies the constraints given when a
     * peer connection is created; only the offer constraints passed to createOffer have any effect
     * in this stub.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration,
                   MediaConstraints constraints, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        this.iceUfrag = randomToken(4);
        this.icePwd = randomToken(24);
        this.cname = randomToken(16);
        this.sessionId = random.nextLong() & Long.MAX_VALUE;
        // The fingerprint is made of random bytes, not the SHA-256 of a DTLS certificate as in
        // WebRTC; no certificate exists and no DTLS handshake ever runs.
        byte[] digest = new byte[32];
        random.nextBytes(digest);
        StringBuilder fp = new StringBuilder();
        for (byte b : digest) {
            fp.append(fp.length() == 0 ? "" : ":").append(String.format(Locale.US, "%02X", b & 0xff));
        }
        this.fingerprint = fp.toString();
    }

    /**
     * Always returns true and only queues the stream on the factory thread so that the next offer
     * lists its tracks; WebRTC's addStream returns the native result and can report false.
     */
    public boolean addStream(final MediaStream stream) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                localStreams.add(stream);
            }
        });
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints offerConstraints) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                sdpObserver.onCreateSuccess(
                        new SessionDescription(SessionDescription.Type.OFFER, buildOffer(offerConstraints)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                // Local answers are refused here, unlike WebRTC, which also accepts a local answer
                // after a remote offer has been set; this stub can only act as the offering side.
                if (sdp.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onSetFailure("Only local offers are supported, got " + sdp.type);
                    return;
                }
                List<List<String>> sections = sections(sdp.description);
                if (sections.size() < 2) {
                    sdpObserver.onSetFailure("Offer has no media sections");
                    return;
                }
                localDescription = new SessionDescription(sdp.type, withCandidates(sdp.description));
                changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
                sdpObserver.onSetSuccess();
                if (iceGatheringState == IceGatheringState.NEW) {
                    gatherCandidates();
                }
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                // Remote offers are refused here, while WebRTC also takes an offer as remote
                // description and then expects a local answer; together with the check above, only
                // the offer-then-answer order is possible.
                if (sdp.type != SessionDescription.Type.ANSWER) {
                    sdpObserver.onSetFailure("Only remote answers are supported, got " + sdp.type);
                    return;
                }
                if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                List<List<String>> answer = sections(sdp.description);
                List<List<String>> offer = sections(localDescription.description);
                if (answer.size() != offer.size()) {
                    sdpObserver.onSetFailure("The number of m-lines in the answer doesn't match the offer");
                    return;
                }
                for (int i = 1; i < answer.size(); i++) {
                    if (!mediaKind(answer.get(i)).equals(mediaKind(offer.get(i)))) {
                        sdpObserver.onSetFailure("The order of m-lines in the answer doesn't match the offer");
                        return;
                    }
                }
                remoteDescription = sdp;
                changeSignalingState(SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                updateRemoteStreams(answer);
                if (iceConnectionState == IceConnectionState.NEW) {
                    // Unlike WebRTC, no connectivity checks go over the network; runIceChecks
                    // decides the result at once from the answer text alone, and later answers
                    // never change the ICE state again.
                    runIceChecks(answer);
                }
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * Index into WIFI, CELLULAR, WIFI_AND_CELLULAR, NONE, judged from the names of the interfaces
     * that have candidates.
     */
    public int getNetworkInterfaceUsage() {
        boolean wifi = false;
        boolean cellular = false;
        synchronized (candidateInterfaces) {
            for (String name : candidateInterfaces) {
                wifi |= name.startsWith("wlan");
                cellular |= name.startsWith("rmnet") || name.startsWith("v4-rmnet");
            }
        }
        return wifi && cellular ? 2 : wifi ? 0 : cellular ? 1 : 3;
    }

    /**
     * No native peer connection exists to free; disposing only sets the flags and closes the UDP
     * sockets bound for candidates, and no callbacks are sent for the CLOSED states.
     */
    public void dispose() {
        disposed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        synchronized (sockets) {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }
    }

    // ---------------------------------------------------------------------------------------

    private void changeSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void changeIceConnectionState(IceConnectionState state) {
        if (!disposed && iceConnectionState != state) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private String buildOffer(MediaConstraints offerConstraints) {
        Map<String, List<MediaStreamTrack>> tracks = new LinkedHashMap<String, List<MediaStreamTrack>>();
        Map<MediaStreamTrack, String> trackStreams = new HashMap<MediaStreamTrack, String>();
        tracks.put("audio", new ArrayList<MediaStreamTrack>());
        tracks.put("video", new ArrayList<MediaStreamTrack>());
        List<String> streamLabels = new ArrayList<String>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
                streamLabels.add(stream.label());
            }
            for (AudioTrack track : stream.audioTracks) {
                tracks.get("audio").add(track);
                trackStreams.put(track, stream.label());
            }
            for (VideoTrack track : stream.videoTracks) {
                tracks.get("video").add(track);
                trackStreams.put(track, stream.label());
            }
        }

        Map<String, String> directions = new LinkedHashMap<String, String>();
        for (String kind : tracks.keySet()) {
            boolean send = !tracks.get(kind).isEmpty();
            String receiveValue = offerConstraints == null ? null
                    : offerConstraints.find("audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            boolean receive = receiveValue == null ? send : Boolean.parseBoolean(receiveValue);
            if ((send || receive) && !sectionKinds.contains(kind)) {
                sectionKinds.add(kind);
            }
            directions.put(kind, send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive");
        }

        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (String kind : sectionKinds) {
            bundle.append(' ').append(kind);
        }
        sdp.append(bundle).append(CRLF);
        sdp.append("a=msid-semantic: WMS");
        for (String label : streamLabels) {
            sdp.append(' ').append(label);
        }
        sdp.append(CRLF);

        for (String kind : sectionKinds) {
            String[] codecs = "audio".equals(kind) ? AUDIO_CODECS : VIDEO_CODECS;
            StringBuilder mLine = new StringBuilder("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
            for (String codec : codecs) {
                mLine.append(' ').append(codec.substring(0, codec.indexOf(' ')));
            }
            sdp.append(mLine).append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
            sdp.append("a=ice-pwd:").append(icePwd).append(CRLF);
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF);
            sdp.append("a=setup:actpass").append(CRLF);
            sdp.append("a=mid:").append(kind).append(CRLF);
            sdp.append("a=").append(directions.get(kind)).append(CRLF);
            sdp.append("a=rtcp-mux").append(CRLF);
            for (String codec : codecs) {
                sdp.append("a=rtpmap:").append(codec).append(CRLF);
                if (codec.startsWith("111 ")) {
                    sdp.append("a=fmtp:111 minptime=10;useinbandfec=1").append(CRLF);
                } else if ("video".equals(kind)) {
                    String pt = codec.substring(0, codec.indexOf(' '));
                    sdp.append("a=rtcp-fb:").append(pt).append(" nack").append(CRLF);
                    sdp.append("a=rtcp-fb:").append(pt).append(" nack pli").append(CRLF);
                }
            }
            for (MediaStreamTrack track : tracks.get(kind)) {
                Long ssrc = trackSsrcs.get(track.id());
                if (ssrc == null) {
                    ssrc = (long) (random.nextInt() & Integer.MAX_VALUE);
                    trackSsrcs.put(track.id(), ssrc);
                }
                String label = trackStreams.get(track);
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append(CRLF);
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(label).append(' ').append(track.id()).append(CRLF);
                sdp.append("a=ssrc:").append(ssrc).append(" mslabel:").append(label).append(CRLF);
                sdp.append("a=ssrc:").append(ssrc).append(" label:").append(track.id()).append(CRLF);
            }
        }
        return withCandidates(sdp.toString());
    }

    /**
     * Host candidates: one UDP port bound on each IPv4 address of each interface that is up and
     * not ignored (loopback only when there is nothing else), plus an active TCP candidate when
     * the TCP policy allows it.
     */
    private void gatherCandidates() {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);

        List<String> ignored = Arrays.asList(factory.getNetworkIgnoreList());
        List<Object[]> addresses = new ArrayList<Object[]>();
        List<Object[]> loopback = new ArrayList<Object[]>();
        try {
            // configuration.iceServers is never read, so unlike WebRTC no server-reflexive or
            // relay candidates are gathered through STUN or TURN servers; only host addresses of
            // local interfaces become candidates.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || ignored.contains(networkInterface.getName())) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        (address.isLoopbackAddress() ? loopback : addresses)
                                .add(new Object[]{networkInterface.getName(), address});
                    }
                }
            }
        } catch (IOException e) {
            // no interfaces can be listed: no candidates
        }
        if (addresses.isEmpty()) {
            addresses = loopback;
        }

        int foundation = 1;
        for (Object[] entry : addresses) {
            InetAddress address = (InetAddress) entry[1];
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(new InetSocketAddress(address, 0));
            } catch (IOException e) {
                continue;
            }
            synchronized (sockets) {
                if (disposed) {
                    socket.close();
                    return;
                }
                sockets.add(socket);
            }
            int localPreference = 65535 - candidates.size();
            long udpPriority = (126L << 24) | ((long) localPreference << 8) | 255;
            addCandidate((String) entry[0], "candidate:" + foundation++ + " 1 udp " + udpPriority + " "
                    + address.getHostAddress() + " " + socket.getLocalPort() + " typ host generation 0");
            // The TCP candidate gets port 9 and no socket is bound for it, so nothing listens or
            // connects on TCP, unlike WebRTC, where enabled TCP candidates are backed by real
            // sockets.
            if (configuration.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                long tcpPriority = (90L << 24) | ((long) localPreference << 8) | 255;
                addCandidate((String) entry[0], "candidate:" + foundation++ + " 1 tcp " + tcpPriority + " "
                        + address.getHostAddress() + " 9 typ host tcptype active generation 0");
            }
        }

        SessionDescription current = localDescription;
        if (current != null) {
            localDescription = new SessionDescription(current.type, withCandidates(current.description));
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addCandidate(String interfaceName, String candidate) {
        synchronized (candidateInterfaces) {
            candidates.add(candidate);
            candidateInterfaces.add(interfaceName);
        }
        observer.onIceCandidate(new IceCandidate(sectionKinds.isEmpty() ? "audio" : sectionKinds.get(0), 0, candidate));
    }

    /**
     * Puts the gathered candidates in every media section and makes the first UDP candidate the
     * default address of each section that is not rejected.
     */
    private String withCandidates(String description) {
        List<String> current;
        synchronized (candidateInterfaces) {
            current = new ArrayList<String>(candidates);
        }
        if (current.isEmpty()) {
            return description;
        }
        String[] udp = current.get(0).split(" ");
        String address = udp[4];
        String port = udp[5];

        List<List<String>> sections = sections(description);
        StringBuilder result = new StringBuilder();
        for (String line : sections.get(0)) {
            result.append(line).append(CRLF);
        }
        for (List<String> section : sections.subList(1, sections.size())) {
            String[] mLine = section.get(0).split(" ");
            boolean rejected = "0".equals(mLine[1]);
            for (String line : section) {
                if (line.startsWith("a=candidate:")) {
                    continue;
                }
                if (!rejected && line.startsWith("m=")) {
                    mLine[1] = port;
                    line = join(mLine);
                } else if (!rejected && line.startsWith("c=IN IP4 ")) {
                    line = "c=IN IP4 " + address;
                } else if (!rejected && line.startsWith("a=rtcp:")) {
                    line = "a=rtcp:" + port + " IN IP4 " + address;
                }
                result.append(line).append(CRLF);
            }
            if (!rejected) {
                for (String candidate : current) {
                    result.append("a=").append(candidate).append(CRLF);
                }
            }
        }
        return result.toString();
    }

    /**
     * Remote streams are read from the msid attributes of the sections that the far end sends on.
     */
    private void updateRemoteStreams(List<List<String>> answer) {
        Map<String, Map<String, String>> streams = new LinkedHashMap<String, Map<String, String>>();
        for (List<String> section : answer.subList(1, answer.size())) {
            String direction = direction(section);
            if ("0".equals(section.get(0).split(" ")[1])
                    || !("sendrecv".equals(direction) || "sendonly".equals(direction))) {
                continue;
            }
            String kind = mediaKind(section);
            String[] msid = null;
            for (String line : section) {
                if (line.startsWith("a=msid:")) {
                    msid = line.substring("a=msid:".length()).split(" ");
                } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                    msid = line.substring(line.indexOf(" msid:") + " msid:".length()).split(" ");
                }
            }
            String streamId = msid != null ? msid[0] : "default";
            String trackId = msid != null && msid.length > 1 ? msid[1] : "default" + kind;
            if (!streams.containsKey(streamId)) {
                streams.put(streamId, new LinkedHashMap<String, String>());
            }
            streams.get(streamId).put(trackId, kind);
        }

        for (String label : new ArrayList<String>(remoteStreams.keySet())) {
            if (!streams.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : streams.entrySet()) {
            MediaStream stream = remoteStreams.get(entry.getKey());
            boolean added = stream == null;
            if (added) {
                stream = new MediaStream(entry.getKey());
                remoteStreams.put(entry.getKey(), stream);
            }
            for (MediaStreamTrack track : new ArrayList<MediaStreamTrack>(stream.videoTracks)) {
                if (!entry.getValue().containsKey(track.id())) {
                    stream.videoTracks.remove(track);
                }
            }
            for (MediaStreamTrack track : new ArrayList<MediaStreamTrack>(stream.audioTracks)) {
                if (!entry.getValue().containsKey(track.id())) {
                    stream.audioTracks.remove(track);
                }
            }
            for (Map.Entry<String, String> track : entry.getValue().entrySet()) {
                if (hasTrack(stream, track.getKey())) {
                    continue;
                }
                if ("video".equals(track.getValue())) {
                    stream.addTrack(new VideoTrack(track.getKey()));
                } else {
                    stream.addTrack(new AudioTrack(track.getKey()));
                }
            }
            if (added) {
                observer.onAddStream(stream);
            }
        }
    }

    private static boolean hasTrack(MediaStream stream, String id) {
        for (MediaStreamTrack track : stream.audioTracks) {
            if (track.id().equals(id)) {
                return true;
            }
        }
        for (MediaStreamTrack track : stream.videoTracks) {
            if (track.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connectivity succeeds when the answer gives ICE credentials and at least one candidate in a
     * section that is not rejected; otherwise the checks fail.
     */
    private void runIceChecks(List<List<String>> answer) {
        boolean credentials = false;
        boolean candidate = false;
        for (String line : answer.get(0)) {
            credentials |= line.startsWith("a=ice-ufrag:");
        }
        for (List<String> section : answer.subList(1, answer.size())) {
            if ("0".equals(section.get(0).split(" ")[1])) {
                continue;
            }
            for (String line : section) {
                credentials |= line.startsWith("a=ice-ufrag:");
                candidate |= line.startsWith("a=candidate:");
            }
        }
        changeIceConnectionState(IceConnectionState.CHECKING);
        // WebRTC reaches CONNECTED only after STUN binding checks succeed; here credentials plus
        // any candidate line are enough, and CHECKING, CONNECTED and COMPLETED (or FAILED) are all
        // reported within one call.
        if (credentials && candidate) {
            observer.onIceConnectionReceivingChange(true);
            changeIceConnectionState(IceConnectionState.CONNECTED);
            changeIceConnectionState(IceConnectionState.COMPLETED);
        } else {
            changeIceConnectionState(IceConnectionState.FAILED);
        }
    }

    // SDP text helpers -------------------------------------------------------------------------

    /**
     * Index 0 holds the session lines; each further entry one media section, m-line first.
     */
    static List<List<String>> sections(String description) {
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

    private static String mediaKind(List<String> section) {
        return section.get(0).substring(2).split(" ")[0];
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private static String join(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(joined.length() == 0 ? "" : " ").append(part);
        }
        return joined.toString();
    }
}
