/*
 * Exercises the notification job end to end against the harness's server. The job is started by
 * hand, and its notifications are read back from the shadow NotificationManager. Their action and
 * delete intents are handed straight to NotificationAction, as the system would deliver them.
 * Notifications are tagged priletro:<kind>:<peer id> with id 1, and the group summary sits at id 0
 * with no tag. Per-group entries such as dismiss:, pending: and mute: live in the
 * priletro_notifications preferences. The static foreground and open-chat fields are shared across
 * tests, so they are reset after each one.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import com.priletro.stub.State;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The notification job, its notifications and their actions, with the system's parts played by the test. */
public class NotificationJobsTest extends AppHarness {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private NativeApi ana, ben;
    private long anaId, benId;

    /** Ana and Ben matched and Ben wrote to Ana; Ana is signed in on this device as the app's boot leaves it. */
    @Before
    public void anaHasNews() throws Exception {
        ana = member("Ana", "Female");
        ben = member("Ben", "Male");
        match(ana, ben);
        anaId = id(ana);
        benId = id(ben);
        // Ben's message gives Ana a message group alongside the match group, so each run has both
        // to post.
        ben.request("/experience/chat/" + anaId + "/messages", "POST", new JSONObject().put("message", "Hello Ana"));
        signedIn(ana);
        // Posting needs this permission; one test withdraws it to check that nothing is posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void leaveForeground() { NotificationJob.foreground = false; NotificationJob.activeChatPeer = 0; }

    /** The job scheduler starts the job; returns once the job reports it finished. */
    private ShadowJobService runJob() {
        NotificationJob job = Robolectric.setupService(NotificationJob.class);
        // True means the job keeps working after onStartJob returns, so the helper waits until the
        // job reports it has finished.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        ShadowJobService shadow = Shadow.extract(job);
        until("job finished", shadow::getIsJobFinished);
        return shadow;
    }

    /**
     * Returns null when no notification with that tag and id is showing.
     */
    private Notification posted(String key) { return shadowOf(manager).getNotification("priletro:" + key + ":" + benId, 1); }

    /** The system delivers the intent of a notification's action to NotificationAction; returns once work it took async is done. */
    private void act(PendingIntent action, Intent intent) throws Exception {
        NotificationAction receiver = new NotificationAction();
        // A pending result created by hand lets the receiver call goAsync as it would on a real
        // broadcast.
        BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        receiver.setPendingResult(result);
        // Without an explicit intent, the intent saved inside the PendingIntent is delivered.
        receiver.onReceive(context, intent == null ? shadowOf(action).getSavedIntent() : intent);
        // goAsync takes the pending result away from the receiver, so null here means work is
        // still running. The test then waits up to 10 seconds for it to finish.
        if (receiver.getPendingResult() == null) ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(10, TimeUnit.SECONDS);
    }

    private Notification.Action action(Notification notification, String title) {
        // Action titles are CharSequences, so they are compared by content.
        for (Notification.Action a : notification.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("No action " + title);
    }

    private State.Note note(String type) {
        synchronized (server.state) { for (State.Note n : server.state.notes) if (n.user == anaId && n.type.equals(type)) return n; }
        return null;
    }

    @Test
    public void jobPostsMessagesWithSummaryShortcutAndActions() {
        assertFalse(runJob().getIsRescheduleNeeded());
        Notification message = posted("message");
        Notification.MessagingStyle style = (Notification.MessagingStyle) Notification.Builder.recoverBuilder(context, message).getStyle();
        assertEquals("Hello Ana", style.getMessages().get(0).getText().toString());
        // The notification and the dynamic shortcut share the id chat:<own id>:<peer id>, which
        // links the conversation notification to its shortcut.
        assertEquals("chat:" + anaId + ":" + benId, message.getShortcutId());
        assertEquals("chat:" + anaId + ":" + benId, context.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : message.actions) titles.add(a.title.toString());
        assertEquals(List.of("Reply", "Mark as read", "Mute"), titles);
        assertNotNull(posted("match"));
        // The untagged summary is looked up by id 0 alone, and it must carry the group-summary
        // flag.
        assertTrue((shadowOf(manager).getNotification(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void permissionAndOpenChatHoldNotificationsBack() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        runJob();
        assertEquals(0, manager.getActiveNotifications().length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationJob.foreground = true;
        // With the app in front and Ben's chat open, the message group is held back while the
        // match group is still posted, and no summary appears.
        NotificationJob.activeChatPeer = benId;
        runJob();
        assertNull(posted("message"));
        assertNotNull(posted("match"));
        assertNull(shadowOf(manager).getNotification(0));
        // The held-back message is recorded under dismiss:message:<ben id> with its note's id.
        assertEquals(note("message").id, state.getLong("dismiss:message:" + benId, 0));
    }

    @Test
    public void unauthorizedAnswerWipesEverything() throws Exception {
        // Scheduling first gives the later pending-job check a job whose removal it can confirm.
        NotificationJob.schedule(context);
        runJob();
        assertNotNull(posted("message"));
        // Logging out everywhere invalidates Ana's token. The next run then gets an unauthorized
        // answer and must drop the token, preferences, notifications, scheduled job and shortcuts.
        ana.request("/auth/logout-all", "POST", new JSONObject());
        runJob();
        assertEquals("", SecureSessionToken.get(context));
        assertTrue(state.getAll().isEmpty());
        assertEquals(0, manager.getActiveNotifications().length);
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(NotificationJob.JOB_ID));
        assertTrue(context.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    @Test
    public void replySendsTheMessageAndMarksTheGroupRead() throws Exception {
        runJob();
        Notification.Action reply = action(posted("message"), "Reply");
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", "  See you at eight ");
        // Puts the typed reply into the intent the way the system does for a remote input.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        act(reply.actionIntent, intent);
        synchronized (server.state) {
            State.Msg sent = server.state.messages.lastEntry().getValue();
            assertEquals(anaId, sent.from);
            // The spaces around the typed text are trimmed before it is sent.
            assertEquals("See you at eight", sent.text);
            assertTrue(sent.clientId.startsWith("notification_"));
        }
        assertTrue(note("message").read);
        assertNull(posted("message"));
        assertFalse(state.contains("pending:message:" + benId));
    }

    @Test
    public void markAsReadIsSentButAnotherAccountsActionIsIgnored() throws Exception {
        runJob();
        // A copy of the real Mark as read intent, with uid changed to 999, acts as an action from
        // another account and must change nothing.
        Intent other = new Intent(shadowOf(action(posted("message"), "Mark as read").actionIntent).getSavedIntent()).putExtra("uid", "999");
        act(null, other);
        assertNotNull(posted("message"));
        act(action(posted("message"), "Mark as read").actionIntent, null);
        assertTrue(note("message").read);
        assertNull(posted("message"));
        // Marking as read touches only the message group; the match stays posted.
        assertNotNull(posted("match"));
    }

    @Test
    public void muteHoldsTheGroupBackForEightHours() throws Exception {
        runJob();
        act(action(posted("match"), "Mute").actionIntent, null);
        assertNull(posted("match"));
        long muted = state.getLong("mute:match:" + benId, 0) - System.currentTimeMillis();
        // The mute is stored as an end time. Accepting anything up to a minute short of 8 hours
        // covers the time spent running the test.
        assertTrue(muted > 8 * 3600000L - 60000 && muted <= 8 * 3600000L);
        runJob();
        assertNull(posted("match"));
        // Muting hides the group without marking its note read.
        assertFalse(note("match").read);
    }

    @Test
    public void dismissedGroupReturnsOnlyWithNewerActivity() throws Exception {
        runJob();
        // The delete intent is what the system sends when the user swipes the notification away.
        act(posted("message").deleteIntent, null);
        assertNull(posted("message"));
        runJob();
        assertNull(posted("message"));
        // Only a newer message from Ben brings the dismissed group back.
        ben.request("/experience/chat/" + anaId + "/messages", "POST", new JSONObject().put("message", "Still there?"));
        runJob();
        assertNotNull(posted("message"));
    }

    @Test
    public void tappingNotificationsOpensChatLikesAndMessages() {
        logIn("Ana");
        // Pausing takes the activity out of the foreground, after which the message, match and
        // summary notifications appear.
        controller.pause();
        until("posted", () -> posted("message") != null && posted("match") != null && shadowOf(manager).getNotification(0) != null);
        Intent message = shadowOf(posted("message").contentIntent).getSavedIntent(), match = shadowOf(posted("match").contentIntent).getSavedIntent();
        Intent summary = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        // Each content intent is delivered as a new intent to the same activity. The message opens
        // Ben's chat and clears its notification. The match opens Likes and marks the match read.
        // The summary opens the Messages list with no chat open.
        controller.newIntent(message).resume();
        until("Ben's chat", () -> activity.peerId == benId);
        assertNull(posted("message"));
        controller.pause().newIntent(match).resume();
        until("likes, match read", () -> "likes".equals(activity.tab) && note("match").read);
        controller.pause().newIntent(summary).resume();
        until("messages", () -> activity.peerId == 0 && "messages".equals(activity.tab));
    }
}
