/*
 * Collects ICE servers for a connection in a mutable list. addIceServer and addIceServers append
 * to it, getIceServers hands out an immutable copy taken at call time, and getSTUNServer picks one
 * STUN entry.
 */
package co.pridania.budrtcclient;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class BudRTCClientConfiguration {

    private final List<BudRTCICEServer> iceServers;

    public BudRTCClientConfiguration() {
        iceServers = Lists.newArrayList();
    }

    public ImmutableList<BudRTCICEServer> getIceServers() {
        return ImmutableList.copyOf(iceServers);
    }

    /**
     * Returns the first STUN-typed server in insertion order, or null when no STUN server was
     * added.
     */
    public BudRTCICEServer getSTUNServer() {

        for (BudRTCICEServer iceServer : iceServers) {
            if (iceServer.getType() == BudRTCICEServer.ICEServerType.STUN) {
                return iceServer;
            }
        }

        return null;
    }

    public void addIceServer(final BudRTCICEServer iceServer) {
        iceServers.add(iceServer);
    }

    public void addIceServers(final List<BudRTCICEServer> iceServers) {
        this.iceServers.addAll(iceServers);
    }
}
