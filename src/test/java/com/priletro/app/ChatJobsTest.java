/*
 * Tests the Messages tab and the chat screen: the conversation list and search, sending, editing
 * and deleting messages, receipts and typing, drafts, the offline store, conversation starters,
 * whole-chat deletion and a peer whose account is deleted. Most tests begin with
 * matchedAndOnMessages, which creates Ana and Ben on the stub server, matches them, logs Ana into
 * the app and opens the list. Ben then acts through direct requests. Results are checked on screen
 * and against the stub server's stored messages, calls and cleared markers.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.priletro.stub.State;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages and chat jobs, run from the Messages tab against the stub server with a matched member. */
public class ChatJobsTest extends AppHarness {
    /**
     * matchedAndOnMessages sets these fields; a test that needs a third member creates and matches
     * them itself.
     */
    NativeApi ana, ben;
    long anaId, benId;

    /** Ana and Ben match; Ana logs in and opens the Messages tab. */
    void matchedAndOnMessages() throws Exception {
        ana = member("Ana", "Female"); ben = member("Ben", "Male");
        anaId = id(ana); benId = id(ben);
        match(ana, ben);
        logIn("Ana");
        tap("Messages");
        // The search field lives on the list screen, so finding it means the list has loaded.
        until("conversation list", () -> find("Search matches") != null);
    }

    JSONObject benSays(String text) throws Exception {
        // The client_id comes from the text's hashCode, so sending the same text twice gives the
        // same client_id.
        return ben.request("/experience/chat/" + anaId + "/messages", "POST", new JSONObject().put("message", text).put("client_id", "native_" + text.hashCode()));
    }

    @Test
    public void conversationsListNewMatchesAndSearch() throws Exception {
        // Cleo matches Ana but sends nothing. The asserts expect her in the new matches strip, and
        // Ben's row with his message and an unread count of 1.
        NativeApi cleo = member("Cleo", "Male");
        ana = member("Ana", "Female"); ben = member("Ben", "Male");
        anaId = id(ana);
        match(ana, ben); match(ana, cleo);
        benSays("Hi Ana");
        logIn("Ana");
        tap("Messages");
        until("Ben's row", () -> find("●  Ben") != null);
        assertNotNull("new matches strip", find("Cleo"));
        assertNotNull(find("Hi Ana"));
        assertNotNull("unread badge", find("1"));
        // The term is uppercase, yet Ben's row stays while Cleo's goes, so name matching ignores
        // case.
        field("Search matches").setText("BEN");
        until("filtered", () -> find("●  Cleo") == null);
        assertNotNull(find("●  Ben"));
        // A term that no name contains brings up the empty-state text.
        field("Search matches").setText("zed");
        until("no result", () -> find("No matches found.") != null);
        long cleoId = id(cleo);
        tap("Cleo");
        // Tapping Cleo in the strip opens her chat, so peerId switches to her id.
        until("chat with Cleo", () -> activity.peerId == cleoId && find("●  Cleo") != null);
    }

    /** Opens Ben's chat from the conversation list. */
    void openBen() {
        tap("●  Ben");
        // peerId and the composer's hint together show that Ben's chat is open.
        until("chat with Ben", () -> activity.peerId == benId && find("Message…") != null);
    }

    /** Ana's messages to Ben as the server keeps them. */
    List<State.Msg> sentByAna() {
        // Reads the stub's message map under its lock and keeps Ana's messages; toList returns an
        // unmodifiable snapshot.
        synchronized (server.state) { return server.state.messages.values().stream().filter(m -> m.from == anaId).toList(); }
    }

    @Test
    public void openChatSyncsPresenceTypingReceiptsDraftAndOfflineStore() throws Exception {
        matchedAndOnMessages();
        // Ben's heartbeat marks him present, so the chat header can show Online.
        ben.request("/presence/heartbeat", "POST", new JSONObject());
        long hi = benSays("Hi Ana").getLong("id");
        openBen();
        // Window focus is given, as on a device, before the read receipt is awaited.
        controller.windowFocusChanged(true);
        until("history", () -> find("Hi Ana") != null && find("Online") != null);
        // Opening the chat must mark Ben's message as read on the server, which shows as its read
        // field rising above zero.
        until("delivered and read", () -> server.state.messages.get(hi).read > 0);
        ben.request("/chat/" + anaId + "/typing", "PUT", new JSONObject().put("typing", true));
        until("Ben typing", () -> find("Ben is typing…") != null);
        // Focusing the composer and typing sends Ana's typing state, which Ben reads back through
        // his typing endpoint.
        field("Message…").requestFocus();
        field("Message…").setText("Hel");
        until("Ana typing", () -> { try { return ben.get("/chat/" + anaId + "/typing").getBoolean("typing"); } catch (Exception e) { throw new AssertionError(e); } });
        tap("‹");
        openBen();
        // Leaving and reopening the chat keeps the unsent "Hel" as a draft.
        until("draft restored", () -> "Hel".contentEquals(field("Message…").getText()));
        // With the device offline, Ben deletes his message for everyone and the chat is reopened.
        // The saved copy still shows the message with no deleted marker, so the history comes from
        // the local store and not the server.
        online(false);
        tap("‹");
        ben.request("/chat/messages/" + hi, "DELETE", new JSONObject().put("scope", "everyone"));
        openBen();
        until("saved history", () -> find("Hi Ana") != null);
        assertNull(find("Message deleted"));
    }

    @Test
    public void sendTextShowsItWithReceipts() throws Exception {
        matchedAndOnMessages();
        openBen();
        // The surrounding spaces must be trimmed, so the server stores "Hello Ben", and the
        // composer is then cleared.
        field("Message…").setText("  Hello Ben ");
        tap("➤");
        until("sent", () -> sentByAna().size() == 1);
        assertEquals("Hello Ben", sentByAna().get(0).text);
        until("bubble", () -> find("Hello Ben") != null && field("Message…").getText().length() == 0);
        // Ben syncs the chat and marks it read up to Ana's message id, after which her bubble
        // shows the double tick.
        ben.get("/experience/chat/" + anaId + "/sync?after=0");
        ben.request("/chat/" + anaId + "/read", "POST", new JSONObject().put("upto_id", sentByAna().get(0).id));
        until("read ticks", () -> texts().contains(" · ✓✓"));
    }

    @Test
    public void emptyComposerSendsNothingAndFailedSendRetriesWithSameClientId() throws Exception {
        matchedAndOnMessages();
        openBen();
        // Whitespace alone sends nothing to the server.
        field("Message…").setText("   ");
        tap("➤");
        assertTrue(sentByAna().isEmpty());
        // Ben rejecting the request unmatches them, so the next send fails with the server's error
        // shown as a toast.
        ben.request("/community/requests/" + anaId + "/reject", "POST", new JSONObject());
        field("Message…").setText("Still there?");
        tap("➤");
        until("error shown", () -> "You can only message your matches.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sentByAna().isEmpty());
        // The failed message stays in activity.pending together with its client_id.
        String clientId = activity.pending.getString("client_id");
        // After they match again, tapping send retries the pending message. The server copy
        // carries the same client_id and text, so the retry reuses the pending entry.
        match(ana, ben);
        tap("➤");
        until("sent on retry", () -> sentByAna().size() == 1);
        assertEquals(clientId, sentByAna().get(0).clientId);
        assertEquals("Still there?", sentByAna().get(0).text);
    }

    /** The first shown view with the content description (a chat tool or a bubble's options). */
    View described(String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // get(0) throws when nothing matches, which fails the test.
        return found.get(0);
    }

    /** The bubble (the view holding its long-press menu) that shows the text. */
    void longPress(String text) {
        until("\"" + text + "\"", () -> find(text) != null);
        View view = find(text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        settle();
    }

    @Test
    public void emojiPanelOpensWritesIntoComposerAndCloses() throws Exception {
        matchedAndOnMessages();
        openBen();
        tap("☺");
        until("emoji panel", () -> find("Emoji") != null);
        field("Message…").setText("Hi ");
        // The cursor is set after "Hi ", so the emoji is inserted there.
        field("Message…").setSelection(3);
        tap("👍");
        assertEquals("Hi 👍", field("Message…").getText().toString());
        tap("☺");
        assertNull(find("Emoji"));
    }

    @Test
    public void editAndDeleteMessages() throws Exception {
        matchedAndOnMessages();
        // Ana's misspelt message is posted by request to give the edit something to correct; Ben's
        // message follows so that both bubbles show.
        long mine = ana.request("/experience/chat/" + benId + "/messages", "POST", new JSONObject().put("message", "Helo").put("client_id", "native_a")).getLong("id");
        long his = benSays("Hi Ana").getLong("id");
        openBen();
        until("history", () -> find("Helo") != null && find("Hi Ana") != null);
        // Opens the first bubble's options menu through its content description instead of a long
        // press.
        described("Message options").performClick();
        answer("Edit message");
        // The edit dialog's field has the hint "Message", which is distinct from the composer's
        // "Message…".
        EditText edit = field("Message");
        edit.setText("Hello");
        answer("Save");
        until("edited", () -> find("Hello") != null && texts().contains(" · Edited"));
        // The edit has to change the server's copy as well as the bubble.
        assertEquals("Hello", server.state.messages.get(mine).text);
        longPress("Hello");
        answer("Delete for everyone");
        answer("Delete");
        until("deleted for everyone", () -> find("Message deleted") != null);
        assertTrue(server.state.messages.get(mine).deleted > 0);
        longPress("Hi Ana");
        // For Ben's message, the menu offers neither editing nor deleting for everyone.
        assertFalse(dialogTexts().contains("Edit message") || dialogTexts().contains("everyone"));
        answer("Delete for me");
        answer("Delete");
        until("hidden for me", () -> find("Hi Ana") == null);
        // Delete for me on Ben's message adds Ana to its hiddenFor set and leaves the message
        // itself on the server.
        assertTrue(server.state.messages.get(his).hiddenFor.contains(anaId));
    }

    @Test
    public void emptyEditShowsTheServerErrorAndKeepsTheDialog() throws Exception {
        matchedAndOnMessages();
        long mine = ana.request("/experience/chat/" + benId + "/messages", "POST", new JSONObject().put("message", "Helo").put("client_id", "native_a")).getLong("id");
        openBen();
        longPress("Helo");
        answer("Edit message");
        // A single space is rejected by the server with "The message is empty.", while the dialog
        // stays open and the text is unchanged.
        field("Message").setText(" ");
        answer("Save");
        until("error", () -> "The message is empty.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Helo", server.state.messages.get(mine).text);
    }

    @Test
    public void deleteCallEntryForMe() throws Exception {
        matchedAndOnMessages();
        // A call that Ben starts without a mode and hangs up before an answer shows in Ana's chat
        // as a missed voice call.
        String call = ben.request("/calls", "POST", new JSONObject().put("peer_id", anaId)).getString("call_id");
        ben.request("/calls/" + call + "/signals", "POST", new JSONObject().put("type", "hangup"));
        openBen();
        longPress("☎ Voice call · Missed");
        // Call entries offer "Delete for me" and nothing for everyone.
        assertFalse(dialogTexts().contains("everyone"));
        answer("Delete for me");
        answer("Delete");
        until("entry gone", () -> find("☎ Voice call · Missed") == null);
        // Hiding applies to Ana alone; Ben's hiddenFor entry is absent, so he still sees the call.
        assertTrue(server.state.calls.get(call).hiddenFor.contains(anaId));
        assertFalse(server.state.calls.get(call).hiddenFor.contains(benId));
    }

    @Test
    public void conversationStartersFillTheComposerAndAskBeforeReplacingADraft() throws Exception {
        matchedAndOnMessages();
        // The starter is built from this profile prompt of Ben's.
        ben.request("/experience/prompts", "PUT", new JSONObject().put("prompts", new org.json.JSONArray().put(new JSONObject().put("question", "My simple pleasures").put("answer", "Jazz"))));
        openBen();
        // The expected starter text quotes both Ben's answer and the question.
        String starter = "You answered \"Jazz\" to \"My simple pleasures\". Tell me more?";
        tap("⋯");
        answer("Conversation starters");
        answer(starter);
        assertEquals(starter, field("Message…").getText().toString());
        field("Message…").setText("my draft");
        tap("⋯");
        answer("Conversation starters");
        answer(starter);
        // With a draft in the composer, choosing a starter asks first, and "Keep draft" leaves the
        // draft as it is.
        answer("Keep draft");
        assertEquals("my draft", field("Message…").getText().toString());
    }

    @Test
    public void noStartersShowsATip() throws Exception {
        matchedAndOnMessages();
        openBen();
        tap("⋯");
        answer("Conversation starters");
        // When Ben has no prompts, a general tip is shown as a toast.
        until("tip", () -> "Ask about their favourite weekend plans.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteWholeConversation() throws Exception {
        matchedAndOnMessages();
        benSays("Hi Ana");
        openBen();
        until("history", () -> find("Hi Ana") != null);
        field("Message…").setText("unsent");
        tap("⋯");
        answer("Delete all chat");
        // The first answer picks the menu item; the second confirms with a button that has the
        // same label.
        answer("Delete all chat");
        until("chat list", () -> "messages".equals(activity.screen) && activity.peerId == 0 && find("Search matches") != null);
        assertEquals("Chat deleted from your account", ShadowToast.getTextOfLatestToast());
        // The stub records a clear marker keyed "anaId:benId" whose first element is above zero.
        assertTrue(server.state.cleared.get(anaId + ":" + benId)[0] > 0);
        // The encrypted local store is queried directly, and it must hold no value for this chat
        // under Ana's user.
        JSONObject store = new EncryptedChatStore(activity).execute(new JSONObject().put("user", String.valueOf(anaId)).put("key", "chat_" + benId).put("action", "get"));
        assertTrue(store.isNull("value"));
        openBen();
        // After reopening, a non-empty fingerprint shows that a sync has run, and both the old
        // message and the unsent draft are gone.
        until("synced", () -> !activity.chatFingerprint.isEmpty());
        assertNull(find("Hi Ana"));
        assertEquals("", field("Message…").getText().toString());
    }

    @Test
    public void deleteConversationFromTheListLeavesThePeersCopy() throws Exception {
        matchedAndOnMessages();
        benSays("Hi Ana");
        // Long-pressing the row in the list offers the same deletion without opening the chat.
        longPress("●  Ben");
        answer("Delete all chat");
        answer("Delete all chat");
        until("cleared", () -> server.state.cleared.containsKey(anaId + ":" + benId) && find("You matched. Say hello.") != null);
        // Ben still reads "Hi Ana" as his first message, so the deletion reached only Ana's side.
        assertEquals("Hi Ana", ben.get("/chat/" + anaId + "/messages").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    public void departedPeersOpenChatIsClosedAndRemoved() throws Exception {
        matchedAndOnMessages();
        benSays("Hi Ana");
        openBen();
        until("history", () -> find("Hi Ana") != null);
        // Ben deletes his account, and then a push with the event peer_account_deleted, naming Ana
        // as the user and Ben as the peer, is delivered straight to PushService.
        ben.request("/me/account", "DELETE", new JSONObject().put("confirm_email", "ben@example.com").put("current_password", "secret-Ben"));
        RemoteMessage.Builder push = new RemoteMessage.Builder("priletro@fcm.googleapis.com");
        push.addData("event", "peer_account_deleted").addData("user_id", String.valueOf(anaId)).addData("peer_id", String.valueOf(benId));
        Robolectric.setupService(PushService.class).onMessageReceived(push.build());
        // The open chat closes, Ben's row leaves the list, and a toast reports that the data was
        // removed.
        until("chat closed", () -> activity.peerId == 0 && find("Search matches") != null && find("●  Ben") == null);
        assertEquals("Removed data from a deleted account", ShadowToast.getTextOfLatestToast());
    }
}
