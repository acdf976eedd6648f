// Stand-in for the chat service's XMPP server: STARTTLS, SASL PLAIN, resource binding, group rooms (MUC) with history, and the custom IQs urn:xmpp:muchistory and urn:xmpp:mucreadrecv.
package standin.xmpp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * An in-memory XMPP server for the app's group chat, the peer of its Smack client.
 * <ul>
 * <li>Stream: STARTTLS is required (a self-signed key pair for {@link #DOMAIN} is made at first
 * start by the JDK's keytool; clients trust it through their trust-store setting, see
 * {@link #useTrustStore(File)}), then SASL PLAIN, resource binding and session.</li>
 * <li>Accounts: {@link #addAccount} (the backend stand-in registers each user's
 * ejabberd_jid/ejabberd_password there) or any rule set with {@link #setAuthenticator}.</li>
 * <li>Rooms: any JID {@code name@conference.xmpp.service.example}, made on first use, open to
 * the users that {@link #setMemberCheck} lets in (all by default; registration-required for others). Join
 * presence gets the occupants' presences, the own presence (status 110), the history selected by
 * {@code <history maxstanzas since seconds maxchars/>} and an end-of-history marker
 * ({@code <lasthistorymessage/>} with {@code <lastmsgid>} of the last history message, or with no
 * history of the message dated {@code since}, the client's newest). Groupchat
 * messages with a body are numbered per room and sent to every occupant with the id
 * {@code <counter>_<sender's id>} and a {@code <timestamp>} element; {@code senderID},
 * {@code mediatype} and the other child elements are passed on. A sender has read its own
 * message.</li>
 * <li>{@code urn:xmpp:muchistory} (get): the history of {@code <group>}, by date or from a
 * message number ({@code sincemsgnumber}), sent as groupchat messages plus the end marker, then
 * the IQ result from the server domain.</li>
 * <li>{@code urn:xmpp:mucreadrecv}: set stores the user's last read {@code <msgid>}; get answers
 * from the room JID with {@code <data><msgid>...</msgid></data>}.</li>
 * </ul>
 */
public class XmppServer {
    public static final String DOMAIN = "xmpp.service.example";
    public static final String MUC_DOMAIN = "conference." + DOMAIN;
    public static final int DEFAULT_PORT = 443;
    public static final String STORE_PASSWORD = "changeit";
    public static final String KEYSTORE_FILE = "xmpp-keystore.p12";
    public static final String TRUSTSTORE_FILE = "xmpp-truststore.p12";

    static final String NS_CLIENT = "jabber:client";
    static final String NS_STREAM = "http://etherx.jabber.org/streams";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String NS_HISTORY = "urn:xmpp:muchistory";
    static final String NS_READ = "urn:xmpp:mucreadrecv";
    static final int DEFAULT_HISTORY = 20;

    private static final DateTimeFormatter XEP0082 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(java.time.ZoneOffset.UTC);

    private final String host;
    private final int port;
    private final File keyDir;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private volatile BiPredicate<String, String> authenticator =
            (user, password) -> password != null && password.equals(accounts.get(user));
    private volatile BiPredicate<String, String> memberCheck = (room, user) -> true;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean debug = Boolean.getBoolean("standin.xmpp.debug");
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /** 127.0.0.1:443 with keys in {@link #defaultKeyDir()}. */
    public XmppServer() {
        this("127.0.0.1", DEFAULT_PORT, defaultKeyDir());
    }

    public XmppServer(String host, int port, File keyDir) {
        this.host = host;
        this.port = port;
        this.keyDir = keyDir;
    }

    /** The folder for the generated key and trust stores: -Dstandin.xmpp.dir or target/xmpp-standin. */
    public static File defaultKeyDir() {
        return new File(System.getProperty("standin.xmpp.dir", "target/xmpp-standin")).getAbsoluteFile();
    }

    /** Registers an account; the user may be given as a bare JID (user@xmpp.service.example). */
    public void addAccount(String user, String password) {
        accounts.put(localPart(user), password);
    }

    /** Replaces the check of SASL PLAIN credentials (user without domain, password). */
    public void setAuthenticator(BiPredicate<String, String> authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Sets who may use a room: (room local part, user local part), e.g. the backend's group
     * membership. Others get registration-required on joining and bad-request on the history and
     * read-marker IQs. Everyone may by default.
     */
    public void setMemberCheck(BiPredicate<String, String> memberCheck) {
        this.memberCheck = memberCheck;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public File getKeyDir() {
        return keyDir;
    }

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        ensureKeyStores(keyDir);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port));
        final ServerSocket listening = serverSocket;
        acceptThread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Session session = new Session(socket);
                    sessions.add(session);
                    Thread thread = new Thread(session, "xmpp-standin-session");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    if (!listening.isClosed()) {
                        log("accept failed: " + e);
                    }
                }
            }
        }, "xmpp-standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on " + host + ":" + getPort() + " for " + DOMAIN);
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session session : new ArrayList<>(sessions)) {
            // As a server going down tells its clients (RFC 6120 4.9.3.22), so that they reconnect.
            session.sendRaw("<stream:error><system-shutdown xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            session.close();
        }
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serverSocket = null;
        acceptThread = null;
        log("stopped");
    }

    //
    // Keys
    //

    /**
     * Makes the server's key store and the clients' trust store in dir with the JDK's keytool,
     * unless both exist. Returns the key store.
     */
    public static synchronized File ensureKeyStores(File dir) throws IOException {
        File keyStore = new File(dir, KEYSTORE_FILE);
        File trustStore = new File(dir, TRUSTSTORE_FILE);
        if (keyStore.isFile() && trustStore.isFile()) {
            return keyStore;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        keyStore.delete();
        trustStore.delete();
        File certificate = new File(dir, "xmpp-standin.crt");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        runTool(keytool, "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + DOMAIN, "-ext", "SAN=dns:" + DOMAIN + ",ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        runTool(keytool, "-exportcert", "-rfc", "-alias", "xmpp", "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-file", certificate.getPath());
        runTool(keytool, "-importcert", "-noprompt", "-alias", "xmpp", "-file", certificate.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        return keyStore;
    }

    private static void runTool(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** The trust store holding the server's certificate (made if missing). */
    public static File trustStore(File dir) throws IOException {
        ensureKeyStores(dir);
        return new File(dir, TRUSTSTORE_FILE);
    }

    /**
     * Points this JVM's default trust store (javax.net.ssl.trustStore) at the one holding the
     * server's certificate, as a JVM started with those -D options would have it.
     */
    public static void useTrustStore(File dir) throws IOException {
        System.setProperty("javax.net.ssl.trustStore", trustStore(dir).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static SSLContext createSslContext(File keyStoreFile) throws IOException {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + keyStoreFile, e);
        }
    }

    //
    // JIDs and helpers
    //

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String resource(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String localPart(String jid) {
        String bare = bare(jid);
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    static boolean isRoom(String jid) {
        String bare = bare(jid);
        return bare != null && bare.indexOf('@') > 0 && !bare.endsWith("@" + DOMAIN);
    }

    /** A XEP-0082 date in milliseconds, or Long.MIN_VALUE when it cannot be read. */
    static long parseDate(String value) {
        try {
            return Instant.parse(value.trim()).toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli();
            } catch (RuntimeException e2) {
                return Long.MIN_VALUE;
            }
        }
    }

    static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int counterOf(String messageId) {
        int separator = messageId == null ? -1 : messageId.indexOf('_');
        return separator < 0 ? 0 : parseInt(messageId.substring(0, separator), 0);
    }

    private Room room(String jid) {
        return rooms.computeIfAbsent(bare(jid).toLowerCase(), key -> new Room(bare(jid)));
    }

    private void log(String text) {
        System.out.println("[xmpp-standin] " + text);
    }

    //
    // Rooms
    //

    private static final class StoredMessage {
        final int counter;
        final String id;
        final String nick;
        final long time;
        final XmlElement stanza;

        StoredMessage(int counter, String id, String nick, long time, XmlElement stanza) {
            this.counter = counter;
            this.id = id;
            this.nick = nick;
            this.time = time;
            this.stanza = stanza;
        }
    }

    private final class Room {
        final String jid;
        int counter;
        final List<StoredMessage> messages = new ArrayList<>();
        final Map<String, Session> occupants = new LinkedHashMap<>();
        final Map<String, String> lastRead = new ConcurrentHashMap<>();

        Room(String jid) {
            this.jid = jid;
        }

        String nickOf(Session session) {
            for (Map.Entry<String, Session> occupant : occupants.entrySet()) {
                if (occupant.getValue() == session) {
                    return occupant.getKey();
                }
            }
            return null;
        }

        XmlElement occupantPresence(String nick, Session occupant, Session to, String type) {
            XmlElement presence = new XmlElement("presence").attr("from", jid + "/" + nick).attr("to", to.fullJid);
            presence.attr("type", type);
            XmlElement x = new XmlElement("x").attr("xmlns", NS_MUC_USER);
            x.add(new XmlElement("item").attr("affiliation", "member")
                    .attr("role", "unavailable".equals(type) ? "none" : "participant").attr("jid", occupant.fullJid));
            if (occupant == to) {
                x.add(new XmlElement("status").attr("code", "110"));
            }
            return presence.add(x);
        }

        boolean isMember(Session session) {
            return memberCheck.test(localPart(jid), session.user);
        }

        synchronized void join(Session session, String nick, XmlElement presence) {
            if (!isMember(session)) {
                XmlElement error = new XmlElement("presence").attr("from", jid + "/" + nick)
                        .attr("to", session.fullJid).attr("type", "error");
                error.add("x", NS_MUC, null);
                error.add(new XmlElement("error").attr("type", "auth").add("registration-required", NS_STANZAS, null));
                session.send(error);
                return;
            }
            Session holder = occupants.get(nick);
            if (holder != null && holder != session && !holder.bareJid.equals(session.bareJid)) {
                XmlElement error = new XmlElement("presence").attr("from", jid + "/" + nick)
                        .attr("to", session.fullJid).attr("type", "error");
                error.add("x", NS_MUC, null);
                error.add(new XmlElement("error").attr("type", "cancel").add("conflict", NS_STANZAS, null));
                session.send(error);
                return;
            }
            boolean alreadyJoined = holder == session;
            String oldNick = nickOf(session);
            if (oldNick != null && !oldNick.equals(nick)) {
                leave(session);
            }
            occupants.put(nick, session);
            session.rooms.add(this);
            if (!alreadyJoined) {
                for (Map.Entry<String, Session> occupant : occupants.entrySet()) {
                    if (occupant.getValue() != session) {
                        session.send(occupantPresence(occupant.getKey(), occupant.getValue(), session, null));
                    }
                }
            }
            for (Session occupant : new ArrayList<>(occupants.values())) {
                occupant.send(occupantPresence(nick, session, occupant, null));
            }
            if (!alreadyJoined) {
                XmlElement x = presence.child("x", NS_MUC);
                sendHistory(session, x != null ? x.child("history") : null, true);
            }
        }

        synchronized void leave(Session session) {
            String nick = nickOf(session);
            if (nick == null) {
                return;
            }
            for (Session occupant : new ArrayList<>(occupants.values())) {
                occupant.send(occupantPresence(nick, session, occupant, "unavailable"));
            }
            occupants.remove(nick);
            session.rooms.remove(this);
        }

        synchronized void groupMessage(Session session, XmlElement message) {
            String nick = nickOf(session);
            if (nick == null) {
                XmlElement error = new XmlElement("message").attr("type", "error").attr("id", message.attr("id"))
                        .attr("from", jid).attr("to", session.fullJid);
                error.add(new XmlElement("error").attr("type", "modify").add("not-acceptable", NS_STANZAS, null));
                session.send(error);
                return;
            }
            XmlElement out = new XmlElement("message").attr("type", "groupchat").attr("from", jid + "/" + nick);
            for (XmlElement child : message.getChildren()) {
                out.add(child.copy());
            }
            String id = message.attr("id");
            String body = message.childText("body");
            if (body != null && !body.isEmpty()) {
                counter++;
                id = counter + "_" + (id != null ? id : UUID.randomUUID().toString().replace("-", ""));
                long time = System.currentTimeMillis();
                if (out.child("timestamp") == null) {
                    out.add("timestamp", NS_CLIENT, XEP0082.format(Instant.ofEpochMilli(time)));
                } else if (parseDate(out.childText("timestamp")) != Long.MIN_VALUE) {
                    time = parseDate(out.childText("timestamp"));
                }
                out.attr("id", id);
                messages.add(new StoredMessage(counter, id, nick, time, out));
                setLastRead(session.bareJid, id);
            } else {
                out.attr("id", id);
            }
            for (Session occupant : new ArrayList<>(occupants.values())) {
                occupant.send(out.copy().attr("to", occupant.fullJid));
            }
        }

        /**
         * Sends the selected history, then the end marker. history may be null (default count).
         * sincemsgnumber selects from that message number on (oldest first, maxstanzas of them);
         * since/seconds select by date and maxstanzas keeps the newest.
         */
        synchronized void sendHistory(Session session, XmlElement history, boolean fromJoin) {
            List<StoredMessage> selected = new ArrayList<>();
            StoredMessage held = null;
            int maxStanzas = history != null ? parseInt(history.attr("maxstanzas"), -1) : DEFAULT_HISTORY;
            // Only maxchars="0" is honoured; any other maxchars value is ignored, whereas XEP-0045
            // has the room limit the total characters of the history it sends.
            boolean noHistory = history != null && parseInt(history.attr("maxchars"), -1) == 0;
            if (!noHistory && maxStanzas != 0) {
                String fromNumber = history != null ? history.attr("sincemsgnumber") : null;
                if (fromNumber != null) {
                    int number = parseInt(fromNumber, 1);
                    for (StoredMessage stored : messages) {
                        if (stored.counter >= number && (maxStanzas < 0 || selected.size() < maxStanzas)) {
                            selected.add(stored);
                        }
                    }
                } else {
                    long since = Long.MIN_VALUE;
                    if (history != null && history.attr("since") != null) {
                        since = parseDate(history.attr("since"));
                    }
                    if (history != null && history.attr("seconds") != null) {
                        since = Math.max(since, System.currentTimeMillis()
                                - TimeUnit.SECONDS.toMillis(parseInt(history.attr("seconds"), 0)) - 1);
                    }
                    for (StoredMessage stored : messages) {
                        if (stored.time > since) {
                            selected.add(stored);
                        } else if (stored.time == since) {
                            held = stored;
                        }
                    }
                    if (maxStanzas >= 0 && selected.size() > maxStanzas) {
                        selected = new ArrayList<>(selected.subList(selected.size() - maxStanzas, selected.size()));
                    }
                }
            }
            for (StoredMessage stored : selected) {
                // Stored stanzas go out as they were sent live, with no XEP-0203 delay element,
                // which XEP-0045 asks rooms to add to history messages; the date is only in the
                // <timestamp> child.
                session.send(stored.stanza.copy().attr("to", session.fullJid));
            }
            // No room subject message follows the history here, unlike XEP-0045 rooms, which send
            // the subject, empty if unset, after the history; this custom end marker is sent in
            // its place.
            XmlElement marker = new XmlElement("message").attr("type", "groupchat").attr("from", jid)
                    .attr("to", session.fullJid).attr("id", "history-" + UUID.randomUUID());
            marker.add("lasthistorymessage", NS_CLIENT, null);
            if (!selected.isEmpty() || held != null) {
                marker.add("lastmsgid", NS_CLIENT, (selected.isEmpty() ? held : selected.get(selected.size() - 1)).id);
            }
            session.send(marker);
            if (debug) {
                log(session.bareJid + (fromJoin ? " joined " : " history of ") + jid + ": " + selected.size() + " messages");
            }
        }

        void setLastRead(String user, String messageId) {
            if (messageId != null && !messageId.isEmpty()) {
                lastRead.merge(user, messageId, (old, now) -> counterOf(now) >= counterOf(old) ? now : old);
            }
        }
    }

    //
    // Client connections
    //

    private final class Session implements Runnable {
        Socket socket;
        Writer writer;
        boolean secured;
        String user;
        String bareJid;
        String fullJid;
        final Set<Room> rooms = ConcurrentHashMap.newKeySet();
        volatile boolean closed;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                XmlElement.StreamReader reader = open(socket);
                while (!closed) {
                    XmlElement.StreamReader.Event event = reader.next();
                    if (event == null || event.kind == XmlElement.StreamReader.Kind.STREAM_CLOSE) {
                        break;
                    }
                    if (event.kind == XmlElement.StreamReader.Kind.STREAM_OPEN) {
                        openStream();
                        continue;
                    }
                    XmlElement element = event.element;
                    if (debug) {
                        log("<< " + (fullJid != null ? fullJid : "?") + " " + element);
                    }
                    switch (element.getLocalName()) {
                        case "starttls":
                            sendRaw("<proceed xmlns='" + NS_TLS + "'/>");
                            // Made per connection with the JVM's current TLS provider (a test
                            // framework may install another one after the server started).
                            SSLSocket ssl = (SSLSocket) createSslContext(new File(keyDir, KEYSTORE_FILE)).getSocketFactory().createSocket(
                                    socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                            ssl.setUseClientMode(false);
                            ssl.startHandshake();
                            socket = ssl;
                            secured = true;
                            reader = open(socket);
                            break;
                        case "auth":
                            authenticate(element);
                            break;
                        case "iq":
                        case "presence":
                        case "message":
                            try {
                                handleStanza(element);
                            } catch (RuntimeException e) {
                                log("cannot handle " + element + ": " + e);
                            }
                            break;
                        default:
                            break;
                    }
                }
                sendRaw("</stream:stream>");
            } catch (IOException | RuntimeException e) {
                if (!closed && debug) {
                    log("session " + fullJid + " ended: " + e);
                }
            } finally {
                close();
            }
        }

        private XmlElement.StreamReader open(Socket s) throws IOException {
            writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            return new XmlElement.StreamReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        }

        private void openStream() {
            XmlElement header = new XmlElement("stream:stream").attr("xmlns", NS_CLIENT).attr("xmlns:stream", NS_STREAM)
                    .attr("id", UUID.randomUUID().toString()).attr("from", DOMAIN).attr("version", "1.0").attr("xml:lang", "en");
            XmlElement features = new XmlElement("stream:features");
            if (!secured) {
                features.add(new XmlElement("starttls").attr("xmlns", NS_TLS).add(new XmlElement("required")));
            } else if (user == null) {
                features.add(new XmlElement("mechanisms").attr("xmlns", NS_SASL).add("mechanism", null, "PLAIN"));
            } else {
                features.add(new XmlElement("bind").attr("xmlns", NS_BIND));
                features.add(new XmlElement("session").attr("xmlns", NS_SESSION).add(new XmlElement("optional")));
            }
            sendRaw("<?xml version='1.0' encoding='UTF-8'?>" + header.toStartTag() + features);
        }

        private void authenticate(XmlElement auth) {
            String failure = null;
            if (!secured) {
                failure = "encryption-required";
            } else if (!"PLAIN".equals(auth.attr("mechanism"))) {
                failure = "invalid-mechanism";
            } else {
                String[] parts;
                try {
                    parts = new String(Base64.getDecoder().decode(auth.getText().trim()), StandardCharsets.UTF_8).split("\0", -1);
                } catch (IllegalArgumentException e) {
                    parts = new String[0];
                }
                if (parts.length != 3) {
                    failure = "malformed-request";
                } else if (!authenticator.test(localPart(parts[1]), parts[2])) {
                    failure = "not-authorized";
                } else {
                    user = localPart(parts[1]);
                    bareJid = user + "@" + DOMAIN;
                }
            }
            if (failure == null) {
                log(bareJid + " authenticated");
                sendRaw("<success xmlns='" + NS_SASL + "'/>");
            } else {
                log("authentication failed (" + failure + ")");
                sendRaw("<failure xmlns='" + NS_SASL + "'><" + failure + "/></failure>");
            }
        }

        private void handleStanza(XmlElement stanza) {
            if (stanza.getLocalName().equals("iq") && (fullJid != null || stanza.child("bind") != null)) {
                handleIq(stanza);
            } else if (fullJid != null && stanza.getLocalName().equals("presence")) {
                handlePresence(stanza);
            } else if (fullJid != null && stanza.getLocalName().equals("message")) {
                handleMessage(stanza);
            }
        }

        private XmlElement result(XmlElement iq) {
            return new XmlElement("iq").attr("type", "result").attr("id", iq.attr("id")).attr("to", fullJid);
        }

        private void handleIq(XmlElement iq) {
            String type = iq.attr("type");
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            XmlElement query = iq.getChildren().isEmpty() ? null : iq.getChildren().get(0);
            String namespace = query != null ? query.attr("xmlns") : null;
            if (NS_BIND.equals(namespace) && user != null && fullJid == null) {
                String resource = query.childText("resource");
                if (resource == null || resource.isEmpty()) {
                    resource = UUID.randomUUID().toString().substring(0, 8);
                }
                String jid = bareJid + "/" + resource;
                for (Session other : sessions) {
                    if (other != this && jid.equals(other.fullJid)) {
                        other.sendRaw("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                        other.close();
                    }
                }
                fullJid = jid;
                XmlElement reply = new XmlElement("iq").attr("type", "result").attr("id", iq.attr("id"));
                send(reply.add(new XmlElement("bind").attr("xmlns", NS_BIND).add("jid", null, fullJid)));
            } else if (fullJid == null) {
                return;
            } else if (NS_SESSION.equals(namespace) || "urn:xmpp:ping".equals(namespace)) {
                send(result(iq));
            } else if ("jabber:iq:roster".equals(namespace) && "get".equals(type)) {
                // The roster is always empty here, whereas an XMPP server answers a roster get
                // with the user's stored contacts.
                send(result(iq).add("query", "jabber:iq:roster", null));
            } else if ((NS_HISTORY.equals(namespace) || NS_READ.equals(namespace))
                    && (!isRoom(query.childText("group")) || !room(query.childText("group")).isMember(this))) {
                XmlElement error = new XmlElement("iq").attr("type", "error").attr("id", iq.attr("id")).attr("to", fullJid)
                        .attr("from", isRoom(query.childText("group")) ? room(query.childText("group")).jid : null);
                error.add(new XmlElement("error").attr("type", "modify").add("bad-request", NS_STANZAS, null));
                send(error);
            } else if (NS_HISTORY.equals(namespace) && "get".equals(type)) {
                String group = query.childText("group");
                XmlElement x = query.child("x");
                room(group).sendHistory(this, x != null ? x.child("history") : null, false);
                send(result(iq).attr("from", DOMAIN));
            } else if (NS_READ.equals(namespace)) {
                Room room = room(query.childText("group"));
                if ("set".equals(type)) {
                    room.setLastRead(bareJid, query.childText("msgid"));
                    send(result(iq).attr("from", DOMAIN));
                } else {
                    XmlElement data = new XmlElement("data");
                    String lastRead = room.lastRead.get(bareJid);
                    if (lastRead != null) {
                        data.add("msgid", null, lastRead);
                    }
                    send(result(iq).attr("from", room.jid).add(data));
                }
            } else {
                XmlElement error = new XmlElement("iq").attr("type", "error").attr("id", iq.attr("id")).attr("to", fullJid)
                        .attr("from", iq.attr("to"));
                error.add(new XmlElement("error").attr("type", "cancel").add("service-unavailable", NS_STANZAS, null));
                send(error);
            }
        }

        private void handlePresence(XmlElement presence) {
            String to = presence.attr("to");
            if (!isRoom(to)) {
                return;
            }
            Room room = room(to);
            if ("unavailable".equals(presence.attr("type"))) {
                room.leave(this);
            } else if (presence.attr("type") == null && resource(to) != null && !resource(to).isEmpty()) {
                room.join(this, resource(to), presence);
            }
        }

        private void handleMessage(XmlElement message) {
            String to = message.attr("to");
            if (isRoom(to) && "groupchat".equals(message.attr("type"))) {
                room(to).groupMessage(this, message);
            } else if (to != null && bare(to).endsWith("@" + DOMAIN)) {
                for (Session other : sessions) {
                    if (bare(to).equals(other.bareJid) && (resource(to) == null || to.equals(other.fullJid))) {
                        other.send(message.copy().attr("from", fullJid));
                    }
                }
            }
        }

        void send(XmlElement element) {
            if (debug) {
                log(">> " + fullJid + " " + element);
            }
            sendRaw(element.toString());
        }

        synchronized void sendRaw(String xml) {
            if (closed) {
                return;
            }
            try {
                writer.write(xml);
                writer.flush();
            } catch (IOException e) {
                // The reading thread then ends and closes the session.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            sessions.remove(this);
            for (Room room : new ArrayList<>(rooms)) {
                room.leave(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Starts the server (port from the first argument, 443 by default) until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        XmppServer server = new XmppServer("127.0.0.1", port, defaultKeyDir());
        server.start();
        System.out.println("[xmpp-standin] clients trust it with -Djavax.net.ssl.trustStore="
                + trustStore(server.getKeyDir()) + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
