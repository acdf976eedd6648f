/*
 * Parses an ICE server URI, stored as given with its credentials, into a type, host and port on
 * each call; nothing is cached. getScheme takes the text before the first colon, lowercased.
 * getHostPort takes what follows, drops a leading "//" and cuts off any "?" query. getType,
 * getServerAddress and getServerPort all read from these two.
 */
package co.pridania.budrtcclient;

/**
 * One STUN or TURN server as the balancer gives it, e.g. "stun:host:3478" or
 * "turn:host:3478?transport=udp", with optional credentials.
 */
public class BudRTCICEServer {

    public enum ICEServerType {
        STUN,
        TURN
    }

    private static final int DEFAULT_PORT = 3478;
    private static final int DEFAULT_TLS_PORT = 5349;

    private final String uri;
    private final String username;
    private final String password;

    public BudRTCICEServer(final String uri, final String username, final String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * From the URI scheme; null when the scheme is neither stun(s) nor turn(s).
     */
    public ICEServerType getType() {
        String scheme = getScheme();
        if ("stun".equals(scheme) || "stuns".equals(scheme)) {
            return ICEServerType.STUN;
        } else if ("turn".equals(scheme) || "turns".equals(scheme)) {
            return ICEServerType.TURN;
        }
        return null;
    }

    public String getServerAddress() {
        String hostPort = getHostPort();
        if (hostPort == null) {
            return null;
        }
        // A bracketed IPv6 host such as "[::1]:3478" is returned without its brackets, as "::1".
        if (hostPort.startsWith("[")) {
            return hostPort.substring(1, hostPort.indexOf(']'));
        }
        // The last colon splits off the port, so "host:3478" gives "host"; with no colon the whole
        // text is the host.
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    /**
     * The port after the host, else 3478 (5349 for stuns/turns).
     */
    public int getServerPort() {
        String hostPort = getHostPort();
        int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
        // A colon counts as a port separator only when it comes after any "]", so "[::1]" with no
        // port falls back to the defaults. A port that is not a number makes parseInt throw
        // NumberFormatException.
        if (colon >= 0 && colon > hostPort.lastIndexOf(']')) {
            return Integer.parseInt(hostPort.substring(colon + 1));
        }
        String scheme = getScheme();
        return "stuns".equals(scheme) || "turns".equals(scheme) ? DEFAULT_TLS_PORT : DEFAULT_PORT;
    }

    private String getScheme() {
        int colon = uri == null ? -1 : uri.indexOf(':');
        // Lowercasing makes "TURN:" and "turn:" map to the same type and default port.
        return colon < 0 ? null : uri.substring(0, colon).toLowerCase();
    }

    private String getHostPort() {
        int colon = uri == null ? -1 : uri.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String rest = uri.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int query = rest.indexOf('?');
        return query < 0 ? rest : rest.substring(0, query);
    }
}
