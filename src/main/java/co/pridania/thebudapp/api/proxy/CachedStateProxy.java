package co.pridania.thebudapp.api.proxy;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-memory state of the groups: the list, the connected (top) group and its
 * connection state. The connected group is SdkGroup.SILENCE until one is set, and the groups
 * count as available once a list has been set.
 */
public class CachedStateProxy extends Proxy {
    public static final String NAME = "CachedStateProxy";

    private List<SdkGroup> mGroupsList = new ArrayList<>();
    private boolean mGroupsAvailable;
    private SdkGroup mConnectedGroup = SdkGroup.SILENCE;
    private Group.ConnectionState mConnectionState = Group.ConnectionState.DISCONNECTED;

    public CachedStateProxy(String proxyName) {
        super(proxyName, null);
    }

    /** A copy: callers reorder or add to the list they get, and store it back through setGroupsList. */
    public List<SdkGroup> getGroupsList() {
        return new ArrayList<>(mGroupsList);
    }

    public void setGroupsList(List<SdkGroup> groupsList) {
        mGroupsList = groupsList != null ? new ArrayList<>(groupsList) : new ArrayList<SdkGroup>();
        mGroupsAvailable = true;
    }

    public boolean areGroupsAvailable() {
        return mGroupsAvailable;
    }

    public SdkGroup getConnectedGroup() {
        return mConnectedGroup;
    }

    public void setConnectedGroup(SdkGroup connectedGroup) {
        // A copy: the SDK changes its own group objects in place, and a later update is compared
        // with the group stored here.
        mConnectedGroup = connectedGroup == null || connectedGroup.isSilenceGroup() ? connectedGroup : new SdkGroup(connectedGroup);
    }

    public Group.ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(Group.ConnectionState connectionState) {
        mConnectionState = connectionState;
    }
}
