/*
 * Sets up likes, passes, rejections, matches and blocks through each member's own API client. Each
 * test then logs in as Ana and drives the app by tapping visible texts and answering dialogs.
 * Results arrive asynchronously, so checks wait with until. Tests then confirm the outcome in the
 * server's state as well as on screen. The swipe helper posts the action one member takes on
 * another in Discover.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Likes, matches and member safety jobs, run from the Likes tab and member screens through MainActivity against the stub server. */
public class LikesJobsTest extends AppHarness {
    @Test
    public void likesTabsListEveryKindOfMemberWithTheirCounts() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female"), dan = member("Dan", "Male"),
                eve = member("Eve", "Female"), finn = member("Finn", "Male"), gus = member("Gus", "Male");
        // Each member has exactly one relation to Ana, so every Likes tab shows a count of 1: Ben
        // liked her, she liked Cleo, she matched Dan, passed Eve, rejected Finn's request and
        // blocked Gus.
        swipe(ben, ana, "like"); swipe(ana, cleo, "like"); match(ana, dan); swipe(ana, eve, "pass");
        swipe(finn, ana, "like"); ana.request("/community/requests/" + id(finn) + "/reject", "POST", new JSONObject());
        ana.request("/users/" + id(gus) + "/block", "POST", new JSONObject());
        logIn("Ana");
        tap("Likes");
        // Each row holds the tab label with its count, the member listed in that tab and the
        // status line shown for that kind of entry.
        String[][] tabs = {{"Received 1", "Ben", "Wants to match with you"}, {"Sent 1", "Cleo", "Waiting for acceptance"}, {"Matches 1", "Dan", "Matched"},
                {"Passed 1", "Eve", "Passed in Discover"}, {"Rejected 1", "Finn", "Request declined"}, {"Blocked 1", "Gus", "Blocked account"}};
        for (String[] tab : tabs) {
            tap(tab[0]);
            // The pipes around the name make the check match a whole text entry rather than a name
            // inside a longer text.
            until(tab[1] + " in " + tab[0], () -> texts().contains("|" + tab[1] + "|") && texts().contains(tab[2]));
        }
        tap("Gus");
        // Tapping a blocked member leaves the app on Likes, while tapping a received request opens
        // the member screen with its accept button.
        assertEquals("likes", activity.screen);
        tap("Received 1");
        tap("Ben");
        until("Ben's details", () -> "member".equals(activity.screen) && find("♥ Accept match request") != null);
    }

    @Test
    public void anOpenLikesTabPicksUpANewRequest() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        logIn("Ana");
        tap("Likes");
        until("the empty tab", () -> find("No pending match requests received.") != null);
        // The like arrives after the tab already shows its empty state, so the tab must refresh on
        // its own without another tap.
        swipe(ben, ana, "like");
        until("Ben's request", () -> find("Received 1") != null && texts().contains("|Ben|"));
    }

    @Test
    public void acceptAndDeclineReceivedRequests() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female");
        swipe(ben, ana, "like"); swipe(cleo, ana, "superlike");
        logIn("Ana");
        tap("Likes");
        // Accept acts on the first listed request, which is Ben's. Cleo's superlike remains, so
        // the count drops to 1 and Decline then takes hers.
        tap("Accept");
        until("the accepted toast", () -> "Match request accepted".equals(ShadowToast.getTextOfLatestToast()) && find("Received 1") != null);
        assertTrue(server.state.matched(id(ana), id(ben)));
        tap("Decline");
        until("no requests", () -> find("No pending match requests received.") != null);
        assertTrue(server.state.declined(id(ana)).containsKey(id(cleo)));
    }

    @Test
    public void acceptingAWithdrawnRequestShowsTheServerError() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        swipe(ben, ana, "like");
        logIn("Ana");
        tap("Likes");
        until("Ben's request", () -> find("Accept") != null);
        // Ben withdraws after the tab has loaded, so the app still shows the request and only the
        // server's answer reveals that it is gone.
        ben.request("/community/requests/" + id(ana) + "/cancel", "POST", new JSONObject());
        tap("Accept");
        until("the error", () -> "There is no pending request from this member.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.state.matched(id(ana), id(ben)));
    }

    @Test
    public void cancelSentRequestsFromTheSentTabAndTheSentRequestsScreen() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female");
        swipe(ana, ben, "like"); swipe(ana, cleo, "like");
        logIn("Ana");
        tap("Likes");
        tap("Sent 2");
        tap("Cancel");
        until("one sent request", () -> find("Sent 1") != null);
        // Requests are keyed as sender:receiver, so Ana's request to Ben is stored under <ana
        // id>:<ben id>.
        assertFalse(server.state.requests.containsKey(id(ana) + ":" + id(ben)));
        // The Sent requests screen is reached from the Matches tab, here empty, and its back
        // button returns to Likes.
        tap("Matches 0");
        tap("Sent requests");
        until("Cleo's request", () -> texts().contains("Sent Requests|") && texts().contains("Cleo|"));
        tap("Cancel request");
        until("no requests", () -> find("No pending match requests sent.") != null);
        assertTrue(server.state.requests.isEmpty());
        tap("‹ Matches");
        until("Likes", () -> "likes".equals(activity.screen));
    }

    @Test
    public void aCancelTheServerRefusesShowsTheErrorAndEnablesTheButtonsAgain() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        swipe(ana, ben, "like");
        logIn("Ana");
        tap("Likes");
        tap("Matches 0");
        tap("Sent requests");
        until("Ben's request", () -> find("Cancel request") != null);
        // Ben blocking Ana removes her pending request on the server, so the cancel that follows
        // fails.
        ben.request("/users/" + id(ana) + "/block", "POST", new JSONObject());
        tap("Cancel request");
        until("the error", () -> "There is no pending request to this member.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, both buttons on the row must be usable again instead of staying
        // disabled from the attempt.
        assertTrue(find("Cancel request").isEnabled() && find("Block").isEnabled());
    }

    @Test
    public void undoAPassAndAllowADeclinedMemberAgain() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female");
        swipe(ana, ben, "pass");
        // Cleo's like is rejected at once, so the Rejected tab has one entry.
        swipe(cleo, ana, "like"); ana.request("/community/requests/" + id(cleo) + "/reject", "POST", new JSONObject());
        logIn("Ana");
        until("the caught-up card", () -> find("You’re all caught up") != null);
        tap("Likes");
        tap("Passed 1");
        tap("Undo pass");
        until("no passes", () -> find("No passed profiles.") != null);
        tap("Rejected 1");
        tap("Allow again");
        until("no declines", () -> find("No declined requests.") != null);
        assertTrue(server.state.swipes(id(ana)).isEmpty() && server.state.declined(id(ana)).isEmpty());
        tap("Discover");
        // With the pass undone, Ben shows up in Discover again.
        until("Ben's card", () -> texts().contains("Ben "));
    }

    @Test
    public void unmatchFromTheMatchesTabAndFromTheProfileMenuAfterConfirming() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female");
        match(ana, ben); match(ana, cleo);
        logIn("Ana");
        tap("Likes");
        tap("Matches 2");
        tap("Unmatch");
        // The first confirmation is refused with Keep match, which must leave the match on the
        // server.
        answer("Keep match");
        assertTrue(server.state.matched(id(ana), id(ben)));
        tap("Unmatch");
        answer("Unmatch");
        until("one match", () -> find("Matches 1") != null);
        assertFalse(server.state.matched(id(ana), id(ben)));
        tap("Cleo");
        tap("Report or block");
        // From the profile, the menu offers Unmatch and a second dialog confirms it; the app then
        // returns to Messages.
        answer("Unmatch");
        answer("Unmatch");
        until("Messages", () -> "messages".equals(activity.screen));
        assertTrue(server.state.matches.isEmpty());
    }

    @Test
    public void blockAReceivedRequestAndAMemberFromTheirProfile() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), carl = member("Carl", "Male"), dan = member("Dan", "Male");
        swipe(ben, ana, "like"); swipe(ana, dan, "like");
        logIn("Ana");
        tap("Likes");
        tap("Block");
        answer("Block");
        until("Ben blocked", () -> find("Blocked 1") != null);
        tap("Discover");
        // Ben is already blocked and Ana has already liked Dan, so the profile opened from
        // Discover is Carl's, as the final set of blocks confirms.
        tap("View profile  ↑");
        tap("Report or block");
        // Block is chosen in the menu and then confirmed, which sends the app back to Messages.
        answer("Block");
        answer("Block");
        until("Messages", () -> "messages".equals(activity.screen));
        tap("Likes");
        tap("Matches 0");
        tap("Sent requests");
        tap("Block");
        answer("Block");
        until("no requests", () -> find("No pending match requests sent.") != null);
        // Blocks are keyed as blocker:blocked, so all three come from Ana: Ben from Received, Carl
        // from his profile and Dan from Sent requests.
        assertEquals(java.util.Set.of(id(ana) + ":" + id(ben), id(ana) + ":" + id(carl), id(ana) + ":" + id(dan)), server.state.blocks.keySet());
    }

    @Test
    public void unblockFromTheBlockedTabAndTheBlockedAccountsScreen() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male"), cleo = member("Cleo", "Female");
        ana.request("/users/" + id(ben) + "/block", "POST", new JSONObject());
        ana.request("/users/" + id(cleo) + "/block", "POST", new JSONObject());
        logIn("Ana");
        tap("Likes");
        tap("Blocked 2");
        // Unblock acts on the first listed account, Ben, which leaves Cleo for the Safety screen.
        tap("Unblock");
        until("one blocked", () -> find("Blocked 1") != null);
        tap("Profile");
        tap("Safety & blocked accounts");
        until("Cleo blocked", () -> texts().contains("Blocked accounts|") && texts().contains("Cleo"));
        tap("Unblock");
        until("Cleo unblocked", () -> !texts().contains("Cleo"));
        assertTrue(server.state.blocks.isEmpty());
        tap("‹ My profile");
        until("Profile", () -> "profile".equals(activity.screen));
    }

    @Test
    public void reportAMemberFromTheirProfile() throws Exception {
        member("Ana", "Female");
        member("Ben", "Male");
        logIn("Ana");
        tap("View profile  ↑");
        tap("Report or block");
        answer("Report");
        field("Report reason").setText("Spam");
        field("Details").setText("Sends links");
        answer("Submit report");
        // Success is shown by the toast together with the report dialog closing.
        until("the report", () -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Spam|Sends links", server.state.reports.get(0).getString("reason") + "|" + server.state.reports.get(0).getString("details"));
    }

    @Test
    public void aReportThatFailsKeepsTheFormOpenAndShowsTheError() throws Exception {
        member("Ana", "Female");
        NativeApi ben = member("Ben", "Male");
        logIn("Ana");
        tap("View profile  ↑");
        tap("Report or block");
        answer("Report");
        // Ben deletes his account while the form is open, so submitting the report fails on the
        // server.
        ben.request("/me/account", "DELETE", new JSONObject().put("confirm_email", "ben@example.com").put("current_password", "secret-Ben"));
        answer("Submit report");
        until("the error", () -> "Member not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && server.state.reports.isEmpty());
    }

    @Test
    public void anEmptyReportFromAConversationIsSentAsItIs() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        match(ana, ben);
        logIn("Ana");
        tap("Messages");
        until("Ben's conversation", () -> find("●  Ben") != null);
        View row = find("●  Ben");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        answer("Report");
        answer("Submit report");
        until("the report", () -> "Report submitted".equals(ShadowToast.getTextOfLatestToast()));
        // Reason and details go through empty, so the joined pair is only the separator.
        assertEquals("|", server.state.reports.get(0).getString("reason") + "|" + server.state.reports.get(0).getString("details"));
    }

    private static void swipe(NativeApi from, NativeApi to, String action) throws Exception {
        // The request is sent as the member who swipes, to the path of the member swiped on. In
        // these tests the action is like, superlike or pass.
        from.request("/mobile/swipe/" + id(to), "POST", new JSONObject().put("action", action));
    }
}
