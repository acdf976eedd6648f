package co.pridania.thebudapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.GroupCallActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class ChatTest extends AppTestBase {

    /**
     * The groups list counts the messages missed while away; the chat shows them, sends
     * typing state and text to the other member, and shows the member's typing, as long as the
     * member keeps typing, and reply. A message written while the chat server is away
     * for longer than the chat's reconnects reaches the member once the server is back. At
     * the next login, one's own messages do not count as missed.
     */
    @Test
    public void groupChat() throws Exception {
        String me = "+36200170001", other = "+36200170002";
        backend.seedOrganization("Chat org", false, Map.of(me, "Anna Chat", other, "Bela Chat"));
        String groupId = backend.seedGroup("Chat group", other, me);
        ChatPeer bela = new ChatPeer(backend, other, "Bela Chat", groupId);
        bela.send("first");
        bela.send("second");

        GroupCallActivity chat = openGroupChat(me, "Anna Chat", "2");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_list_view);
        waitUntil("the history", 10000, () -> shows(messages, "first") && shows(messages, "second"));

        ((EditText) chat.findViewById(R.id.et_message)).setText("   ");
        chat.findViewById(R.id.tv_send).performClick();
        ((EditText) chat.findViewById(R.id.et_message)).setText("Hello group");
        chat.findViewById(R.id.tv_send).performClick();
        waitUntil("the member to get the typing state and the text", 10000,
                () -> bela.got(null, ChatState.composing) && bela.got("Hello group", null));
        assertFalse("a blank message was sent", bela.received.stream().anyMatch(m -> m.getBody() != null && m.getBody().isBlank()));

        bela.sendState(ChatState.composing);
        waitUntil("the member's typing", 10000, () -> shows(messages, "Bela Chat is typing"));
        for (int i = 0; i < 6; i++) {
            bela.sendState(ChatState.composing);
            pause(500);
            assertTrue("the typing line went while the member kept typing", shows(messages, "Bela Chat is typing"));
        }
        waitUntil("the typing line to go when the member stops", 10000, () -> !shows(messages, "Bela Chat is typing"));
        bela.send("Hi Anna");
        waitUntil("the reply", 10000, () -> shows(messages, "Hi Anna"));
        assertTrue("no delivery status under the last of one's own messages", stateShown(messages, "Hello group"));
        bela.close();
        ChatPeer renamed = new ChatPeer(backend, other, "Bela_Chat", groupId);
        renamed.sendState(ChatState.composing);
        waitUntil("the whole name of a member with '_' in it", 10000, () -> shows(messages, "Bela_Chat is typing"));
        renamed.close();

        xmpp.stop();
        waitUntil("the chat's reconnects to fail", 30000,
                () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("reconnectionFailed -> report to system")));
        ((EditText) chat.findViewById(R.id.et_message)).setText("While away");
        chat.findViewById(R.id.tv_send).performClick();
        xmpp.start();
        ChatPeer back = new ChatPeer(backend, other, "Bela Chat", groupId);
        waitUntil("the message written while the server was away", 30000, () -> back.got("While away", null));

        logOut();
        back.send("Bye");
        waitUntil("the member's message", 10000, () -> back.received.stream().anyMatch(m -> "Bye".equals(m.getBody())));
        back.close();
        openGroupChat(me, "Anna Chat", "1");
    }

    /**
     * Older messages than the first page come from the server on scrolling up, page after
     * page. At the next login, the messages read then do not count as missed.
     */
    @Test
    public void olderHistoryPages() throws Exception {
        String me = "+36200170011", other = "+36200170012";
        backend.seedOrganization("History org", false, Map.of(me, "Anna History", other, "Bela History"));
        String groupId = backend.seedGroup("History group", other, me);
        ChatPeer bela = new ChatPeer(backend, other, "Bela History", groupId);
        for (int i = 1; i <= 61; i++) {
            bela.send(String.format("m%02d", i));
        }
        waitUntil("the member's messages", 10000, () -> bela.received.size() >= 61);
        bela.close();
        GroupCallActivity chat = openGroupChat(me, "Anna History", "61");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_list_view);
        waitUntil("the newest message", 10000, () -> shows(messages, "m61"));
        waitUntil("the oldest message", 15000, () -> {
            messages.scrollBy(0, -5000);
            return shows(messages, "m01");
        });

        logOut();
        ChatPeer later = new ChatPeer(backend, other, "Bela History", groupId);
        later.send("m62");
        waitUntil("the member's message", 10000, () -> later.received.stream().anyMatch(m -> "m62".equals(m.getBody())));
        later.close();
        openGroupChat(me, "Anna History", "1");
    }

    /**
     * Registers a user who is a member of one group (named "... group"), waits for it in the groups list (with
     * this missed-message count, or none when null) and opens its chat.
     */
    static GroupCallActivity openGroupChat(String phone, String name, String missed) {
        registerThroughScreen(phone, name);
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.lv_group_list);
        waitUntil("the group with " + missed + " missed messages in the list", 15000, () -> list.getChildCount() > 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.title_group)).getText().toString().endsWith(" group") && (missed == null
                || missed.equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_group_message_count)).getText().toString())));
        list.getChildAt(0).performClick();
        return waitForActivity(GroupCallActivity.class, 10000).get();
    }

    /** Whether the row of this message shows its delivery status. */
    static boolean stateShown(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView body = row.findViewById(R.id.tv_message_text);
            if (body != null && body.isShown() && body.getText().toString().equals(text)) {
                return row.findViewById(R.id.tv_message_state).isShown();
            }
        }
        return false;
    }

    static boolean shows(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tv_message_text, R.id.tv_chat_typing}) {
                View view = list.getChildAt(i).findViewById(id);
                if (view != null && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
