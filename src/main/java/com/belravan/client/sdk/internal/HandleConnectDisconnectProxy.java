/*
 * Turns connect, disconnect, media and address notifications, and their error counterparts, into
 * calls on the groups state machine owned by SdkProxy. Before dispatching, it resets the machine's
 * last server connection error to none and its failure type to GENERAL. Only the three error cases
 * then record a specific error. Each case casts the body to its expected shape and pulls out the
 * GroupId. Any exception thrown inside the switch is caught and logged, so a malformed
 * notification is dropped rather than passed to the caller.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.ISdkProxy;
import com.belravan.client.sdk.dataobjects.SdkErrorMessage;
import com.belravan.client.sdk.dataobjects.SdkNotificationBody;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.internal.sdkGroupFSM.SdkGroupFSMProxy;
import com.belravan.client.sdk.util.Logger;

import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class HandleConnectDisconnectProxy extends Proxy {

    public static final String NAME = "HandleConnectDisconnectProxy";
    private Logger logger = new Logger(this);

    public HandleConnectDisconnectProxy() {
        super(NAME);
    }

    /**
     * SdkProxy must be registered and return a state machine; these lookups and the resets sit
     * outside the try, so failures there reach the caller. An unknown notification name only
     * triggers the reset.
     */
    public void handleStateChange(String notificationName,Object body, String type) {

        final SdkProxy proxy =  (SdkProxy)getFacade().retrieveProxy("SdkProxy");
        SdkGroupFSMProxy fsmProxy = proxy.getGroupsStateMachine();

        // The reset runs for success notifications too, so a successful connect after a failed one
        // clears the stale error.
        fsmProxy.setLastServerConnectionErrorType(null);
        fsmProxy.setLastServerConnectionSdkFailureType(ISdkProxy.SdkFailureType.GENERAL);

        try {
            switch (notificationName) {
                // The data is a Map with the GroupId under "groupId"; the whole map is also passed
                // to the state machine.
                case "ApiGroupConnect":
                    SdkNotificationBody connectNotificationBody = (SdkNotificationBody) body;
                    Map<String,Object> connectNotificationRet = (Map<String,Object>)connectNotificationBody.getData();
                    GroupId connectedGroupId = (GroupId) connectNotificationRet.get("groupId");
                    fsmProxy.serverConnectedToGroup(connectedGroupId,connectNotificationRet);
                    break;
                case "ApiGroupDisconnect":
                    SdkNotificationBody disconnectNotificationBody = (SdkNotificationBody) body;
                    Map<String,Object> disconnectNotificationRet = (Map<String,Object>)disconnectNotificationBody.getData();
                    GroupId disconnectedGroupId = (GroupId) disconnectNotificationRet.get("groupId");
                    fsmProxy.serverDisconnectedFromGroup(disconnectedGroupId);
                    break;
                // Media notifications carry the GroupId directly as their data, not inside a map.
                case "MediaGroupConnectDone":
                    SdkNotificationBody mediaNotificationBody = (SdkNotificationBody) body;
                    GroupId mediaConnectedGroupId = (GroupId) mediaNotificationBody.getData();
                    fsmProxy.mediaChannelConnectedToGroup(mediaConnectedGroupId);
                    break;
                case "MediaGroupDisconnectDone":
                    SdkNotificationBody mediaDiscNotificationBody = (SdkNotificationBody) body;
                    GroupId mediaDisconnectedGroupId = (GroupId) mediaDiscNotificationBody.getData();
                    fsmProxy.mediaChannelDisconnectedFromGroup(mediaDisconnectedGroupId);
                    break;
                // Like connect, the map is passed along with its GroupId, here with the map as the
                // first argument.
                case "ApiGroupGetAddress":
                    SdkNotificationBody getIpNotificationBody = (SdkNotificationBody) body;
                    Map<String,Object> getIpNotificationRet = (Map<String,Object>)getIpNotificationBody.getData();
                    GroupId sipGroupId = (GroupId) getIpNotificationRet.get("groupId");
                    fsmProxy.sipAddressReceived(getIpNotificationRet, sipGroupId);
                    break;
                // The body is an SdkErrorMessage whose inner body is the original
                // SdkNotificationBody. The error and failure types are set before
                // serverConnectionFailedToGroup runs, so they are already in place during that
                // call.
                case "ApiGroupConnectError":
                    SdkErrorMessage err = (SdkErrorMessage) body;
                    //update the last connection error with the details of the failed call
                    fsmProxy.setLastServerConnectionErrorType(err.getErrorType());
                    fsmProxy.setLastServerConnectionSdkFailureType(err.getFailureType());

                    SdkNotificationBody connErrNotificationBody = (SdkNotificationBody)err.getBody();
                    Map<String,Object> connErrNotificationBodyRet = (Map<String,Object>)connErrNotificationBody.getData();
                    GroupId connErrGroupId = (GroupId) connErrNotificationBodyRet.get("groupId");
                    fsmProxy.serverConnectionFailedToGroup(connErrGroupId);
                    break;
                case "ApiGroupDisconnectError":
                    SdkErrorMessage discErr = (SdkErrorMessage) body;
                    fsmProxy.setLastServerConnectionErrorType(discErr.getErrorType());
                    fsmProxy.setLastServerConnectionSdkFailureType(discErr.getFailureType());
                    SdkNotificationBody discErrNotificationBody = (SdkNotificationBody)discErr.getBody();
                    Map<String,Object> discErrNotificationBodyRet = (Map<String,Object>)discErrNotificationBody.getData();
                    GroupId discErrGroupId = (GroupId) discErrNotificationBodyRet.get("groupId");
                    fsmProxy.serverDisconnectionFailedFromGroup(discErrGroupId);
                    break;
                // Unlike the other two error cases, the inner data here is the GroupId itself, not
                // a map.
                case "ApiGroupGetAddressError":
                    SdkErrorMessage getIpErr = (SdkErrorMessage) body;
                    fsmProxy.setLastServerConnectionErrorType(getIpErr.getErrorType());
                    fsmProxy.setLastServerConnectionSdkFailureType(getIpErr.getFailureType());
                    SdkNotificationBody getIpNotificationBodyErr = (SdkNotificationBody)getIpErr.getBody();
                    final GroupId getIPGroupId = (GroupId) getIpNotificationBodyErr.getData();
                    fsmProxy.sipAddressReceivingFailedForGroup(getIPGroupId);
                    break;
            }
        } catch (Exception e) {
            // Bad casts, a missing "groupId" and exceptions from the state machine all end here;
            // the notification is dropped after logging.
            logger.e("fsm proxy or context doesn't exist for this group with body: " + body,e);
        }

    }
}
