/*
 * Runs the Discover deck and Explore screens against the stub server. Members are first created
 * and shaped through their own NativeApi requests. Ana then logs in, the test drives the UI with
 * taps, synthetic touch events and dialog answers, and the outcome is checked in server.state:
 * swipes, matches and like requests. The private helpers find the swipe card by walking the view
 * tree for a FrameLayout whose content description starts with "Discovery profile". They turn
 * fractions of the card's width into window coordinates taken from the card's untranslated
 * position, so a gesture stays anchored to where the card began even while a drag moves it.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.Period;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/** Discover and explore jobs, run from their tabs through MainActivity against the stub server. */
public class DiscoverJobsTest extends AppHarness {
    /**
     * A data URL for one small PNG, posted to the gallery to give a member photos.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void deckShowsCardsWithPhotosAndDetailsThenTheCaughtUpCard() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        ana.request("/me/extended", "PUT", new JSONObject().put("hobbies", "Hiking"));
        ben.request("/me/extended", "PUT", new JSONObject().put("relationship_goal", "Long-term").put("hobbies", "Jazz, Hiking"));
        ben.request("/gallery", "POST", new JSONObject().put("data_url", PNG));
        ben.request("/gallery", "POST", new JSONObject().put("data_url", PNG));
        logIn("Ana");
        // The expected age is worked out the same way the card has to show it: full years between
        // that birth date and today.
        until("Ben's card", () -> texts().contains("Ben " + Period.between(LocalDate.parse("1995-04-12"), LocalDate.now()).getYears() + "|Lyon|"));
        until("badges", () -> find("Long-term · Hiking") != null);
        FrameLayout card = card();
        // The card's second child holds one bar per gallery photo, two here, and its first child
        // is the photo view.
        LinearLayout bars = (LinearLayout) card.getChildAt(1);
        until("photos", () -> bars.getChildCount() == 2 && ((ImageView) card.getChildAt(0)).getDrawable() != null);
        // A tap at 90% of the card's width moves to the next photo, so photoIndex goes from 0 to
        // 1.
        touch(card, MotionEvent.ACTION_DOWN, 0.9f); touch(card, MotionEvent.ACTION_UP, 0.9f);
        assertEquals(1, activity.photoIndex);
        tap("✕");
        until("caught-up card", () -> find("You’re all caught up") != null);
        // New members arrive while the deck is empty. Check again shows Dan, and Cleo never gets a
        // card before the deck empties again.
        member("Cleo", "Female"); member("Dan", "Male");
        tap("Check again");
        until("Dan's card", () -> texts().contains("Dan "));
        tap("✕");
        until("caught-up card without Cleo", () -> find("You’re all caught up") != null);
        tap("Discovery preferences");
        until("preferences", () -> find("Match preferences") != null);
    }

    @Test
    public void swipesByGestureAndButtonsReachTheServerAndAMatchOpensTheChat() throws Exception {
        NativeApi ana = member("Ana", "Female"), carl = member("Carl", "Male"), dan = member("Dan", "Male"), evan = member("Evan", "Male"), ben = member("Ben", "Male");
        // Ben likes Ana beforehand, so Ana's right drag on Ben at the end makes a match and offers
        // to send a message.
        ben.request("/mobile/swipe/" + id(ana), "POST", new JSONObject().put("action", "like"));
        logIn("Ana");
        until("Carl's card", () -> texts().contains("Carl "));
        tap("★");
        until("Dan's card", () -> texts().contains("Dan "));
        // A left drag of 0.8 of the card's width is recorded as a pass on Dan, while ★ and ♥ gave
        // superlike and like.
        drag(-0.8f);
        until("Evan's card", () -> texts().contains("Evan "));
        tap("♥");
        until("Ben's card", () -> texts().contains("Ben "));
        drag(0.8f);
        answer("Send a message");
        until("chat with Ben", () -> "messages".equals(activity.screen) && texts().contains("Ben|"));
        Map<Long, String> swipes = server.state.swipes.get(id(ana));
        assertEquals(Map.of(id(carl), "superlike", id(dan), "pass", id(evan), "like", id(ben), "like"), swipes);
        assertTrue(server.state.matched(id(ana), id(ben)));
    }

    @Test
    public void aSwipeTheServerRefusesKeepsTheCardAndOffersRetry() throws Exception {
        member("Ana", "Female");
        NativeApi ben = member("Ben", "Male");
        logIn("Ana");
        until("Ben's card", () -> texts().contains("Ben "));
        // Ben's account is deleted after his card is shown, so the server refuses Ana's swipe on
        // him.
        ben.request("/me/account", "DELETE", new JSONObject().put("confirm_email", "ben@example.com").put("current_password", "secret-Ben"));
        tap("♥");
        until("the retry dialog", () -> dialogTexts().contains("Swipe not saved|"));
        answer("Retry");
        // The retry is refused as well. Cancelling leaves Ben's card on the deck.
        answer("Cancel");
        assertTrue(texts().contains("Ben "));
    }

    @Test
    public void rewindBringsBackTheLastSwipedCard() throws Exception {
        NativeApi ana = member("Ana", "Female");
        member("Ben", "Male"); member("Carl", "Male");
        logIn("Ana");
        until("Ben's card", () -> texts().contains("Ben "));
        tap("✕");
        until("Carl's card", () -> texts().contains("Carl "));
        tap("↶");
        until("Ben's card again", () -> texts().contains("Ben "));
        // Rewinding removes the swipe on the server too, and a second rewind with no swipe left
        // shows an error.
        assertTrue(server.state.swipes(id(ana)).isEmpty());
        tap("↶");
        until("the error", () -> "There is no swipe to rewind.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileFromTheCardShowsTheMemberAndLikesThem() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        ben.request("/me/extended", "PUT", new JSONObject().put("relationship_goal", "Long-term").put("occupation", "Pilot"));
        ben.request("/experience/prompts", "PUT", new JSONObject().put("prompts", new org.json.JSONArray().put(new JSONObject().put("question", "My ideal weekend").put("answer", "Sailing"))));
        logIn("Ana");
        tap("View profile  ↑");
        until("Ben's details", () -> texts().contains("|Lyon|relationship goal|Long-term|occupation|Pilot|My ideal weekend|Sailing|"));
        // Like requests are keyed "<from id>:<to id>".
        String like = id(ana) + ":" + id(ben);
        tap("Like Ben");
        until("the like", () -> server.state.requests.containsKey(like));
        until("details without the like button", () -> find("Report or block") != null && find("Like Ben") == null);
        tap("‹ Back");
        until("Discover", () -> "discover".equals(activity.screen));
    }

    @Test
    public void profileOffersAcceptForAReceivedRequestThenMessageAndUnmatchOnceMatched() throws Exception {
        NativeApi ana = member("Ana", "Female"), ben = member("Ben", "Male");
        ben.request("/mobile/swipe/" + id(ana), "POST", new JSONObject().put("action", "like"));
        logIn("Ana");
        tap("View profile  ↑");
        // Ben's earlier like makes this a received request, and accepting it moves the screen to
        // Likes with the two members matched.
        tap("♥ Accept match request");
        until("Likes", () -> "likes".equals(activity.screen));
        assertTrue(server.state.matched(id(ana), id(ben)));
        tap("Matches 1");
        tap("Ben");
        tap("Send a message");
        until("chat with Ben", () -> "messages".equals(activity.screen) && texts().contains("Ben|"));
        tap("‹");
        tap("Unmatch");
        answer("Unmatch");
        // After unmatching, the profile offers a like again.
        until("details offering a like", () -> find("Like Ben") != null);
        assertTrue(!server.state.matched(id(ana), id(ben)));
    }

    @Test
    public void exploreListsOnlyMembersWithTheChosenGoalAndOpensTheirProfile() throws Exception {
        member("Ana", "Female");
        member("Ben", "Male").request("/me/extended", "PUT", new JSONObject().put("relationship_goal", "Friendship"));
        member("Cleo", "Female").request("/me/extended", "PUT", new JSONObject().put("relationship_goal", "Marriage"));
        logIn("Ana");
        tap("Explore");
        tap("Casual dating  →");
        // No member has the goal Casual dating, so the list is empty.
        until("the empty list", () -> find("No matching profiles in your discovery results yet.") != null);
        tap("Discover");
        tap("Explore");
        tap("Friendship  →");
        until("Ben's row", () -> find("●  Ben") != null);
        // Only Ben, whose goal is Friendship, is listed. Cleo's goal is Marriage.
        assertTrue(!texts().contains("Cleo"));
        tap("●  Ben");
        until("Ben's details", () -> "member".equals(activity.screen) && find("Like Ben") != null);
    }

    @Test
    public void photosAndGalleriesStillLoadWhenAskedForAgainUnderANewSessionToken() throws Exception {
        member("Ana", "Female");
        NativeApi ben = member("Ben", "Male");
        ben.request("/gallery", "POST", new JSONObject().put("data_url", PNG));
        long benId = id(ben), photo = ben.get("/gallery/" + benId).getJSONArray("photos").getJSONObject(0).getLong("id");
        logIn("Ana");
        NativeImages images = activity.photoLoader;
        // Both pools are held busy, so the first requests finish only after the token has changed.
        CountDownLatch hold = new CountDownLatch(1);
        Runnable busy = () -> { try { hold.await(); } catch (InterruptedException ignored) {} };
        // Two blocking tasks go onto each image pool ahead of the requests below, which then wait
        // behind them until hold is counted down.
        for (int i = 0; i < 2; i++) { images.workers.execute(busy); images.galleryWorkers.execute(busy); }
        images.photo(new ImageView(activity), photo, 96);
        images.avatar(new ImageView(activity), benId, 120);
        // A fresh login produces a new access token, which replaces the one in use when the two
        // earlier requests were queued.
        activity.api.token = new NativeApi(server.origin()).request("/login", "POST", new JSONObject().put("email", "ana@example.com").put("password", "secret-Ana")).getString("access_token");
        hold.countDown();
        // The earlier requests are released only now, after the token has changed.
        settle();
        ImageView picture = new ImageView(activity), cover = new ImageView(activity);
        // New requests made under the new token must still yield drawables for both the photo and
        // the avatar.
        images.photo(picture, photo, 96);
        images.avatar(cover, benId, 120);
        until("both images", () -> picture.getDrawable() != null && cover.getDrawable() != null);
    }

    /** The card the deck shows: the frame that takes the swipe gestures. */
    private FrameLayout card() {
        // Waits until a card exists, then searches again to return it.
        until("a card", () -> find(activity.getWindow().getDecorView()) != null);
        return find(activity.getWindow().getDecorView());
    }

    private static FrameLayout find(View view) {
        // Depth-first, parents before children. The first FrameLayout whose description starts
        // with "Discovery profile" wins, and null means none was found.
        if (view instanceof FrameLayout f && view.getContentDescription() != null && view.getContentDescription().toString().startsWith("Discovery profile")) return f;
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { FrameLayout found = find(g.getChildAt(i)); if (found != null) return found; }
        return null;
    }

    /** Sends one touch event through the window at the given fraction of the card's width, half-way down. */
    private void touch(View card, int action, float x) {
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // Subtracting translationX measures x from the card's untranslated left edge, because
        // getLocationInWindow includes the translation. y is the card's vertical middle, and the
        // meta state is 0.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] - card.getTranslationX() + card.getWidth() * x, at[1] + card.getHeight() / 2f, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the card from its middle by the given fraction of its width (negative: to the left) and lets go. */
    private void drag(float by) {
        FrameLayout card = card();
        // Presses at the middle, moves half the distance, then releases at the full distance. For
        // by = -0.8 that is 0.5, 0.1 and -0.3 of the width, so the release falls left of the
        // card's original left edge.
        touch(card, MotionEvent.ACTION_DOWN, 0.5f); touch(card, MotionEvent.ACTION_MOVE, 0.5f + by / 2); touch(card, MotionEvent.ACTION_UP, 0.5f + by);
        settle();
    }
}
