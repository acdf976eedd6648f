/*
 * A second member of a group's chat room, connected through its own Smack XMPP connection to the
 * local chat server. The constructor logs in with the user's backend id and XMPP password and
 * joins the group's multi-user chat room. From then on every room message, the peer's own
 * included, is wrapped as a ChatMessage and appended to received. send and sendState build their
 * stanzas with the SDK's ChatMessage. After close a new ChatPeer is needed.
 */
package co.pridania.thebudapp;

import com.belravan.client.sdk.dataobjects.chat.ChatMessage;
import com.belravan.client.sdk.internal.modules.chat.extensions.SimpleExtensionProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;
import standin.xmpp.XmppServer;

/** Another group member, in the room of a group through its own XMPP connection, as the app writes and reads messages. */
final class ChatPeer {
    /**
     * Copy-on-write, because the Smack listener thread appends while test threads iterate.
     */
    final List<ChatMessage> received = new CopyOnWriteArrayList<>();
    private final String userId;
    private final XMPPTCPConnection connection;
    private final MultiUserChat room;

    ChatPeer(BackendServer backend, String phone, String name, String groupId) throws Exception {
        userId = backend.userId(phone);
        // Lets Smack parse the SDK's senderID, timestamp and mediatype elements; ProviderManager
        // is global, so later peers register them again.
        for (String element : new String[] {"senderID", "timestamp", "mediatype"}) {
            ProviderManager.addExtensionProvider(element, "jabber:client", new SimpleExtensionProvider());
        }
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(XmppServer.DOMAIN).setHost("127.0.0.1").setPort(XmppServer.DEFAULT_PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        connection.connect().login(userId, backend.xmppPassword(userId));
        room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(groupId + "@" + XmppServer.MUC_DOMAIN);
        // The listener is added before join so that the history the room replays on joining is
        // also recorded.
        room.addMessageListener(message -> received.add(new ChatMessage(message)));
        room.join("0_" + name);
    }

    void send(String text) throws Exception {
        ChatMessage message = new ChatMessage(text);
        // The sender id is what got() uses to tell the room's echo of this peer's own messages
        // from messages by others.
        message.setSenderID(userId);
        room.sendMessage(message.toXMPPMessage());
    }

    void sendState(ChatState state) throws Exception {
        ChatMessage message = new ChatMessage(state);
        message.setSenderID(userId);
        room.sendMessage(message.toXMPPMessageState(state));
    }

    /** Whether a message (or a chat state without a body) from someone else has arrived. */
    boolean got(String body, ChatState state) {
        // With a body, matches a message from someone else with that exact body; with a null body,
        // matches a body-less message from someone else carrying the given chat state.
        for (ChatMessage message : received) {
            if (!userId.equals(message.getSenderID()) && (body != null ? body.equals(message.getBody())
                    : message.getBody() == null && message.getChatState() == state)) {
                return true;
            }
        }
        return false;
    }

    void close() {
        connection.disconnect();
    }
}
