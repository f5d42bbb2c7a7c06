/*
 * Holds the app's shared screen state: views, service handles, session JSON, indices and
 * timestamps that the activity's methods read and update. The poll runnable drives background sync
 * on a 2-second tick. Each tick first handles pending deletion and departed-peer notices, then
 * advances any Google flow. When online, and either active or in a call, it syncs the open chat or
 * the list/profile screens, throttles heartbeats and notification refreshes, and always re-posts
 * itself.
 *
 * Routes background JSON requests and their UI callbacks for MainActivity. Dozens of static invoke
 * methods forward to private instance callbacks, sometimes reordering arguments, so listener code
 * outside the class can reach them. A Task produces a JSONObject and runTask posts the outcome to
 * the UI thread. deliverResult or deliverError then passes it on only while the task's starting
 * generation still equals revision and the activity is not finishing. The notification preferences
 * screen builds one Switch per setting key, copies the current settings object, overwrites those
 * keys from the switches, saves it with a PUT and may then ask for the notification permission.
 *
 * Connects the app's screens to a remote API and a local encrypted store, using small handler
 * methods that hand results on to each other. Most actions run in three steps: a click or dialog
 * handler, a request method run through async, load or api.work, and a done or error handler that
 * redraws views, clears caches or navigates. The handlers share state: the signed-in user in me,
 * the open chat's peer in peerId and composer, the revision counter, the bounded image cache and
 * listFingerprint, which are reset after data changes. Boot results are compared with api.token so
 * that a reply arriving after the session changed is dropped.
 *
 * Builds the app's native screens in code: discovery cards, profile editing, match filters with
 * privacy toggles, and the minimized call view. Data is loaded through api, and edits are sent
 * back with PATCH, PUT and POST requests. Network work goes through async: its first lambda makes
 * the blocking request, and its second receives the result on completion, usually to clear or
 * forget cached pages and navigate to a tab. The methods share me and extended (the signed-in user
 * and their extended profile), tab (restored after leaving filters) and the active,
 * localDeletionPurge and googleStarting flags. After account deletion, store and mediaStore are
 * wiped, and the handler retries the wipe until it succeeds.
 *
 * Runs the app's main screen: Google sign-in and signup, likes and match-request actions,
 * notifications, chat messages and media, and the profile gallery. Each user action is a small
 * handler that does its network or store work off the UI thread through async or load and applies
 * the result back on it. Actions that change what a photo or list shows clear the images cache,
 * photoLoader and the matching pages entry before reloading.
 *
 * Connects the app's screens to a JSON HTTP API: photo management, profile preview, prompt
 * editing, Google sign-in polling, background boot refresh, registration, the conversation list,
 * restoring a saved login and moderation actions. Most actions follow one pattern: a request
 * helper runs inside async, and its JSONObject result goes to an on… handler that drops cached
 * pages or images and then navigates. Shared state is compared by identity to drop stale results.
 * api.token guards boot data, googleFlow guards poll results and googleSignupResult guards photo
 * callbacks.
 *
 * Runs the main activity's screen callbacks: sending and syncing chat messages, uploading
 * attachments, swiping discovery profiles, logging in, and managing sent match requests, sessions
 * and the signup country and city pickers. Network calls run off the UI thread through async(...)
 * or api.work. Their results come back through runOnUiThread to handlers that first compare a
 * captured generation with the revision field, so a response for a screen the user has already
 * left is dropped. Chat state such as peerId, readUpto, chatFingerprint and pending is shared by
 * these handlers, so a callback checks that the peer it started for is still the open chat before
 * it touches the composer.
 *
 * Runs the main screen's background syncs for chat, likes and conversation lists, profile, shared
 * language and photo upload, and hands each result to the UI thread through runOnUiThread. Chat
 * sync reads the cached snapshot from EncryptedChatStore, merges the server delta into it, prunes
 * media for removed messages, writes the snapshot back and acknowledges delivery. Rendering is
 * skipped when a new payload's fingerprint matches the last one shown.
 *
 * Builds every screen of the app in code and connects each one to background API and
 * encrypted-store work. A screen method usually resets the page, adds views, and passes a Task
 * with a Done callback to async or load. async runs the Task on the API worker and ties the result
 * to the screen revision current at the call. Boot data and GET results are cached in the
 * encrypted store, scoped by session or user, so they can be shown offline. The static access
 * methods let helper classes reach private lambda bodies, and typing announcements run on their
 * own single-thread executor.
 *
 * Runs the main Android screen of a matching and chat client. It loads a signed-in session,
 * renders the discovery card deck, profile editing, preference and explore pages, and opens
 * confirmation dialogs whose choices go to small action objects chosen by an integer code. Session
 * data lives in shared fields such as me, extended, privacy, deck, peerId and the image caches.
 * The rendering methods read these fields, and the deleted-account paths reset them together.
 * fetchBoot gathers the restriction status and three profile requests, finishBoot stores them and
 * navigates, and every failure goes through error(), which picks login feedback, a toast or a
 * logout.
 *
 * Drives the signed-in app and its login and signup screens, building every page in code from
 * small view helpers and routing the back button. Background work goes to api.work, and JSON
 * results come back through the Task and Done pair or the numbered task and callback objects. The
 * fields tab, screen, peerId and backAction record where the user is, so navigate and handleBack
 * can choose the next screen. The revision counter is read whenever background work starts and is
 * bumped on logout, which also clears the token, the cached pages, the images and the
 * notifications. Likes, chat timelines and signup cities are assembled from api.get responses.
 *
 * Main screen of the app: it builds every page in code, directs notification and system intents to
 * the right screen, and runs the chat view. page() tears down the current screen and starts a
 * fresh root inside a call-overlay host; the screen builders (openChat, notifications,
 * offlineSettings) then fill it. Shared fields such as peerId, revision, me and the session token
 * tie the UI thread to background work on api.work. Media reads go through an encrypted
 * per-account cache guarded by the store lock. Lifecycle callbacks keep NotificationJob's
 * foreground flag and the active chat peer in step with what is on screen.
 *
 * Builds and drives the app's main screens (profile, photos, prompts, sign-up, conversation list,
 * likes, chat messages and the video-call mini window) by rebuilding view trees under `root` or
 * `body`. Most screens clear their container, add a scroll column and pass loader and renderer
 * objects to `async` or `load`, which fill the column later. Shared fields such as `me`, `peerId`,
 * `revision`, `chatPaintGeneration` and the fingerprints carry state between renders and let
 * delayed callbacks tell whether their screen is still current. Document pickers are launched with
 * distinct request codes so each result can be told apart when it comes back. Account deletion
 * writes a marker to the "native" preferences first, so `resumeDeletedAccountPurge` can finish an
 * interrupted purge on a later launch.
 *
 * Builds the activity's screens in code on top of view helpers that MainActivity defines itself,
 * such as column(), text() and button(); it extends ComponentActivity. Most screen methods call
 * page() first, add a scrolling column under root with scroll(), then pass that column to async
 * loaders and callbacks that fill it in. Shared fields hold the current tab and screen, the open
 * conversation peer, the user and privacy JSON, and the pending outgoing message. Because pending
 * is kept, a retried send carries the same client id. Clicks go to listener objects built with
 * integer codes that point back at this activity.
 *
 * Builds every screen of the app in code: the signup form pieces (country, city, birthday, phone,
 * agreement), a restoring-session placeholder, a draggable small video-call window, and shared
 * helpers for text, toggles and toasts. Network and disk work (swipes, chat, list and profile
 * sync, language pull, photo upload) is handed to api.work, and each task gets the revision value
 * current at launch. One syncing flag is shared by the chat, list and profile syncs, so while any
 * of them is marked running the others return at once. The signup pickers are linked: the country
 * picker owns a name-to-code map, and the city picker listens for country edits.
 */
package com.priletro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import labels.LabelFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.Strings;

public class MainActivity extends ComponentActivity {
    /**
     * Task produces a JSONObject and may throw any exception; Done consumes such a result and may
     * throw only IOException or JSONException.
     *
     * Unit of background work. It may throw any exception, and runTask turns a throw into a
     * deliverError call instead of letting it escape.
     *
     * Work run off the UI thread; the JSONObject it returns is handed to a Done on the UI thread,
     * and any exception it throws goes to the error or retry path.
     *
     * Unit of background work that produces a JSON result; load and async take one together with a
     * Done.
     */
    public interface Task { JSONObject run() throws Exception; }
    /**
     * Consumer for a successful response, run on the UI thread by deliverResult. An IOException or
     * JSONException thrown here is caught there and reported through error rather than
     * propagating.
     */
    public interface Done { void accept(JSONObject result) throws IOException, JSONException; }
    static final String LEGAL_VERSION = "2026-10-26";

    /**
     * Pairs an input field with a String-to-String map; the constructor stores both references
     * directly, without copying either.
     *
     * Pairs a country text field with a lookup from displayed name to code. Both fields are final,
     * and the map is kept by reference, so later changes to the caller's map are seen through the
     * picker.
     *
     * Pairs the country text box with its display-name-to-code map; signupCountryCodeOrEmpty reads
     * it when checking that a city reply still fits the chosen country.
     *
     * Keeps the country text field together with its name-to-code map, so the registration helpers
     * get both in one argument.
     *
     * Pairs the signup country input with a name-to-code map; loadSignupCities gets the code
     * through signupCountryCodeOrEmpty and stops when it is empty.
     *
     * Holds the country field together with its display-name-to-code map; signupCountry creates
     * it, and it is passed to signupCityPicker and submitRegistration.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String, String> codeByName;
        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input;
            this.codeByName = codeByName;
        }
    }
    /**
     * Client for the server endpoints. Every request below passes a path such as "/blocks" or
     * "/users/<id>/block" and, for writes, an HTTP method and an optional JSON body.
     *
     * Shared collaborators, known here only by how they are used: api sends GET and other requests
     * and owns the work executor, store runs get/remove actions on keyed records per user, and
     * pages and photoLoader are cleared whenever member data changes.
     *
     * Network client; its work executor runs every background Task, and its token identifies the
     * current session for the cache checks.
     *
     * The api token decides access: navigate sends the user to login whenever it is empty, and logout
     * empties it.
     *
     * Helper objects created in onCreate; onDestroy releases them in turn, and several are
     * null-checked because they may be read before onCreate has set them.
     */
    NativeApi api;
    NativePages pages;
    NativeCalls calls;
    AppUpdater updater;
    String origin;
    DancingWelcome welcome;
    /**
     * Login screen status line; loginFeedback does nothing while it is null.
     */
    TextView loginStatus;
    TextView googleButton;
    TextView googleSignupPhotoButton;
    ImageView googleSignupPhotoPreview;
    /**
     * Signup result the photo callbacks belong to. A photo prepared for an older result is
     * discarded.
     *
     * Must be non-null for readGoogleSignupPhoto to do anything; it is captured and passed to the
     * background job.
     */
    JSONObject googleSignupResult;
    TextView live;

    /**
     * Screen-specific back handler that handleBack runs in place of its default routing; legal()
     * sets one, for example.
     *
     * Set by button() whenever a back-style button is created, so it always holds the most
     * recently built one.
     */
    Runnable backAction;
    /**
     * `root` hosts full-screen pages such as photos and sign-up; `body` holds the content that
     * renderConversations, renderLikes and renderProfile replace; `messages` is the column
     * renderMessages fills when there is no adapter.
     */
    LinearLayout root;
    LinearLayout nav;
    LinearLayout top;
    LinearLayout body;
    /**
     * chatList and chatAdapter form one chat view and messageScroll another; chatAtBottom uses
     * chatList when it is set and otherwise falls back to messageScroll.
     *
     * When both `chatAdapter` and `chatList` are set, renderMessages passes rows to the adapter
     * instead of building bubbles.
     */
    androidx.recyclerview.widget.RecyclerView chatList;
    ChatMessageAdapter chatAdapter;
    LinearLayout messages;
    /**
     * Viewport around `messages`; its scroll offset is read before each re-render so the position
     * can be kept.
     */
    ScrollView messageScroll;
    /**
     * Parent that reattachVideoCallMini moves the mini video window into.
     */
    FrameLayout callOverlayHost;
    TextView presence;
    TextView typingIndicator;
    TextView peerStatus;
    /**
     * Chat input whose window token is used to dismiss the soft keyboard; hideChatKeyboard does
     * nothing while it is null.
     *
     * Null when no chat is open; onStarterChosen checks for this before it writes into it.
     */
    EditText composer;
    View emojiPanel;
    EncryptedChatStore store;
    /**
     * Photo loader used by image(), which always asks for a 640 width, and cleared on logout.
     */
    NativeImages photoLoader;
    EncryptedMediaStore mediaStore;
    NativeVoiceNotes voiceNotes;
    LinearLayout ongoingCallBanner;
    TextView ongoingCallLabel;
    /**
     * Set to true once the user picks a language in settings, just before the choice is also sent
     * to the server.
     */
    boolean skipSharedLanguagePull = false;
    /**
     * Fixed colours built as opaque RGB ints.
     *
     * pink tints accents and the sign-in tab toolbar; ink marks unread notification text and muted
     * marks read or secondary text.
     *
     * ink and muted are the two text colours used for rows.
     *
     * Palette shared by the builders: field() uses ink for input text and muted for labels, and
     * divider() uses line.
     *
     * Shared text colours: ink for primary text, muted for secondary text and non-error login
     * feedback.
     *
     * Shared colours: pink marks the selected tab and accents, ink is body text, and muted is for
     * secondary labels and section headings.
     */
    final int pink = Color.rgb(255, 68, 93);
    /**
     * Colour for primary text.
     */
    final int ink = Color.rgb(30, 33, 40);
    /**
     * Gray used for secondary hint and empty-state text.
     *
     * Colour for secondary text, such as empty-state messages and the Discover visibility line.
     */
    final int muted = Color.rgb(119, 123, 133);
    final int line = Color.rgb(233, 235, 239);
    /**
     * Bumped by every positionChatBeforeDraw call; a pending listener acts only if it still holds
     * the latest value.
     */
    int chatPaintGeneration = 0;
    String chatClearedAt = "";
    /**
     * Fallback call list, used when the cached chat snapshot has no calls array.
     *
     * chatCalls is emptied when a chat is deleted, and lastCallRefresh is set back to 0 after call
     * history is deleted, just before syncChat(true) runs.
     */
    JSONArray chatCalls = new JSONArray();
    /**
     * SystemClock.elapsedRealtime value of the last call-history fetch that finished under the
     * current revision, used to throttle refetches to one every 5000 ms.
     */
    long lastCallRefresh = 0;
    /**
     * Taken from the _offline flag of the discover result, and passed inverted to status().
     *
     * offlineMode follows the "_offline" flag of the last conversations payload; chatClearedAt and
     * chatCalls are filled from a stored chat snapshot before its messages render.
     *
     * Cleared once fresh boot data from the server has been applied.
     *
     * Taken from the "_offline" flag of the last conversation list or profile that was rendered.
     */
    boolean offlineMode = false;
    /**
     * me holds the signed-in account; me.optLong("id") returns 0 when no account is loaded, and many
     * checks treat any id of 0 or less as signed out. revision goes up on every page() call, so
     * background work can tell whether its screen has since been replaced. deliveredUpto is volatile
     * because threads other than the UI thread read or write it.
     *
     * Current user; its "id" decides which messages are mine and scopes per-user cache entries,
     * and an id of 0 makes cachedGet refuse to run.
     *
     * Replaced in renderProfile; its "id" is the current user's id, used for bubble alignment,
     * drafts, the gallery path and the purge owner. It starts empty, so optLong("id") gives 0
     * until a profile is rendered.
     *
     * Replaced from the boot payload in applyBackgroundBoot. Before that they are empty objects,
     * so reads give defaults rather than nulls.
     *
     * Filled by finishBoot from the boot result and replaced with empty objects on deleted-account
     * cleanup, so later lookups cannot reach the previous account's fields.
     *
     * me and extended start as empty objects, so opt lookups on them return defaults until they
     * are filled; tab starts at "discover" and is where leaveFilters and filtersSaved return.
     */
    JSONObject me = new JSONObject();
    JSONObject extended = new JSONObject();
    JSONObject privacy = new JSONObject();
    JSONArray deck = new JSONArray();
    /**
     * deckIndex selects the card that drawCard shows, and reaching deck.length() switches to the
     * caught-up page. photoIndex restarts at 0 for every card and moves by one on each photo tap.
     * May go below zero or past the end; renderPhoto wraps it into range before use.
     *
     * deckIndex advances by one after each successful swipe.
     *
     * revision is captured when a request change starts, and the result is dropped if it no longer
     * matches. peerId is the open chat's member and becomes 0 after that chat is deleted. tab
     * starts at "discover" and is what openCurrentTab reopens.
     *
     * revision works as a generation counter: background callbacks compare the value they captured
     * with it and do nothing on a mismatch. googleSignupPhotoData is sent only when non-empty, and
     * googleSignupPhotoPreparing blocks signup while it is true.
     *
     * Generation counter compared with the token each task carries. A response is delivered only
     * while its token still equals this value, so moving revision forward makes every request in
     * flight obsolete. Starts at 0.
     * Captured by async and changeSentRequest when work is submitted, so the result can be matched
     * against the screen that asked for it.
     * Captured when a chat reveal is scheduled; if it changes before the next draw, that reveal is
     * skipped.
     *
     * Generation counter read into a local before background work starts; logout increments it, so
     * a value captured earlier no longer equals the field afterwards.
     */
    int deckIndex = 0, photoIndex = 0, revision = 0;
    /**
     * peerId is the open chat, 0 when none. readUpto is the highest message id already reported as
     * read, and it can be rolled back when reporting fails. chatClearedAt and chatCalls hold the
     * latest sync's clear time and call list.
     *
     * Chat partner for typing announcements; 0 or less means no announcements are sent.
     *
     * A peerId of 0 means no chat is open. downloadMessage and downloadName keep the attachment
     * chosen for export until the document picker returns.
     *
     * A value above zero means a chat is open, and handleBack then returns to the messages list.
     *
     * 0 means no conversation is open; saveDraft does nothing then.
     *
     * peerId 0 means no conversation is open: shell and showLogin reset it, and sendChatAttachment
     * refuses it. shell sets tab and screen together, and likesTab chooses which part of
     * likesPayload is rendered.
     *
     * peerId 0 means no chat is open, and syncChat returns at once in that case; screen and tab
     * hold the current page and list names.
     */
    long peerId = 0;
    /**
     * Name of the current screen. applyBackgroundBoot uses it to choose which page to reload.
     * error() reads this name: "restoring" and "login" each change how a failure is reported.
     *
     * chatFingerprint stores the last rendered sync, so an unchanged sync skips re-rendering.
     *
     * Compared with payload.toString() in showProfileSync, so an identical profile payload is not
     * rendered again.
     */
    String tab = "discover", screen = "login", peerName = "", chatFingerprint = "", profileFingerprint = "";
    String verificationChallenge = "";
    /**
     * Key of the selected likes tab, one of the six keys used in renderLikes.
     */
    String likesTab = "received";
    /**
     * Data URL of the chosen signup photo. An empty string means no photo has been prepared.
     */
    String googleSignupPhotoData = "";
    SwipeMotion cardMotion;
    /**
     * Last likes payload, kept so a tab tap can re-render without fetching again.
     */
    JSONObject likesPayload = new JSONObject();
    /**
     * handler is created with the activity and schedules the delayed purge retries; googleStarting
     * is reset in startGoogleSignIn whether the request succeeds or throws.
     */
    Handler handler = new Handler();
    /**
     * These timestamps are compared with SystemClock.elapsedRealtime in poll, so starting at 0
     * lets the first tick fire each throttled step at once unless the device booted less than 15
     * seconds ago.
     *
     * syncing is shared by syncChat, syncList and syncProfile, so one running sync blocks the
     * other two; swiping blocks a second swipe until it is cleared.
     *
     * syncing and swiping mark requests in flight, and their result handlers clear them.
     *
     * syncing is cleared by the list and profile handlers once a result for the current revision
     * arrives, whether it succeeded or failed.
     */
    boolean active = false, syncing = false, swiping = false; long lastHeartbeatAt = 0, lastListAt = 0, lastProfileAt = 0, lastNotificationAt = 0;
    boolean localDeletionPurge = false;
    boolean googleSignupPhotoPreparing = false;
    /**
     * Records which conversation was open when the attachment picker was launched, since `peerId`
     * may change before the result arrives.
     *
     * sendChatAttachment only goes ahead when this matches peerId and is non-zero, so a file picked
     * for one conversation is never sent into another.
     */
    long attachmentPeer = 0, downloadMessage = 0;
    String downloadName = "attachment";
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    final ExecutorService typingWork = Executors.newSingleThreadExecutor();
    /**
     * typingSent records whether the last announcement was a start, and typingLast records when it
     * was sent, in elapsedRealtime milliseconds.
     *
     * deliveredUpto is volatile so a write on one thread is visible to reads on another.
     * Highest message id already reported as delivered. It is volatile because fetchChatSync reads
     * and writes it from a worker thread, and it only advances when the revision is unchanged.
     */
    boolean typingSent = false; long typingLast = 0; volatile long deliveredUpto = 0; long readUpto = 0;
    /**
     * Pending callback that announceTyping cancels on the handler when an explicit stop arrives.
     */
    final Runnable stopTyping = new MainActivityActionRunnable(this, 7);

    /**
     * Small bitmap cache that drops the oldest entry once it holds more than 36 images.
     *
     * Bounded bitmap cache in insertion order: once a put makes the size 37, removeEldestEntry
     * drops the oldest entry, so at most 36 bitmaps remain. The synchronized wrapper makes each
     * single call atomic, and blocking a member or changing a request empties the whole cache.
     */
    final Map<String, Bitmap> images = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>() {
        // LinkedHashMap keeps insertion order here, not access order, so "oldest" means first
        // inserted; the 37th distinct put returns true and evicts the first key.
        @Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 36;
        }
    });
    // Periodic sync loop, rescheduled every 2 seconds.
    final Runnable poll = new Runnable() { public void run() {
        long now = SystemClock.elapsedRealtime();
        // A consumed deletion notice skips all other work this tick, but the runnable is still
        // rescheduled below.
        if (!consumeRemoteDeletionNotice()) { consumeDepartedPeerNotice();
            if (active && googleFlow != null) pollGoogle();
            // An active call keeps polling running even when the activity is not active.
            if (internetAvailable() && (active || (calls != null && calls.call != null))) {
                // Sync needs both a non-empty token and a positive user id; optLong returns 0 when
                // "id" is absent.
                if (!api.token.isEmpty() && me.optLong("id") > 0) {
                    if (calls != null) calls.poll();
                    // An open chat takes priority, so the list and profile refreshes only run when
                    // peerId is 0 or less.
                    if (peerId > 0) syncChat(false);
                    else if (screen.equals("messages") || screen.equals("likes")) {
                        // With lastListAt at 3000, a tick at 7000 skips the list sync and one at
                        // 8000 runs it.
                        if (now - lastListAt >= 5000) { lastListAt = now; syncList(); }
                    } else if (screen.equals("profile") && now - lastProfileAt >= 30000) {
                        lastProfileAt = now; syncProfile();
                    }
                    if (now - lastHeartbeatAt >= 15000) {
                        lastHeartbeatAt = now; heartbeat();
                    }
                    if (now - lastNotificationAt >= 15000) {
                        lastNotificationAt = now; NotificationJob.refresh(MainActivity.this);
                    }
                }
            }
        }
        // Posted on every run regardless of branch, so the loop keeps going until its callbacks
        // are removed.
        handler.postDelayed(this, 2000);
    }};

    /**
     * A null googleFlow means no Google flow is in progress, and poll skips pollGoogle.
     *
     * Identity of the Google flow in progress. handleGooglePoll compares results against it with
     * ==. googleRetryAt is set to now plus 5000 ms after a retryable poll error.
     *
     * Non-null while a Google sign-in is pending; `googleExpires` is its deadline in epoch
     * milliseconds, `googleRetryAt` the earliest time of the next poll, and `googlePolling` is
     * true while a poll is in flight.
     */
    JSONObject googleFlow = null;
    /**
     * googleExpires is an epoch-millisecond deadline set ten minutes after startGoogleFlow runs;
     * listFingerprint is reset to empty after every like action.
     */
    long googleExpires = 0, googleRetryAt = 0; boolean googlePolling = false, googleStarting = false;
    /**
     * Signature of the last conversation or likes payload, as computed by listSignature.
     *
     * Compared with listSignature(payload) in showListSync to skip list renders whose content did
     * not change.
     *
     * Handlers set this back to an empty string after accepting, unmatching or changing a request.
     *
     * Reset to empty, together with deck, when a member is blocked.
     */
    String listFingerprint = "";
    /**
     * pending holds the message draft being sent and is cleared in onMessageSent. messageSending
     * is cleared on the UI thread once postMessage finishes, whether it succeeded or failed.
     *
     * pending keeps the last outgoing payload so a repeated send of the same text to the same peer
     * reuses its client_id. messageSending blocks overlapping sends.
     */
    JSONObject pending = null; boolean messageSending = false;
    /**
     * The wrapper synchronizes single calls such as add and contains; iterating still needs a
     * manual lock on the set.
     *
     * Emptied together with images during deleted-account cleanup.
     *
     * Entries take the form accountId + ":" + mediaId, e.g. "42:abc". The set is synchronized, and
     * offlineBytes also reads it inside the store lock so a revoke cannot slip between its check and
     * the cache write.
     *
     * Media keys ("peer:name") removed locally; pending loads for them must not repaint.
     */
    final Set<String> revokedMedia = Collections.synchronizedSet(new HashSet<String>());

    // Static entry points through which the listener classes reach the private callbacks.

    public static void invokeSignupCountryClick75(AutoCompleteTextView input, View view) {
        // The target is static, so no activity is passed, unlike most entry points here, which
        // call an instance method on the given activity.
        showCountryDropDown(input, view);
    }

    /**
     * Returns the JSON built by the instance method unchanged, so it can serve directly as the
     * body of a Task. IO and JSON failures propagate to the caller.
     */
    public static JSONObject invokeMessageOptionsRequest219(MainActivity activity, JSONObject message, EditText input)
            throws IOException, JSONException {
        return activity.patchMessage(message, input);
    }

    /**
     * The long throws list lets key store, cipher and key spec failures from the media request
     * pass through untouched. When wrapped in a Task, they reach runTask and are reported by
     * deliverError.
     */
    public static JSONObject invokeOpenChatMediaRequest203(MainActivity activity, long id) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return activity.fetchChatMedia(id);
    }

    public static void invokeSettingsAction272(MainActivity activity) {
        activity.openVerification();
    }

    public static void invokeSendChatAttachmentResult175(long id, MainActivity activity, String text,
            JSONObject response) {
        // Argument order differs between wrapper and callee: the wrapper takes id first, the
        // callee takes text first. Both signatures must be changed together.
        activity.showSendAttachmentConfirm(text, id, response);
    }

    public static void invokeInitAction0(MainActivity activity) {
        activity.announceTypingStopped();
    }

    public static void invokeRenderProfileAction240(MainActivity activity) {
        activity.blockedRow();
    }

    public static void invokeLikeMemberResult131(MainActivity activity, JSONObject response) {
        activity.cancelMatchRequest(response);
    }

    public static void invokeDrawCardAction97(MainActivity activity) {
        activity.drawCardBack();
    }

    public static void invokeWriteChatAttachmentResult180(MainActivity activity, JSONObject response) {
        activity.attachmentSaved(response);
    }

    public static void invokeReadGoogleSignupPhotoResult52(MainActivity activity, Uri uri, JSONObject response) {
        activity.prepareGoogleSignupPhoto(uri, response);
    }

    public static JSONObject invokeExploreGoalRequest112(MainActivity activity, String text) throws IOException,
            JSONException {
        return activity.fetchGoalProfiles(text);
    }

    public static void invokeGoogleSignupAction49(MainActivity activity) {
        activity.showLoginScreen();
    }

    public static void invokeEditProfileResult292(MainActivity activity, LinkedHashMap fields, LinearLayout layout,
            JSONObject response) {
        activity.buildInterestPickers(fields, layout, response);
    }

    public static void invokeRenderProfileAction235(MainActivity activity) {
        activity.promptsRow();
    }

    public static void invokeSettingsAction271(MainActivity activity) {
        activity.openPrompts();
    }

    public static void invokeOnMemberUnblocked(MainActivity activity, JSONObject response) {
        activity.onMemberUnblocked(response);
    }

    public static void invokeMessageOptionsChoice226(MainActivity activity, String[] options, JSONObject message,
            DialogInterface dialog, int which) {
        activity.onMessageOptionChosen(options, message, dialog, which);
    }

    public static void invokeRenderProfileAction238(MainActivity activity) {
        activity.editDetailsRow();
    }

    public static void invokePromptsResult325(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.renderPrompts(layout, response);
    }

    public static void invokeExploreGoalResult113(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.showGoalProfiles(layout, response);
    }

    public static void invokeToggleEmojiPanelAction185(MainActivity activity) {
        activity.showKeyboard();
    }

    public static void invokeDrawCardResult105(int index, MainActivity activity, JSONObject response) {
        activity.cardAction(index, response);
    }

    /**
     * Declares a bare Exception because the callee does, which matches Task.run and lets the call
     * be used as a Task directly.
     */
    public static JSONObject invokeRestoreAuthRequest35(MainActivity activity) throws Exception {
        return activity.readStoredAuth();
    }

    public static void invokeSendMessageAction200(MainActivity activity) {
        activity.clearMessageSending();
    }

    public static void invokeLikeMemberResult128(MainActivity activity, JSONObject response) {
        activity.acceptMatchRequest(response);
    }

    public static void invokeLikeMemberClick124(MainActivity activity, String text, JSONObject member, View view) {
        activity.onLikeMemberClick(text, member, view);
    }

    public static void invokeRenderConversationsClick140(MainActivity activity, JSONObject conversation, View view) {
        activity.openConversation(conversation, view);
    }

    public static void invokeReadGoogleSignupPhotoFailure51(MainActivity activity, JSONObject response,
            Exception failure) {
        activity.onGoogleSignupPhotoFailed(response, failure);
    }

    public static JSONObject invokeNotificationsRequest368(MainActivity activity) throws IOException, JSONException {
        return activity.fetchNotifications();
    }

    public static void invokeReadGoogleSignupPhotoLoaded50(MainActivity activity, JSONObject response, Bitmap bitmap,
            String text) {
        activity.applyGoogleSignupPhoto(response, bitmap, text);
    }

    public static void invokeDownloadChatAttachmentChoice178(int which, long id, DialogInterface dialog,
            MainActivity activity, String text) {
        // Reorders arguments from (which, id, dialog, activity, text) to (id, text, dialog,
        // which), so the dialog choice index arrives last at the callee.
        activity.onAttachmentChoice(id, text, dialog, which);
    }

    public static void invokeSettingsAction282(MainActivity activity) {
        activity.openSessions();
    }

    public static void invokeLoadConversationsResult139(MainActivity activity, JSONObject response)
            throws JSONException {
        activity.onConversationsLoaded(response);
    }

    public static void invokeSubmitAppPreferences(MainActivity activity, JSONObject current, LinkedHashMap toggles) {
        activity.submitAppPreferences(current, toggles);
    }

    public static void invokeBootCallback56(MainActivity activity, String text) {
        activity.loadOfflineBoot(text);
    }

    public static void invokeRenderProfileAction241(MainActivity activity) {
        activity.verificationRow();
    }

    public static void invokeConversationOptionsChoice211(int which, long id, DialogInterface dialog,
            MainActivity activity, String text) {
        // Same reordering as the download choice wrapper: which and dialog move to the end of the
        // callee's arguments, after id and text.
        activity.onConversationOption(id, text, dialog, which);
    }

    public static void invokeSettingsAction278(MainActivity activity) {
        activity.openOfflineSettings();
    }

    public static JSONObject invokeDetailsRequest146(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.fetchDetails(id);
    }

    public static void invokeDrawCardResult100(MainActivity activity, JSONObject response) {
        activity.onCardClick(response);
    }

    public static void invokeSyncSharedLanguageCallback286(MainActivity activity, String text) {
        activity.fetchSharedLanguage(text);
    }

    public static void invokeRegisterAction83(MainActivity activity) {
        activity.signUpWithGoogle();
    }

    /**
     * Returns the callee's boolean, which for a long-click listener tells Android whether the
     * press was consumed.
     */
    public static boolean invokeBuildMessageBubbleLongClick195(MainActivity activity, JSONObject message, View view) {
        return activity.onBubbleLongClick(message, view);
    }

    public static JSONObject invokeLoadAppPreferences(MainActivity activity) throws IOException, JSONException {
        return activity.loadAppPreferences();
    }

    public static void invokeHelpAction377(MainActivity activity) {
        activity.returnToSettings();
    }

    public static void invokeFiltersResult300(MainActivity activity, JSONObject response) {
        activity.filtersSaved(response);
    }

    public static void invokeSendMessageResult202(long id, MainActivity activity, String text, JSONObject response) {
        activity.onMessageSent(id, text, response);
    }

    public static JSONObject invokeSendChatAttachmentRequest171(MainActivity activity, Uri uri) throws IOException {
        return activity.readAttachment(uri);
    }

    public static JSONObject invokePhotosRequest305(MainActivity activity) throws IOException, JSONException {
        return activity.fetchGallery();
    }

    public static JSONObject invokeFiltersRequest299(MainActivity activity, JSONObject first, JSONObject second)
            throws IOException, JSONException {
        return activity.savePrivacyAndPrefs(first, second);
    }

    public static void invokeSafetyResult354(MainActivity activity, AlertDialog dialog, JSONObject response) {
        activity.onReportSubmitted(dialog, response);
    }

    public static void invokeOpenChatAction162(MainActivity activity, long id) {
        activity.startAudioCall(id);
    }

    public static void invokeBootResult55(MainActivity activity, String text, JSONObject response) {
        activity.onBootDataCallback(text, response);
    }

    /**
     * Static target like the login action wrapper; no activity instance is involved.
     */
    public static void invokeSentRequestsAction339() {
        ignoreBlockRequest();
    }

    public static void invokeEditProfileResult294(MainActivity activity, JSONObject response) {
        activity.profileSaved(response);
    }

    public static void invokeSafetyChoice349(MainActivity activity, long id, DialogInterface dialog, int which) {
        activity.confirmRemoveMatch(id, dialog, which);
    }

    public static void invokePhotosAction308(MainActivity activity, long id) {
        activity.setProfilePhotoAction(id);
    }

    public static void invokeReturnToSettings(MainActivity activity) {
        activity.returnToSettings();
    }

    public static JSONObject invokeShowLoginRequest26(MainActivity activity) throws IOException, JSONException {
        return activity.fetchGoogleConfig();
    }

    public static JSONObject invokeLoadLikesRequest119(MainActivity activity) throws IOException, JSONException {
        return activity.fetchLikesData();
    }

    public static JSONObject invokeVerificationRequest372(MainActivity activity) throws IOException, JSONException {
        return activity.requestVerificationChallenge();
    }

    public static void invokeCallEntryOptionsChoice218(MainActivity activity, String[] options, JSONObject entry,
            DialogInterface dialog, int which) {
        activity.confirmCallDelete(options, entry, dialog, which);
    }

    public static void invokeLikeMemberResult129(MainActivity activity, JSONObject response) {
        activity.rejectMatchRequest(response);
    }

    public static void invokeSettingsAction269(MainActivity activity) {
        activity.openEditProfile();
    }

    public static void invokeRenderProfileAction237(MainActivity activity) {
        activity.editAboutRow();
    }

    /**
     * The generation argument is passed straight through, so the callee can apply the same
     * revision check that deliverError uses.
     */
    public static void invokeSyncProfileFailure228(MainActivity activity, int generation, Exception failure) {
        activity.profileSyncFailed(generation, failure);
    }

    public static void invokeExploreCallback111(MainActivity activity, String text) {
        activity.exploreGoalChosen(text);
    }

    public static void invokeVerificationAction375(MainActivity activity) {
        activity.startVerification();
    }

    public static void invokeConfirmSignOutAllResult261(MainActivity activity, JSONObject response) {
        activity.onSignOutAllDone(response);
    }

    public static JSONObject invokeShowActiveSessionsRequest257(MainActivity activity) throws IOException,
            JSONException {
        return activity.fetchSessions();
    }

    public static void invokeOpenChatMediaResult204(MainActivity activity, String text, JSONObject response)
            throws JSONException {
        activity.openChatMediaFile(text, response);
    }

    public static void invokeChatStartersChoice183(MainActivity activity, long id, String[] options,
            DialogInterface dialog, int which) {
        activity.onStarterChosen(id, options, dialog, which);
    }

    public static void invokeChatStartersResult184(MainActivity activity, long id, JSONObject response) {
        activity.showStarters(id, response);
    }

    public static void invokeCallHistoryResult334(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.fillCallHistory(layout, response);
    }

    public static JSONObject invokeSafetyRequest347(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.rejectRequest(id);
    }

    /**
     * Lets code outside the class report a failure through the generation check. A stale
     * generation means the failure is ignored.
     */
    public static void invokeDeliverError(MainActivity activity, int generation, Exception failure) {
        activity.deliverError(generation, failure);
    }

    public static JSONObject invokeSafetyRequest350(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.blockUser(id);
    }

    public static void invokeHeartbeatAction92(MainActivity activity, int generation) {
        activity.sendHeartbeat(generation);
    }

    /**
     * Declares no checked exceptions, unlike the other request wrappers, because the callee
     * declares none.
     */
    public static JSONObject invokeFetchBootRequest60(MainActivity activity) {
        return activity.fetchBootUser();
    }

    public static void invokeSyncListFailure143(MainActivity activity, int generation, Exception failure) {
        activity.listSyncFailed(generation, failure);
    }

    public static void invokeVerificationResult374(MainActivity activity, JSONObject response) throws JSONException {
        activity.showVerificationChallenge(response);
    }

    public static void invokeShowActiveSessionsAction256(MainActivity activity) {
        activity.openSettingsFromSessions();
    }

    public static void invokeOpenChatCallback161(MainActivity activity, long id, String text) {
        activity.showChatMenu(id, text);
    }

    public static JSONObject invokeDownloadChatAttachmentRequest176(MainActivity activity, long id)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return activity.fetchAttachmentBytes(id);
    }

    public static JSONObject invokeBootRequest53(MainActivity activity) throws Exception {
        return activity.loadBootData();
    }

    public static void invokeShowActiveSessionsAction258(MainActivity activity) {
        activity.confirmSignOutAllFromSessions();
    }

    public static JSONObject invokeLoadBlocked(MainActivity activity) throws IOException, JSONException {
        return activity.loadBlocked();
    }

    public static void invokeSettingsAction284(MainActivity activity) {
        activity.openLogout();
    }

    public static void invokeOnAppPreferencesSaved(MainActivity activity, Map toggles, JSONObject response) {
        activity.onAppPreferencesSaved(toggles, response);
    }

    public static void invokeShowLoginAction23(MainActivity activity, EditText email, EditText password,
            int generation, TextView button) {
        activity.loginWorker(email, password, generation, button);
    }

    public static void invokeOfflineSettingsResult32(MainActivity activity, JSONObject response) {
        activity.onMediaCleared(response);
    }

    public static void invokeSettingsAction279(MainActivity activity) {
        activity.openDeleteAccount();
    }

    public static void invokeLikeMemberResult133(MainActivity activity, JSONObject response) {
        activity.undoPass(response);
    }

    public static void invokeSafetyChoice357(int which, long id, DialogInterface dialog, MainActivity activity,
            String text) {
        // The callee takes text first, then id, dialog and which, so the wrapper's leading which
        // moves to the end.
        activity.safetyChoice(text, id, dialog, which);
    }

    public static void invokeRestoreAuthResult36(MainActivity activity, JSONObject response) {
        activity.applyStoredAuth(response);
    }

    public static void invokeNotificationsAction364(MainActivity activity) {
        activity.openProfileFromNotifications();
    }

    public static void invokeShowLoginAction20() {
        noLoginAction();
    }

    public static void invokeSettingsAction265(MainActivity activity) {
        activity.showEmailNotice();
    }

    public static void invokeGoogleSignupResult46(MainActivity activity, JSONObject response) throws JSONException {
        activity.finishGoogleSignup(response);
    }

    public static void invokeFinishBootAction63(MainActivity activity) {
        activity.logoutAfterBoot();
    }

    public static void invokeDetailsAction148(MainActivity activity, long id) {
        activity.onDetailsRetry(id);
    }

    public static JSONObject invokeHelpRequest378(MainActivity activity, Spinner spinner, EditText input)
            throws IOException, JSONException {
        return activity.sendSupportTicket(spinner, input);
    }

    public static void invokeOpenChatCallback159(MainActivity activity, String text) {
        activity.navigateFromChat(text);
    }

    public static void invokeSentRequestsAction338() {
        ignoreCancelRequest();
    }

    public static void invokePhotosAction312(MainActivity activity, long id) {
        activity.deletePhoto(id);
    }

    public static void invokeMessageOptionsDialog222(MainActivity activity, AlertDialog dialog, JSONObject message,
            EditText input, DialogInterface shown) {
        activity.wireEditSaveButton(dialog, message, input, shown);
    }

    /**
     * Carries the task, its generation and the completion together, so the callee can start the
     * work and later deliver only if revision is unchanged.
     */
    public static void invokeLoadAction7(MainActivity activity, Task task, int generation, LinearLayout outer,
            LinearLayout inner, Done done) {
        activity.runLoadTask(task, generation, outer, inner, done);
    }

    public static void invokeDrawCardAction96(MainActivity activity) {
        activity.drawCardFilters();
    }

    public static void invokeOfflineSettingsAction34(MainActivity activity) {
        activity.confirmClearMedia();
    }

    public static void invokePollGoogleAction42(MainActivity activity) {
        activity.clearGoogleStore();
    }

    public static JSONObject invokeConversationOptionsRequest205(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.blockRequest(id);
    }

    public static JSONObject invokeUnblockMember(MainActivity activity, JSONObject member) throws IOException,
            JSONException {
        return activity.unblockRequest(member);
    }

    /**
     * Static helper that needs no activity. The view and the response are handed on in the same
     * order.
     */
    public static void invokeShowLoginResult27(TextView view, JSONObject response) {
        applyGoogleConfig(view, response);
    }

    public static void invokeOfflineSettingsChoice33(MainActivity activity, DialogInterface dialog, int which) {
        activity.loadAfterClearChoice(dialog, which);
    }

    public static void invokeRegisterResult85(MainActivity activity, JSONObject response) {
        activity.onRegistered(response);
    }

    public static void invokeUploadPhotoProgress315(MainActivity activity, AlertDialog dialog, ProgressBar bar,
            TextView label, int progress) {
        activity.postUploadProgress(dialog, bar, label, progress);
    }

    public static JSONObject invokeEditProfileRequest290(MainActivity activity) throws IOException, JSONException {
        return activity.loadProfileCatalog();
    }

    public static JSONObject invokeDrawCardRequest103(MainActivity activity) throws IOException, JSONException {
        return activity.rewindRequest();
    }

    public static void invokeOpenChatAction163(MainActivity activity, long id) {
        activity.startVideoCall(id);
    }

    public static JSONObject invokeCallHistoryRequest333(MainActivity activity) throws IOException, JSONException {
        return activity.fetchCallHistory();
    }

    /**
     * Forwards the Runnable and the clicked view to a static click handler, so one listener shape
     * serves any action.
     */
    public static void invokeItemClick19(Runnable action, View view) {
        runOnClick(action, view);
    }

    public static void invokeSignupAgreementCallback243(MainActivity activity, String text) {
        activity.openAgreement(text);
    }

    public static JSONObject invokePreviewPublicProfileRequest254(MainActivity activity) throws IOException,
            JSONException {
        return activity.fetchProfilePreview();
    }

    public static void invokeOnBlockFromLikesConfirmed(MainActivity activity, JSONObject member,
            DialogInterface dialog, int which) {
        activity.onBlockFromLikesConfirmed(member, dialog, which);
    }

    public static void invokeDetailsResult151(MainActivity activity, JSONObject response) {
        activity.onAcceptDone(response);
    }

    public static JSONObject invokeConfirmUnmatchRequest116(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.unmatchRequest(id);
    }

    public static void invokeSettingsAction266(MainActivity activity) {
        activity.checkForUpdates();
    }

    public static JSONObject invokeFetchBootRequest61(MainActivity activity) {
        return activity.fetchBootExtended();
    }

    /**
     * The picker, its input and the adapter are passed unchanged, so the callee can read
     * codeByName for the chosen entry.
     */
    public static void invokeSignupCityPickerClick80(MainActivity activity, SignupCountryPicker picker,
            AutoCompleteTextView input, ArrayAdapter adapter, View view) {
        activity.onCityFieldClick(picker, input, adapter, view);
    }

    public static JSONObject invokeMessageOptionsRequest223(MainActivity activity, String text, JSONObject message)
            throws IOException, JSONException {
        // The wrapper takes text before message, but the callee takes message before text. Keep
        // both orders in step when editing either.
        return activity.deleteMessageRequest(message, text);
    }

    public static void invokeLikeMemberResult130(MainActivity activity, JSONObject response) {
        activity.blockFromRequests(response);
    }

    public static JSONObject invokeSendChatAttachmentRequest172(long id, MainActivity activity, String text,
            JSONObject attachment) throws IOException, JSONException {
        return activity.postAttachmentMessage(id, text, attachment);
    }

    public static void invokeRenderLikesCallback137(MainActivity activity, String text) {
        activity.openLikesTab(text);
    }

    public static JSONObject invokeDiscoverRequest94(MainActivity activity) throws IOException, JSONException {
        return activity.fetchDiscover();
    }

    public static boolean invokePersonLongClick114(MainActivity activity, JSONObject member, View view) {
        return activity.onPersonLongClick(member, view);
    }

    public static void invokeSettingsAction264(MainActivity activity) {
        activity.openLanguageChooser();
    }

    public static void invokeFiltersAction296(MainActivity activity) {
        activity.leaveFilters();
    }

    // Static entry points that the helper classes call, one per helper-class case, each going on to
    // the existing forwarder above or to the method the case stands for. Grouped by helper class.
    // ActionClickListener
    static void onOpenChatChoice(int which, long id, DialogInterface dialog, MainActivity a, String text) { a.onChatMenuChoice(id, text, dialog, which); }
    // ActivityCallback
    static void showSafety(MainActivity a, JSONObject json) { a.onRequestRejected(json); }
    static void applyPrompt(MainActivity a, JSONObject json) { a.onPromptsSaved(json); }
    static void removeConversation(MainActivity a, JSONObject json) { a.onConversationDeleted(json); }
    static void handleResult(MainActivity a, JSONObject json) { a.onReportDone(json); }
    static void applySettings(MainActivity a, JSONObject json) { a.applyPrivacy(json); }
    static void drawSwipeCard(MainActivity a, JSONObject json) { a.rewindDone(json); }
    static void onMessageDeleted(MainActivity a, JSONObject json) { a.onMessageDeleted(json); }
    static void showNotifications(MainActivity a, JSONObject json) { a.reloadNotifications(json); }
    static void renderDiscover(MainActivity a, JSONObject json) { a.onDiscoverLoaded(json); }
    static void startGoogleFlow(MainActivity a, JSONObject json) throws IOException, JSONException { a.startGoogleFlow(json); }
    static void googleSignupStart(MainActivity a, JSONObject json) throws JSONException { invokeGoogleSignupResult46(a, json); }
    static void showHelpDialog(MainActivity a, JSONObject json) { a.onSupportTicketSent(json); }
    static JSONObject invokeFilters(MainActivity a) throws IOException, JSONException { return accessFilters297(a); }
    static JSONObject appPreferencesRequest(MainActivity a) throws IOException, JSONException { return invokeLoadAppPreferences(a); }
    static JSONObject editProfileRequest(MainActivity a) throws IOException, JSONException { return invokeEditProfileRequest290(a); }
    static JSONObject togglePrivacyDiscoverable(MainActivity a) throws IOException, JSONException { return a.togglePrivacyDiscoverable(); }
    static JSONObject drawCardRequest(MainActivity a) throws IOException, JSONException { return invokeDrawCardRequest103(a); }
    static JSONObject fetchSignOutAll(MainActivity a) throws IOException, JSONException { return a.signOutAllRequest(); }
    static JSONObject loadNotifications(MainActivity a) throws IOException, JSONException { return a.markAllNotificationsRead(); }
    static JSONObject discoverRequest(MainActivity a) throws IOException, JSONException { return invokeDiscoverRequest94(a); }
    static JSONObject fetchPrompts(MainActivity a) throws IOException, JSONException { return a.fetchPrompts(); }
    static JSONObject invokeGoogleSignIn(MainActivity a) throws IOException, JSONException { return accessGoogleSignIn37(a); }
    static JSONObject restoreAuthRequest(MainActivity a) throws Exception { return invokeRestoreAuthRequest35(a); }
    static JSONObject loadOfflineSettings(MainActivity a) throws IOException { return a.clearMediaRequest(); }
    // ActivityClickListener
    static void hideEmojiPanel(MainActivity a, View view) { a.hideEmojiPanel(view); }
    static void onCallBannerClick(MainActivity a, View view) { a.restoreCallFromBanner(view); }
    // ActivityJsonRunnable
    static void handleLoginResult(int generation, MainActivity a, JSONObject json) { a.onLoginSuccess(generation, json); }
    static void applySyncProfile(int generation, MainActivity a, JSONObject json) { a.showProfileSync(generation, json); }
    // CallbackRunnable
    static void applyEditProfile(MainActivity a, LinkedHashMap fields, LinkedHashMap extendedFields) { a.saveProfile(fields, extendedFields); }
    static void showHelp(MainActivity a, Spinner spinner, EditText input) { a.submitSupportTicket(spinner, input); }
    static void onAccountDeleteFailed(MainActivity a, AlertDialog alert, Exception error) { a.onAccountDeleteError(alert, error); }
    static void submitPrompts(MainActivity a, Spinner[] spinners, EditText[] inputs) { a.submitPrompts(spinners, inputs); }
    // CheckedChangeHandler
    static void onSettingToggle(MainActivity a, CompoundButton button, boolean flag) { a.setAutoDownload(button, flag); }
    // CheckedChangeListener
    static void onGoogleSignupToggle(TextView label, CompoundButton button, boolean flag) { bindEnabledToCheckbox(label, button, flag); }
    static void onRegisterToggle(TextView label, CompoundButton button, boolean flag) { syncEnabled(label, button, flag); }
    // ChoiceDialogListener
    static void onConfirmUnmatch(MainActivity a, long id, Runnable action, DialogInterface dialog, int which) { a.onUnmatchConfirm(id, action, dialog, which); }
    // CountryPickerRunnable
    static void loadCities(MainActivity a, AutoCompleteTextView field, long generation, String country, SignupCountryPicker picker, String requestedCity, ArrayAdapter adapter, ArrayList names) { a.applyCityResult(field, generation, country, picker, requestedCity, adapter, names); }
    // CountryPickerRunnable2
    static void onCountryChanged(MainActivity a, SignupCountryPicker picker, String[] options, boolean[] flags, AutoCompleteTextView field, ArrayAdapter adapter) { a.onCountryChanged(picker, options, flags, field, adapter); }
    // DialogActionListener
    static void handleMessageOption(MainActivity a, JSONObject json, String text, DialogInterface dialog, int which) { a.submitMessageDelete(json, text, dialog, which); }
    static void retrySwipe(MainActivity a, JSONObject json, String text, DialogInterface dialog, int which) { a.retrySwipe(json, text, dialog, which); }
    // DialogChoiceListener
    static void onCallDeleteChoice(MainActivity a, JSONObject call, String[] options, int entry, DialogInterface dialog, int which) { a.onCallDeleteChoice(call, options, entry, dialog, which); }
    // DialogClickWithTimeListener
    static void onReportConfirm(MainActivity a, long id, EditText reason, EditText details, DialogInterface dialog, int which) { a.onReportConfirm(id, reason, details, dialog, which); }
    // DialogDoneCallback
    static void onMessagePatched(MainActivity a, AlertDialog alert, JSONObject json) { a.onMessagePatched(alert, json); }
    static void handleForgotReset(MainActivity a, AlertDialog alert, JSONObject json) { a.passwordResetSent(alert, json); }
    // DialogShowListener
    static void handleForgot(MainActivity a, AlertDialog alert, EditText input, DialogInterface dialog) { a.bindPasswordResetButton(alert, input, dialog); }
    static void handleConnectionDialog(MainActivity a, AlertDialog alert, EditText input, DialogInterface dialog) { a.onConnectionShow(alert, input, dialog); }
    // DialogShowListener2
    static void handleSafetyReport(MainActivity a, AlertDialog alert, long id, EditText reason, EditText details, DialogInterface dialog) { a.bindReportButton(alert, id, reason, details, dialog); }
    // DispatchRunnable
    static void runAsyncCallback(MainActivity a, int generation, Done done, JSONObject json) { a.deliverResult(generation, done, json); }
    static void runAsyncTask(MainActivity a, Task task, int generation, Done done) { a.runTask(task, generation, done); }
    static void onListSynced(int generation, MainActivity a, String text, JSONObject json) { a.showListSync(generation, text, json); }
    static void reportLoginError(MainActivity a, int generation, TextView label, Exception error) { a.onLoginError(generation, label, error); }
    static void updateUploadProgress(AlertDialog alert, ProgressBar bar, int progress, TextView label) { showUploadProgress(alert, bar, progress, label); }
    // ErrorDialogRunnable
    static void onChatSyncFailed(MainActivity a, int generation, Exception error, boolean flag) { a.onSyncFailed(generation, error, flag); }
    // InputDialogClickListener
    static void onConnectionSubmit(MainActivity a, EditText input, AlertDialog alert, View view) { a.onConnectionSave(input, alert, view); }
    static void handleForgotInput(MainActivity a, EditText input, AlertDialog alert, View view) { a.submitPasswordReset(input, alert, view); }
    // InputDialogClickListener2
    static void handleSafetyDialog(MainActivity a, long id, EditText reason, EditText details, AlertDialog alert, View view) { a.submitReport(id, reason, details, alert, view); }
    // IntMainActivityTask
    static void runHeartbeat(MainActivity a, int generation) { a.refreshStatusOnline(generation); }
    static void heartbeatTick(MainActivity a, int generation) { a.refreshStatusOffline(generation); }
    static void syncProfileAsync(MainActivity a, int generation) { a.fetchProfileSync(generation); }
    static void sendHeartbeat(MainActivity a, int generation) { invokeHeartbeatAction92(a, generation); }
    // JsonMainActivityTask
    static void applyBackgroundBoot(MainActivity a, String text, JSONObject json) { a.applyBackgroundBoot(text, json); }
    // JsonPairTask
    static void applySwipe(int generation, MainActivity a, JSONObject candidate, JSONObject response) { a.onSwipeSuccess(generation, candidate, response); }
    static void onChatOpened(int generation, MainActivity a, JSONObject snapshot, JSONObject draft) { a.onChatDataLoaded(generation, snapshot, draft); }
    // JsonResultTask
    static JSONObject filtersRequest(MainActivity a, JSONObject privacy, JSONObject prefs) throws IOException, JSONException { return invokeFiltersRequest299(a, privacy, prefs); }
    static JSONObject submitProfileEdit(MainActivity a, JSONObject user, JSONObject profile) throws IOException, JSONException { return a.saveProfileRequests(user, profile); }
    // LoadTaskRunnable
    static void loadPage(MainActivity a, int generation, LinearLayout host, LinearLayout spinnerRow, Done done, JSONObject json) { a.onLoadDone(generation, host, spinnerRow, done, json); }
    // LongClickHandler
    static boolean onMessageBubbleLongPress(MainActivity a, JSONObject json, View view) { return a.onMessageLongClick(json, view); }
    // MainActivityActionRunnable
    static void verificationDone(MainActivity a) { a.backToProfile(); }
    static void restoreMiniCall(MainActivity a) { a.restoreMiniCall(); }
    static void endMiniCall(MainActivity a) { a.endMiniCall(); }
    static void sendMessageAction(MainActivity a) { a.sendMessageAction(); }
    static void restoreCall(MainActivity a) { a.restoreCall(); }
    static void endCall(MainActivity a) { a.endCall(); }
    static void openFilters(MainActivity a) { a.openFilters(); }
    static void toggleDiscoverability(MainActivity a) { a.toggleDiscoverability(); }
    static void openAppPreferences(MainActivity a) { a.openAppPreferences(); }
    // MainActivityCallback
    static void handleUnmatch(MainActivity a, Runnable action, JSONObject json) { a.onUnmatchDone(action, json); }
    static JSONObject invokePrompts(MainActivity a, JSONArray array) throws IOException, JSONException { return accessPrompts322(a, array); }
    static JSONObject fetchForgotResult(MainActivity a, EditText input) throws IOException, JSONException { return a.requestPasswordReset(input); }
    // MainActivityClickListener
    static void onVideoCallClick(MainActivity a, JSONObject json, View view) { a.onVideoCallClick(json, view); }
    // MainActivityDialogListener
    static void onDeleteConversation(MainActivity a, long id, DialogInterface dialog, int which) { a.onDeleteConfirm(id, dialog, which); }
    static void handlePhotoDelete(MainActivity a, long id, DialogInterface dialog, int which) { a.confirmDeletePhoto(id, dialog, which); }
    static void handleSafety(MainActivity a, long id, DialogInterface dialog, int which) { a.confirmBlock(id, dialog, which); }
    static void onBlockConfirm(MainActivity a, long id, DialogInterface dialog, int which) { a.onBlockConfirm(id, dialog, which); }
    // MainActivityDoneCallback
    static void applyFilters(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { a.buildFilters(layout, json); }
    static void promptsBuild(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { invokePromptsResult325(a, layout, json); }
    static void invokePhotosBind(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { accessPhotos313(a, layout, json); }
    static void exploreGoalBuild(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { invokeExploreGoalResult113(a, layout, json); }
    static void invokeBlockedBind(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { accessBlocked363(a, layout, json); }
    static void invokePreviewPublicProfile(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { accessPreviewPublicProfile255(a, layout, json); }
    static void renderNotifications(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { a.renderNotificationRows(layout, json); }
    static void renderSentRequests(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { a.renderSentRequests(layout, json); }
    static void bindVerification(MainActivity a, LinearLayout layout, JSONObject json) { a.renderVerification(layout, json); }
    static void invokeActiveSessionsBind(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { accessShowActiveSessions259(a, layout, json); }
    static void callHistoryBuild(MainActivity a, LinearLayout layout, JSONObject json) throws JSONException { invokeCallHistoryResult334(a, layout, json); }
    // MainActivityJsonCallback
    static JSONObject messageOptionsRequestText(MainActivity a, String text, JSONObject json) throws IOException, JSONException { return invokeMessageOptionsRequest223(a, text, json); }
    static JSONObject helpRequest(MainActivity a, Spinner spinner, EditText input) throws IOException, JSONException { return invokeHelpRequest378(a, spinner, input); }
    static JSONObject messageOptionsRequest(MainActivity a, JSONObject json, EditText input) throws IOException, JSONException { return invokeMessageOptionsRequest219(a, json, input); }
    // MainActivityJsonRunnable
    static void handleLikeMemberResult(MainActivity a, JSONObject json) { a.blockFromPassed(json); }
    static void handleLikeResult(MainActivity a, JSONObject json) { a.openLikeChat(json); }
    static void handleLikeMember(MainActivity a, JSONObject json) { a.confirmUnmatchLike(json); }
    static void handleLikeResponse(MainActivity a, JSONObject json) { a.blockFromSentRequests(json); }
    static void onLikeMemberResult(MainActivity a, JSONObject json) { a.undoReject(json); }
    static void bindMessageBubble(MainActivity a, JSONObject json) { a.onVoicePlayClick(json); }
    static void addMessageBubble(MainActivity a, JSONObject json) { a.onMessageOptionsClick(json); }
    static void showBlocked(MainActivity a, JSONObject json) { a.requestUnblock(json); }
    // MainActivityRunnable
    static void renderProfileView(MainActivity a) { a.answerPromptsRow(); }
    static void updateProfileView(MainActivity a) { a.settingsRow(); }
    static void showPrompts(MainActivity a) { a.openProfileFromPrompts(); }
    static void openDetails(MainActivity a) { a.openCurrentTab(); }
    static void refreshPhotos(MainActivity a) { a.openProfileFromPhotos(); }
    static void pickPhotoAction(MainActivity a) { a.pickPhotoAction(); }
    static void showPublicProfile(MainActivity a) { a.openSettings(); }
    static void refreshNotifications(MainActivity a) { a.markAllReadAndReload(); }
    static void onCreateFlow(MainActivity a) { a.installUpdateReady(); }
    static void refreshSentRequests(MainActivity a) { a.openLikes(); }
    static void showLegalNotice(MainActivity a) { a.returnToSettingsLegal(); }
    static void showLegalDialog(MainActivity a) { a.showTermsDocument(); }
    static void showLegal(MainActivity a) { a.showGuidelinesDocument(); }
    static void startVerification(MainActivity a) { invokeVerificationAction375(a); }
    static void openGoogleSignIn(MainActivity a) { a.openGoogleSignIn(); }
    static void showLoginPrompt(MainActivity a) { a.openRegister(); }
    // MainActivityRunnable2
    static void showNotification(MainActivity a, long id) { a.markNotificationGroupRead(id); }
    static void clearLocalData(MainActivity a, long id) { a.clearLocalData(id); }
    static void openChatWith(MainActivity a, long id) { a.openDetailsFromChat(id); }
    // MainActivityTask
    static void refreshSettings(MainActivity a) { a.openBlocked(); }
    static void showSettings(MainActivity a) { a.openHelp(); }
    static void openLegal(MainActivity a) { a.openLegal(); }
    static void showSettingsDialog(MainActivity a) { a.openSignOutAll(); }
    static void sendLike(MainActivity a) { a.reloadLikes(); }
    static void startGoogleSignup(MainActivity a) { a.pickSignupPhoto(); }
    static void showEditProfile(MainActivity a) { a.backToProfile(); }
    static void showOfflineSettings(MainActivity a) { a.openProfileFromOffline(); }
    static void editProfileRow(MainActivity a) { a.editProfileRow(); }
    static void refreshProfileCard(MainActivity a) { a.callHistoryRow(); }
    static void refreshProfile(MainActivity a) { a.photosRow(); }
    static void refreshProfileView(MainActivity a) { a.pickPhotoRow(); }
    // MainActivityTaskCallback
    static void invokeProfile(MainActivity a, JSONObject json) throws JSONException { accessProfile231(a, json); }
    static void verificationCheck(MainActivity a, JSONObject json) throws JSONException { invokeVerificationResult374(a, json); }
    static void renderSafety(MainActivity a, JSONObject json) { a.onMemberBlocked(json); }
    static void onProfilePhotoSet(MainActivity a, JSONObject json) { a.onProfilePhotoSet(json); }
    static void onCallHistoryDeleted(MainActivity a, JSONObject json) { a.onCallHistoryDeleted(json); }
    static void loadConversationsDone(MainActivity a, JSONObject json) throws JSONException { invokeLoadConversationsResult139(a, json); }
    static void showConversationOptions(MainActivity a, JSONObject json) { a.onBlockDone(json); }
    static void reloadPhotos(MainActivity a, JSONObject json) { a.reloadPhotos(json); }
    static JSONObject bootRequest(MainActivity a) throws Exception { return invokeBootRequest53(a); }
    static JSONObject photosRequest(MainActivity a) throws IOException, JSONException { return invokePhotosRequest305(a); }
    static JSONObject blockedRequest(MainActivity a) throws IOException, JSONException { return invokeLoadBlocked(a); }
    static JSONObject previewPublicProfileRequest(MainActivity a) throws IOException, JSONException { return invokePreviewPublicProfileRequest254(a); }
    static JSONObject notificationsRequest(MainActivity a) throws IOException, JSONException { return invokeNotificationsRequest368(a); }
    static JSONObject loadProfile(MainActivity a) throws IOException, JSONException { return a.loadProfileData(); }
    static JSONObject verificationRequest(MainActivity a) throws IOException, JSONException { return invokeVerificationRequest372(a); }
    static JSONObject fetchSentRequests(MainActivity a) throws IOException, JSONException { return a.fetchSentRequests(); }
    static JSONObject invokeVerification(MainActivity a) throws IOException, JSONException { return accessVerification371(a); }
    static JSONObject showLoginRequest(MainActivity a) throws IOException, JSONException { return invokeShowLoginRequest26(a); }
    static JSONObject loadLikesRequest(MainActivity a) throws IOException, JSONException { return invokeLoadLikesRequest119(a); }
    static JSONObject showActiveSessionsRequest(MainActivity a) throws IOException, JSONException { return invokeShowActiveSessionsRequest257(a); }
    static JSONObject fetchConversations(MainActivity a) throws IOException, JSONException { return a.fetchConversations(); }
    static JSONObject callHistoryRequest(MainActivity a) throws IOException, JSONException { return invokeCallHistoryRequest333(a); }
    // MainActivityTaskCallback2
    static void openChatMediaDone(MainActivity a, String text, JSONObject json) throws JSONException { invokeOpenChatMediaResult204(a, text, json); }
    static void handleLikeAction(MainActivity a, String text, JSONObject json) { a.onLikeActionDone(text, json); }
    static void bootUser(MainActivity a, String text, JSONObject json) throws JSONException { a.onBootDataLoaded(text, json); }
    static void downloadAttachment(MainActivity a, String text, JSONObject json) throws JSONException { a.onAttachmentBytes(text, json); }
    static JSONObject performLikeAction(MainActivity a, String text) throws IOException, JSONException { return a.requestLikeAction(text); }
    static JSONObject exploreGoalRequest(MainActivity a, String text) throws IOException, JSONException { return invokeExploreGoalRequest112(a, text); }
    static JSONObject exchangeGoogleToken(MainActivity a, String text) throws Exception { return a.storeGoogleState(text); }
    // MainDialogClickListener
    static void handleVerificationDialog(MainActivity a, DialogInterface dialog, int which) { a.chooseSelfie(dialog, which); }
    static void confirmSignOut(MainActivity a, DialogInterface dialog, int which) { a.onSignOutAllConfirm(dialog, which); }
    // MediaLoadRunnable
    static void finishPhotoUpload(MainActivity a, AlertDialog alert, int generation, Exception error, Uri uri, boolean flag, String text) { a.photoUploadFailed(alert, generation, error, uri, flag, text); }
    // MemberDetailsDone
    static void fillDetails(MainActivity a, LinearLayout layout, long id, JSONObject json) throws JSONException { a.fillDetails(layout, id, json); }
    // MultiArgRunnable
    static void handleGoogleSignupResult(CheckBox box, EditText input, Spinner spinner, MainActivity a, JSONObject json) { a.validateGoogleSignup(input, spinner, json, box); }
    // MultiArgRunnable2
    static void handleDeleteAccount(MainActivity a, String email, String password, AlertDialog alert) { a.submitAccountDeletion(email, password, alert); }
    static void storeDraft(MainActivity a, String user, String key, String value) { a.storeDraft(user, key, value); }
    // MultiTargetRunnable
    static void showDeleteAccount(MainActivity a, AlertDialog alert) { a.onAccountDeleted(alert); }
    // NativeCallRunnable
    static void syncListAsync(MainActivity a, String text, int n) { a.fetchListSync(text, n); }
    // PreferencesClickListener
    static void handleLanguageChoice(MainActivity a, String[] options, DialogInterface dialog, int which) { a.onLanguageChosen(options, dialog, which); }
    // AccountPurgeRunnable
    static void finishAccountPurge(MainActivity a, long id, SharedPreferences prefs, boolean flag) { a.retryDeletedAccountPurge(id, prefs, flag); }
    static void completeAccountPurge(MainActivity a, long id, SharedPreferences prefs, boolean flag) { a.purgeLocalData(id, prefs, flag); }
    // ProtocolTask
    static void applyDetails(MainActivity a, long id, JSONObject json) { a.onLikeDone(id, json); }
    static JSONObject safetyFetch(MainActivity a, long id) throws IOException, JSONException { return invokeSafetyRequest347(a, id); }
    static JSONObject openChatMediaRequest(MainActivity a, long id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return invokeOpenChatMediaRequest203(a, id); }
    static JSONObject fetchDetailsData(MainActivity a, long id) throws IOException, JSONException { return a.acceptRequest(id); }
    static JSONObject likeRequest(MainActivity a, long id) throws IOException, JSONException { return a.likeRequest(id); }
    static JSONObject fetchChatStarters(MainActivity a, long id) throws IOException, JSONException { return a.fetchStarters(id); }
    static JSONObject detailsRequest(MainActivity a, long id) throws IOException, JSONException { return invokeDetailsRequest146(a, id); }
    static JSONObject safetyRequest(MainActivity a, long id) throws IOException, JSONException { return invokeSafetyRequest350(a, id); }
    static JSONObject confirmUnmatchRequest(MainActivity a, long id) throws IOException, JSONException { return invokeConfirmUnmatchRequest116(a, id); }
    static JSONObject deletePhotoRequest(MainActivity a, long id) throws IOException, JSONException { return accessPhotos309(a, id); }
    static JSONObject conversationOptionsRequest(MainActivity a, long id) throws IOException, JSONException { return invokeConversationOptionsRequest205(a, id); }
    static JSONObject setProfilePhotoRequest(MainActivity a, long id) throws IOException, JSONException { return a.setProfilePhotoRequest(id); }
    static JSONObject downloadChatAttachmentRequest(MainActivity a, long id) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return invokeDownloadChatAttachmentRequest176(a, id); }
    // RunnableClickListener
    static void onButtonClick(Runnable action, View view) { runButtonAction(action, view); }
    // WriteAttachmentTask
    static JSONObject writeAttachment(MainActivity a, long id, Uri uri) throws Exception { return a.writeAttachment(id, uri); }
    // ServerTask
    static void applyGooglePoll(MainActivity a, JSONObject flow, JSONObject result) throws JSONException { a.handleGooglePoll(flow, result); }
    static JSONObject parseGoogleResult(MainActivity a, JSONObject json) { return a.requestGooglePoll(json); }
    static JSONObject blockedRemove(MainActivity a, JSONObject json) throws IOException, JSONException { return invokeUnblockMember(a, json); }
    static JSONObject saveAppPreferences(MainActivity a, JSONObject json) throws IOException, JSONException { return a.saveAppPreferences(json); }
    static JSONObject invokeDrawCard(MainActivity a, JSONObject json) throws IOException, JSONException { return accessDrawCard98(a, json); }
    static JSONObject buildDrawCard(MainActivity a, JSONObject json) throws IOException, JSONException { return a.fetchCardContext(json); }
    // StringMainActivityTask
    static void applySharedLanguage(MainActivity a, String text) { a.reloadSettingsForLanguage(text); }
    static void bootWithToken(MainActivity a, String text) { invokeBootCallback56(a, text); }
    static void showShell(MainActivity a, String text) { a.openShellTab(text); }
    static void openShell(MainActivity a, String text) { a.navigateTo(text); }
    static void completeBoot(MainActivity a, String text) { a.storeSession(text); }
    // SwitchClickListener
    static void onDialogConfirm(MainActivity a, EditText confirmEmail, EditText currentPassword, AlertDialog alert, View view) { a.onDeleteAccountClick(confirmEmail, currentPassword, alert, view); }
    static void onItemDialogConfirm(MainActivity a, JSONObject json, EditText input, AlertDialog alert, View view) { a.submitMessageEdit(json, input, alert, view); }
    // SwitchDialogClickListener
    static void openChatFromMatch(MainActivity a, JSONObject json, DialogInterface dialog, int which) { a.openChatFromMatch(json, dialog, which); }
    // SwitchTask
    static JSONObject fetchConversationOptions(MainActivity a, long id, EditText reason, EditText details) throws IOException, JSONException { return a.reportRequest(id, reason, details); }
    static JSONObject invokeSafety(MainActivity a, long id, EditText reason, EditText details) throws IOException, JSONException { return accessSafety353(a, id, reason, details); }
    static JSONObject sendChatAttachmentRequest(long id, MainActivity a, String text, JSONObject json) throws IOException, JSONException { return invokeSendChatAttachmentRequest172(id, a, text, json); }
    // SwitchViewClickListener
    static void handleSentRequest(MainActivity a, JSONObject json, TextView cancel, TextView block, View view) { a.confirmBlockSentRequest(json, cancel, block, view); }
    // MemberJsonRunnable
    static void showDetails(MainActivity a, long id, JSONObject json) { a.onUnmatchClick(id, json); }
    static void applyDetailsView(MainActivity a, long id, JSONObject json) { a.onSafetyClick(id, json); }
    // UriLoadTask
    static JSONObject sendChatAttachmentUpload(MainActivity a, Uri uri) throws IOException { return invokeSendChatAttachmentRequest171(a, uri); }
    // ViewClickListener
    static void signupCountryClick(AutoCompleteTextView field, View view) { invokeSignupCountryClick75(field, view); }
    // PostMessageTask
    static JSONObject postMessage(MainActivity a, long peer, JSONObject draft) throws IOException, JSONException { return a.postMessage(peer, draft); }

    /**
     * Sends a PUT to /chat/<chatId>/typing with a body holding the typing flag. Any exception,
     * including a network or JSON failure, is discarded, so the caller never sees it and nothing
     * is retried. The method is static, so it uses the passed api rather than the field.
     */
    private static void sendTypingState(NativeApi api, long chatId, boolean typing) {
        try {
            api.request("/chat/" + chatId + "/typing", "PUT", obj("typing", typing));
        } catch (Exception e) {}
    }

    /**
     * Callback target that reopens the settings screen with no arguments.
     */
    private void returnToSettings() {
        settings();
    }

    /**
     * Reads the current notification settings as one JSON object. The same path is written back by
     * saveAppPreferences.
     */
    private JSONObject loadAppPreferences() throws IOException, JSONException {
        return api.get("/experience/settings");
    }

    /**
     * Sends the whole preferences object in one PUT, so keys not backed by a switch are sent back
     * with the values read earlier.
     */
    private JSONObject saveAppPreferences(JSONObject preferences) throws IOException, JSONException {
        return api.request("/experience/settings", "PUT", preferences);
    }

    /**
     * Runs after the save completes. On API level 33 and above, notifications need the
     * POST_NOTIFICATIONS runtime permission. It is requested only when the master switch is on and
     * checkSelfPermission does not return 0 (granted). 43 is the request code returned to the
     * permission result callback. The map must hold a Switch under "notifications", which
     * buildAppPreferences always adds. Settings is reopened whether or not the prompt is shown.
     */
    private void onAppPreferencesSaved(Map toggles, JSONObject response) {
        toast("Notification preferences saved");
        if (Build.VERSION.SDK_INT >= 33 && ((Switch) toggles.get("notifications")).isChecked()
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
        }
        settings();
    }

    /**
     * Builds the body by copying current through a string round trip, so the object behind the
     * form is never changed, then overwrites each toggled key with its switch state. Example:
     * current {"notifications":true,"notify_likes":true} with the Likes switch turned off gives
     * {"notifications":true,"notify_likes":false}, and any other key in current is kept as read.
     * If copying or a put throws, the method returns without saving or telling the user.
     */
    private void submitAppPreferences(JSONObject current, Map toggles) {
        JSONObject updated;
        try {
            updated = new JSONObject(current.toString());
            for (String key : (Set<String>) toggles.keySet()) {
                updated.put(key, ((Switch) toggles.get(key)).isChecked());
            }
        } catch (Exception e) {
            return;
        }
        // The return in the catch is what makes updated definitely assigned here, which the lambda
        // needs because it captures the variable. The save runs through async, and its result goes
        // to onAppPreferencesSaved.
        async(() -> saveAppPreferences(updated), response -> onAppPreferencesSaved(toggles, response));
    }

    /**
     * Adds one switch per setting, each starting from current.optBoolean(key), which yields false
     * when the key is absent or not a boolean. The LinkedHashMap keeps display order, so
     * submitAppPreferences visits keys in the same order.
     */
    private void buildAppPreferences(LinearLayout layout, JSONObject current) {
        Map toggles = new LinkedHashMap<>();
        String[][] options = {{"notifications", "Enable notifications"}, {"notify_messages", "Messages"},
                {"notify_likes", "Likes"}, {"notify_matches", "Matches"},
                {"notification_preview", "Show sender name, photo & message in notifications"},
                {"notification_sound", "Sound"}, {"notification_vibration", "Vibration"}};
        // The bound 7 is fixed to the length of options. Adding a row to the array without raising
        // it leaves the new row off the screen and out of the saved body.
        for (int i = 0; i < 7; i++) {
            String[] option = options[i];
            String key = option[0];
            toggles.put(key, toggle(layout, option[1], current.optBoolean(key)));
        }
        // The button captures the original current object. Each press therefore builds its body
        // from the values loaded when the screen opened plus the present switch states.
        layout.addView(primary("Save", () -> submitAppPreferences(current, toggles)));
    }

    // Results of superseded requests are dropped.
    private void deliverResult(int generation, Done done, JSONObject response) {
        // Both checks run on the UI thread at delivery time, not when the task started. Example: a
        // task started with generation 4 finishes after revision has become 5, so the response is
        // dropped and done never runs. A Done that throws has its exception passed to error.
        if (!isFinishing() && generation == revision) {
            try {
                done.accept(response);
                return;
            } catch (Exception e) {
                error(e);
                return;
            }
        }
    }

    /**
     * Mirrors deliverResult: a failure from a superseded generation, or one arriving while the
     * activity is finishing, is dropped without any report.
     */
    private void deliverError(int generation, Exception failure) {
        if (generation == revision && !isFinishing()) {
            error(failure);
        }
    }

    /**
     * Runs the task on whichever thread calls this method and always hands the outcome to the UI
     * thread. Success and failure both carry the same generation, so the later check alone decides
     * whether anything is shown.
     */
    private void runTask(Task task, int generation, Done done) {
        try {
            JSONObject response = task.run();
            runOnUiThread(() -> deliverResult(generation, done, response));
            return;
        } catch (Exception e) {
            // The caught exception is effectively final, so the posted lambda can capture it
            // directly.
            runOnUiThread(() -> deliverError(generation, e));
            return;
        }
    }

    /**
     * dialog and which are not read; the signature matches a dialog click listener, so any button
     * routed here blocks the member. If member has no id, optLong's default 0 goes into the path.
     */
    private void onBlockFromLikesConfirmed(JSONObject member, DialogInterface dialog, int which) {
        likeAction("/users/" + member.optLong("id") + "/block", "Member blocked");
    }

    private void returnToProfile() {
        navigate("profile");
    }

    /**
     * Fetches the blocked-members list as one JSON object for the caller to render.
     */
    private JSONObject loadBlocked() throws IOException, JSONException {
        return api.get("/blocks");
    }

    /**
     * Sends DELETE with no body to the same per-member path that blocking posts to, so the HTTP
     * method alone decides between block and unblock.
     */
    private JSONObject unblockRequest(JSONObject member) throws IOException, JSONException {
        return api.request("/users/" + member.optLong("id") + "/block", "DELETE", null);
    }

    /**
     * The response is not read. Pages are invalidated first, and then the blocked list is
     * reopened.
     */
    private void onMemberUnblocked(JSONObject response) {
        invalidatePages();
        blocked();
    }

    /**
     * Hands the DELETE to async as the request and the refresh as its completion, so
     * onMemberUnblocked receives the unblock response.
     */
    private void requestUnblock(JSONObject member) {
        async(() -> unblockRequest(member), response -> onMemberUnblocked(response));
    }

    /**
     * Reads the "users" array (a missing array throws JSONException) and shows a placeholder line
     * only when it is empty. Each row gets an avatar with the first letter of full_name, e.g.
     * "Ana" gives "A", or "?" when the name is empty. An Unblock item follows, bound to that row's
     * own user object.
     */
    private void fillBlockedList(LinearLayout box, JSONObject data) throws JSONException {
        JSONArray blocked = data.getJSONArray("users");
        if (blocked.length() == 0) box.addView(text("No blocked accounts.", 16, muted));
        for (int i=0;i<blocked.length();i++) {
            JSONObject user = blocked.getJSONObject(i); ViewGroup row = row(); TextView avatar = text(str(user, "full_name").isEmpty()?"?":str(user, "full_name").substring(0,1), 18, Color.WHITE); avatar.setGravity(Gravity.CENTER); avatar.setBackground(bg(pink, 24)); row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44))); row.addView(text(str(user, "full_name")+"\n"+chatDate(str(user, "created_at")), 13, ink), new LinearLayout.LayoutParams(0, -2, 1)); box.addView(row); item(box, "Unblock", "", () -> requestUnblock(user));
        }
    }

    /**
     * Wraps bootData so it can be passed as a method reference to async.
     */
    private JSONObject loadBootData() throws Exception { return bootData(); }

    /**
     * Finishes booting only if the session that started the fetch is still api.token, so a reply
     * that arrives after sign-out is ignored.
     */
    private void onBootDataLoaded(String session, JSONObject data) throws JSONException { if (session.equals(api.token)) finishBoot(data); }

    /**
     * Runs on the UI thread with cached data, or with null when there is none. With null it
     * fetches fresh data and finishes from that. With cached data it shows it at once and then
     * starts a background refresh for the same session. Errors from that path go to error().
     */
    private void onBootDataCallback(String session, JSONObject data) {
        if (isFinishing() || !session.equals(api.token)) return;
        if (data == null) async(this::loadBootData, value -> onBootDataLoaded(session, value));
        else {
            try { finishBoot(data); refreshBootInBackground(session); }
            catch (Exception error) { error(error); }
        }
    }

    /**
     * Reads one offline_boot record stored under user "0", which is shared by every account, and
     * expects an envelope with a session tag and a data object.
     */
    private void loadOfflineBoot(String session) {
        JSONObject data = null;
        try {
            // Any failure here, from the store, a JSON parse or a missing key, leaves data null,
            // so the callback falls back to a network fetch.
            String stored = store.execute(obj("user", "0", "key", "offline_boot", "action", "get")).optString("value", "");
            if (!stored.isEmpty() && !stored.equals("null")) {
                JSONObject envelope = new JSONObject(stored);
                // Cached boot data is only used when it belongs to the current session.
                if (session.equals(api.token) && tokenTag(session).equals(envelope.optString("session")))
                    data = envelope.getJSONObject("data");
            }
        } catch (Exception ignored) {}
        // Copies the value into an effectively final local, because the lambda below has to
        // capture it.
        JSONObject cached = data;
        runOnUiThread(() -> onBootDataCallback(session, cached));
    }

    /**
     * The peer always comes from the current peerId; only the video flag is read from the clicked
     * call entry.
     */
    private void onVideoCallClick(JSONObject call, View value) { calls.start(peerId, call.optBoolean("_video")); }

    private void onVoicePlayClick(JSONObject voice) { voiceNotes.play(voice.optLong("id")); }

    private boolean onBubbleLongClick(JSONObject message, View value) { messageOptions(message); return true; }

    private void onAttachmentClick(JSONObject attachment, String attachmentName) { downloadChatAttachment(attachment.optLong("id"), attachmentName); }

    private void onMessageOptionsClick(JSONObject message) { messageOptions(message); }

    private boolean onMessageLongClick(JSONObject message, View value) { messageOptions(message); return true; }

    /**
     * Adapts a Runnable to a handler that also receives a View; the view is ignored.
     */
    private static void runButtonAction(Runnable task, View value) { task.run(); }

    /**
     * The scope is taken from the chosen option's label: a label ending in "everyone" sends
     * "everyone", and any other label sends "me". The call is addressed by its _call_id field.
     */
    private JSONObject deleteCallHistory(JSONObject call, String[] options, int which) throws IOException, JSONException { return api.request("/calls/"+call.optString("_call_id")+"/history", "DELETE", obj("scope", options[which].endsWith("everyone") ? "everyone" : "me")); }

    /**
     * Zeroing lastCallRefresh before syncChat(true) clears the stored refresh time, so the chat
     * sync runs without the time of the last call refresh.
     */
    private void onCallHistoryDeleted(JSONObject response) { lastCallRefresh=0; syncChat(true); }

    private void onCallDeleteChoice(JSONObject call, String[] options, int which, DialogInterface dialog, int button) { async(() -> deleteCallHistory(call, options, which), this::onCallHistoryDeleted); }

    /**
     * A second dialog confirms the option picked in the first. The index captured from the first
     * dialog, not the confirm button's index, decides the scope.
     */
    private void confirmCallDelete(String[] options, JSONObject call, DialogInterface dialog, int which) {
        new NativeAlertDialogBuilder(this).setTitle(options[which]+"?").setNegativeButton("Cancel", null)
            .setPositiveButton("Delete", (d,i)->onCallDeleteChoice(call, options, which, d, i)).show();
    }

    private void openProfileFromHistory() { navigate("profile"); }

    private JSONObject fetchCallHistory() throws IOException, JSONException { return api.get("/calls/history?limit=100"); }

    /**
     * Each entry shows the name, then "direction · mode · state" and the date, followed by a
     * divider.
     */
    private void fillCallHistory(LinearLayout box, JSONObject data) throws JSONException {
        JSONArray history = data.getJSONArray("calls");
        if (history.length()==0) box.addView(text("No calls yet.", 15, muted));
        for (int i=0;i<history.length();i++) { JSONObject call = history.getJSONObject(i); box.addView(text(str(call, "full_name"), 16, ink)); box.addView(text(str(call, "direction")+" · "+str(call, "mode")+" · "+str(call, "state")+"\n"+chatDate(str(call, "created_at")), 12, muted)); divider(box); }
    }

    /**
     * Ignored if another change started meanwhile or the activity is closing. Otherwise it clears
     * the image cache, pages, the photo loader and the fingerprint so the lists are rebuilt, then
     * reloads sent requests.
     */
    private void onRequestChanged(int requested, boolean blocking) { if(requested!=revision||isFinishing()) return; images.clear(); invalidatePages(); if(photoLoader!=null) photoLoader.clear(); listFingerprint=""; toast(blocking?"Member blocked":"Request cancelled"); sentRequests(); }

    /**
     * Re-enables both buttons so the user can try again, but only while the revision still
     * matches.
     */
    private void onRequestChangeError(int requested, TextView cancel, TextView block, Exception error) { if(requested!=revision||isFinishing()) return; cancel.setEnabled(true); block.setEnabled(true); error(error); }

    // Runs on a worker thread: blocks the member or cancels the sent request, then reports back on the UI thread.
    private void sendRequestChange(JSONObject member, boolean blocking, int requested, TextView cancel, TextView block) {
        try {
            long id = member.optLong("id");
            // The same member id goes into the block path or the request-cancel path, both as a
            // POST with an empty body.
            api.request(blocking ? "/users/"+id+"/block" : "/community/requests/"+id+"/cancel", "POST", obj());
            runOnUiThread(() -> onRequestChanged(requested, blocking));
        } catch (Exception error) {
            // The exception is passed to the UI thread, where the button state and error display
            // are handled.
            runOnUiThread(() -> onRequestChangeError(requested, cancel, block, error));
        }
    }

    private JSONObject fetchStarters(long member) throws IOException, JSONException { return api.get("/experience/member/"+member); }

    /**
     * Puts the caret after the new text so the user can keep typing.
     */
    private void replaceDraft(String[] items, int which, DialogInterface dialog, int button) { composer.setText(items[which]); composer.setSelection(composer.length()); }

    /**
     * Does nothing if the user has moved to another chat or the composer is gone. An empty
     * composer takes the question straight away, and a non-empty one needs confirmation first.
     */
    private void onStarterChosen(long member, String[] items, DialogInterface dialog, int which) {
        if(peerId!=member||composer==null) return;
        if(composer.length()==0) { composer.setText(items[which]); composer.setSelection(composer.length()); return; }
        new NativeAlertDialogBuilder(this).setTitle("Replace your draft?").setMessage("Your current text will be replaced with this question.")
            .setPositiveButton("Replace", (d,i)->replaceDraft(items, which, d, i))
            .setNegativeButton("Keep draft", null).show();
    }
    /**
     * A missing or empty starters array shows a fixed tip as a toast instead of a dialog.
     * Otherwise the JSON array is copied into a String[] because setItems takes an array.
     */
    private void showStarters(long member, JSONObject data) {
        JSONArray starters = data.optJSONArray("starters"); if (starters==null||starters.length()==0) { toast("Ask about their favourite weekend plans."); return; }
        String[] items = new String[starters.length()]; for (int i=0;i<items.length;i++) items[i]=starters.optString(i);
        new NativeAlertDialogBuilder(this).setTitle("Start a conversation").setItems(items, (d,i)->onStarterChosen(member, items, d, i)).setNegativeButton("Cancel", null).show();
    }

    // Best effort: a failed request keeps the locally saved language.
    private void saveLanguageRemote(String locale) {
        try { api.request("/international/language", "PUT", obj("locale", locale)); } catch (Exception ignored) {}
    }

    /**
     * Steps run in order: save the locale on the device, set the skip flag, close the dialog,
     * redraw settings, refresh the notification job, then push the locale to the server on
     * api.work.
     */
    private void onLanguageChosen(String[] languages,DialogInterface dialog,int which){String locale=languages[which];NativeLanguage.save(this,locale);skipSharedLanguagePull=true;dialog.dismiss();settings();NotificationJob.refresh(this);api.work.execute(()->saveLanguageRemote(locale));}

    private JSONObject signOutAllRequest() throws IOException, JSONException { return api.request("/auth/logout-all","POST",obj()); }

    private void onSignOutAllDone(JSONObject data) { logout(); }

    /**
     * On success every session is signed out on the server, and then this device logs out too.
     */
    private void onSignOutAllConfirm(DialogInterface dialog, int which) { async(this::signOutAllRequest, this::onSignOutAllDone); }

    /**
     * Unmatching posts to the request reject path, using the match id.
     */
    private JSONObject unmatchRequest(long matchId) throws IOException, JSONException { return api.request("/community/requests/"+matchId+"/reject","POST", obj()); }

    /**
     * The refresh callback comes from the caller; from the details screen it reopens the same
     * member.
     */
    private void onUnmatchDone(Runnable refresh, JSONObject data) { invalidatePages(); listFingerprint=""; toast("Match removed"); refresh.run(); }

    private void onUnmatchConfirm(long matchId, Runnable refresh, DialogInterface dialog, int button) { async(() -> unmatchRequest(matchId), data -> onUnmatchDone(refresh, data)); }

    /**
     * Trims spaces and removes all trailing slashes, so a value ending in "//" loses both. An
     * invalid value keeps the dialog open and shows an error. Only a changed origin is saved to
     * the "native" preferences and forces a logout; an unchanged one just closes the dialog.
     */
    private void onConnectionSave(EditText input, AlertDialog dialog, View button) {
        String next = input.getText().toString().trim().replaceAll("/+$", "");
        if (!NativeApi.validOrigin(next)) { input.setError("Use HTTPS, or a local emulator address, without a path"); return; }
        if (!next.equals(origin)) { origin = next; api.origin = next; getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", next).apply(); logout(); }
        dialog.dismiss();
    }

    /**
     * The positive button's listener is replaced after the dialog is shown, so a click no longer
     * closes it automatically and only onConnectionSave decides when to dismiss it.
     */
    private void onConnectionShow(AlertDialog dialog, EditText input, DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onConnectionSave(input, dialog, v)); }

    private JSONObject blockRequest(long id) throws IOException, JSONException { return api.request("/users/"+id+"/block","POST",obj()); }

    /**
     * Clears the cached images, pages and photo loader before going back to messages.
     */
    private void onBlockDone(JSONObject data) {
        images.clear(); invalidatePages(); if(photoLoader!=null) photoLoader.clear(); navigate("messages");
    }

    private void onBlockConfirm(long id, DialogInterface dialog, int which) { async(()->blockRequest(id), this::onBlockDone); }

    /**
     * The report fields are read when the request runs, not when the dialog is built.
     */
    private JSONObject reportRequest(long id, EditText reason, EditText details) throws IOException, JSONException {
        return api.request("/users/"+id+"/report","POST",obj("reason",reason.getText().toString(),"details",details.getText().toString()));
    }

    private void onReportDone(JSONObject data) { toast("Report submitted"); }

    private void onReportConfirm(long id, EditText reason, EditText details, DialogInterface dialog, int which) { async(()->reportRequest(id, reason, details), this::onReportDone); }

    // Options: 0 blocks, 2 deletes the chat, anything else opens the report form.
    private void onConversationOption(long id, String name, DialogInterface dialog, int which) {
        if (which == 2) { deleteConversation(id, name); return; }
        AlertDialog.Builder builder;
        if (which == 0) {
            builder = new NativeAlertDialogBuilder(this).setTitle("Block "+name+"?").setNegativeButton("Cancel", null)
                .setPositiveButton("Block", (d,i)->onBlockConfirm(id, d, i));
        } else {
            // The report form has a one-line reason field and a details field, each with its own
            // input type value.
            LinearLayout layout = column();
            EditText reason = field(layout, "Report reason", "", InputType.TYPE_CLASS_TEXT);
            EditText details = field(layout, "Details", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            builder = new NativeAlertDialogBuilder(this).setTitle("Report "+name).setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Submit report", (d,i)->onReportConfirm(id, reason, details, d, i));
        }
        // Shows either the block confirmation or the report form, whichever the branch above
        // built.
        builder.show();
    }

    // Deletes the conversation on the server, then removes its local messages, media, draft and list cache.
    private JSONObject deleteConversationRequest(long peer, long owner) throws Exception {
        // The server delete runs first; if it throws, none of the local records below are touched.
        JSONObject response=api.request("/chat/conversations/delete","POST",obj("peer_ids",new JSONArray().put(peer)));
        JSONObject chat=store.execute(obj("user",String.valueOf(owner),"key","chat_"+peer,"action","get"));
        // The messages array may be missing, and the loop guard treats that as having no messages.
        JSONArray local=ChatSnapshot.parse(chat.optString("value")).optJSONArray("messages");
        // Removes the stored media of each local message by its message id.
        for(int i=0;local!=null&&i<local.length();i++)removeMessageMedia(owner,local.getJSONObject(i).optLong("id"));
        // Removes the chat history, the draft and the cached conversation list, all under the
        // owner's user key.
        for(String key:new String[]{"chat_"+peer,"draft_"+peer,"conversations"})store.execute(obj("user",String.valueOf(owner),"key",key,"action","remove"));
        return response;
    }

    /**
     * Clears the pages and the open chat state (peer, composer, call list) before returning to the
     * message list.
     */
    private void onConversationDeleted(JSONObject response) { pages.clear();peerId=0;composer=null;chatCalls=new JSONArray();navigate("messages");NotificationJob.refresh(this);toast("Chat deleted from your account"); }

    /**
     * Reads the signed-in user id on the UI thread before async starts, so the worker uses the id
     * as it was at confirm time.
     */
    private void onDeleteConfirm(long peer, DialogInterface dialog, int which) { long owner = me.optLong("id"); async(() -> deleteConversationRequest(peer, owner), this::onConversationDeleted); }

    private void onAccountDeleted(AlertDialog dialog) { if (isFinishing()) return; dialog.dismiss(); purgeDeletedAccountLocally(); }

    private void onAccountDeleteError(AlertDialog dialog, Exception error) { if (isFinishing()) return; Button delete=dialog.getButton(DialogInterface.BUTTON_POSITIVE); delete.setEnabled(true); error(error); }

    /**
     * Runs on api.work. Both the success and error outcomes return to the UI thread, where a
     * closing activity is skipped.
     */
    private void submitAccountDeletion(String email, String password, AlertDialog dialog) {
        try {
            api.request("/me/account", "DELETE", obj("confirm_email", email, "current_password", password));
            runOnUiThread(() -> onAccountDeleted(dialog));
        } catch (Exception error) {
            runOnUiThread(() -> onAccountDeleteError(dialog, error));
        }
    }

    private void onDeleteAccountClick(EditText confirmEmail, EditText currentPassword, AlertDialog dialog, View button) {
        String email = confirmEmail.getText().toString().trim(), password = currentPassword.getText().toString();
        // The email must match the account's email, ignoring case; the password is checked as
        // typed, without trimming.
        if (!email.equalsIgnoreCase(str(me, "email"))) { confirmEmail.setError("Enter the email shown on your account"); return; }
        if (password.isEmpty()) { currentPassword.setError("Enter your current password"); currentPassword.requestFocus(); return; }
        // Disabled so the deletion cannot be sent twice; onAccountDeleteError turns the button
        // back on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        api.work.execute(() -> submitAccountDeletion(email, password, dialog));
    }

    /**
     * Same pattern as the connection dialog: the delete button keeps the dialog open until the
     * checks pass.
     */
    private void onDeleteAccountShow(AlertDialog dialog, EditText confirmEmail, EditText currentPassword, DialogInterface shown) { Button delete=dialog.getButton(AlertDialog.BUTTON_POSITIVE); delete.setOnClickListener(v -> onDeleteAccountClick(confirmEmail, currentPassword, dialog, v)); }

    private void openCurrentTab() { navigate(tab); }

    /**
     * Makes three GET requests one after another and bundles them under details, gallery and
     * context, the keys fillDetails reads.
     */
    private JSONObject fetchDetails(long target) throws IOException, JSONException { JSONObject details=obj("details",api.get("/members/"+target),"gallery",api.get("/gallery/"+target),"context",api.get("/experience/member/"+target)); return details; }

    private void onOpenChatClick(long target, JSONObject member) { openChat(target, str(member, "full_name")); }

    private void onDetailsRetry(long target) { details(target); }

    /**
     * After unmatching, the refresh reopens this member's details.
     */
    private void onUnmatchClick(long target, JSONObject member) { confirmUnmatch(target, str(member, "full_name"), () -> onDetailsRetry(target)); }

    private JSONObject acceptRequest(long requestId) throws IOException, JSONException { return api.request("/community/requests/"+requestId+"/accept", "POST", obj()); }

    private void onAcceptDone(JSONObject data) { invalidatePages(); listFingerprint = ""; toast("Match request accepted"); navigate("likes"); }

    private void onAcceptClick(long requestId) { async(() -> acceptRequest(requestId), this::onAcceptDone); }

    private JSONObject likeRequest(long target) throws IOException, JSONException { return api.request("/mobile/swipe/"+target,"POST",obj("action","like")); }

    /**
     * The response's matched flag chooses the toast, then the details are reloaded to show the new
     * state.
     */
    private void onLikeDone(long target, JSONObject response) { invalidatePages(); toast(response.optBoolean("matched") ? "It\u2019s a match!" : "Like sent"); details(target); }

    private void onLikeClick(long target) { async(() -> likeRequest(target), response -> onLikeDone(target, response)); }

    private void onSafetyClick(long target, JSONObject member) { safety(target, str(member, "full_name")); }

    /**
     * Every gallery photo gets a full-width 380dp view and is loaded by its id. Profile fields are
     * shown only when not empty, with underscores turned into spaces, e.g. "height_cm" becomes
     * "height cm". The action depends on state: matched shows Message and Unmatch, received shows
     * Accept, not yet sent shows Like, and sent shows none. Report or block is always added.
     */
    private void fillDetails(LinearLayout root, long target, JSONObject data) throws JSONException { JSONObject detailsData=data.getJSONObject("details"); JSONObject user=detailsData.getJSONObject("member"), profile=detailsData.optJSONObject("profile"); JSONArray photos=data.getJSONObject("gallery").getJSONArray("photos"); for(int i=0;i<photos.length();i++){ ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(image,new LinearLayout.LayoutParams(-1,dp(380))); image(image,photos.getJSONObject(i).getLong("id")); } root.addView(title(str(user,"full_name")+" "+str(user,"age"))); root.addView(text(str(user,"city"),15,muted)); root.addView(text(str(user,"bio"),16,ink)); for(String key:new String[]{"relationship_goal","hobbies","languages","occupation","education","height_cm","personality","smoking","drinking","pets","children"}) if(!str(profile,key).isEmpty()){root.addView(text(key.replace('_',' '),12,muted));root.addView(text(str(profile,key),16,ink));divider(root);} JSONArray prompts=data.getJSONObject("context").optJSONArray("prompts"); for(int i=0;prompts!=null&&i<prompts.length();i++){JSONObject prompt=prompts.getJSONObject(i); root.addView(text(str(prompt,"question"),13,muted));root.addView(text(str(prompt,"answer"),18,ink));} if(user.optBoolean("matched")){root.addView(primary("Send a message",()->onOpenChatClick(target,user)));root.addView(button("Unmatch",()->onUnmatchClick(target,user)));} else if(user.optBoolean("received")) root.addView(primary("\u2665 Accept match request",()->onAcceptClick(target))); else if(!user.optBoolean("sent")) root.addView(primary("Like "+str(user,"full_name"),()->onLikeClick(target))); root.addView(button("Report or block",()->onSafetyClick(target,user))); }

    private JSONObject fetchDiscover() throws IOException, JSONException {
        JSONObject data=api.get("/mobile/discover?limit=100");return data;
    }
    /**
     * A missing profiles array becomes an empty deck before the card is drawn.
     */
    private void onDiscoverLoaded(JSONObject result) { offlineMode = result.optBoolean("_offline"); deck = result.optJSONArray("profiles"); if (deck == null) deck = new JSONArray(); drawCard(); status(!offlineMode); }

    /**
     * Gets the file through offlineBytes under the key "file_" plus the message id, then
     * Base64-encodes it with NO_WRAP so the bytes fit in the JSONObject that load expects.
     */
    private JSONObject fetchAttachmentBytes(long messageId) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException { byte[] downloaded=offlineBytes("/experience/messages/"+messageId+"/file","file_"+messageId); JSONObject payload=obj("bytes",Base64.encodeToString(downloaded,Base64.NO_WRAP)); return payload; }

    /**
     * Decodes with the same NO_WRAP flag, turning the bytes back as they were before they are
     * opened.
     */
    private void onAttachmentBytes(String filename, JSONObject data) throws JSONException { SavedMedia.open(this,Base64.decode(data.getString("bytes"),Base64.NO_WRAP),filename); }

    // Option 0 opens the attachment; any other option exports it.
    private void onAttachmentChoice(long messageId, String filename, DialogInterface dialog, int which) { if (which == 0) load(() -> fetchAttachmentBytes(messageId), data -> onAttachmentBytes(filename, data)); else exportChatAttachment(messageId, filename); }

    /**
     * Opens the details screen for the card's member id.
     */
    private void onCardClick(JSONObject card) { details(card.optLong("id")); }

    /**
     * Gets the same member experience data that fetchStarters and fetchDetails use, taking the id
     * from the card.
     */
    private JSONObject fetchCardContext(JSONObject card) throws IOException, JSONException { return api.get("/experience/member/"+card.optLong("id")); }

    /**
     * Adds a verified badge, then one pill joining the relationship goal with at most two shared
     * interests using " · ". For example, goal "Long-term" with interests Hiking, Jazz, Chess
     * gives "Long-term · Hiking · Jazz". With an empty goal the separator is skipped before the
     * first interest, and when there is nothing to show no pill is added.
     */
    private void drawCardBadges(LinearLayout card, JSONObject profile) {
        if (profile.optBoolean("photo_verified")) { TextView v = text("✓ Photo verified", 12, 0xff64f0be); v.setTypeface(null, Typeface.BOLD); card.addView(v); }
        String headline = profile.optString("relationship_goal", ""); JSONArray interests = profile.optJSONArray("shared_interests"); StringBuilder notes = new StringBuilder(headline);
        // The null check sits in the loop condition, so a missing shared_interests array simply
        // yields no iterations.
        for (int i = 0; interests != null && i < Math.min(2, interests.length()); i++) { if (notes.length() > 0) notes.append(" · "); notes.append(interests.optString(i)); }
        if (notes.length() > 0) { TextView v = text(notes.toString(), 12, Color.WHITE); v.setPadding(dp(10), dp(7), dp(10), dp(7)); v.setBackground(bg(0x55362845, 12)); v.setMaxLines(2); card.addView(v); }
    }
    private JSONObject rewindRequest() throws IOException, JSONException { return api.request("/mobile/rewind", "POST", obj()); }
    /**
     * Clears every cached page before returning to discover and ignores the response body.
     */
    private void rewindDone(JSONObject result) { pages.clear(); navigate("discover"); }
    
    // Card action 0 rewinds the last swipe; 1 passes, 2 super-likes, anything else likes.
    private void cardAction(int action, JSONObject p) {
        // Returns right after starting the rewind, so a rewind never also records a swipe.
        if (action == 0) { async(() -> { return rewindRequest(); }, (JSONObject r) -> rewindDone(r)); return; }
        swipe(p, action == 1 ? "pass" : action == 2 ? "superlike" : "like");
    }
    
    private void drawCardFilters() { filters(); }
    private void drawCardBack() { navigate("discover"); }
    private JSONObject loadGallery(JSONObject profile) throws IOException, JSONException { return api.get("/gallery/" + profile.optLong("id")); }
    /**
     * photos is a one-element array used as a mutable holder shared with the caller; a response
     * without "photos" stores an empty array, so renderPhoto never receives null.
     */
    private void showGallery(JSONArray[] photos, ImageView photo, LinearLayout dots, JSONObject result) {
        if ((photos[0] = result.optJSONArray("photos")) == null) photos[0] = new JSONArray();
        renderPhoto(photo, dots, photos[0]);
    }
    
    private void backToProfile() { navigate("profile"); }
    private JSONObject loadProfileCatalog() throws IOException, JSONException { return api.get("/match-preferences/catalog"); }
    
    // Runs the box's optional tag action, then writes the checked labels back into the hidden field.
    private static void syncCheckedLabels(CheckBox box, List list, EditText field, CompoundButton button, boolean checked) {
        if (box.getTag() instanceof Runnable) ((Runnable) box.getTag()).run();
        StringBuilder labels = new StringBuilder();
        for (CheckBox other : (List<CheckBox>) list) { if (other.isChecked()) { if (labels.length() > 0) labels.append(", "); labels.append(other.getTag()); } }
        field.setText(labels.toString());
    }
    
    // Replaces the free-text hobbies/languages fields with multi-select pickers.
    private void buildInterestPickers(Map<String, EditText> fields, LinearLayout s, JSONObject catalog) {
        // The "hobbies" key is shown as "Interests" and filled from the catalog's "interests"
        // array; "languages" uses "languages" for both.
        String[] keys = {"hobbies", "languages"};
        for (int i = 0; i < 2; i++) {
            String k = keys[i]; EditText field = fields.get(k);
            if (field == null) continue;
            // Hides the view just before the field (its label) and the field itself; the field
            // stays in the layout so saveProfile still reads its text.
            int index = s.indexOfChild(field); if (index > 0) s.getChildAt(index - 1).setVisibility(View.GONE); field.setVisibility(View.GONE);
            // Seeds the picker from the field's current comma text, trimmed and without blanks, so
            // " a, ,b" becomes ["a","b"].
            JSONArray chosen = new JSONArray(); for (String part : field.getText().toString().split(",")) if (!part.trim().isEmpty()) chosen.put(part.trim());
            // The picker is inserted at the field's old index, pushing the hidden field down one
            // place.
            LinearLayout holder = column(); s.addView(holder, index);
            List<CheckBox> list = CompactMultiSelect.add(this, holder, k.equals("hobbies") ? "Interests" : "Languages", catalog.optJSONArray(k.equals("hobbies") ? "interests" : "languages"), chosen);
            // Each listener captures this iteration's field and list, so hobbies and languages
            // write to separate fields.
            for (CheckBox box : list) box.setOnCheckedChangeListener((button, checked) -> syncCheckedLabels(box, list, field, button, checked));
        }
    }
    
    /**
     * Sends the user fields first and the extended profile second; if the first request throws,
     * the second is never sent. Returns an empty object because profileSaved ignores the result.
     */
    private JSONObject saveProfileRequests(JSONObject user, JSONObject profile) throws IOException, JSONException { api.request("/me", "PATCH", user); api.request("/me/extended", "PUT", profile); return obj(); }
    /**
     * Forgets only the cached profile page, so the next visit reloads it.
     */
    private void profileSaved(JSONObject result) { pages.forget("page_profile"); toast("Profile saved on app and website"); navigate("profile"); }
    
    private void saveProfile(Map<String, EditText> fields, Map<String, EditText> ex) {
        JSONObject user = obj(), profile;
        // Parses a copy of extended, so the loaded profile is unchanged if the save is abandoned.
        // An empty height_cm becomes JSON null; non-numeric text makes Integer.valueOf throw. Any
        // exception here shows the height message and sends nothing.
        try { profile = new JSONObject(extended.toString()); for (String k : fields.keySet()) user.put(k, fields.get(k).getText().toString().trim()); for (String k : ex.keySet()) { String v = ex.get(k).getText().toString().trim(); profile.put(k, k.equals("height_cm") ? (v.isEmpty() ? JSONObject.NULL : Integer.valueOf(v)) : v); }
        } catch (Exception e) { toast("Enter a valid height"); return; }
        async(() -> saveProfileRequests(user, profile), (JSONObject result) -> profileSaved(result));
    }
    
    // Moves the minimized video view with the finger; a tap without dragging restores the call.
    private boolean miniDragTouch(NativeCalls.State callState, View miniDisplay, MotionEvent ev) {
        // Always returns true, so the view keeps receiving the rest of the gesture.
        int action = ev.getActionMasked();
        // Records the raw finger position and the view's current left/top as the origin for the
        // drag.
        if (action == MotionEvent.ACTION_DOWN) { callState.miniTouchX = ev.getRawX(); callState.miniTouchY = ev.getRawY(); callState.miniStartX = miniDisplay.getLeft(); callState.miniStartY = miniDisplay.getTop(); callState.miniDragging = false; return true; }
        // Movement counts as a drag only after it exceeds the touch slop. The new position is
        // clamped into the host: with a 1080-wide host, a 300-wide view, start left 700 and dx
        // 500, x becomes min(780, 1200) = 780. Top-left gravity makes the margins absolute
        // offsets.
        if (action == MotionEvent.ACTION_MOVE) { float dx = ev.getRawX() - callState.miniTouchX, dy = ev.getRawY() - callState.miniTouchY; int slop = ViewConfiguration.get(this).getScaledTouchSlop(); if (!callState.miniDragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) callState.miniDragging = true; if (callState.miniDragging && callOverlayHost != null) { int nextX = Math.max(0, Math.min(Math.max(0, callOverlayHost.getWidth() - miniDisplay.getWidth()), Math.round(callState.miniStartX + dx))), nextY = Math.max(0, Math.min(Math.max(0, callOverlayHost.getHeight() - miniDisplay.getHeight()), Math.round(callState.miniStartY + dy))); FrameLayout.LayoutParams movedLayout = (FrameLayout.LayoutParams) miniDisplay.getLayoutParams(); movedLayout.gravity = Gravity.TOP | Gravity.LEFT; movedLayout.leftMargin = nextX; movedLayout.topMargin = nextY; movedLayout.rightMargin = 0; movedLayout.bottomMargin = 0; miniDisplay.setLayoutParams(movedLayout); } return true; }
        // Only a release that never became a drag restores the call.
        if (action == MotionEvent.ACTION_UP) { if (!callState.miniDragging && calls != null) calls.restore(); return true; }
        return true;
    }
    
    private void exploreGoalChosen(String goal) { exploreGoal(goal); }
    
    /**
     * Loads up to 100 discovery profiles, then fetches each member's full profile to compare
     * relationship_goal exactly with goal. This makes one extra request per profile and keeps the
     * discovery order.
     */
    private JSONObject fetchGoalProfiles(String goal) throws IOException, JSONException {
        JSONArray profiles = api.get("/mobile/discover?limit=100").getJSONArray("profiles"); JSONArray matching = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.getJSONObject(i); if (goal.equals(api.get("/members/" + profile.optLong("id")).optJSONObject("profile").optString("relationship_goal"))) matching.put(profile); }
        return obj("profiles", matching);
    }
    
    private void showGoalProfiles(LinearLayout s, JSONObject result) throws JSONException {
        // Removes every child except the first, so the header at index 0 survives; with only one
        // child, nothing is removed.
        s.removeViews(1, s.getChildCount() - 1); JSONArray profiles = result.getJSONArray("profiles");
        if (profiles.length() == 0) s.addView(text("No matching profiles in your discovery results yet.", 16, muted));
        for (int i = 0; i < profiles.length(); i++) person(s, profiles.getJSONObject(i), false);
        status(true);
    }
    
    /**
     * These boot fetches wrap any failure in CompletionException, so they can run inside lambdas
     * that may not throw checked exceptions.
     */
    private JSONObject fetchBootUser() { try { return api.get("/me").getJSONObject("user"); } catch (Exception e) { throw new CompletionException(e); } }
    private JSONObject fetchBootExtended() { try { return api.get("/me/extended").getJSONObject("profile"); } catch (Exception e) { throw new CompletionException(e); } }
    private JSONObject fetchBootPrivacy() { try { return api.get("/privacy"); } catch (Exception e) { throw new CompletionException(e); } }
    
    private void leaveFilters() { navigate(tab); }
    /**
     * Gathers three responses into one object keyed catalog, prefs and privacy, the shape
     * buildFilters reads.
     */
    private JSONObject fetchFilterData() throws IOException, JSONException { return obj("catalog", api.get("/match-preferences/catalog"), "prefs", api.get("/match-preferences").getJSONObject("preferences"), "privacy", api.get("/privacy")); }
    private void filtersLocation() { location(); }
    /**
     * Saves privacy before preferences and returns only the preferences response.
     */
    private JSONObject savePrivacyAndPrefs(JSONObject privacy, JSONObject prefs) throws IOException, JSONException { api.request("/privacy", "POST", privacy); return api.request("/match-preferences", "PUT", prefs); }
    /**
     * Clears all cached pages, since saved preferences can change any listing.
     */
    private void filtersSaved(JSONObject result) { pages.clear(); toast("Preferences saved"); navigate(tab); }
    
    private void submitFilters(EditText minAge, EditText maxAge, EditText minHeight, EditText maxHeight, JSONObject p, Switch limitDistance, EditText distance, Spinner ownFamilyPlans, Map<String, List<CheckBox>> multi, Map<String, Spinner> modes, JSONObject privacy, Switch discoverable, Switch online, Switch seen, Switch receipts, Switch distanceShow) {
        // Blank heights become 0, meaning no limit, and skip the range check. Distance falls back
        // to 50 when the limit is off. For example, min age 25 with max age 20, or a height of 90,
        // throws into the catch below, and so does any non-numeric text.
        try { int min = Integer.parseInt(minAge.getText().toString()), max = Integer.parseInt(maxAge.getText().toString()), minCm = minHeight.getText().length() == 0 ? 0 : Integer.parseInt(minHeight.getText().toString()), maxCm = maxHeight.getText().length() == 0 ? 0 : Integer.parseInt(maxHeight.getText().toString()), km = limitDistance.isChecked() ? Integer.parseInt(distance.getText().toString()) : 50; if (min < 18 || max > 100 || min > max || km < 1 || km > 20000 || (minCm > 0 && (minCm < 100 || minCm > 250)) || (maxCm > 0 && (maxCm < 100 || maxCm > 250)) || minCm > 0 && maxCm > 0 && minCm > maxCm) throw new Exception();
        // Starts from a copy of the loaded prefs, so keys the form does not edit are sent back
        // unchanged. Zero heights and an unlimited distance go as JSON null, and family-plan
        // position 0 ("Not specified") goes as "". Gender and age modes are always forced to
        // required.
        JSONObject body = new JSONObject(p.toString()); body.put("min_age", min).put("max_age", max).put("min_height", minCm == 0 ? JSONObject.NULL : minCm).put("max_height", maxCm == 0 ? JSONObject.NULL : maxCm).put("max_distance_km", limitDistance.isChecked() ? km : JSONObject.NULL).put("own_family_plan", ownFamilyPlans.getSelectedItemPosition() == 0 ? "" : selectedValue(ownFamilyPlans)); JSONObject modeBody = body.optJSONObject("modes"); if (modeBody == null) modeBody = new JSONObject(); modeBody.put("genders", "required").put("age", "required");
        // Each box contributes its tag, or its text when it has no tag. Every key except genders
        // has an importance spinner registered by buildFilters; position 1 means required.
        for (String k : multi.keySet()) { JSONArray values = new JSONArray(); for (CheckBox box : multi.get(k)) if (box.isChecked()) values.put(box.getTag() == null ? box.getText().toString() : box.getTag().toString()); body.put(k, values); if (!k.equals("genders")) modeBody.put(k, modes.get(k).getSelectedItemPosition() == 1 ? "required" : "preferred"); }
        // Height and distance modes have no multi-select, so they are added after the loop.
        body.put("modes", modeBody.put("height", modes.get("height").getSelectedItemPosition() == 1 ? "required" : "preferred").put("distance", modes.get("distance").getSelectedItemPosition() == 1 ? "required" : "preferred"));
        // Copies the loaded privacy object, then overwrites its five switch values.
        JSONObject privacyBody = new JSONObject(privacy.toString()); privacyBody.put("discoverable", discoverable.isChecked()).put("show_online", online.isChecked()).put("show_last_seen", seen.isChecked()).put("read_receipts", receipts.isChecked()).put("show_distance", distanceShow.isChecked());
        // Any failure, including one while building the bodies, ends in the range message and
        // nothing is sent.
        async(() -> savePrivacyAndPrefs(privacyBody, body), (JSONObject result) -> filtersSaved(result)); } catch (Exception e) { toast("Use ages 18–100, height 100–250 cm, and distance 1–20,000 km."); }
    }
    
    private void buildFilters(LinearLayout s, JSONObject data) throws JSONException {
        JSONObject p = data.getJSONObject("prefs"), c = data.getJSONObject("catalog"), privacy = data.getJSONObject("privacy");
        Map<String, List<CheckBox>> multi = new LinkedHashMap<>(); Map<String, Spinner> modes = new LinkedHashMap<>();
        // A stored null age falls back to 18 for the minimum and 100 for the maximum.
        EditText minAge = field(s, "Minimum age", p.isNull("min_age") ? "18" : str(p, "min_age"), InputType.TYPE_CLASS_NUMBER), maxAge = field(s, "Maximum age", p.isNull("max_age") ? "100" : str(p, "max_age"), InputType.TYPE_CLASS_NUMBER);
        s.addView(text("Age is always required (18–100). Your opposite gender is selected by default and cannot be removed; you can add other genders.", 12, muted));
        EditText minHeight = field(s, "Minimum height (cm)", p.isNull("min_height") ? "" : str(p, "min_height"), InputType.TYPE_CLASS_NUMBER), maxHeight = field(s, "Maximum height (cm)", p.isNull("max_height") ? "" : str(p, "max_height"), InputType.TYPE_CLASS_NUMBER);
        // The limit switch starts on only when a maximum distance is stored; the distance field
        // still shows 50 otherwise.
        Switch limitDistance = toggle(s, "Limit distance", !p.isNull("max_distance_km")); EditText distance = field(s, "Maximum distance (km)", p.isNull("max_distance_km") ? "50" : str(p, "max_distance_km"), InputType.TYPE_CLASS_NUMBER);
        s.addView(button("Use / update my location", () -> filtersLocation()));
        // The default gender comes from me's gender, compared case-insensitively: "male" gives
        // "Female", "female" gives "Male", and anything else adds no default.
        String[] opts = new String[]{"genders", "marital_statuses", "goals", "countries", "languages", "interests", "smoking", "drinking", "family_plans"}; Set<String> defaultGender = new LinkedHashSet<>(); String oppositeGender = str(me, "gender").trim().toLowerCase(Locale.ROOT).equals("male") ? "Female" : str(me, "gender").trim().toLowerCase(Locale.ROOT).equals("female") ? "Male" : null; if (oppositeGender != null) defaultGender.add(oppositeGender);
        // Labels replace underscores with spaces, so "family_plans" becomes "family plans". Each
        // importance spinner preselects "Must match" only when the stored mode is "required".
        for (String k : opts) { String label = k.equals("genders") ? "Match genders" : k.replace('_', ' '); List<CheckBox> boxes = k.equals("genders") ? CompactMultiSelect.add(this, s, label, c.optJSONArray(k), p.optJSONArray(k), defaultGender) : CompactMultiSelect.add(this, s, label, c.optJSONArray(k), p.optJSONArray(k)); multi.put(k, boxes); if (!k.equals("genders")) modes.put(k, select(s, "Importance: " + label, new String[]{"Preferred — rank higher", "Must match"}, (p.optJSONObject("modes") != null ? p.optJSONObject("modes").optString(k, "preferred") : "preferred").equals("required") ? "Must match" : "Preferred — rank higher")); }
        JSONObject modeObject = p.optJSONObject("modes"); Spinner heightMode = select(s, "Importance: height range", new String[]{"Preferred — rank higher", "Must match"}, modeObject != null && modeObject.optString("height").equals("required") ? "Must match" : "Preferred — rank higher"); modes.put("height", heightMode); Spinner distanceMode = select(s, "Importance: distance range", new String[]{"Preferred — rank higher", "Must match"}, modeObject != null && modeObject.optString("distance").equals("required") ? "Must match" : "Preferred — rank higher"); modes.put("distance", distanceMode);
        // "Not specified" sits at position 0 and shifts the catalog values by one, matching the
        // position-0 check in submitFilters.
        String[] plans = new String[c.optJSONArray("family_plans").length() + 1]; plans[0] = "Not specified"; for (int i = 1; i < plans.length; i++) plans[i] = c.optJSONArray("family_plans").optString(i - 1);
        Spinner ownFamilyPlans = select(s, "Your family plans", plans, p.optString("own_family_plan", ""));
        // Each privacy toggle defaults to on when its key is missing.
        s.addView(title("Your privacy")); Switch discoverable = toggle(s, "Show me in discovery", privacy.optBoolean("discoverable", true)), online = toggle(s, "Show my online status", privacy.optBoolean("show_online", true)), seen = toggle(s, "Show my last seen", privacy.optBoolean("show_last_seen", true)), receipts = toggle(s, "Share read receipts", privacy.optBoolean("read_receipts", true)), distanceShow = toggle(s, "Show approximate distance", privacy.optBoolean("show_distance", true));
        // The lambda captures the widgets and reads their values only when the button is pressed.
        s.addView(primary("Save preferences", () -> submitFilters(minAge, maxAge, minHeight, maxHeight, p, limitDistance, distance, ownFamilyPlans, multi, modes, privacy, discoverable, online, seen, receipts, distanceShow)));
    }
    
    private void logoutAfterBoot() { logout(); }
    
    /**
     * Saves origin and token as a JSON string under key "session" for user "0"; failures are
     * ignored, so sign-in continues without a stored session.
     */
    private void storeSession(String token) { try { store.execute(obj("user", "0", "key", "session", "action", "set", "value", obj("origin", origin, "token", token).toString())); } catch (Exception ignored) {} }
    
    private void retryDeletedAccountPurge(long purgeUser, SharedPreferences prefs, boolean replaceScreen) { finishDeletedAccountPurge(purgeUser, prefs, replaceScreen); }
    
    // Retries every 3 seconds until the local stores were cleared.
    private void deletedAccountPurgeDone(boolean finished, long purgeUser, SharedPreferences prefs, boolean replaceScreen) {
        // Stops the retry chain once the activity is finishing.
        if (isFinishing()) return;
        if (!finished) { handler.postDelayed(() -> retryDeletedAccountPurge(purgeUser, prefs, replaceScreen), 3000); return; }
        // Clears the purge flag, takes active from the current window focus and shows login; the
        // deletion message appears only when replaceScreen is set.
        localDeletionPurge = false; active = hasWindowFocus(); showLogin(); if (replaceScreen) toast("Your account and local app data were deleted");
    }
    
    /**
     * Reports its result through runOnUiThread, so it can be called off the main thread.
     */
    private void purgeLocalData(long purgeUser, SharedPreferences prefs, boolean replaceScreen) {
        boolean cleared = false;
        try {
            // Holding the store lock keeps both clears and the media clear together against other
            // code synchronized on store.
            synchronized (store) {
                store.execute(obj("user", "0", "action", "clear"));
                if (purgeUser > 0) {
                    store.execute(obj("user", String.valueOf(purgeUser), "action", "clear"));
                    mediaStore.clear(purgeUser);
                }
                // Set only after every clear succeeded; any exception leaves it false and triggers
                // a retry.
                cleared = true;
            }
        } catch (Exception ignored) {}
        // The pending-purge markers are removed only after success. commit writes them
        // synchronously, so a failed purge stays recorded.
        if (cleared) prefs.edit().remove("deleted_account_purge_pending").remove("deleted_account_purge_owner").commit();
        final boolean finished = cleared;
        runOnUiThread(() -> deletedAccountPurgeDone(finished, purgeUser, prefs, replaceScreen));
    }
    
    private JSONObject requestPasswordReset(EditText email) throws IOException, JSONException { return api.request("/password-reset/request", "POST", obj("email", email.getText().toString().trim())); }
    private void passwordResetSent(AlertDialog dialog, JSONObject result) { dialog.dismiss(); toast("If the account exists, a reset link will be emailed."); }
    /**
     * The dialog is dismissed only in passwordResetSent, so a failed request leaves it open for
     * another try.
     */
    private void submitPasswordReset(EditText email, AlertDialog dialog, View view) { async(() -> requestPasswordReset(email), (JSONObject result) -> passwordResetSent(dialog, result)); }
    /**
     * Replacing the positive button's listener stops AlertDialog from closing on click. getButton
     * returns null until the dialog is shown, so this must run after show.
     */
    private void bindPasswordResetButton(AlertDialog dialog, EditText email, DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submitPasswordReset(email, dialog, v)); }
    
    private JSONObject startGoogleSignIn() throws IOException, JSONException {
        // The finally block resets googleStarting whether the request returns or throws.
        try { return api.request("/auth/google/start", "POST", obj("link", Boolean.FALSE, "native", Boolean.TRUE)); } finally { googleStarting = false; }
    }
    /**
     * Saves value under key "google" for user "0". Unlike storeSession, failures propagate to the
     * caller.
     */
    private JSONObject storeGoogleState(String value) throws Exception { return store.execute(obj("user", "0", "key", "google", "action", "set", "value", value)); }

    private void openGoogleCustomTab(Uri uri, JSONObject flow) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle bundle = new Bundle();
        // Putting the session extra, even as null, is what asks a Custom Tabs browser to open the
        // page as a custom tab instead of a plain browser window.
        bundle.putBinder("android.support.customtabs.extra.SESSION", null);
        bundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", pink);
        intent.putExtras(bundle);
        // NO_HISTORY keeps the sign-in page out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Re-enables the Google button so a cancelled sign-in can be started again.
        if (googleButton != null) googleButton.setEnabled(true);
        loginFeedback("Choose your Google account to continue.", false);
        startActivity(intent);
    }

    private void startGoogleFlow(JSONObject flow) throws java.io.IOException, JSONException {
        // 600_000 ms is ten minutes; the same deadline goes into the saved pending record.
        googleFlow = flow; googleExpires = System.currentTimeMillis() + 600_000;
        Uri authorizationUri = Uri.parse(flow.getString("authorization_url"));
        // The authorization address must be https on accounts.google.com; any other address fails
        // here, before anything is saved or opened.
        if (!"https".equals(authorizationUri.getScheme()) || !"accounts.google.com".equals(authorizationUri.getHost())) throw new java.io.IOException("Unexpected Google authorization address");
        // The pending record bundles the flow, origin and expiry so they survive the trip through
        // the external browser.
        String pending = obj("flow", flow, "origin", origin, "expires", googleExpires).toString();
        async(() -> {
            // The encrypted store that restoreAuth reads is written synchronously, so it runs inside
            // async; a failed write throws, so the tab never opens without saved state.
            storeGoogleState(pending);
            return obj();
        }, result -> openGoogleCustomTab(authorizationUri, result));
    }

    private void pickSignupPhoto() { pickGoogleSignupPhoto(); }

    private JSONObject createGoogleAccount(JSONObject flow, CheckBox terms, EditText dob, Spinner gender) throws java.io.IOException, JSONException {
        // The ticket comes from the Google flow; terms acceptance is sent as the checkbox's
        // current state and gender as the spinner's selected value.
        JSONObject payload = obj("ticket", flow.getString("ticket"), "terms_accepted", terms.isChecked(), "terms_version", "2026-10-26", "privacy_version", "2026-10-26", "date_of_birth", dob.getText().toString(), "gender", selectedValue(gender));
        // The photo is optional and is only added once preparation has produced a data URL.
        if (!googleSignupPhotoData.isEmpty()) payload.put("photo_data_url", googleSignupPhotoData);
        return api.request("/auth/google/native-signup", "POST", payload);
    }

    private void finishGoogleSignup(JSONObject result) throws JSONException {
        // Signup state is cleared before boot so a later signup never reuses this photo or result.
        googleSignupResult = null; googleSignupPhotoData = "";
        // The token is set before boot so boot runs with the new account's session.
        api.token = result.getString("access_token");
        toast("Account created successfully.");
        boot();
    }

    private void validateGoogleSignup(EditText dob, Spinner gender, JSONObject flow, CheckBox terms) {
        // Checks run in order: birthday, then gender, then photo preparation; the first failure
        // stops and no request is sent.
        if (dob.getText().toString().trim().isEmpty()) { dob.setError("Select your birthday."); dob.requestFocus(); return; }
        // Position 0 is the spinner's placeholder, so it counts as no gender chosen.
        if (gender.getSelectedItemPosition() == 0) { toast("Choose your gender to continue."); return; }
        if (googleSignupPhotoPreparing) { toast("Wait for the photo to finish preparing."); return; }
        async(() -> createGoogleAccount(flow, terms, dob, gender), this::finishGoogleSignup);
    }

    private static void bindEnabledToCheckbox(TextView button, CompoundButton checkbox, boolean enabled) {
        button.setEnabled(enabled);
    }

    private void showLoginScreen() {
        showLogin();
    }
    private void refreshStatusOnline(int runRevision) {
        // Only updates the status if no newer screen has started since the heartbeat was sent.
        if (runRevision == revision) status(true);
    }
    private void refreshStatusOffline(int runRevision) {
        if (runRevision == revision) status(false);
    }
    /**
     * Blocks on the network, so it must run off the UI thread; any failure, including a
     * non-success reply, shows the offline status.
     */
    private void sendHeartbeat(int runRevision) {
        try {
            api.request("/presence/heartbeat", "POST", obj());
            runOnUiThread(() -> refreshStatusOnline(runRevision));
        } catch (Exception ignored) {
            runOnUiThread(() -> refreshStatusOffline(runRevision));
        }
    }

    private JSONObject sendSupportTicket(Spinner category, EditText message) throws java.io.IOException, JSONException {
        return api.request("/experience/tickets", "POST", obj("category", selectedValue(category), "message", message.getText().toString()));
    }

    private void onSupportTicketSent(JSONObject ignored) {
        toast("Request sent");
        settings();
    }

    private void submitSupportTicket(Spinner category, EditText message) {
        async(() -> sendSupportTicket(category, message), this::onSupportTicketSent);
    }

    /**
     * Adapts a Runnable to a click-listener shape; the clicked view is ignored.
     */
    private static void runOnClick(Runnable runnable, View ignored) {
        runnable.run();
    }
    private void returnToSettingsLegal() {
        settings();
    }
    private void showTermsDocument() {
        showLegalDocument("terms");
    }
    private void showPrivacyDocument() {
        showLegalDocument("privacy");
    }
    private void showGuidelinesDocument() {
        showLegalDocument("community-guidelines");
    }
    private JSONObject requestLikeAction(String url) throws java.io.IOException, JSONException {
        return api.request(url, "POST", obj());
    }

    private void onLikeActionDone(String successMessage, JSONObject ignored) {
        // Clears cached bitmaps, the photo loader and the saved likes page so the reload cannot
        // show stale pictures or rows.
        images.clear();
        if (photoLoader != null) photoLoader.clear();
        pages.forget("likes");
        // Emptying the fingerprint means the reloaded list is not compared with the list from
        // before the action.
        listFingerprint = "";
        toast(successMessage);
        loadLikes();
    }

    private void onLikeMemberClick(String mode, JSONObject item, View ignored) {
        // Rows in the blocked list do not open profile details.
        if (!mode.equals("blocked")) details(item.optLong("id"));
    }

    private void openLikeChat(JSONObject item) {
        openChat(item.optLong("id"), str(item, "full_name"));
    }

    private void reloadLikes() {
        loadLikes();
    }

    private void confirmUnmatchLike(JSONObject item) {
        confirmUnmatch(item.optLong("id"), str(item, "full_name"), this::reloadLikes);
    }

    private void acceptMatchRequest(JSONObject item) {
        // optLong returns 0 when the item has no id, so a malformed row would post to id 0.
        likeAction("/community/requests/" + item.optLong("id") + "/accept", "Match request accepted");
    }

    private void rejectMatchRequest(JSONObject item) {
        likeAction("/community/requests/" + item.optLong("id") + "/reject", "Match request declined");
    }

    private void blockFromRequests(JSONObject item) {
        blockFromLikes(item);
    }

    private void cancelMatchRequest(JSONObject item) {
        likeAction("/community/requests/" + item.optLong("id") + "/cancel", "Match request cancelled");
    }

    private void blockFromSentRequests(JSONObject item) {
        blockFromLikes(item);
    }

    private void undoPass(JSONObject item) {
        likeAction("/community/passed/" + item.optLong("id") + "/cancel", "Pass undone; profile can appear in Discover again");
    }

    private void undoReject(JSONObject item) {
        likeAction("/community/rejected/" + item.optLong("id") + "/cancel", "Member can appear in Discover again");
    }

    private void blockFromPassed(JSONObject item) {
        blockFromLikes(item);
    }

    private void unblockMember(JSONObject item) {
        likeAction("/users/" + item.optLong("id") + "/unblock", "Member unblocked");
    }

    private void onLoadDone(int runRevision, LinearLayout host, LinearLayout spinnerRow, Done done, JSONObject result) {
        // A stale or finishing run is dropped, leaving its spinner row untouched.
        if (runRevision != revision || isFinishing()) return;
        host.removeView(spinnerRow);
        // Exceptions thrown by the Done callback are reported through error instead of crashing
        // the UI thread.
        try { done.accept(result); } catch (Exception e) { error(e); }
    }

    private void removeLoadingAndReload(LinearLayout host, LinearLayout spinnerRow, Task task, Done done) {
        // Retry removes the old spinner row before starting a fresh load of the same task and
        // callback.
        host.removeView(spinnerRow);
        load(task, done);
    }

    private void showLoadError(int runRevision, LinearLayout spinnerRow, Exception e, LinearLayout host, Task task, Done done) {
        if (runRevision != revision || isFinishing()) return;
        // The spinner row is reused as the error container, keeping the message where the content
        // would have appeared.
        spinnerRow.removeAllViews();
        // A 401 goes straight to error instead of offering a retry box.
        if (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401) { error(e); return; }
        LinearLayout errorBox = column();
        errorBox.addView(text("Could not load. Check your connection.", 14, muted));
        errorBox.addView(button("Retry", () -> removeLoadingAndReload(host, spinnerRow, task, done)));
        spinnerRow.addView(errorBox);
    }

    /**
     * Runs on a worker thread; success and failure are both posted back to the UI thread with the
     * revision captured at the start.
     */
    private void runLoadTask(Task task, int runRevision, LinearLayout host, LinearLayout spinnerRow, Done done) {
        try {
            JSONObject result = task.run();
            runOnUiThread(() -> onLoadDone(runRevision, host, spinnerRow, done, result));
        } catch (Exception e) {
            runOnUiThread(() -> showLoadError(runRevision, spinnerRow, e, host, task, done));
        }
    }

    private JSONObject fetchConversations() throws java.io.IOException, JSONException {
        return api.get("/mobile/conversations");
    }

    private void onConversationsLoaded(JSONObject data) throws JSONException {
        // The "_offline" flag marks data served without the network; it drives both offlineMode
        // and the status indicator.
        offlineMode = data.optBoolean("_offline");
        renderConversations(data);
        status(!offlineMode);
    }

    private JSONObject fetchLikesData() throws java.io.IOException, JSONException {
        return loadLikesData();
    }

    private void onLikesLoaded(JSONObject data) {
        likesPayload = data;
        renderLikes(data);
        status(!data.optBoolean("_offline"));
    }

    /** Applies an asynchronous city suggestion only if its captured context still matches the live form state. */
    private void applyCityResult(AutoCompleteTextView ac, long runRevision, String country, SignupCountryPicker picker, String requestedCity, ArrayAdapter<String> adapter, ArrayList<String> names) {
        // All of these must still hold: the activity is alive, the box's Long tag equals the
        // request's revision, the country code is unchanged and the trimmed text equals the
        // queried city. For example, a reply for "Par" that arrives after the user has typed
        // "Pari" is dropped.
        if (!isFinishing() && ac.getTag() instanceof Long && (Long) ac.getTag() == runRevision && country.equals(signupCountryCodeOrEmpty(picker)) && requestedCity.equals(ac.getText().toString().trim())) {
            adapter.clear();
            adapter.addAll(names);
            adapter.notifyDataSetChanged();
            // The dropdown opens only while the box has focus and there is at least one name.
            if (ac.hasFocus() && !names.isEmpty()) ac.showDropDown();
        }
    }

    private void fetchSignupCities(String url, AutoCompleteTextView ac, long runRevision, String country, SignupCountryPicker picker, String requestedCity, ArrayAdapter<String> adapter) {
        try {
            JSONArray cities = api.get(url).optJSONArray("cities");
            ArrayList<String> names = new ArrayList<>();
            // A missing "cities" array gives an empty list, which still clears the adapter.
            for (int i = 0; cities != null && i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                // Entries that are null or have an empty or missing name are skipped.
                if (city != null && !city.optString("name").isEmpty()) names.add(city.optString("name"));
            }
            // Network or parse failures are swallowed and leave the current suggestions as they
            // are.
            runOnUiThread(() -> applyCityResult(ac, runRevision, country, picker, requestedCity, adapter, names));
        } catch (Exception ignored) {
        }
    }

    /** Clears the store for user "0" and, for a known user id, that user's store and saved media. */
    private void clearLocalData(long userId) {
        try {
            // Holding the store lock keeps other locked store work from running between the
            // clears.
            synchronized (store) {
                store.execute(obj("user", "0", "action", "clear"));
                // For a user id of 0 or below, only the user "0" store is cleared and no media is
                // touched.
                if (userId > 0) {
                    store.execute(obj("user", String.valueOf(userId), "action", "clear"));
                    mediaStore.clear(userId);
                }
            }
        } catch (Exception ignored) { }
    }

    private static int compareTimelineTime(Map times, JSONObject first, JSONObject second) {
        // Both objects must have entries in times; a missing entry would unbox null and throw.
        return Long.compare((Long) times.get(first), (Long) times.get(second));
    }

    private JSONObject patchMessage(JSONObject message, EditText input) throws java.io.IOException, JSONException {
        return api.request("/chat/messages/" + message.optLong("id"), "PATCH", obj("message", input.getText().toString()));
    }

    private void onMessagePatched(AlertDialog dialog, JSONObject ignored) {
        dialog.dismiss();
        syncChat(true);
    }

    private void submitMessageEdit(JSONObject message, EditText input, AlertDialog dialog, View ignored) {
        async(() -> patchMessage(message, input), result -> onMessagePatched(dialog, result));
    }

    private void wireEditSaveButton(AlertDialog dialog, JSONObject message, EditText input, DialogInterface ignored) {
        // Replacing the listener after show stops the dialog's automatic dismissal, so it closes
        // only when the PATCH succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> submitMessageEdit(message, input, dialog, v));
    }

    private JSONObject deleteMessageRequest(JSONObject message, String deletionMode) throws java.io.IOException, JSONException {
        // The scope is "everyone" when the chosen option's text ends in "everyone", otherwise
        // "me".
        JSONObject response = api.request("/chat/messages/" + message.optLong("id"), "DELETE", obj("scope", deletionMode.endsWith("everyone") ? "everyone" : "me"));
        // Local media is removed only after the DELETE returns; a failed request throws first and
        // leaves the file in place.
        removeMessageMedia(me.optLong("id"), message.optLong("id"));
        return response;
    }

    private void onMessageDeleted(JSONObject ignored) {
        syncChat(true);
    }

    private void submitMessageDelete(JSONObject message, String deletionMode, DialogInterface ignored, int ignoredWhich) {
        async(() -> deleteMessageRequest(message, deletionMode), this::onMessageDeleted);
    }

    private void onMessageOptionChosen(String[] options, JSONObject message, DialogInterface ignored, int which) {
        String choice = options[which];
        // Every option other than "Edit message" is treated as a delete choice, and its text
        // becomes both the dialog title and the scope source.
        if (choice.equals("Edit message")) {
            LinearLayout editBox = column();
            EditText input = field(editBox, "Message", str(message, "message"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Save starts with a null listener; the show listener wires the real one.
            AlertDialog editDialog = new NativeAlertDialogBuilder(this).setTitle("Edit message").setView(editBox).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
            editDialog.setOnShowListener(d -> wireEditSaveButton(editDialog, message, input, d));
            editDialog.show();
        } else new NativeAlertDialogBuilder(this)
                .setTitle(choice + "?")
                .setPositiveButton("Delete", (d, w) -> submitMessageDelete(message, choice, d, w))
                .setNegativeButton("Cancel", null).show();
    }

    private void announceTypingStopped() {
        announceTyping(false);
    }
    private void markNotificationGroupRead(long notificationId) {
        try {
            api.request("/experience/notification-group/" + notificationId + "/read", "POST", obj());
            // The refresh runs only after the read request succeeds; any failure is ignored.
            NotificationJob.refresh(this);
        } catch (Exception ignored) {}
    }
    private void openProfileFromNotifications() {
        navigate("profile");
    }

    private JSONObject markAllNotificationsRead() throws java.io.IOException, JSONException {
        return api.request("/notifications/read-all", "POST", obj());
    }

    private void reloadNotifications(JSONObject ignored) {
        notifications();
    }

    private void markAllReadAndReload() {
        // Marks everything read first, then redraws, so the list shows the updated read flags.
        async(this::markAllNotificationsRead, this::reloadNotifications);
    }

    private JSONObject fetchNotifications() throws java.io.IOException, JSONException {
        return api.get("/notifications");
    }

    private void renderNotificationRows(LinearLayout list, JSONObject body) throws JSONException {
        // getJSONArray throws when "notifications" is missing; that exception goes to the caller.
        JSONArray rows = body.getJSONArray("notifications");
        if (rows.length() == 0) list.addView(text("You’re all caught up.", 16, muted));
        for (int index = 0; index < rows.length(); index++) {
            JSONObject notification = rows.getJSONObject(index);
            // Read notifications are drawn in muted and unread ones in ink.
            list.addView(text(str(notification, "message"), 16, notification.optBoolean("is_read") ? muted : ink));
            divider(list);
        }
    }
    private void openProfileFromOffline() {
        navigate("profile");
    }
    private JSONObject clearMediaRequest() throws java.io.IOException {
        // Media clearing holds the store lock, like clearLocalData.
        synchronized (store) { mediaStore.clear(me.optLong("id")); }
        return obj();
    }

    private void onMediaCleared(JSONObject ignored) {
        images.clear(); invalidatePages(); if (photoLoader != null) photoLoader.clear();
        toast("Downloaded media cleared");
    }

    private void loadAfterClearChoice(DialogInterface ignored, int ignoredWhich) {
        load(this::clearMediaRequest, this::onMediaCleared);
    }

    private void confirmClearMedia() {
        // The dialog's buttons arrive as d and w, which loadAfterClearChoice ignores.
        new NativeAlertDialogBuilder(this).setTitle("Clear saved media?").setMessage("Photos and files will need to be downloaded again. Your messages and drafts stay saved.").setPositiveButton("Clear", (d,w)-> loadAfterClearChoice(d, w)).setNegativeButton("Cancel", null).show();
    }
    private void installUpdateReady() {
        updater.installReady();
    }
    private void openDetailsFromChat(long memberId) {
        details(memberId);
    }

    private void navigateFromChat(String page) {
        navigate(page);
    }

    private void onChatMenuChoice(long memberId, String memberName, DialogInterface ignored, int which) {
        // Index 0 opens conversation starters, 1 opens report or block, and any other index
        // deletes the chat.
        if (which == 0) chatStarters(memberId);
        else if (which == 1) safety(memberId, memberName);
        else deleteConversation(memberId, memberName);
    }

    private void showChatMenu(long memberId, String memberName) {
        new NativeAlertDialogBuilder(this).setItems(new String[]{"Conversation starters", "Report or block", "Delete all chat"},
                (d, which) -> onChatMenuChoice(memberId, memberName, d, which)).show();
    }
    private void startAudioCall(long memberId) {
        calls.start(memberId, false);
    }
    private void startVideoCall(long memberId) {
        calls.start(memberId, true);
    }
    private void toggleEmojiFromChat() {
        toggleEmojiPanel();
    }
    private void hideEmojiPanel(View ignored) {
        if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
    }
    private void startVoiceRecording() {
        voiceNotes.record();
    }
    private void pickChatAttachmentAction() {
        pickChatAttachment();
    }
    private void sendMessageAction() {
        sendMessage();
    }
    private void onChatDataLoaded(int runRevision, JSONObject snapshot, JSONObject draft) {
        // A reply from an earlier chat screen is ignored.
        if (runRevision != revision) return;
        try {
            String data = snapshot.optString("value");
            // The snapshot is applied only when nothing is rendered yet (empty fingerprint) and
            // the stored value is neither empty nor the literal "null".
            if (chatFingerprint.isEmpty() && !data.isEmpty() && !data.equals("null")) {
                JSONObject chat = ChatSnapshot.parse(data);
                chatClearedAt = chat.optString("cleared_at", "");
                chatCalls = chat.optJSONArray("calls") == null ? new JSONArray() : chat.optJSONArray("calls");
                renderMessages(chat.getJSONArray("messages"));
            }
            // The draft fills the composer only when it is empty, so text typed while the store
            // loaded is kept; a stored literal "null" becomes empty.
            if (composer.length() == 0) composer.setText(draft.optString("value", "").replaceAll("^null$", ""));
        } catch (Exception ignored) { }
    }

    private void loadChatFromStore(String userId, long matchId, int runRevision) {
        try {
            // Snapshot and draft use the keys "chat_" and "draft_" plus the match id, within the
            // given user's store.
            JSONObject chat = store.execute(obj("user", userId, "key", "chat_" + matchId, "action", "get"));
            JSONObject draft = store.execute(obj("user", userId, "key", "draft_" + matchId, "action", "get"));
            // If either read throws, nothing is posted and the chat stays as it is.
            runOnUiThread(() -> onChatDataLoaded(runRevision, chat, draft));
        } catch (Exception ignored) {
        }
    }

    private JSONObject fetchChatMedia(long messageId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Bytes are Base64 encoded with NO_WRAP so they fit in a single JSON string;
        // openChatMediaFile decodes with the same flag.
        return obj("bytes", Base64.encodeToString(offlineBytes("/experience/messages/" + messageId + "/file", "file_" + messageId), Base64.NO_WRAP));
    }

    private void openChatMediaFile(String mediaId, JSONObject data) throws JSONException {
        SavedMedia.open(this, Base64.decode(data.getString("bytes"), Base64.NO_WRAP), mediaId);
    }
    static WindowInsets applyPageInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        // Bottom padding takes the larger of the navigation bar and keyboard; for example a
        // 48-pixel bar and an 800-pixel keyboard give 800.
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
        // Returning CONSUMED stops child views from applying these insets again.
        return WindowInsets.CONSUMED;
    }
    private boolean onPersonLongClick(JSONObject person, View ignored) {
        conversationOptions(person.optLong("id"), str(person, "full_name"));
        // Returning true consumes the long press so a click is not also delivered.
        return true;
    }

    private void onPersonClick(boolean isChat, JSONObject person, View ignored) {
        // Chat rows open the conversation; other rows open the member's details.
        if (isChat) openChat(person.optLong("id"), str(person, "full_name")); else details(person.optLong("id"));
    }

    private void openProfileFromPhotos() {
        navigate("profile");
    }

    private void pickPhotoAction() {
        pickPhoto();
    }

    private JSONObject fetchGallery() throws java.io.IOException, JSONException {
        return api.get("/gallery/" + me.optLong("id"));
    }

    private JSONObject setProfilePhotoRequest(long photoId) throws java.io.IOException, JSONException {
        return api.request("/me/profile-photo", "PUT", obj("photo_id", photoId));
    }

    private void onProfilePhotoSet(JSONObject ignored) {
        // Clears all picture caches so the new profile photo is loaded instead of a cached old
        // one, then redraws the gallery.
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        photos();
    }

    private void setProfilePhotoAction(long photoId) {
        async(() -> setProfilePhotoRequest(photoId), this::onProfilePhotoSet);
    }

    private JSONObject deletePhotoRequest(long photoId) throws java.io.IOException, JSONException {
        // The DELETE is sent with a null body.
        return api.request("/gallery/photo/" + photoId, "DELETE", null);
    }

    /**
     * Drops every cached bitmap and page before rendering photos again. A deleted photo or a
     * changed main photo therefore cannot show a stale image. The response value is not read.
     */
    private void reloadPhotos(JSONObject value) {
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        photos();
    }

    private void confirmDeletePhoto(long id, DialogInterface d, int w) {
        async(() -> {
            // After the DELETE returns, the response is passed on to reloadPhotos.
            JSONObject response = api.request("/profile/photo/" + id, "DELETE", null);
            return response;
        }, this::reloadPhotos);
    }

    private void deletePhoto(long id) {
        // Deletion happens only through the positive button. Cancel has no listener, so it just
        // closes the dialog.
        new NativeAlertDialogBuilder(this).setTitle("Delete this photo?").setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> confirmDeletePhoto(id, d, w))
                .show();
    }

    /**
     * For each entry in "photos", adds a full-width, 300dp-high cropped image, a "Set as main
     * photo" row labelled "Main" on the primary one, and a delete row. A missing id makes getLong
     * throw JSONException.
     */
    private void renderPhotos(LinearLayout b, JSONObject d) throws JSONException {
        JSONArray ps = d.getJSONArray("photos");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            long id = p.getLong("id");
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            b.addView(iv, new LinearLayout.LayoutParams(-1, dp(300)));
            image(iv, id);
            // POSTs to the photo's primary endpoint and then reloads the list, so the "Main" label
            // moves to this photo.
            item(b, "Set as main photo", p.optBoolean("is_primary") ? "Main" : "", () -> async(
                    () -> api.request("/photos/" + id + "/primary", "POST", obj()), this::reloadPhotos));
            item(b, "Delete photo", "", () -> deletePhoto(id));
        }
    }

    /**
     * Never throws. Any failure becomes a result holding poll_error and a retryable flag. Errors
     * that are not NativeApi.Failure, status 500 or above, and 429 are retryable. For example, 503
     * gives retryable true and 404 gives false.
     */
    private JSONObject requestGooglePoll(JSONObject flow) {
        try {
            return api.request("/auth/google/poll", "POST",
                obj("flow_id", flow.opt("flow_id"), "proof", flow.getString("proof")));
        } catch (Exception e) {
            boolean retry = !(e instanceof NativeApi.Failure) || ((NativeApi.Failure)e).status >= 500 || ((NativeApi.Failure)e).status == 429;
            return obj("poll_error", e.getMessage(), "retryable", retry);
        }
    }

    /**
     * Empties the stored Google flow. Failures are ignored because this is only cleanup.
     */
    private void clearGoogleStore() {
        try { store.execute(obj("user", "0", "key", "google", "action", "set", "value", "")); } catch (Exception ignored) {}
    }

    /**
     * googlePolling is cleared for every result. The rest runs only while googleFlow is still the
     * same flow object, so replies for an abandoned or replaced flow change nothing.
     */
    private void handleGooglePoll(JSONObject flow, JSONObject result) throws JSONException {
        googlePolling = false;
        if (googleFlow == flow) {
            if (result.has("poll_error")) {
                // A retryable error keeps the flow and sets the next attempt 5 seconds ahead. Any
                // other error drops the flow and asks the user to start again.
                if (result.optBoolean("retryable")) { googleRetryAt = System.currentTimeMillis() + 5000; loginFeedback("Connection interrupted. Retrying Google sign-in…", false); }
                else { googleFlow = null; loginFeedback("This Google sign-in attempt is no longer available. Tap Continue with Google to try again.", true); }
                return;
            }
            // Any non-pending result ends the flow and clears the stored copy on api.work. It then
            // either shows an error, moves on to profile signup, or takes the access token and
            // boots. A result with none of these keys just ends the flow silently.
            if (!result.optBoolean("pending")) {
                googleFlow = null; api.work.execute(this::clearGoogleStore);
                if (result.has("error")) {
                    loginFeedback(result.optString("error"), true);
                    if (googleButton != null) googleButton.setEnabled(true);
                }
                else if (result.optBoolean("needs_profile")) googleSignup(result);
                else if (result.has("access_token")) { loginFeedback("Signed in. Opening Lumeo…", false); api.token = result.getString("access_token"); boot(); }
            }
        }
    }

    private void openSettings() {
        settings();
    }

    private JSONObject fetchProfilePreview() throws IOException, JSONException {
        return api.get("/me/profile-preview");
    }

    /**
     * Shows the name, then age, gender, city and bio, skipping empty ones. The isNull check is
     * needed because org.json's optString turns a JSON null into the text "null".
     */
    private void renderProfilePreview(LinearLayout layout, JSONObject d) throws JSONException {
        JSONObject p = d.getJSONObject("profile");
        layout.addView(title(str(p, "full_name")));
        String[] keys = {"age", "gender", "city", "bio"};
        for (String k : keys) {
            String v = p.isNull(k) ? "" : p.optString(k); if (!v.isEmpty()) layout.addView(text(v, 16, ink));
        }
        layout.addView(text(p.optBoolean("discoverable") ? "Visible in Discover" : "Hidden in Discover", 14, muted));
        // "photos" here is an array of ids. Each one gets a full-width image whose height follows
        // its aspect ratio.
        JSONArray photos = d.getJSONArray("photos");
        if (photos.length() == 0) layout.addView(text("No public photos", 14, muted));
        for (int i = 0; i < photos.length(); i++) {
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            iv.setContentDescription("Public profile photo");
            layout.addView(iv, new LinearLayout.LayoutParams(-1, -2));
            image(iv, photos.getLong(i));
        }
    }

    private JSONObject loadProfileData() throws IOException, JSONException {
        return profileData();
    }

    private void showProfile(JSONObject d) throws JSONException {
        renderProfile(d);
    }

    private void openProfileFromPrompts() {
        navigate("profile");
    }

    private JSONObject fetchPrompts() throws IOException, JSONException {
        return api.get("/experience/prompts");
    }

    private JSONObject savePrompts(JSONArray prompts) throws IOException, JSONException {
        return api.request("/experience/prompts", "PUT", obj("prompts", prompts));
    }

    /**
     * Forgets the cached profile page so that opening the profile shows the saved prompts.
     */
    private void onPromptsSaved(JSONObject value) {
        pages.forget("page_profile");
        toast("Prompts saved");
        navigate("profile");
    }

    /**
     * Blank answers are skipped, even when a prompt is selected. A non-blank answer needs a real
     * prompt (position 0 is the placeholder), a question not used in an earlier slot, and at most
     * 240 characters. Any failure cancels the whole save. For example, if slots 1 and 3 both pick
     * the same question with answers, the second add returns false and nothing is sent. If every
     * answer is blank, an empty array is saved.
     */
    private void submitPrompts(Spinner[] spinners, EditText[] answers) {
        JSONArray prompts = new JSONArray(); java.util.HashSet<String> chosen = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            String question = selectedValue(spinners[i]); String answer = answers[i].getText().toString().trim();
            if (answer.isEmpty()) continue;
            if (spinners[i].getSelectedItemPosition() == 0 || !chosen.add(question) || answer.length() > 240) {
                toast("Choose different prompts; answers can have up to 240 characters."); return;
            }
            prompts.put(obj("question", question, "answer", answer));
        }
        async(() -> savePrompts(prompts), value -> onPromptsSaved(value));
    }

    private void renderPrompts(LinearLayout layout, JSONObject data) throws JSONException {
        JSONArray questions = data.getJSONArray("choices"), saved = data.getJSONArray("prompts");
        // Slot 0 holds the placeholder, so server question i sits at spinner position i + 1.
        String[] choices = new String[questions.length() + 1]; choices[0] = "Select a prompt";
        for (int i = 0; i < questions.length(); i++) choices[i + 1] = questions.getString(i);
        Spinner[] spinners = new Spinner[3]; EditText[] answers = new EditText[3];
        for (int i = 0; i < 3; i++) {
            // optJSONObject returns null for slots past the number of saved prompts.
            JSONObject prompt = saved.optJSONObject(i);
            spinners[i] = select(layout, "Prompt " + (i + 1), choices, str(prompt, "question"));
            answers[i] = field(layout, LabelFormat.format(i + 1, "Answer "), str(prompt, "answer"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        layout.addView(primary("Save prompts", () -> submitPrompts(spinners, answers)));
    }

    private void applyGoogleSignupPhoto(JSONObject result, Bitmap bitmap, String photoData) {
        // Applies the photo only if the same signup is still showing and the activity is alive.
        if (result == googleSignupResult && !isFinishing()) {
            googleSignupPhotoPreparing = false;
            googleSignupPhotoData = photoData;
            if (googleSignupPhotoPreview != null && bitmap != null) googleSignupPhotoPreview.setImageBitmap(bitmap);
            if (googleSignupPhotoButton != null) {
                googleSignupPhotoButton.setEnabled(true);
                googleSignupPhotoButton.setText("Change photo");
            }
        } else if (bitmap != null) {
            // The signup this photo was prepared for is gone; free the decoded preview.
            bitmap.recycle();
        }
    }

    private void onGoogleSignupPhotoFailed(JSONObject result, Exception e) {
        // Uses the same identity check as applyGoogleSignupPhoto. The button text shows whether an
        // earlier prepared photo is still kept.
        if (result == googleSignupResult && !isFinishing()) {
            googleSignupPhotoPreparing = false;
            if (googleSignupPhotoButton != null) {
                googleSignupPhotoButton.setEnabled(true);
                googleSignupPhotoButton.setText(googleSignupPhotoData.isEmpty() ? "Choose a photo" : "Change photo");
            }
            toast(e.getMessage() == null ? "Could not read that photo." : e.getMessage());
        }
    }

    /**
     * Reports back through runOnUiThread, so it can run off the UI thread. The first pass reads
     * only the image bounds, and the second pass decodes a downsampled bitmap. For example,
     * 4000×3000 goes through inSampleSize 0 (4000), then 2 (2000), then 4 (1000 ≤ 1600).
     * Math.max(1, …) avoids dividing by the initial 0.
     */
    private void prepareGoogleSignupPhoto(Uri uri, JSONObject result) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            // Downsample by powers of two until the longest side is at most 1600 px.
            while (Math.max(options.outWidth, options.outHeight) / Math.max(1, options.inSampleSize) > 1600) {
                options.inSampleSize = options.inSampleSize == 0 ? 2 : options.inSampleSize * 2;
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A null bitmap means the stream could not be decoded as an image.
            if (bitmap == null) throw new IOException("Choose a valid image.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 85. The 2,000,000-byte limit below applies to these
            // compressed bytes, not to the original file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bitmap.recycle();
            byte[] jpeg = out.toByteArray();
            if (jpeg.length > 2000000) throw new IOException("Choose a smaller photo (up to 2 MB).");
            String data = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
            // The preview is decoded from the compressed bytes because the working bitmap has
            // already been recycled.
            Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            runOnUiThread(() -> applyGoogleSignupPhoto(result, preview, data));
        } catch (Exception e) {
            runOnUiThread(() -> onGoogleSignupPhotoFailed(result, e));
        }
    }

    /**
     * Ignored if the activity is finishing or the session token changed after the request began. A
     * restricted payload goes to finishBoot. Otherwise it stores the session, notification
     * preferences and push setup, then reloads only the messages, profile or likes screen,
     * forgetting its cache first.
     */
    private void applyBackgroundBoot(String token, JSONObject data) {
        if (isFinishing() || !token.equals(api.token)) return;
        try {
            if (data.has("restricted")) { finishBoot(data); return; }
            me = data.getJSONObject("me");
            extended = data.getJSONObject("extended");
            privacy = data.getJSONObject("privacy");
            offlineMode = false;
            SecureSessionToken.put(this, token);
            getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putString("origin", origin)
                    .putString("uid", String.valueOf(me.optLong("id"))).putBoolean("foreground", true).apply();
            NotificationJob.schedule(this);
            PushService.connect(this);
            if (screen.equals("messages")) { pages.forget("conversations"); loadConversations(); }
            else if (screen.equals("profile")) { pages.forget("page_profile"); profile(); }
            else if (screen.equals("likes")) { pages.forget("likes"); loadLikes(); }
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Reports the failure only if the same session is still active.
     */
    private void onBackgroundBootFailed(String token, Exception e) {
        if (!isFinishing() && token.equals(api.token)) error(e);
    }

    /**
     * Fetches the boot data and caches it for offline start, except restricted payloads. The token
     * is checked again inside the lock, so a logout during the fetch cannot save another session's
     * data. Failures other than 401 are silently ignored, and the current state stays as it is.
     */
    private void refreshBoot(String token) {
        try {
            JSONObject data = fetchBoot();
            if (token.equals(api.token)) {
                // Cache the boot data for offline start, unless the session changed meanwhile.
                synchronized (store) {
                    if (token.equals(api.token) && !data.has("restricted")) {
                        store.execute(obj("user", "0", "key", "offline_boot", "action", "set", "value",
                                obj("session", tokenTag(token), "data", data).toString()));
                    }
                }
                runOnUiThread(() -> applyBackgroundBoot(token, data));
            }
        } catch (Exception e) {
            if (e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401) {
                runOnUiThread(() -> onBackgroundBootFailed(token, e));
            }
        }
    }

    private void signUpWithGoogle() {
        googleSignIn();
    }

    private JSONObject registerRequest(EditText fullName, EditText email, EditText password, CheckBox terms,
            EditText phone, EditText birthDate, SignupCountryPicker picker, AutoCompleteTextView city,
            Spinner gender, Spinner maritalStatus) throws IOException, JSONException {
        // Email and city are trimmed, but the name and password are sent exactly as typed.
        return api.request("/register", "POST",
                obj("full_name", fullName.getText().toString(), "email", email.getText().toString().trim(),
                        "password", password.getText().toString(), "terms_accepted", terms.isChecked(),
                        "terms_version", "2026-10-26", "privacy_version", "2026-10-26",
                        "phone_number", signupPhoneValue(phone), "date_of_birth", birthDate.getText().toString(),
                        "country_code", signupCountryCode(picker), "city", city.getText().toString().trim(),
                        "gender", selectedValue(gender), "marital_status", selectedValue(maritalStatus)));
    }

    private void onRegistered(JSONObject value) {
        showLogin();
        toast("Check your email for the verification link, then log in.");
    }

    private void submitRegistration(EditText birthDate, SignupCountryPicker picker, AutoCompleteTextView city,
            EditText fullName, EditText email, EditText password, CheckBox terms, EditText phone, Spinner gender,
            Spinner maritalStatus) {
        // Local checks run first, and no request is sent if they fail.
        if (!validSignupDetails(birthDate, picker, city)) return;
        async(() -> registerRequest(fullName, email, password, terms, phone, birthDate, picker, city, gender,
                maritalStatus), this::onRegistered);
    }

    private static void syncEnabled(TextView view, CompoundButton button, boolean checked) {
        view.setEnabled(checked);
    }

    private void backToLogin() {
        showLogin();
    }

    private void openConversation(JSONObject conversation, View view) {
        openChat(conversation.optLong("id"), str(conversation, "full_name"));
    }

    /**
     * Rebuilds the whole list on each call. The first pass puts matches with no last_message into
     * the horizontal strip. The second pass lists every match whose name contains the query,
     * ignoring case. An empty query matches everyone, because contains("") is true. Null matches
     * leave both sections empty.
     */
    private void renderConversationList(LinearLayout layout, JSONArray matches, EditText search) {
        layout.removeAllViews();
        layout.addView(text("New Matches", 14, ink));
        ViewGroup strip = row();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(strip);
        layout.addView(scroller);
        int fresh = 0;
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            // Matches without any message yet go to the horizontal strip.
            if (str(match, "last_message").isEmpty()) {
                fresh++;
                LinearLayout card = column();
                avatar(card, match, 64);
                // Shows only the first word of the name. "Ana Maria" becomes "Ana", and an empty
                // name gives "".
                card.addView(text(str(match, "full_name").split(" ")[0], 12, ink));
                card.setPadding(dp(5), dp(10), dp(12), dp(14));
                card.setContentDescription("Open chat with " + str(match, "full_name"));
                card.setOnClickListener(v -> openConversation(match, v));
                strip.addView(card);
            }
        }
        if (fresh == 0) layout.addView(text("Your new matches will appear here.", 13, muted));
        layout.addView(title("Messages"));
        // Locale.ROOT keeps lowercasing the same whatever the device language is.
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (str(match, "full_name").toLowerCase(Locale.ROOT).contains(query)) {
                person(layout, match, true);
                shown++;
            }
        }
        // The empty-state text depends on whether a search is active.
        if (shown == 0) {
            layout.addView(text(query.isEmpty() ? "When you both like each other, your chat starts here."
                    : "No matches found.", 15, muted));
        }
    }

    private void openLikesTab(String tab) {
        showLikesTab(tab);
    }

    private void editProfileRow() {
        editProfile();
    }

    private void photosRow() {
        photos();
    }

    private void pickPhotoRow() {
        pickPhoto();
    }

    private void promptsRow() {
        prompts();
    }

    private void answerPromptsRow() {
        prompts();
    }

    private void editAboutRow() {
        editProfile();
    }

    private void editDetailsRow() {
        editProfile();
    }

    private void settingsRow() {
        settings();
    }

    private void blockedRow() {
        blocked();
    }

    private void verificationRow() {
        verification();
    }

    private void callHistoryRow() {
        callHistory();
    }

    /**
     * Reads the saved session and Google flow for user "0". A missing value becomes "".
     */
    private JSONObject readStoredAuth() throws Exception {
        return obj("session", store.execute(obj("user", "0", "key", "session", "action", "get"))
                                    .optString("value", ""),
                    "google", store.execute(obj("user", "0", "key", "google", "action", "get"))
                                    .optString("value", ""));
    }

    /**
     * A saved session with an accepted origin and a non-empty token boots straight away and skips
     * the Google resume. Every other case clears notification jobs and shows login.
     */
    private void applyStoredAuth(JSONObject stored) {
        String sessionJson = stored.optString("session", "");
        // The text "null" is treated the same as empty.
        if (!sessionJson.isEmpty() && !sessionJson.equals("null")) try {
            JSONObject session = new JSONObject(sessionJson);
            String sessionOrigin = session.optString("origin");
            // Sessions saved under the app's other hosts are accepted on the main host.
            boolean pairedTunnel = origin.equals("https://app.example") && Arrays.asList("https://app.example", "https://app.example", "https://tunnel.example").contains(sessionOrigin);
            if ((origin.equals(sessionOrigin) || pairedTunnel) && !session.optString("token").isEmpty()) {
                api.token = session.getString("token"); boot(); return;
            }
            NotificationJob.clear(this);
        } catch (Exception ignored) { NotificationJob.clear(this); }
        showLogin();
        String googleJson = stored.optString("google", "");
        if (!googleJson.isEmpty() && !googleJson.equals("null")) try {
            JSONObject flow = new JSONObject(googleJson);
            // The flow is resumed only for the same origin and before "expires", which is compared
            // against epoch milliseconds.
            if (origin.equals(flow.optString("origin")) && flow.optLong("expires") > System.currentTimeMillis()) {
                googleFlow = flow.getJSONObject("flow"); googleExpires = flow.getLong("expires");
                loginFeedback("Continuing Google sign-in…", false); pollGoogle();
            }
        } catch (Exception ignored) {}
    }

    private void toggleMiniControls(NativeCalls.State state, View view) {
        if (calls != null) calls.toggleVideoControls(state);
    }

    private JSONObject rejectRequest(long id) throws IOException, JSONException {
        return api.request("/community/requests/" + id + "/reject", "POST", obj());
    }

    /**
     * Drops cached pages so the removed match disappears from messages.
     */
    private void onRequestRejected(JSONObject value) {
        invalidatePages();
        toast("Match removed");
        navigate("messages");
    }

    private void confirmRemoveMatch(long id, DialogInterface d, int w) {
        async(() -> rejectRequest(id), value -> onRequestRejected(value));
    }

    private JSONObject blockUser(long id) throws IOException, JSONException {
        return api.request("/users/" + id + "/block", "POST", obj());
    }

    /**
     * Resets the call state, the image caches, pages, the deck and listFingerprint, so nothing
     * from the blocked member stays on screen.
     */
    private void onMemberBlocked(JSONObject value) {
        toast("Member blocked");
        if (calls != null) calls.reset();
        images.clear();
        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        deck = new JSONArray();
        listFingerprint = "";
        navigate("messages");
    }

    private void confirmBlock(long id, DialogInterface d, int w) {
        async(() -> blockUser(id), value -> onMemberBlocked(value));
    }

    private JSONObject reportUser(long id, EditText reason, EditText details) throws IOException, JSONException {
        return api.request("/users/" + id + "/report", "POST", obj("reason", reason.getText().toString(), "details", details.getText().toString()));
    }

    /**
     * The dialog closes only here, after the report request returns.
     */
    private void onReportSubmitted(AlertDialog d, JSONObject value) {
        d.dismiss();
        toast("Report submitted");
    }

    private void submitReport(long id, EditText reason, EditText details, AlertDialog d, View v) {
        async(() -> reportUser(id, reason, details), value -> onReportSubmitted(d, value));
    }

    // Replaces the positive button's default handler so the dialog stays open until the report is sent.
    private void bindReportButton(AlertDialog d, long id, EditText reason, EditText details, DialogInterface shown) {
        // getButton returns null until the dialog has been shown, so this must run after it is
        // displayed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submitReport(id, reason, details, d, v));
    }

/**
 * Option 2 asks to unmatch and option 1 asks to block. Any other index, 0 included, opens the
 * report form. The Submit button gets no listener here; DialogShowListener2 receives the
 * dialog and both fields once the dialog is shown.
 */
private void safetyChoice(String name, long id, DialogInterface dialog, int option) {
 if (option == 2) new NativeAlertDialogBuilder(this).setTitle("Unmatch " + name + "?").setMessage("You will no longer be able to chat until you match again.").setNegativeButton("Cancel", null).setPositiveButton("Unmatch", new MainActivityDialogListener(this, id, 2)).show();
 else if (option == 1) new NativeAlertDialogBuilder(this).setTitle("Block " + name + "?").setNegativeButton("Cancel", null).setPositiveButton("Block", new MainActivityDialogListener(this, id, 3)).show();
 else { LinearLayout fields=column(); EditText reason=field(fields,"Report reason","",InputType.TYPE_CLASS_TEXT), details=field(fields,"Details","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); AlertDialog d=new NativeAlertDialogBuilder(this).setTitle("Report member").setView(fields).setNegativeButton("Cancel",null).setPositiveButton("Submit report",null).create(); d.setOnShowListener(new DialogShowListener2(id,d,reason,details,this)); d.show(); }
}

/**
 * Any failure is swallowed, so a draft that cannot be stored is lost without telling the user.
 */
private void storeDraft(String user, String key, String value) { try { store.execute(obj("user", user, "key", key, "action", "set", "value", value)); } catch (Exception ignored) {} }
/**
 * Copies the stream in 16 KB chunks and checks the running size after each write. A 5,242,880-byte
 * file passes, while a 5,242,881-byte file fails on the chunk that crosses the limit. The name
 * stays "attachment" when the query returns no row, and the bytes are Base64-encoded without line
 * breaks.
 */
private JSONObject readAttachment(Uri uri) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = getContentResolver().openInputStream(uri)) { byte[] buffer = new byte[16384]; int read; while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 5 * 1024 * 1024) throw new IOException("Maximum attachment size is 5 MB."); } } String name = "attachment"; try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } return obj("name", name, "data_base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)); }
/**
 * Makes a fresh "native_" client_id on every call, so each confirmation is posted as a separate
 * message.
 */
private org.json.JSONObject postAttachmentMessage(long peer, String message, org.json.JSONObject attachment) throws IOException, org.json.JSONException { return api.request("/experience/chat/" + peer + "/messages", "POST", obj("message", message, "client_id", "native_" + UUID.randomUUID(), "attachment", attachment)); }
/**
 * Does nothing if the user has since opened another chat. It clears the composer only on an exact,
 * untrimmed match, so text typed during the upload survives.
 */
private void onAttachmentSent(long peer, String message, org.json.JSONObject ignored) { if (peerId == peer) { if (composer.getText().toString().equals(message)) composer.setText(""); saveDraft(); syncChat(true); } }
private void confirmAttachmentSend(long peer, String message, org.json.JSONObject attachment, DialogInterface dialog, int option) {
    // The user may have switched to another chat while the dialog was open.
    if (peerId != peer) return;
    // Stops the outgoing typing signal before the upload starts.
    announceTyping(false);
    // The peer captured when the dialog opened goes to both the request and the completion
    // handler, even if peerId changes meanwhile.
    async(() -> postAttachmentMessage(peer, message, attachment), result -> onAttachmentSent(peer, message, result));
}
/**
 * The attachment name and the message are shown on separate lines as user content.
 */
private void showSendAttachmentConfirm(String message, long peer, org.json.JSONObject attachment) { NativeAlertDialogBuilder builder = new NativeAlertDialogBuilder(this); builder.setTitle("Send attachment?"); builder.setMessageUserContent(attachment.optString("name") + "\n" + message); builder.setPositiveButton("Send", (dialog, option) -> confirmAttachmentSend(peer, message, attachment, dialog, option)).setNegativeButton("Cancel",null).show(); }
private void clearMessageSending() { messageSending = false; }
/**
 * The client_id comes from the draft, so sending the same draft again reuses its id.
 */
private org.json.JSONObject postMessage(long peer, org.json.JSONObject draft) throws IOException, org.json.JSONException {
    // The finally block schedules clearMessageSending on the UI thread whether the request returns
    // or throws, so the flag never stays set.
    try { return api.request("/experience/chat/" + peer + "/messages", "POST", obj("message", draft.optString("message"), "client_id", draft.optString("client_id"))); }
    finally { runOnUiThread(this::clearMessageSending); }
}
private void onMessageSent(long peer, String message, org.json.JSONObject ignored) {
    // Ignores the result if the chat changed or the composer is gone.
    if (peerId != peer || composer == null) return;
    // Compares trimmed text, so only the message that was sent is cleared, not newer typing.
    if (composer.getText().toString().trim().equals(message)) composer.setText("");
    // Forgetting "conversations" makes the cached list reload with the new last message.
    pending = null; pages.forget("conversations"); saveDraft(); syncChat(true);
}
private void openLikes() { navigate("likes"); }

/**
 * Fetches at most 100 sent requests.
 */
private org.json.JSONObject fetchSentRequests() throws IOException, org.json.JSONException { return api.get("/community/sent-requests?limit=100"); }
private void openSentRequestDetails(org.json.JSONObject request, View ignored) { details(request.optLong("id")); }
/**
 * These no-op actions are placeholders for button(). The real listeners are attached once both
 * buttons exist, because each handler needs both views.
 */
private static void ignoreCancelRequest() {}
private static void ignoreBlockRequest() {}
/**
 * false means cancel; blockSentRequest passes true.
 */
private void cancelSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, View ignored) { changeSentRequest(request, false, cancel, block_button); }
private void blockSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, DialogInterface dialog, int option) { changeSentRequest(request, true, cancel, block_button); }
private void confirmBlockSentRequest(org.json.JSONObject request, TextView cancel, TextView block_button, View ignored) {
    new NativeAlertDialogBuilder(this).setTitle("Block " + str(request, "full_name") + "?")
            .setMessage("Their request and profile will be removed from your match lists.")
            .setNegativeButton("Keep request", null).setPositiveButton("Block", (dialog, option) -> blockSentRequest(request, cancel, block_button, dialog, option)).show();
}
/**
 * Only requests with status "pending" get a row. For example, three requests of which one is
 * pending give one row and no empty message. The local count hides the pending field.
 */
private void renderSentRequests(LinearLayout root, org.json.JSONObject payload) throws org.json.JSONException {
    org.json.JSONArray requests = payload.getJSONArray("requests"); int pending = 0;
    for (int i = 0; i < requests.length(); i++) { org.json.JSONObject r = requests.getJSONObject(i); if (!str(r, "status").equals("pending")) continue; pending++;
        LinearLayout row = row(); avatar(row, r, 48); LinearLayout text = column(); text.setPadding(dp(10), 0, 0, 0); TextView profile = text(str(r, "full_name"), 16, ink); profile.setOnClickListener(v -> openSentRequestDetails(r, v)); text.addView(profile); text.addView(text(str(r, "city") + " · Waiting for acceptance\n" + chatDate(str(r, "sent_at")), 12, muted)); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); root.addView(row);
        // Listeners are set after both buttons are built so each action can receive the cancel and
        // block views together.
        LinearLayout actions = row(); TextView cancel = button("Cancel request", MainActivity::ignoreCancelRequest); TextView block = button("Block", MainActivity::ignoreBlockRequest); block.setTextColor(-5162411); block.setBackground(bg(-3340, 10)); LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1); cancelParams.rightMargin = dp(18); actions.addView(cancel, cancelParams); actions.addView(block, new LinearLayout.LayoutParams(dp(86), -2)); root.addView(actions); cancel.setOnClickListener(v -> cancelSentRequest(r, cancel, block, v)); block.setOnClickListener(v -> confirmBlockSentRequest(r, cancel, block, v)); divider(root); }
    if (pending == 0) root.addView(text("No pending match requests sent.", 15, muted)); }

private void openProfile() { navigate("profile"); }
private void openLanguageChooser() { chooseLanguage(); }
private void showEmailNotice() { toast("Email is managed through your verified website account."); }
/**
 * Stores the choice in the "priletro_updates" preferences under "auto_download".
 */
private void setAutoDownload(CompoundButton ignored, boolean enabled) { getSharedPreferences("priletro_updates", MODE_PRIVATE).edit().putBoolean("auto_download", enabled).apply(); }
private void openFilters() { filters(); }
private void openEditProfile() { editProfile(); }
private void openPreviewProfile() { previewPublicProfile(); }
private void openPrompts() { prompts(); }
private void openVerification() { verification(); }
/**
 * Fetches privacy, flips discoverable and posts the whole object back. A missing key counts as
 * true, so the first toggle sets false. It returns the locally edited object, not the POST
 * response.
 */
private org.json.JSONObject togglePrivacyDiscoverable() throws IOException, org.json.JSONException { org.json.JSONObject p=api.get("/privacy"); p.put("discoverable",!p.optBoolean("discoverable",true)); api.request("/privacy","POST",p); return p; }
private void applyPrivacy(org.json.JSONObject response) { privacy=response; settings(); }
/**
 * Toggles discoverability in the background and then rebuilds settings with the toggled object.
 */
private void toggleDiscoverability() { async(this::togglePrivacyDiscoverable, this::applyPrivacy); }
private void openAppPreferences() { appPreferences(); }
private void openBlocked() { blocked(); }
private void openOfflineSettings() { offlineSettings(); }
private void openDeleteAccount() { deleteOwnAccount(); }
private void openHelp() { help(); }
private void openLegal() { legal(); }
private void openSessions() { showActiveSessions(); }
private void openSignOutAll() { confirmSignOutAll(); }
private void openLogout() { logout(); }
private void checkForUpdates() { updater.check(true); }
/**
 * Every tab other than "profile" opens filters.
 */
private void openShellTab(String tab) { if (tab.equals("profile")) settings(); else filters(); }
private void navigateTo(String view) { navigate(view); }
private void openSettingsFromSessions() { settings(); }
private org.json.JSONObject fetchSessions() throws IOException, org.json.JSONException { return api.get("/auth/sessions"); }
private void confirmSignOutAllFromSessions() { confirmSignOutAll(); }
private void renderSessions(LinearLayout container, org.json.JSONObject response) throws org.json.JSONException {
    // Only an unfamiliar session other than this one offers signing out everywhere.
    org.json.JSONArray sessions=response.getJSONArray("sessions"); boolean unfamiliar=false;
    // A current session that is unfamiliar still gets the " · New browser or app" suffix, but it
    // does not set the flag.
    for(int i=0;i<sessions.length();i++){org.json.JSONObject s=sessions.getJSONObject(i); String title=s.optBoolean("current")?"This session":"Other session"; if(s.optBoolean("unfamiliar")){title+=" · New browser or app"; unfamiliar=unfamiliar||!s.optBoolean("current");} container.addView(text(title,16,ink)); container.addView(text(str(s,"client"),14,muted)); container.addView(text(sessionStartLabel(str(s,"started_at")),13,muted));}
    if(sessions.length()==0) container.addView(text("No active sessions found",14,muted));
    if(unfamiliar){container.addView(text("If you don't recognize a session, you can sign out from all devices.",14,muted));container.addView(button("Sign out from all devices",this::confirmSignOutAllFromSessions));}
}

private static void setBirthdayText(EditText input, DatePicker picker, int year, int month, int day) {
    // DatePicker months start at 0, hence +1, and Locale.US keeps the digits ASCII. For example,
    // (2000, 0, 5) becomes "2000-01-05".
    input.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
}
private static void noLoginAction() {}
private void onLoginSuccess(int generation, org.json.JSONObject response) {
    // Drops a login response that finishes after the screen has changed.
    if (generation != revision) return;
    // The token is set before boot() so the restarted flow runs authenticated.
    api.token = response.optString("access_token"); boot();
}
private void onLoginError(int generation, TextView button, Exception error) {
    if (generation != revision) return;
    // Re-enables the button disabled in onLoginClick so the user can try again.
    button.setEnabled(true); error(error);
}
private void loginWorker(EditText email, EditText password, int generation, TextView button) {
    try {
        // The email is trimmed but the password is sent exactly as typed.
        org.json.JSONObject response = api.request("/login", "POST", obj("email",email.getText().toString().trim(),"password",password.getText().toString()));
        runOnUiThread(() -> onLoginSuccess(generation,response));
    } catch (Exception error) { runOnUiThread(() -> onLoginError(generation,button,error)); }
}
private void onLoginClick(EditText email, EditText password, TextView button, View ignored) {
    // Checks raw length before trimming, so an email of only spaces passes this check.
    if(email.length()==0||password.length()==0){toast("Enter your email and password");return;}
    // Captures the current revision so the result can be matched to this screen.
    button.setEnabled(false); int generation=revision;
    api.work.execute(() -> loginWorker(email,password,generation,button));
}
private void openGoogleSignIn() { googleSignIn(); }
private org.json.JSONObject fetchGoogleConfig() throws IOException, org.json.JSONException { return api.get("/auth/google/config"); }
private static void applyGoogleConfig(TextView google, org.json.JSONObject response) {
    // A missing "configured" key counts as false, which disables the button and dims it to half
    // opacity.
    google.setEnabled(response.optBoolean("configured"));
    if (!response.optBoolean("configured")) {
        google.setAlpha(.5f);
        google.setContentDescription("Google sign-in awaits owner configuration");
    }
}
private void openForgot() { forgot(); }
private void openRegister() { register(); }
/**
 * calls is null when no call service exists, so each call control does nothing then.
 */
private void restoreCallFromBanner(View ignored) { if (calls != null) calls.restore(); }
private void restoreCall() { if (calls != null) calls.restore(); }
private void endCall() { if (calls != null) calls.end(true); }
private void restoreMiniCall() { if (calls != null) calls.restore(); }
private void endMiniCall() { if (calls != null) calls.end(true); }
private void openAgreement(String document) { showLegalDocument(document); }
private void openBirthdayPicker(EditText input, View ignored) { showBirthdayPicker(input); }
/**
 * The single-element arrays are mutable holders shared with the picker's listeners. Returning
 * early when the code is unchanged keeps the city from being wiped when the same country is chosen
 * again.
 */
private void onCountryChanged(SignupCountryPicker picker, String[] selectedCode, boolean[] replacingSelection, AutoCompleteTextView cityInput, ArrayAdapter cities) {
    String nextCode=signupCountryCodeOrEmpty(picker);
    if(nextCode.equals(selectedCode[0])) return;
    selectedCode[0]=nextCode;
    // replacingSelection is true only while this method clears the city text, so listeners sharing
    // the array can tell this clear apart from user edits.
    replacingSelection[0]=true;
    cityInput.setText("",false);
    replacingSelection[0]=false;
    cities.clear();
    cities.notifyDataSetChanged();
    // With no resolved country, the city field is disabled and shows a hint to choose a country
    // first. Otherwise cities load with an empty query.
    cityInput.setEnabled(!nextCode.isEmpty());
    cityInput.setHint(NativeLanguage.translate(this,nextCode.isEmpty()?"Choose a country first":"Tap or type to search cities"));
    if(!nextCode.isEmpty()) loadSignupCities(picker,cityInput,cities,"");
}
/**
 * Adapts an item-click callback to a plain Runnable, ignoring the adapter arguments.
 */
private static void runOnCityPicked(Runnable action, AdapterView parent, View item, int position, long rowId) { action.run(); }
private void onCityFieldClick(SignupCountryPicker picker, AutoCompleteTextView cityInput, ArrayAdapter cities, View ignored) {
    // City search needs a resolved country code. The current text is used as the query before the
    // dropdown opens.
    if(signupCountryCodeOrEmpty(picker).isEmpty()){toast("Choose a country from the list first.");return;}
    loadSignupCities(picker,cityInput,cities,cityInput.getText().toString().trim());
    cityInput.showDropDown();
}
private static void showCountryDropDown(AutoCompleteTextView countryInput, View ignored) { countryInput.showDropDown(); }
private void openChatFromMatch(org.json.JSONObject profile, DialogInterface dialog, int option) { openChat(profile.optLong("id"), str(profile, "full_name")); }
private void onSwipeSuccess(int generation, org.json.JSONObject candidate, org.json.JSONObject response) {
    // swiping is cleared before the generation check, so even a stale response frees the deck for
    // new swipes.
    swiping = false;
    if (generation != revision) return;
    // Removes the swiped profile and forgets the likes and conversations caches, which a swipe or
    // match may change, then moves on to the next card.
    pages.removeDiscoveryProfile(candidate.optLong("id")); pages.forget("likes"); pages.forget("conversations"); deckIndex++;
    drawCard();
    if (response.optBoolean("matched")) new NativeAlertDialogBuilder(this).setTitle("It’s a match!").setMessage("You and " + str(candidate, "full_name") + " liked each other.").setPositiveButton("Send a message", (DialogInterface.OnClickListener) (dialog, option) -> openChatFromMatch(candidate, dialog, option)).setNegativeButton("Keep discovering",null).show();
}
/**
 * The retry repeats the same action on the same candidate.
 */
private void retrySwipe(org.json.JSONObject candidate, String action, DialogInterface ignored, int option) { swipe(candidate,action); }
private void onSwipeFailed(int generation, SwipeMotion motion, org.json.JSONObject candidate, String action) {
    swiping = false;
    if (generation != revision) return;
    // motion may be null. When present, reset returns the card to place because the profile was
    // not consumed.
    if (motion != null) motion.reset();
    new NativeAlertDialogBuilder(this).setTitle("Swipe not saved")
        .setMessage("Check your connection and try again. This profile is still here.")
        .setPositiveButton("Retry",(DialogInterface.OnClickListener) (dialog,option)->retrySwipe(candidate,action,dialog,option))
        .setNegativeButton("Cancel",null).show();
}
/**
 * Runs on a background thread. Any exception, including a JSON error, is sent to onSwipeFailed.
 */
private void postSwipe(org.json.JSONObject candidate, String action, int generation, SwipeMotion motion) {
    try {
        org.json.JSONObject response = api.request("/mobile/swipe/" + candidate.optLong("id"), "POST", obj("action",action));
        runOnUiThread(() -> onSwipeSuccess(generation,candidate,response));
    } catch (Exception error) { runOnUiThread(() -> onSwipeFailed(generation,motion,candidate,action)); }
}

private void restoreReadMarker(int generation, long attempted, long previous) {
    // Roll back the read marker only if nothing newer was marked since the failed request.
    if (generation == revision && readUpto == attempted) readUpto = previous;
}
private void markChatRead(long peer, long uptoId, int generation, long previous) {
    // Notifications refresh only after the server accepts the read marker.
    try { api.request("/chat/" + peer + "/read", "POST", obj("upto_id", uptoId)); NotificationJob.refresh(this); }
    catch (Exception ignored) { runOnUiThread(() -> restoreReadMarker(generation, uptoId, previous)); }
}
private void applySyncResult(int generation, org.json.JSONObject profile, org.json.JSONObject typing, org.json.JSONObject sync, boolean changed, String fingerprint, org.json.JSONArray calls, org.json.JSONArray messages, long unreadThrough, long peer) {
    if (generation != revision) return;
    // Any successful sync clears offline mode and marks the connection as up.
    syncing = false; offlineMode = false; status(true);
    SpannableString presence_text = new SpannableString("●  " + peerName);
    // The colour span covers only the bullet, from index 0 to 1, so the name keeps its normal
    // colour.
    presence_text.setSpan(new ForegroundColorSpan(profile.optBoolean("is_online") ? -15160714 : -2267011), 0, 1, 0);
    presence.setText(presence_text);
    if (peerStatus != null) peerStatus.setText(profile.optBoolean("is_online") ? "Online" : "Offline");
    if (typingIndicator != null) {
        boolean peerTyping = typing.optBoolean("typing");
        typingIndicator.setText(peerTyping ? peerName + " is typing…" : "");
        typingIndicator.setVisibility(peerTyping ? View.VISIBLE : View.GONE);
    }
    chatClearedAt = sync.optString("cleared_at", "");
    // Messages re-render only when the sync reports a change or the fingerprint differs, and the
    // calls list is replaced together with them.
    if (changed || !fingerprint.equals(chatFingerprint)) { chatCalls = calls; renderMessages(messages); chatFingerprint = fingerprint; }
    // Marks as read only while the activity is active, focused and scrolled to the bottom, with
    // something unread. For example, with readUpto 40 and unreadThrough 45, readUpto becomes 45
    // right away. If the request fails and readUpto is still 45, it goes back to 40.
    if (active && hasWindowFocus() && unreadThrough > readUpto && chatAtBottom()) {
        long previous = readUpto;
        readUpto = unreadThrough;
        api.work.execute(() -> markChatRead(peer, unreadThrough, generation, previous));
    }
}
private void onSyncFailed(int generation, Exception error, boolean showError) {
    if (generation != revision) return;
    syncing = false; status(false);
    // A 401 is always passed to error(), whatever showError says. Other failures show a toast only
    // when showError is true.
    if (error instanceof NativeApi.Failure && ((NativeApi.Failure) error).status == 401) { error(error); return; }
    if (showError) toast("Connection unavailable. Saved messages are shown when available.");
}

    /**
     * Does network and store work and posts the outcome back with runOnUiThread. A session change
     * makes it return silently, and any other exception goes to onSyncFailed.
     */
    private void fetchChatSync(long userId, long sessionPeer, int started, boolean announce) {
        try {
            JSONObject cached = ChatSnapshot.parse(store.execute(
                    obj("user", String.valueOf(userId), "key", "chat_" + sessionPeer,
                        "action", "get")).optString("value"));
            // An empty cursor omits the since parameter. It is URL-encoded because it is placed in
            // the query string.
            String cursor = cached.optString("cursor");
            JSONObject sync = api.get("/experience/chat/" + sessionPeer + "/sync?after="
                    + ChatSnapshot.after(cached)
                    + (cursor.isEmpty() ? "" : "&since=" + URLEncoder.encode(cursor, "UTF-8")));
            JSONObject snap = ChatSnapshot.merge(cached, sync);
            JSONObject profile = api.get("/members/" + sessionPeer + "/presence");
            JSONObject typing = api.get("/chat/" + sessionPeer + "/typing");
            JSONArray calls = cached.optJSONArray("calls") != null ? cached.optJSONArray("calls") : chatCalls;
            // Example: if the last refresh was at 10000 ms and the clock now reads 14000 ms, 4000
            // is not above 5000, so the cached or fallback calls are reused.
            boolean callChange = SystemClock.elapsedRealtime() - lastCallRefresh > 5000;
            if (callChange) {
                try {
                    JSONObject ch = api.get("/calls/history?limit=100");
                    JSONArray fullCalls = ch.getJSONArray("calls");
                    calls = new JSONArray();
                    // The history is fetched for all peers, so only entries whose peer_id equals
                    // sessionPeer are kept.
                    for (int ci = 0; ci < fullCalls.length(); ci++) {
                        if (fullCalls.getJSONObject(ci).optLong("peer_id") == sessionPeer)
                            calls.put(fullCalls.getJSONObject(ci));
                    }
                    // The timestamp is only recorded for a current-revision run, so a stale job
                    // cannot suppress the refetch for the screen now shown.
                    if (started == revision) {
                        lastCallRefresh = SystemClock.elapsedRealtime();
                    }
                } catch (Exception ignored) {}
            }
            snap.put("calls", calls);
            String clearedAt = snap.optString("cleared_at", "");
            // Collects ids from three sources: the server's removed_ids, cached messages at or
            // below cleared_upto_id, and merged messages whose deleted_at is set. The set removes
            // duplicates, so each message's media is removed once. Example: with cleared_upto_id
            // 40 and cached ids 38 and 41, only 38 is added. A missing cleared_upto_id reads as 0.
            HashSet<Long> removed = new HashSet<>();
            JSONArray removedIds = sync.optJSONArray("removed_ids");
            for (int ri = 0; removedIds != null && ri < removedIds.length(); ri++)
                removed.add(removedIds.optLong(ri));
            JSONArray cachedMessages = cached.optJSONArray("messages");
            for (int ri = 0; cachedMessages != null && ri < cachedMessages.length(); ri++)
                if (cachedMessages.optJSONObject(ri).optLong("id") <= sync.optLong("cleared_upto_id"))
                    removed.add(cachedMessages.optJSONObject(ri).optLong("id"));
            for (int mi = 0; mi < snap.getJSONArray("messages").length(); mi++) {
                JSONObject m = snap.getJSONArray("messages").getJSONObject(mi);
                if (!m.isNull("deleted_at")) removed.add(m.optLong("id"));
            }
            for (Long id : removed) removeMessageMedia(userId, id);
            JSONArray msgs = snap.getJSONArray("messages");
            JSONObject extra = api.get("/experience/chat/" + sessionPeer + "/extras");
            JSONArray extras = extra.optJSONArray("messages");
            // Indexes the messages by id so extras attach in one pass. Duplicate ids keep the last
            // message.
            Map<Long, JSONObject> byId = new HashMap<>();
            for (int mi = 0; mi < msgs.length(); mi++)
                byId.put(msgs.getJSONObject(mi).optLong("id"), msgs.getJSONObject(mi));
            for (int ei = 0; extras != null && ei < extras.length(); ei++) {
                JSONObject e = extras.getJSONObject(ei);
                JSONObject m = byId.get(e.optLong("message_id"));
                // Extras whose message is deleted or absent from the snapshot are dropped.
                if (m != null && m.isNull("deleted_at")) m.put("extra", e);
            }
            // Locking store makes the session check and the write one step relative to other code
            // that locks store. After a session change the merged snapshot is discarded, and no UI
            // callback runs.
            synchronized (store) {
                // the session changed while syncing: drop the result
                if (!api.sessionToken().equals(api.token)) return;
                store.execute(obj("user", String.valueOf(userId), "key", "chat_" + sessionPeer,
                        "action", "set", "value", snap.toString()));
            }
            // Highest id among messages received by userId. Example: ids 7 (to user), 9 (from
            // user) and 12 (to user) give 12.
            long upto = 0;
            for (int mi = 0; mi < msgs.length(); mi++)
                if (msgs.getJSONObject(mi).optLong("recipient_id") == userId)
                    upto = Math.max(upto, msgs.getJSONObject(mi).optLong("id"));
            // The delivered POST is sent only when upto exceeds the last acknowledged id. A stale
            // run posts but leaves deliveredUpto unchanged, so the current run may post again.
            if (upto > deliveredUpto) {
                api.request("/chat/" + sessionPeer + "/delivered", "POST",
                        obj("upto_id", upto));
                if (started == revision) deliveredUpto = upto;
            }
            long finalUpto = upto;
            JSONArray finalCalls = calls;
            // Concatenated messages, calls and clear time form one signature that the UI side can
            // compare to detect a change.
            String sig = msgs.toString() + finalCalls.toString() + clearedAt;
            runOnUiThread(() -> applySyncResult(started, profile, typing, snap, announce, sig, finalCalls,
                    msgs, finalUpto, sessionPeer));
        } catch (Exception exception) {
            runOnUiThread(() -> onSyncFailed(started, exception, announce));
        }
    }

    /**
     * Runs on the UI thread. The payload is remembered in pages even when rendering is skipped.
     */
    private void showListSync(int started, String kind, JSONObject payload) {
        if (started != revision) return;
        syncing = false;
        status(true);
        // Any kind other than "likes" is stored under "conversations".
        pages.remember(kind.equals("likes") ? "likes" : "conversations", payload);
        // skip re-rendering while the user is typing in the messages tab
        if (!listSignature(payload).equals(listFingerprint)
                && (!tab.equals("messages") || !(getCurrentFocus() instanceof EditText))) {
            try {
                // A likes payload is also kept in likesPayload, and the return stops the
                // conversation render from running.
                if (kind.equals("likes")) {
                    likesPayload = payload;
                    renderLikes(payload);
                    return;
                }
                renderConversations(payload);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    /**
     * Only a NativeApi.Failure with status 401 is surfaced through error. Other failures only flip
     * the status indicator.
     */
    private void listSyncFailed(int started, Exception exception) {
        if (started != revision) return;
        syncing = false;
        status(false);
        if (exception instanceof NativeApi.Failure && ((NativeApi.Failure) exception).status == 401) error(exception);
    }

    /**
     * "likes" loads through loadLikesData, and every other kind loads conversations through
     * cachedGet.
     */
    private void fetchListSync(String kind, int started) {
        try {
            JSONObject payload;
            if (kind.equals("likes")) {
                payload = loadLikesData();
            } else {
                payload = cachedGet("/mobile/conversations", "conversations");
            }
            runOnUiThread(() -> showListSync(started, kind, payload));
        } catch (Exception exception) {
            runOnUiThread(() -> listSyncFailed(started, exception));
        }
    }

    private void showProfileSync(int started, JSONObject payload) {
        if (started != revision) return;
        syncing = false;
        status(true);
        pages.remember("page_profile", payload);
        // The whole payload string is compared, so any field change re-renders the profile.
        if (!payload.toString().equals(profileFingerprint)) {
            try {
                renderProfile(payload);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    private void profileSyncFailed(int started, Exception exception) {
        if (started != revision) return;
        syncing = false;
        status(false);
        if (exception instanceof NativeApi.Failure && ((NativeApi.Failure) exception).status == 401) error(exception);
    }

    private void fetchProfileSync(int started) {
        try {
            JSONObject payload = profileData();
            runOnUiThread(() -> showProfileSync(started, payload));
        } catch (Exception exception) {
            runOnUiThread(() -> profileSyncFailed(started, exception));
        }
    }

    private void reloadSettingsForLanguage(String token) {
        // The token check stops the reload when the session changed after the fetch began, and
        // isFinishing stops it on a closing activity.
        if (!isFinishing() && token.equals(api.token)) {
            settings();
        }
    }

    private void fetchSharedLanguage(String token) {
        try {
            // Missing locale defaults to "en". Any failure, including network errors, is
            // swallowed.
            String locale = api.get("/international/settings").optString("locale", "en");
            // A locale is adopted only if it is in the supported codes, differs from the current
            // one, and the session is still the same.
            if (Arrays.asList(NativeLanguage.codes(this)).contains(locale) && !locale.equals(NativeLanguage.code(this))
                    && token.equals(api.token)) {
                NativeLanguage.save(this, locale);
                NotificationJob.refresh(this);
                runOnUiThread(() -> reloadSettingsForLanguage(token));
            }
        } catch (Exception ignored) {
            // the shared language is optional; keep the current one
        }
    }

    private void showKeyboard() {
        // Does nothing when no composer has been set.
        if (composer == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService("input_method");
        if (manager != null) {
            manager.showSoftInput(composer, 1);
        }
    }

    private static void showUploadProgress(AlertDialog dialog, ProgressBar bar, int progress, TextView label) {
        // Returns once the dialog is gone, so late progress callbacks do not touch views that are
        // no longer shown.
        if (!dialog.isShowing()) return;
        bar.setIndeterminate(false);
        bar.setProgress(progress);
        // 100 means every byte was sent and the server is still responding, so the label changes
        // from a percentage to a processing message.
        label.setText(progress == 100 ? "Processing your photo\u2026" : "Uploading " + progress + "%");
    }

    private void postUploadProgress(AlertDialog dialog, ProgressBar bar, TextView label, int progress) {
        runOnUiThread(() -> showUploadProgress(dialog, bar, progress, label));
    }

    private void photoUploaded(AlertDialog dialog, int started, boolean selfie) {
        // The dialog is dismissed before the revision check, so even a stale upload closes its own
        // dialog.
        dialog.dismiss();
        if (started != revision) return;
        // Clears the in-memory bitmaps, cached pages and photo loader so the new photo is fetched
        // fresh.
        images.clear();
        invalidatePages();
        // Copies the field to a local so the null check and clear act on the same loader.
        NativeImages loader = photoLoader;
        if (loader != null) {
            loader.clear();
        }
        String message;
        if (selfie) {
            verification();
            message = "Selfie submitted for review";
        } else {
            photos();
            message = "Photo added";
        }
        toast(message);
    }

    private void retryUpload(Uri uri, boolean selfie, String challenge, DialogInterface di, int which) {
        // The dialog arguments are ignored. It restarts the upload with the same uri, mode and
        // challenge.
        uploadPhoto(uri, selfie, challenge);
    }

    private void photoUploadFailed(AlertDialog dialog, int started, Exception exception, Uri uri, boolean selfie,
            String challenge) {
        dialog.dismiss();
        // Does not open a retry dialog for a stale upload or a finishing activity.
        if (started != revision || isFinishing()) return;
        AlertDialog.Builder builder = new NativeAlertDialogBuilder(this).setTitle("Photo not uploaded");
        String message = exception.getMessage() == null ? "Check your connection and retry." : exception.getMessage();
        builder.setMessage(message)
                .setPositiveButton("Retry", (di, which) -> retryUpload(uri, selfie, challenge, di, which))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Decodes twice from the uri: first bounds only, to choose a sample size, then the actual
     * sampled bitmap. The stream must be reopened between the two passes.
     */
    private void uploadPhotoInBackground(Uri uri, boolean selfie, String challenge, AlertDialog dialog,
            ProgressBar bar, TextView label, int started) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, options);
            }
            options.inJustDecodeBounds = false;
            // double the sample size until the longer side fits 1600 px
            while (Math.max(options.outWidth, options.outHeight) / Math.max(1, options.inSampleSize) > 1600) {
                // Example: 4000x3000 starts with inSampleSize 0, which the loop treats as 1. 4000
                // is above 1600, so it becomes 2. 2000 is still above, so it becomes 4. 1000 fits,
                // giving roughly 1000x750. Unreadable bounds leave outWidth at -1, which skips the
                // loop.
                options.inSampleSize = options.inSampleSize == 0 ? 2 : options.inSampleSize * 2;
            }
            Bitmap bitmap;
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            // decodeStream returns null for data it cannot decode, so this throws and the failure
            // dialog shows the message.
            if (bitmap == null) {
                throw new IOException("Choose a valid photo");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            bitmap.recycle();
            // The 2000000-byte limit applies to the compressed JPEG, before Base64 enlarges it.
            if (stream.size() > 2000000) {
                throw new IOException("Choose a smaller photo (up to 2 MB)");
            }
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            // The selfie upload carries the challenge from the current verification round.
            // Progress callbacks are moved onto the UI thread.
            api.bytes(selfie ? "/experience/verification" : "/gallery", "POST",
                    selfie ? obj("data_url", dataUrl, "challenge", challenge) : obj("data_url", dataUrl),
                    progress -> postUploadProgress(dialog, bar, label, progress));
            runOnUiThread(() -> photoUploaded(dialog, started, selfie));
        } catch (Exception exception) {
            runOnUiThread(() -> photoUploadFailed(dialog, started, exception, uri, selfie, challenge));
        }
    }

    private JSONObject loadVerification() throws IOException, JSONException {
        return api.get("/experience/verification");
    }

    private JSONObject requestVerificationChallenge() throws IOException, JSONException {
        return api.request("/experience/verification/challenge", "POST", obj());
    }

    private void chooseSelfie(DialogInterface di, int which) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(intent, 62);
    }

    private void showVerificationChallenge(JSONObject payload) throws JSONException {
        // Kept in the field so the later selfie upload can send the same challenge. getString
        // throws if it is missing.
        verificationChallenge = payload.getString("challenge");
        new NativeAlertDialogBuilder(this).setTitle("Selfie code: " + verificationChallenge)
                .setMessage(str(payload, "instructions") + "\n\nChoose your new selfie within 15 minutes.")
                .setPositiveButton("Choose selfie", this::chooseSelfie).setNegativeButton("Cancel", null).show();
    }

    private void startVerification() {
        // The challenge request runs through async, and its result opens the dialog.
        async(this::requestVerificationChallenge, this::showVerificationChallenge);
    }

    private void renderVerification(LinearLayout body, JSONObject payload) {
        body.addView(text("Status: " + str(payload, "status"), 18, ink));
        body.addView(text(str(payload, "note"), 15, muted));
        body.addView(text("A reviewer compares your new selfie with your public photos. This is photo review, not an identity or background check.",
                14, muted));
        // The start button only appears when the status is neither pending nor approved.
        if (!str(payload, "status").equals("pending") && !str(payload, "status").equals("approved")) {
            body.addView(primary("Start photo verification", this::startVerification));
        }
    }

    /**
     * Gets the attachment's bytes through offlineBytes under the key file_<id> and writes them to
     * the user-chosen uri. It returns an empty object only to fit the async callback shape.
     */
    private JSONObject writeAttachment(long messageId, Uri uri) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = offlineBytes("/experience/messages/" + messageId + "/file", "file_" + messageId);
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            stream.write(bytes);
        }
        return obj();
    }

    private void attachmentSaved(JSONObject payload) {
        toast("File saved");
    }

    /**
     * Builds a JSONObject from alternating keys and values. An odd count overruns the array and a
     * non-String key fails the cast, and both are rethrown as IllegalArgumentException.
     */
    public static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Static forwarders into private lambda bodies. Several reorder their arguments before
     * forwarding, as accessBuildMessageBubble196, accessDrawCard99 and accessSwipe110 do, so match
     * each call by name, not by position.
     */
    public static void accessShowLogin24(MainActivity activity, EditText email, EditText password, TextView button, View clicked) {
        activity.onLoginClick(email, password, button, clicked);
    }

    public static void accessShowLogin28(MainActivity activity) {
        activity.openForgot();
    }

    public static void accessRegister88(MainActivity activity) {
        activity.backToLogin();
    }

    public static void accessBuildMessageBubble196(MainActivity activity, String attachmentName, JSONObject attachment) {
        activity.onAttachmentClick(attachment, attachmentName);
    }

    public static void accessOpenChat164(MainActivity activity) {
        activity.toggleEmojiFromChat();
    }

    public static void accessPhotos313(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity.renderPhotos(list, result);
    }

    public static void accessSendChatAttachment173(long peer, MainActivity activity, String message, JSONObject result) {
        activity.onAttachmentSent(peer, message, result);
    }

    public static void accessShowActiveSessions259(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity.renderSessions(list, result);
    }

    public static void accessUploadPhoto316(MainActivity activity, AlertDialog dialog, int started, boolean selfie) {
        activity.photoUploaded(dialog, started, selfie);
    }

    public static JSONObject accessVerification371(MainActivity activity) throws IOException, JSONException {
        return activity.loadVerification();
    }

    public static JSONObject accessPrompts322(MainActivity activity, JSONArray answers) throws IOException, JSONException {
        return activity.savePrompts(answers);
    }

    public static JSONObject accessPhotos309(MainActivity activity, long photoId) throws IOException, JSONException {
        return activity.deletePhotoRequest(photoId);
    }

    public static void accessRefreshBootInBackground58(MainActivity activity, String token, Exception e) {
        activity.onBackgroundBootFailed(token, e);
    }

    public static void accessDetails147(MainActivity activity, long memberId, JSONObject result) {
        activity.onOpenChatClick(memberId, result);
    }

    public static void accessLoad5(MainActivity activity, LinearLayout list, LinearLayout spinner, Task task, Done done) {
        activity.removeLoadingAndReload(list, spinner, task, done);
    }

    public static void accessAppPreferences331(MainActivity activity, LinearLayout list, JSONObject result) {
        activity.buildAppPreferences(list, result);
    }

    public static JSONObject accessGoogleSignIn37(MainActivity activity) throws IOException, JSONException {
        return activity.startGoogleSignIn();
    }

    public static void accessOpenChat166(MainActivity activity) {
        activity.startVoiceRecording();
    }

    public static void accessProfile231(MainActivity activity, JSONObject result) throws JSONException {
        activity.showProfile(result);
    }

    public static void accessSendChatAttachment174(MainActivity activity, long peer, String message, JSONObject attachment, DialogInterface dialog, int which) {
        activity.confirmAttachmentSend(peer, message, attachment, dialog, which);
    }

    public static void accessSentRequests337(MainActivity activity, JSONObject request, View clicked) {
        activity.openSentRequestDetails(request, clicked);
    }

    public static void accessLikeMember136(MainActivity activity, JSONObject result) {
        activity.unblockMember(result);
    }

    public static JSONObject accessFilters297(MainActivity activity) throws IOException, JSONException {
        return activity.fetchFilterData();
    }

    public static void accessDeleteOwnAccount252(MainActivity activity, AlertDialog dialog, EditText first, EditText second, DialogInterface shown) {
        activity.onDeleteAccountShow(dialog, first, second, shown);
    }

    public static void accessRestoreVideoCallMini14(MainActivity activity, NativeCalls.State state, View clicked) {
        activity.toggleMiniControls(state, clicked);
    }

    public static void accessLegal246(MainActivity activity) {
        activity.showPrivacyDocument();
    }

    public static void accessSettings263(MainActivity activity) {
        activity.openProfile();
    }

    public static void accessCallHistory332(MainActivity activity) {
        activity.openProfileFromHistory();
    }

    public static void accessRenderConversations141(MainActivity activity, LinearLayout list, JSONArray conversations, EditText search) {
        activity.renderConversationList(list, conversations, search);
    }

    public static void accessLoadLikes120(MainActivity activity, JSONObject result) {
        activity.onLikesLoaded(result);
    }

    public static void accessChangeSentRequest345(MainActivity activity, int rev, TextView first, TextView second, Exception e) {
        activity.onRequestChangeError(rev, first, second, e);
    }

    public static void accessDetails152(MainActivity activity, long memberId) {
        activity.onAcceptClick(memberId);
    }

    public static void accessDrawCard99(MainActivity activity, JSONObject card, ImageView image, LinearLayout dots,
            JSONArray[] photos) {
        activity.showGallery(photos, image, dots, card);
    }

    public static void accessChooseLanguage287(MainActivity activity, String code) {
        activity.saveLanguageRemote(code);
    }

    public static void accessRefreshBootInBackground59(MainActivity activity, String token) {
        activity.refreshBoot(token);
    }

    public static void accessSwipe110(MainActivity activity, int rev, SwipeMotion motion, JSONObject card, String action) {
        activity.postSwipe(card, action, rev, motion);
    }

    public static void accessOpenChat167(MainActivity activity) {
        activity.pickChatAttachmentAction();
    }

    public static void accessBlocked358(MainActivity activity) {
        activity.returnToProfile();
    }

    public static JSONObject accessFetchBoot62(MainActivity activity) {
        return activity.fetchBootPrivacy();
    }

    public static void accessLoadSignupCities82(MainActivity activity, String url, AutoCompleteTextView city, long runRevision, String country,
            SignupCountryPicker picker, String requestedCity, ArrayAdapter adapter) {
        activity.fetchSignupCities(url, city, runRevision, country, picker, requestedCity, adapter);
    }

    public static void accessSentRequests340(MainActivity activity, JSONObject request, TextView first, TextView second, View clicked) {
        activity.cancelSentRequest(request, first, second, clicked);
    }

    public static JSONObject accessDrawCard98(MainActivity activity, JSONObject card) throws IOException, JSONException {
        return activity.loadGallery(card);
    }

    public static void accessDetails155(MainActivity activity, long memberId) {
        activity.onLikeClick(memberId);
    }

    public static void accessPreviewPublicProfile255(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity.renderProfilePreview(list, result);
    }

    public static void accessSettings268(MainActivity activity) {
        activity.openFilters();
    }

    public static JSONObject accessSafety353(MainActivity activity, long memberId, EditText first, EditText second) throws IOException,
            JSONException {
        return activity.reportUser(memberId, first, second);
    }

    public static void accessBlocked363(MainActivity activity, LinearLayout list, JSONObject result) throws JSONException {
        activity.fillBlockedList(list, result);
    }

    public static void accessSettings270(MainActivity activity) {
        activity.openPreviewProfile();
    }

    public static void accessSignupBirthday76(MainActivity activity, EditText birthday, View clicked) {
        activity.openBirthdayPicker(birthday, clicked);
    }

    public static void accessDrawCard102(MainActivity activity, LinearLayout list, JSONObject result) {
        activity.drawCardBadges(list, result);
    }

    public void addLikeAction(LinearLayout bar, TextView action) {
        // Width 0 with weight 1 and WRAP_CONTENT height gives each action an equal share of the
        // bar, with 3 dp gaps on both sides.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        bar.addView(action, params);
    }

    public void announceTyping(boolean typing) {
        // An explicit stop cancels the scheduled stopTyping so it cannot fire a second stop later.
        if (!typing) handler.removeCallbacks(stopTyping);
        long peer = peerId;
        if (peer > 0 && api != null) {
            long now = SystemClock.elapsedRealtime();
            // Repeat "typing" at most every 1.5 s; send "stopped" only after a start was sent.
            if ((!typing || !typingSent || now - typingLast >= 1500) && (typing || typingSent)) {
                // State is updated before submission, so after shutdown the flags still change
                // even though nothing is sent.
                typingSent = typing; typingLast = now;
                // Copies api and peer into locals so the queued job uses the values from this call
                // even if the fields change before it runs.
                NativeApi client = api;
                if (!typingWork.isShutdown())
                    typingWork.execute(() -> sendTypingState(client, peer, typing));
            }
        }
    }

    public void appPreferences() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ Settings", new MainActivityTask(this, 20)));
        list.addView(title("App preferences"));
        // The result arrives through a MainActivityDoneCallback that is given this page's list.
        async(new ActivityCallback(this, 3), new MainActivityDoneCallback(this, list, 1));
    }

    public String appVersionLabel() {
        return "Version 1.0.17-direct · build 20";
    }

    // Runs the task on the API worker; the result is only delivered if the screen revision is unchanged.
    public void async(Task task, Done ui) {
        int r = revision;
        api.work.execute(new DispatchRunnable(this, task, r, ui));
    }

    /**
     * The view is size dp square with rounded corners, and the loader asks for a 192 px image when
     * size is 96 or less and 384 px otherwise. For example, size 48 gives 192 and size 120 gives
     * 384.
     */
    public void avatar(LinearLayout parent, JSONObject member, int size) {
        ImageView image = new ImageView(this);
        image.setBackground(bg(-987663, size));
        image.setClipToOutline(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        parent.addView(image, new LinearLayout.LayoutParams(dp(size), dp(size)));
        photoLoader.avatar(image, member.optLong("id"), size <= 96 ? 192 : 384);
    }

    /**
     * Radius is in dp and is converted with dp(), like every other size on these screens.
     */
    public GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    public void blockFromLikes(JSONObject member) {
        // The confirm button passes the member to SwitchDialogClickListener, and Cancel only
        // dismisses the dialog.
        new NativeAlertDialogBuilder(this).setTitle("Block " + str(member, "full_name") + "?")
            .setMessage("This member and their requests will be removed from your lists.")
            .setNegativeButton("Cancel", null).setPositiveButton("Block", new SwitchDialogClickListener(0, this, member)).show();
    }

    public void blocked() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ My profile", new MainActivityRunnable(this, 12)));
        list.addView(title("Blocked accounts"));
        async(new MainActivityTaskCallback(this, 2), new MainActivityDoneCallback(this, list, 5));
    }

    public void boot() {
        // Reads the token on the calling thread so the background boot can compare it with any
        // token set later.
        String token = api.token;
        api.work.execute(new StringMainActivityTask(this, token, 5));
    }

    /**
     * Fetches boot data when online and caches it under the shared user "0" slot, tagged with
     * tokenTag of the session. Responses with "restricted" are returned without being cached.
     */
    public JSONObject bootData() throws Exception {
        String token = api.sessionToken();
        try {
            if (!internetAvailable()) throw new IOException("Offline");
            JSONObject data = fetchBoot();
            if (data.has("restricted")) return data;
            // The write is made under the store lock and only if the session has not changed since
            // the fetch began, so a sign-out during the request cannot leave another session's
            // data behind.
            synchronized (store) {
                if (token.equals(api.token)) store.execute(obj("user", "0", "key", "offline_boot",
                    "action", "set", "value", obj("session", tokenTag(token), "data", data).toString()));
            }
            return data;
        } catch (IOException e) {
            // A NativeApi.Failure is rethrown as is, so only other IOExceptions, such as the
            // offline one above, fall back to the cache.
            if (e instanceof NativeApi.Failure) throw e;
            JSONObject cached = new JSONObject(store.execute(obj("user", "0",
                "key", "offline_boot", "action", "get")).opt("value") instanceof String stored ? stored : "{}");
            // The cache is used only when the session is still current and the stored tag matches
            // it; the returned data is marked "_offline" so screens can tell. If either check
            // fails, the original error is rethrown.
            if (token.equals(api.token) && tokenTag(token).equals(cached.optString("session")))
                return cached.getJSONObject("data").put("_offline", true);
            throw e;
        }
    }

    public LinearLayout buildMessageBubble(JSONObject msg) {
        // A message is mine when sender_id equals my id, and that choice sets the bubble colour
        // and whether receipts are shown.
        boolean mine = msg.optLong("sender_id") == me.optLong("id");
        LinearLayout box = column();
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        box.setBackground(bg(mine ? -729621 : -1118987, 16));
        TextView body = text(msg.isNull("deleted_at") ? str(msg, "message") : "Message deleted", 16, ink);
        boolean call = msg.optBoolean("_call");
        // Call entries reuse the raw message text, drop the deleted placeholder, and open their
        // own click handler.
        if (call) {
            body.setText(msg.optString("message"));
            body.setTextSize(15); body.setTypeface(null, Typeface.BOLD);
            box.setOnClickListener(new MainActivityClickListener(2, this, msg));
        }
        box.addView(body);
        JSONObject extra = msg.optJSONObject("extra");
        // Voice and attachment controls are added only for messages that are not deleted.
        if (extra != null && extra.optBoolean("has_audio") && msg.isNull("deleted_at")) {
            TextView play = button("▶ Voice message", new MainActivityJsonRunnable(11, this, msg));
            play.setContentDescription("Play voice message"); box.addView(play);
        }
        if (extra != null && extra.optBoolean("has_attachment") && msg.isNull("deleted_at")) {
            String name = str(extra, "attachment_name");
            View chip;
            if (ChatMediaPreview.kind(name).equals("file")) {
                chip = button("📎 " + name + " · Download", new JsonMainActivityTask(this, name, msg));
                ((TextView) chip).setTextSize(12);
            } else {
                // For image and media previews, the body is hidden when it only repeats
                // "Attachment: " plus the name, so the text is not shown twice.
                if (str(msg, "message").equals("Attachment: " + name)) body.setVisibility(View.GONE);
                chip = ChatMediaPreview.create(this, msg.optLong("id"), name);
                chip.setOnLongClickListener(new LongClickHandler(1, this, msg));
            }
            box.addView(chip);
        }
        boolean own = mine && !call;
        String edited = msg.isNull("edited_at") ? "" : " · Edited";
        // Only my non-call messages get receipts: a read or delivered message shows " · ✓✓", and
        // one that is neither shows " · ✓".
        String receipt = own ? msg.isNull("read_at") ? msg.isNull("delivered_at") ? " · ✓" : " · ✓✓" : " · ✓✓" : "";
        String label = Strings.concat(new StringBuilder().append(chatDate(str(msg, "created_at"))), edited, receipt);
        TextView meta = text(label, 10, muted);
        // Colour only the receipt ticks: read, delivered, or still pending.
        if (own && !receipt.isEmpty()) {
            SpannableString colored = new SpannableString(label);
            // The span covers the last receipt.length() characters, which is correct because
            // concat adds the receipt last. Read ticks take one colour, delivered ticks another,
            // and pending ticks take muted.
            colored.setSpan(new ForegroundColorSpan(!msg.isNull("read_at") ? -15623859 : !msg.isNull("delivered_at") ? -14382095 : muted), colored.length() - receipt.length(), colored.length(), 0);
            meta.setText(colored);
        }
        // Gravity 5 right-aligns the time; the options button after it has a fixed 28 dp size, and
        // the text takes the remaining width.
        meta.setGravity(5);
        ViewGroup footer = row();
        footer.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        // Every bubble exposes the same explicit options affordance.
        TextView options = chatTool("⋯", "Message options", new MainActivityJsonRunnable(12, this, msg));
        options.setTextSize(18);
        footer.addView(options, new LinearLayout.LayoutParams(dp(28), dp(28)));
        box.addView(footer);
        // A long press on the whole bubble goes to LongClickHandler mode 2, while media previews
        // use mode 1 for their own long press.
        box.setOnLongClickListener(new LongClickHandler(2, this, msg));
        return box;
    }

    // A "‹ …" or "Back to login" button also becomes the system back action.
    public TextView button(String text, Runnable action) {
        // Each back-style button overwrites backAction, so with several on one page, the one
        // created last is the one used.
        if (text.startsWith("‹") || text.equals("Back to login")) backAction = action;
        TextView b = text(text, 15, ink);
        b.setGravity(17);
        b.setPadding(dp(14), dp(14), dp(14), dp(14));
        b.setBackground(bg(Color.rgb(245, 246, 248), 14));
        b.setMinHeight(dp(48));
        // The content description copies the shown text; chatTool later replaces it with a
        // translated description.
        b.setContentDescription(b.getText());
        b.setClickable(true); b.setFocusable(true);
        b.setOnClickListener(new RunnableClickListener(action, 0));
        return b;
    }

    /**
     * Same online-then-cache pattern as bootData, but each entry is stored per user id under
     * cacheKey rather than in the shared slot.
     */
    public JSONObject cachedGet(String path, String cacheKey) throws Exception {
        String token = api.sessionToken();
        long userId = me.optLong("id");
        if (userId == 0 || !token.equals(api.token)) throw new IOException("Session changed");
        try {
            if (!internetAvailable()) throw new IOException("Offline");
            JSONObject data = api.get(path);
            synchronized (store) {
                // The session is checked again inside the lock, so a response that arrives after a
                // session change is never written.
                if (!token.equals(api.token)) throw new IOException("Session changed");
                store.execute(obj("user", String.valueOf(userId), "key", cacheKey,
                    "action", "set", "value", data.toString()));
            }
            return data;
        } catch (IOException e) {
            // A failed session check also rethrows, so the cache of one user is never served after
            // the session changes.
            if (e instanceof NativeApi.Failure || !token.equals(api.token)) throw e;
            JSONObject cached = store.execute(obj("user", String.valueOf(userId),
                "key", cacheKey, "action", "get"));
            String value = cached.optString("value", "");
            // A missing entry, or a stored "null", rethrows the original error instead of
            // returning empty data.
            if (value.isEmpty() || value.equals("null")) throw e;
            return new JSONObject(value).put("_offline", true);
        }
    }

    public String callElapsed(NativeCalls.State state) {
        if (state != null && state.connectedAt > 0) {
            // Time is measured since connectedAt on the elapsedRealtime clock; for example, 125 s
            // gives "02:05". A state that is null or has not connected shows "Connecting…".
            long secs = (SystemClock.elapsedRealtime() - state.connectedAt) / 1000;
            return String.format(Locale.ROOT, "%02d:%02d", secs / 60, secs % 60);
        }
        return "Connecting…";
    }

    public void callEntryOptions(JSONObject entry) {
        String[] choices;
        // Only the sender is offered "Delete for everyone"; others can only delete the entry for
        // themselves.
        if (entry.optLong("sender_id") == me.optLong("id"))
            choices = new String[]{"Delete for me", "Delete for everyone"};
        else
            choices = new String[]{"Delete for me"};
        new NativeAlertDialogBuilder(this).setTitle("Call entry")
            .setItems(choices, new ArrayClickListener(1, this, entry, choices)).show();
    }

    public void callHistory() {
        page();
        LinearLayout list = scroll(root);
        list.addView(button("‹ My profile", new MainActivityActionRunnable(this, 0)));
        list.addView(title("Call history"));
        // Uses load instead of async; the result fills the list through MainActivityDoneCallback
        // mode 11.
        load(new MainActivityTaskCallback(this, 23), new MainActivityDoneCallback(this, list, 11));
    }

    public void changeSentRequest(JSONObject request, boolean accept, TextView first, TextView second) {
        // Both buttons are disabled before the request starts, so a second tap cannot submit it
        // again.
        first.setEnabled(false);
        second.setEnabled(false);
        // The revision is read now so the worker result can be matched to this screen.
        int r = revision;
        api.work.execute(() -> sendRequestChange(request, accept, r, first, second));
    }

    public boolean chatAtBottom() {
        if (chatList != null) {
            ChatMessageAdapter adapter = chatAdapter;
            // An empty adapter never counts as the bottom; otherwise, being unable to scroll
            // further down means the list is at its end.
            return adapter != null && adapter.getItemCount() > 0 && !chatList.canScrollVertically(1);
        }
        ScrollView scroller = messageScroll;
        // Within 120 dp of the end counts as the bottom.
        return scroller != null && scroller.getChildCount() > 0 && messageScroll.getChildAt(0)
            .getHeight() - messageScroll.getScrollY() - messageScroll.getHeight() < dp(120);
    }

    public String chatDate(String iso) {
        try {
            // Converts the ISO offset timestamp to the device zone and formats it in the device
            // locale with a 12-hour clock.
            return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MMM d, yyyy, hh:mm a", Locale.getDefault()));
        } catch (Exception e) {
            // Unparsable input falls back to the raw string with its 'T' replaced by a space.
            return iso.replace('T', ' ');
        }
    }

    public boolean chatKeyboardVisible() {
        // Without a composer there is no chat input, so the keyboard counts as hidden.
        if (composer == null) return false;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            // API 30 and later ask the IME inset directly.
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        // Older devices: guess from how much of the window is covered.
        Rect visible = new Rect();
        View decor = getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(visible);
        // The keyboard counts as visible when more than 140 dp of the root view lies below the
        // visible frame.
        return decor.getRootView().getHeight() - visible.bottom > dp(140);
    }

    public void chatStarters(long peer) {
        // Both the task and its callback are ProtocolTask instances for the same peer, in modes
        // 5 and 6.
        async(new ProtocolTask(this, peer, 5), new ProtocolTask(this, peer, 6));
    }

    public TextView chatTool(String label, String description, Runnable action) {
        // Starts from a normal button, which may also set backAction, then removes its padding,
        // background and focus so it looks like an icon.
        TextView tool = button(label, action);
        tool.setContentDescription(NativeLanguage.translate(this, description));
        tool.setTextColor(-5414247);
        tool.setTextSize(24);
        tool.setPadding(0, 0, 0, 0);
        tool.setBackgroundColor(0);
        tool.setFocusable(false);
        // "Video call" shows a drawn video icon instead of text; the text is cleared and its size
        // set to 0 so only the icon takes up space.
        if (description.equals("Video call")) {
            tool.setText("");
            tool.setTextSize(0);
            tool.setIncludeFontPadding(false);
            tool.setCompoundDrawables(new NavIcon("video", -1, dp(23)), null, null, null);
        }
        return tool;
    }

    public void chooseLanguage() {
        String[] codes = NativeLanguage.codes(this);
        String[] labels = NativeLanguage.labels(this);
        new NativeAlertDialogBuilder(this).setTitle("Language")
            .setSingleChoiceItems(labels, Arrays.asList(codes).indexOf(NativeLanguage.code(this)), new PreferencesClickListener(this, codes, 1))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Tears down every in-memory trace of a deleted account. Flags stop sending and polling, calls
     * and voice notes are closed, push and notification jobs are disconnected, the token is
     * blanked, and the profile, chat and image caches are emptied. api and pages are used without
     * null checks, so they must exist before this runs. calls, voiceNotes and photoLoader may
     * still be null.
     */
    public void clearDeletedAccountRuntime() {
        localDeletionPurge = true;
        active = false; syncing = false; messageSending = false;
        pending = null; googleFlow = null; googlePolling = false; googleRetryAt = 0;
        NotificationJob.foreground = false;
        if (calls != null) calls.reset();
        if (voiceNotes != null) voiceNotes.close();
        PushService.disconnect(this); NotificationJob.clear(this);
        revision++;
        api.token = "";
        me = new JSONObject(); extended = new JSONObject(); privacy = new JSONObject();
        peerId = 0; attachmentPeer = 0; downloadMessage = 0; composer = null; emojiPanel = null; chatCalls = new JSONArray();
        pages.clear(); images.clear(); revokedMedia.clear(); invalidatePages();
        if (photoLoader != null) photoLoader.clear();
    }

    /**
     * Detaches the banner only if it is attached, then drops both references so the next banner is
     * built from scratch.
     */
    public void clearOngoingCallBanner() {
        if (ongoingCallBanner != null && ongoingCallBanner.getParent() instanceof ViewGroup)
            ((ViewGroup) ongoingCallBanner.getParent()).removeView(ongoingCallBanner);
        ongoingCallBanner = null; ongoingCallLabel = null;
    }

    public LinearLayout column() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c;
    }

    /**
     * emphasized picks primary or plain styling. The liked colours are applied afterwards, so they
     * override either style.
     */
    public TextView compactLikeAction(String label, Runnable action, boolean emphasized, boolean liked) {
        TextView b = emphasized ? primary(label, action) : button(label, action);
        b.setTextSize(13); b.setMinHeight(dp(40));
        b.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (liked) { b.setTextColor(0xffb13a55); b.setBackground(bg(0xfffff0f3, 10)); }
        return b;
    }

    /**
     * The Sign out choice goes to MainDialogClickListener with code 2, and Cancel just dismisses.
     */
    public void confirmSignOutAll() {
        new NativeAlertDialogBuilder(this).setTitle("Sign out from all devices?")
                .setMessage("This includes the device you are using now.").setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", new MainDialogClickListener(this, 2)).show();
    }

    /**
     * Keep match has no listener and only closes the dialog. Unmatch hands the peer and the done
     * callback to ChoiceDialogListener with code 1.
     */
    public void confirmUnmatch(long peer, String name, Runnable done) {
        new NativeAlertDialogBuilder(this).setTitle("Unmatch " + name + "?")
                .setMessage("Chat access will end, but your messages will remain.")
                .setNegativeButton("Keep match", null).setPositiveButton("Unmatch", new ChoiceDialogListener(this, peer, done, 1))
                .show();
    }

    /**
     * Prompts for the API origin, prefilled with the current one. Connect gets no listener here
     * because a dialog's buttons exist only once it is shown, so DialogShowListener receives the
     * dialog and field at that point.
     */
    public void connection() {
        LinearLayout form = column(); form.setPadding(dp(20), 0, dp(20), 0);
        EditText address = field(form, "Website API origin", origin, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = new NativeAlertDialogBuilder(this).setTitle("Connect to your website").setView(form)
                .setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new DialogShowListener(1, dialog, address, this));
        dialog.show();
    }

    /**
     * Handles a one-shot notice saved under the "native" preferences. Nothing happens unless both
     * ids are positive and the owner is the signed-in user, and a notice for another owner stays
     * stored. commit() writes the removal synchronously before the caches are dropped. Example:
     * owner 7, id 42, my id 7 and an open chat with peer 42 remove the notice, clear the caches,
     * close that chat and show messages.
     */
    public void consumeDepartedPeerNotice() {
        SharedPreferences store = getSharedPreferences("native", MODE_PRIVATE);
        long owner = store.getLong("departed_peer_notice_owner", 0);
        long id = store.getLong("departed_peer_notice_id", 0);
        if (owner <= 0 || id <= 0 || owner != me.optLong("id")) return;
        store.edit().remove("departed_peer_notice_owner").remove("departed_peer_notice_id").commit();
        pages.clear(); images.clear(); invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        if (peerId == id) { peerId = 0; composer = null; chatCalls = new JSONArray(); }
        navigate("messages"); toast("Removed data from a deleted account");
    }

    /**
     * A positive owner is always removed from storage, even when it names another account, and
     * that case returns false. The method returns true only when it wiped the current session and
     * showed the login page.
     */
    public boolean consumeRemoteDeletionNotice() {
        SharedPreferences store = getSharedPreferences("native", MODE_PRIVATE);
        long owner = store.getLong("deleted_account_notice_owner", 0);
        if (owner <= 0) return false;
        store.edit().remove("deleted_account_notice_owner").commit();
        if (me.optLong("id") != owner) return false;
        clearDeletedAccountRuntime(); showLogin();
        toast("This deleted account's local data was removed");
        return true;
    }

    public void conversationOptions(long peer, String name) {
        new NativeAlertDialogBuilder(this).setTitle(name)
                .setItems(new String[]{"Block", "Report", "Delete all chat"}, new ActionClickListener(2, peer, this, name)).show();
    }

    /**
     * Expects an ISO-8601 timestamp with an offset. Any parse failure, null included, returns 0
     * instead of throwing.
     */
    public long dateMillis(String date) {
        try { return OffsetDateTime.parse(date).toInstant().toEpochMilli(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Deleting the chat of a peer who is in the current call is refused before the dialog opens.
     * The call state is read once into call.
     */
    public void deleteConversation(long peer, String name) {
        NativeCalls.State call = calls.call;
        if (call != null && call.peer == peer) { toast("End the call before deleting this chat."); return; }
        new NativeAlertDialogBuilder(this).setTitle("Delete all chat with " + name + "?")
                .setMessage("Remove this conversation's messages, shared media and call entries from your chat, including cached copies in this app. The other person keeps their copies. Files you exported outside Priletro are not removed.")
                .setNegativeButton("Keep chat", null).setPositiveButton("Delete all chat", new MainActivityDialogListener(this, peer, 0)).show();
    }

    /**
     * Does nothing for a null view or one without a ViewGroup parent.
     */
    public void detachCallView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Removes the floating mini view of a video call and clears its references. A null target or a
     * missing host is ignored.
     */
    public void discardVideoCallMini(NativeCalls.State target) {
        if (target == null || target.miniHost == null) return;
        detachCallView(target.miniHost);
        target.miniHost = null;
        target.miniLabel = null;
    }

    /**
     * Uses a dark background for both bars and resets deckIndex so a freshly loaded deck starts at
     * its first card.
     */
    public void discover() {
        body.setBackgroundColor(Color.rgb(18, 18, 22));
        top.setBackgroundColor(Color.rgb(18, 18, 22));
        deckIndex = 0;
        pages.load("discover", true, new ActivityCallback(this, 19), new ActivityCallback(this, 20));
    }

    public void divider(LinearLayout c) {
        View v = new View(this); v.setBackgroundColor(line);
        c.addView(v, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    public void downloadChatAttachment(long message, String name) {
        new NativeAlertDialogBuilder(this).setTitleUserContent(name)
                .setItems(new String[]{"Open / save encrypted on phone", "Export decrypted copy to Files"},
                        new ActionClickListener(1, message, this, name)).show();
    }

    /**
     * Converts density-independent units to pixels with rounding, for example dp(10) at density
     * 2.75 gives 27.5, which rounds to 28.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the body for the current card or, once the deck is used up, for the caught-up page.
     */
    public void drawCard() {
        body.removeAllViews(); photoIndex = 0;
        if (deckIndex >= deck.length()) {
            LinearLayout s = scroll(body); s.addView(text("You’re all caught up", 25, Color.WHITE));
            s.addView(text("Adjust your discovery preferences to meet more people.", 15, Color.LTGRAY));
            s.addView(primary("Discovery preferences", new MainActivityActionRunnable(this, 8)));
            s.addView(button("Check again", new MainActivityActionRunnable(this, 9)));
            return;
        }
        JSONObject profile = deck.optJSONObject(deckIndex);
        FrameLayout card = new FrameLayout(this);
        card.setClipToOutline(true);
        card.setBackground(bg(Color.rgb(56, 50, 61), 16));
        // Height 0 with weight 1 lets the card fill whatever space is left above the action row.
        LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(-1, 0, 1);
        cardP.setMargins(dp(10), dp(3), dp(10), 0);
        body.addView(card, cardP);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout segments = row();
        FrameLayout.LayoutParams barsP = new FrameLayout.LayoutParams(-1, dp(10), Gravity.TOP);
        barsP.setMargins(dp(9), dp(9), dp(9), 0);
        card.addView(segments, barsP);
        // A one-element array lets both the async photo loader and the swipe listener share a list
        // that is filled in later, since inner classes can capture only effectively final locals.
        JSONArray[] photos = new JSONArray[]{new JSONArray()};
        async(new ServerTask(4, this, profile), new UploadResultCallback(this, photos, photo, segments));

        LinearLayout info = column();
        info.setPadding(dp(18), dp(48), dp(18), dp(20));
        // Fades from transparent to near-black behind the text so white labels stay readable over
        // the photo.
        info.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0xec08080c}));
        TextView name = text(str(profile, "full_name") + " " + str(profile, "age"), 30, Color.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        info.addView(name);
        // The distance part is left out when distance_km is null, so a value of 12 gives "city ·
        // 12 km away".
        String details = str(profile, "city") + (profile.isNull("distance_km") ? "" :
            " · " + profile.optInt("distance_km") + " km away");
        info.addView(text(details, 14, Color.WHITE));
        info.addView(text(str(profile, "bio"), 14, Color.WHITE));
        TextView profileButton = button("View profile  ↑", new MainActivityJsonRunnable(14, this, profile));
        profileButton.setBackgroundColor(Color.TRANSPARENT); profileButton.setTextColor(Color.WHITE);
        info.addView(profileButton);
        async(new ServerTask(5, this, profile), new MainActivityDoneCallback(this, info, 12));
        card.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        card.setContentDescription("Discovery profile. Tap the center or right to see the next photo, left edge for the previous photo. Swipe right to like, left to pass. Buttons are available below.");
        // A swipe maps to a "like" or "pass" call on this profile. A photo tap steps photoIndex
        // and redraws from the shared photo list.
        cardMotion = new SwipeMotion(card, new SwipeMotion.Listener() {
            @Override
            public void choose(boolean like) { swipe(profile, like ? "like" : "pass"); }
            @Override
            public void photo(boolean forward) {
                photoIndex += forward ? 1 : -1; renderPhoto(photo, segments, photos[0]);
            }
        });

        LinearLayout actions = row(); actions.setGravity(Gravity.CENTER);
        String[] labels = {"Rewind last swipe", "Pass profile", "Super Like profile", "Like profile"};
        String[] icons = {"↶", "✕", "★", "♥"};
        int[] colors = {0xffeab853, 0xffff5269, 0xff38b5ff, 0xff24d3a1};
        // The index i, passed to ActivityJsonRunnable, follows the labels array: 0 rewind, 1 pass, 2
        // super like, 3 like. Pass and like are drawn at 66dp with 35sp icons, the others at 50dp
        // with 27sp icons.
        for (int i = 0; i < icons.length; i++) {
            TextView b = button(icons[i], new ActivityJsonRunnable(this, i, profile, 2));
            b.setPadding(0,0,0,0); b.setIncludeFontPadding(false); b.setContentDescription(labels[i]);
            b.setTextColor(colors[i]); b.setTextSize(i == 1 || i == 3 ? 35 : 27);
            b.setBackground(bg(0xff25252b,40));
            int size = i == 1 || i == 3 ? 66 : 50;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(size), dp(size));
            p.setMargins(dp(8), dp(12), dp(8), dp(12));
            actions.addView(b, p);
        }
        body.addView(actions);
    }

    /**
     * Basic fields are read from me and extended fields from extended. LinkedHashMap keeps the
     * on-screen order for saving. Bio allows several lines and height takes numbers only.
     */
    public void editProfile() {
        page(); LinearLayout c = scroll(root);
        c.addView(button("‹ My profile", new MainActivityTask(this, 21)));
        c.addView(title("Edit profile"));
        Map<String, EditText> basics = new LinkedHashMap<>();
        Map<String, EditText> more = new LinkedHashMap<>();
        String[][] basicFields = {{"full_name", "Name"}, {"city", "City"}, {"bio", "About me"}};
        for (String[] f : basicFields)
            basics.put(f[0], field(c, f[1], str(me, f[0]), f[0].equals("bio")
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT));
        String[][] moreFields = {{"relationship_goal", "Looking for"}, {"hobbies", "Interests (comma separated)"},
                {"languages", "Languages"}, {"occupation", "Job title"}, {"company", "Company"},
                {"education", "Education"}, {"hometown", "Hometown"}, {"height_cm", "Height (cm)"},
                {"personality", "Personality"}, {"pronouns", "Pronouns"}, {"children", "Family plans"},
                {"pets", "Pets"}, {"drinking", "Drinking"}, {"smoking", "Smoking"}, {"exercise", "Workout"},
                {"diet", "Diet"}, {"lifestyle", "Lifestyle"}};
        for (String[] f : moreFields)
            more.put(f[0], field(c, f[1], str(extended, f[0]), f[0].equals("height_cm") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT));
        // The async step gets the extended field map and the page, and the save button receives
        // both maps.
        async(new ActivityCallback(this, 8), new MainActivityJsonCallback(this, more, c, 0));
        c.addView(primary("Save profile", new CallbackRunnable(this, basics, more, 10)));
    }

    /**
     * Every touch on the mini view is routed to miniDragTouch along with its call state.
     */
    public void enableVideoMiniDrag(NativeCalls.State target, FrameLayout mini) {
        mini.setOnTouchListener((view, event) -> miniDragTouch(target, view, event));
    }

    /**
     * Decides how a failure is reported. While restoring, it goes back to login. Any error except
     * a 401 shows login feedback on the login page, or a toast elsewhere. A 401 without a token
     * also gets login feedback on that page. Any other 401 logs out. Example: a 500 while browsing
     * gives a toast, and a 401 with a token gives a logout.
     */
    public void error(Exception e) {
        if (screen.equals("restoring")) {
            showLogin();
            toast(e.getMessage() == null ? "Could not restore your session. Please log in." : e.getMessage());
            return;
        }
        boolean unauthorized = e instanceof NativeApi.Failure && ((NativeApi.Failure) e).status == 401;
        // The Google button is re-enabled so the user can try that sign-in again after the
        // failure.
        if (!unauthorized || api.token.isEmpty()) {
            if (screen.equals("login") && loginStatus != null) {
                loginFeedback(e.getMessage() == null ? "Connection unavailable. Please try again." : e.getMessage(), true);
                if (googleButton != null) googleButton.setEnabled(true);
                return;
            }
            if (!unauthorized) {
                toast(e.getMessage() == null ? "Connection unavailable. Try again." : e.getMessage());
                return;
            }
        }
        logout();
        toast("Session expired. Please log in again.");
    }

    /**
     * Each goal button passes its goal text to StringMainActivityTask with code 8.
     */
    public void explore() {
        LinearLayout c = scroll(body);
        c.addView(title("Find your kind of people"));
        c.addView(text("Different stories. Shared intentions.", 15, muted));
        for (String goal : new String[]{"Serious relationship","Marriage","Friendship","Casual dating","Still figuring it out"}) {
            space(c, 12); TextView b = button(goal + "  →", new StringMainActivityTask(this, goal, 8));
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); b.setTextSize(20); b.setPadding(dp(22), dp(32), dp(22), dp(32)); c.addView(b);
        }
        status(true);
    }

    /**
     * Draws the explore shell and title at once, then fills the goal's list asynchronously into
     * the same column.
     */
    public void exploreGoal(String goal) {
        shell("explore"); LinearLayout c = scroll(body); c.addView(title(goal));
        async(new MainActivityTaskCallback2(this, goal, 4), new MainActivityDoneCallback(this, c, 4));
    }

    /**
     * The picker result comes back to the activity later under request code 64, so the message and
     * name are kept in fields until then.
     */
    public void exportChatAttachment(long downloadMessage, String downloadName) {
        this.downloadMessage = downloadMessage;
        this.downloadName = downloadName;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, downloadName);
        startActivityForResult(intent, 64);
    }

    /**
     * Blocks the calling thread. It checks the restriction first and, when restricted, returns
     * only that result and skips the profile requests. Otherwise the three requests run in
     * parallel and are joined into one object.
     */
    public JSONObject fetchBoot() throws Exception {
        JSONObject restriction = api.get("/account/restriction");
        if (restriction.optBoolean("restricted")) return obj("restricted", restriction);
        CompletableFuture<?> profile = CompletableFuture.supplyAsync(new MainActivitySupplier(this, 0));
        CompletableFuture<?> more = CompletableFuture.supplyAsync(new MainActivitySupplier(this, 1));
        CompletableFuture<?> settings = CompletableFuture.supplyAsync(new MainActivitySupplier(this, 2));
        try {
            return obj("me", profile.join(), "extended", more.join(), "privacy", settings.join());
        } catch (CompletionException e) {
            // Rethrow the original failure of the parallel request.
            Throwable cause = e.getCause();
            // join wraps a failure in a CompletionException, and a supplier may wrap its own
            // checked exception the same way, so one more level is unwrapped before rethrowing.
            if (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }

    /**
     * Opens a full-page member view with a Back button. The details for this id are loaded
     * asynchronously into the same column.
     */
    public void details(long id) {
        page(); screen = "member"; LinearLayout c = scroll(root);
        c.addView(button("‹ Back", new MainActivityRunnable(this, 9)));
        async(new ProtocolTask(this, id, 7), new MemberDetailsDone(this, c, id));
    }

    /**
     * Sets up the preference page header at once and lets the async step add the choices to the
     * same column.
     */
    public void filters() {
        page(); LinearLayout c = scroll(root);
        c.addView(button("‹ Back", new MainActivityTask(this, 19))); c.addView(title("Match preferences"));
        c.addView(text("Choose who you would like to meet. Multiple choices are welcome.", 14, muted));
        async(new ActivityCallback(this, 2), new MainActivityDoneCallback(this, c, 0));
    }

    /**
     * Adds a label and then a full-width input, and returns the input. The label becomes the
     * content description and the translated hint. The input is single-line unless the type
     * includes the multi-line flag, and 12dp of space follows.
     */
    public EditText field(LinearLayout c, String label, String value, int type) {
        TextView l = text(label, 13, muted); c.addView(l);
        EditText e = new EditText(this); e.setText(value); e.setTextSize(16); e.setTextColor(ink);
        e.setInputType(type); e.setContentDescription(l.getText()); e.setHint(NativeLanguage.translate(this, label));
        e.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(bg(0xfff5f6f8, 10)); c.addView(e, new LinearLayout.LayoutParams(-1,-2));
        space(c, 12); return e;
    }

    /**
     * A restricted account gets only a log-out page and returns before any session data, token or
     * notification state is stored. Otherwise profile data is kept, the token is handed to a
     * background task and saved, notification settings are written before the job is scheduled,
     * and offline mode skips push, goes to messages and ignores the launch intent.
     */
    public void finishBoot(JSONObject boot) throws JSONException {
        offlineMode = boot.optBoolean("_offline");
        if (boot.has("restricted")) {
            page(); LinearLayout c = scroll(root);
            c.addView(title("Account unavailable"));
            c.addView(text(str(boot.getJSONObject("restricted"), "reason"), 16, ink));
            c.addView(button("Log out", new MainActivityActionRunnable(this, 5)));
            return;
        }
        me = boot.getJSONObject("me");
        extended = boot.getJSONObject("extended");
        privacy = boot.getJSONObject("privacy");
        String token = api.token;
        api.work.execute(new StringMainActivityTask(this, token, 10));
        SecureSessionToken.put(this, token);
        getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putString("origin", origin)
                .putString("uid", String.valueOf(me.optLong("id"))).putBoolean("foreground", true).apply();
        NotificationJob.schedule(this);
        if (!offlineMode) PushService.connect(this);
        // On Android 13 and later the notification permission is asked for at most once. The asked
        // flag is saved before the request, so a refusal is not asked again.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences("native", MODE_PRIVATE).getBoolean("notification_permission_asked", false)) {
            getSharedPreferences("native", MODE_PRIVATE).edit().putBoolean("notification_permission_asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
        }
        navigate(offlineMode ? "messages" : "discover");
        if (!offlineMode) notification(getIntent());
    }

    /**
     * Hands the purge for this owner and preference store to the api work executor with code 1.
     */
    public void finishDeletedAccountPurge(long owner, SharedPreferences preferences, boolean remote) {
        api.work.execute(new AccountPurgeRunnable(this, owner, preferences, remote, 1));
    }

    /**
     * The email is prefilled from the profile and the password starts empty. Both buttons get no
     * listener here, so EditDialogShowListener, attached once the dialog is shown, receives the
     * dialog and both fields.
     */
    public void deleteOwnAccount() {
        LinearLayout form = column(); form.setPadding(dp(20), dp(8), dp(20), dp(4));
        form.addView(text("This permanently deletes your Priletro profile and account data, including profile photos. Enter your account email and current password to confirm. This cannot be undone.", 14, ink));
        EditText email = field(form, "Account email", str(me, "email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(form, "Current password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new NativeAlertDialogBuilder(this)
                .setTitle("Delete your account permanently?").setView(form)
                .setNegativeButton("Cancel", null).setPositiveButton("Delete account", null).create();
        dialog.setOnShowListener(new EditDialogShowListener(this, dialog, email, password));
        dialog.show();
    }

    public void forgot() {
        LinearLayout form = column();
        EditText email = field(form, "Email address", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The positive button gets a null listener, so the builder attaches no click handler of
        // its own; the show listener receives the dialog and the email field instead.
        AlertDialog dialog = new NativeAlertDialogBuilder(this).setTitle("Reset password").setView(form).setPositiveButton("Send reset link", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(new DialogShowListener(0, dialog, email, this));
        dialog.show();
    }

    public void googleSignIn() {
        // Guards against starting the Google flow twice while a start is already under way; the
        // flag and the disabled button both block repeated taps.
        if (googleStarting) return;
        googleStarting = true;
        googleRetryAt = 0;
        loginFeedback("Opening Google…", false);
        if (googleButton != null) googleButton.setEnabled(false);
        async(new ActivityCallback(this, 22), new ActivityCallback(this, 23));
    }

    public void googleSignup(JSONObject registration) {
        // Resets the signup photo state from any earlier attempt before the page is rebuilt, so a
        // stale preview or photo payload is not reused.
        googleSignupResult = registration;
        googleSignupPhotoData = "";
        googleSignupPhotoPreparing = false;
        googleSignupPhotoPreview = null;
        googleSignupPhotoButton = null;
        page();
        LinearLayout layout = scroll(root);
        layout.addView(title("Finish your Google signup"));
        layout.addView(text("Name from Google: " + str(registration, "name"), 16, ink));
        layout.addView(text("Verified email: " + str(registration, "email"), 14, muted));
        layout.addView(text("Your Google name and email are filled automatically. Google does not share your birthday or gender, so enter those here. City, country, phone and other profile details can be added later.", 14, muted));
        EditText birthday = signupBirthday(layout);
        Spinner gender = select(layout, "Gender", new String[]{"Choose gender", "Male", "Female", "Non-binary", "Transgender man", "Transgender woman", "Genderfluid", "Agender", "Other", "Prefer not to say"}, "");
        layout.addView(text("Profile photo (optional)", 13, muted));
        LinearLayout photoRow = row();
        photoRow.setGravity(Gravity.CENTER_VERTICAL);
        googleSignupPhotoPreview = new ImageView(this);
        googleSignupPhotoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        googleSignupPhotoPreview.setBackground(bg(0xfff1eef5, 14));
        photoRow.addView(googleSignupPhotoPreview, new LinearLayout.LayoutParams(dp(92), dp(116)));
        googleSignupPhotoButton = button("Choose a photo", new MainActivityTask(this, 17));
        // Width 0 with weight 1 lets the button take the row's remaining width beside the fixed 92
        // by 116 dp preview.
        LinearLayout.LayoutParams photoButtonLp = new LinearLayout.LayoutParams(0, -2, 1);
        photoButtonLp.leftMargin = dp(12);
        photoRow.addView(googleSignupPhotoButton, photoButtonLp);
        layout.addView(photoRow);
        space(layout, 10);
        layout.addView(text("Only adults 18+ can create an account. Add a photo now or later from your profile.", 13, muted));
        CompoundButton adult = signupAgreement(layout);
        TextView create = primary("Create my account",
                new MultiArgRunnable(this, birthday, gender, registration, adult, 5));
        // Starts disabled, and the adult agreement toggle's listener is handed this button.
        create.setEnabled(false);
        adult.setOnCheckedChangeListener(new CheckedChangeListener(create, 0));
        layout.addView(create);
        layout.addView(button("Back to login", new MainActivityTask(this, 18)));
    }

    public void handleBack() {
        // Priority order: an active call that can be minimised takes the back press first; an
        // unanswered incoming offer blocks it; then the emoji panel, the keyboard and a screen's
        // backAction; then default routing.
        if (calls != null && calls.minimize()) return;
        if (calls != null && calls.call != null && calls.call.incomingOffer != null) {
            toast("Answer or decline the incoming call.");
            return;
        }
        if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
            hideChatInputOverlays();
        } else if (chatKeyboardVisible()) {
            hideChatKeyboard();
        } else if (backAction != null) backAction.run();
        else if (me.optLong("id") > 0) {
            if (peerId > 0) navigate("messages");
            else if (!tab.equals("discover")) navigate("discover");
            else moveTaskToBack(true);
        } else if (!screen.equals("login")) showLogin();
        else moveTaskToBack(true);
    }

    public void heartbeat() {
        // The revision is captured here on the UI thread and handed to the worker together with
        // the activity.
        int rev = revision;
        api.work.execute(new IntMainActivityTask(this, rev, 3));
    }

    public void help() {
        page();

        LinearLayout page = scroll(root);

        page.addView(button("‹ Settings", new MainActivityRunnable(this, 18)));

        page.addView(title("Help & support"));

        Spinner kind = select(page, "Category", new String[]{"Bug", "Account", "Safety", "Suggestion"}, "Bug");

        EditText message = field(page, "Tell us what happened", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        page.addView(primary("Send request", new CallbackRunnable(this, kind, message, 13)));

    }

    public void hideChatInputOverlays() {
        if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
        hideChatKeyboard();
    }

    public void hideChatKeyboard() {
        if (composer == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(composer.getWindowToken(), 0);
    }

    public void image(ImageView imageView, long photoId) {
        photoLoader.photo(imageView, photoId, 640);
    }

    public boolean internetAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            // A network counts only when it is active and reports the INTERNET capability.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            // Assume online when connectivity cannot be determined.
            return true;
        }
    }

    public void invalidatePages() {
        pages.clear();
        pages.forget("page_profile");
        pages.forget("conversations");
    }

    public void item(LinearLayout page, String label, String value, Runnable action) {
        LinearLayout entry = row();
        entry.setPadding(0, dp(10), 0, dp(10));
        TextView key = text(label, 15, ink);
        entry.addView(key, new LinearLayout.LayoutParams(0, -2, 1));
        // The value is capped at 160 dp so a long value cannot push the label out; the chevron is
        // appended to the text itself.
        TextView val = text(value + "  ›", 13, muted);
        val.setMaxWidth(dp(160));
        entry.addView(val);
        entry.setContentDescription(key.getText());
        entry.setClickable(true);
        entry.setFocusable(true);
        entry.setOnClickListener(new RunnableClickListener(action, 1));
        page.addView(entry, new LinearLayout.LayoutParams(-1, dp(56)));
        divider(page);
    }

    public void legal() {
        page();
        // The same runnable serves handleBack and the visible back button, so both leave this page
        // the same way.
        backAction = new MainActivityRunnable(this, 22);

        LinearLayout page = scroll(root);

        page.addView(button("‹ Settings", backAction));

        page.addView(title("Legal"));

        page.addView(text("Your rights, privacy choices and the rules that keep Priletro respectful.", 15, muted));

        item(page, "Terms of Service", "Accounts, dating and your rights", new MainActivityRunnable(this, 23));

        item(page, "Privacy Policy", "Your data and choices", new MainActivityRunnable(this, 24));

        item(page, "Community Guidelines", "Respect, consent and safety", new MainActivityRunnable(this, 25));

        page.addView(text("Policy version 2026-10-26\nContact: support@mail.example", 13, muted));
    }

    public void likeAction(String path, String success) {
        // The path goes to the first callback and the success message to the second, both built on
        // this activity.
        async(new MainActivityTaskCallback2(this, path, 1), new MainActivityTaskCallback2(this, success, 2));
    }

    public void likeMember(LinearLayout parent, JSONObject user, String mode) {
        LinearLayout card = column();
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(bg(0xfffffbfd, 14));

        LinearLayout profileRow = row();

        avatar(profileRow, user, 52);

        LinearLayout details = column();
        details.setPadding(dp(10), 0, 0, 0);
        TextView name = text(str(user, "full_name"), 16, ink);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(name);
        String city = str(user, "city");
        // Any mode not listed here, that is blocked, shows Blocked account; the action buttons
        // below follow the same fallback.
        String status = mode.equals("matches") ? "Matched"
                : mode.equals("received") ? "Wants to match with you"
                : mode.equals("sent") ? "Waiting for acceptance"
                : mode.equals("passed") ? "Passed in Discover"
                : mode.equals("rejected") ? "Request declined" : "Blocked account";
        details.addView(text((city.isEmpty() ? "" : city + " · ") + status, 12, muted));
        profileRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        profileRow.setClickable(true);
        profileRow.setFocusable(true);
        profileRow.setContentDescription("View " + str(user, "full_name") + " profile");
        profileRow.setOnClickListener(new ArgsClickListener(this, mode, user, 1));
        card.addView(profileRow);

        LinearLayout actions = row();
        actions.setPadding(0, dp(7), 0, 0);
        // Matches return early after adding the card, which leaves the layout the same as in the
        // shared path at the end.
        if (mode.equals("matches")) {
            addLikeAction(actions, compactLikeAction("Chat", new MainActivityJsonRunnable(2, this, user), true, false));
            addLikeAction(actions, compactLikeAction("Unmatch", new MainActivityJsonRunnable(3, this, user), false, true));
            card.addView(actions);
            parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
            space(parent, 8);
            return;
        } else if (mode.equals("received")) {
            addLikeAction(actions, compactLikeAction("Accept", new MainActivityJsonRunnable(4, this, user), true, false));
            addLikeAction(actions, compactLikeAction("Decline", new MainActivityJsonRunnable(5, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(6, this, user), false, true));
        } else if (mode.equals("sent")) {
            addLikeAction(actions, compactLikeAction("Cancel", new MainActivityJsonRunnable(7, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(8, this, user), false, true));
        } else if (mode.equals("passed")) {
            addLikeAction(actions, compactLikeAction("Undo pass", new MainActivityJsonRunnable(9, this, user), false, false));
        } else if (mode.equals("rejected")) {
            addLikeAction(actions, compactLikeAction("Allow again", new MainActivityJsonRunnable(10, this, user), false, false));
            addLikeAction(actions, compactLikeAction("Block", new MainActivityJsonRunnable(0, this, user), false, true));
        } else {
            addLikeAction(actions, compactLikeAction("Unblock", new MainActivityJsonRunnable(1, this, user), false, false));
        }
        card.addView(actions);
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
        space(parent, 8);
    }

    public String likesEmptyCopy(String mode) {
        return mode.equals("received") ? "No pending match requests received."
                : mode.equals("sent") ? "No pending match requests sent."
                : mode.equals("passed") ? "No passed profiles."
                : mode.equals("rejected") ? "No declined requests."
                : mode.equals("matches") ? "No matches yet." : "No blocked accounts.";
    }

    public JSONArray likesForTab(JSONObject data, String mode) {
        // Received likes are filtered through pendingLikes; every other mode returns its array as
        // stored, and a missing key yields an empty array.
        if (mode.equals("received")) return pendingLikes(data.optJSONArray("received") == null ? new JSONArray() : data.optJSONArray("received"));
        JSONArray values = data.optJSONArray(mode);
        return values == null ? new JSONArray() : values;
    }

    public String likesTabLabel(String mode) {
        return mode.equals("received") ? "Received" : mode.equals("sent") ? "Sent"
                : mode.equals("passed") ? "Passed" : mode.equals("rejected") ? "Rejected"
                : mode.equals("matches") ? "Matches" : "Blocked";
    }

// Signature of a list payload that ignores the contacts' last-seen timestamps

    public String listSignature(JSONObject source) {
        try {
            // Round-trips through a string to make a deep copy, so removing the last-seen keys
            // never touches the caller's object. If anything throws, the raw payload string is
            // returned instead.
            JSONObject copy = new JSONObject(source.toString());
            JSONArray contacts = copy.optJSONArray("contacts");
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact != null) { contact.remove("last_seen_at"); contact.remove("last_seen"); }
            }
            return copy.toString();
        } catch (Exception ignored) { return source.toString(); }
    }

    public void load(Task task, Done done) {
        int rev = revision;

        // The spinner goes into root on the form screen and into body elsewhere; with neither
        // built, the work runs without any loading indicator.
        LinearLayout page = screen.equals("form") ? root : body;

        if (page == null) {
            async(task, done);
            return;
        }

        LinearLayout spinner = row();
        spinner.setPadding(dp(16), dp(12), dp(16), dp(12));
        spinner.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(24), dp(24)));
        page.addView(spinner);

        // The worker receives the page and the spinner together with the captured revision and the
        // callbacks.
        api.work.execute(new LoadTaskRunnable(this, task, rev, page, spinner, done));
    }

    public void loadConversations() {
        pages.load("conversations", true, new MainActivityTaskCallback(this, 20), new MainActivityTaskCallback(this, 21));
    }

    public void loadLikes() {
        pages.load("likes", false, new MainActivityTaskCallback(this, 17), new MainActivityTaskCallback(this, 18));
    }

    public JSONObject loadLikesData() throws IOException, JSONException {
        // Six GETs run one after another on the calling thread; only received and matches request
        // a limit of 100.
        JSONArray received = api.get("/likes/received?limit=100").optJSONArray("likes");
        JSONArray sent = api.get("/likes/sent").optJSONArray("likes");
        JSONArray passed = api.get("/community/passed").optJSONArray("members");
        JSONArray rejected = api.get("/community/rejected").optJSONArray("members");
        JSONArray blocked = api.get("/blocks").optJSONArray("users");
        JSONArray matches = api.get("/matches?limit=100").optJSONArray("matches");
        // Each missing array is replaced by an empty one, so likesForTab and the page builders
        // never see null.
        return obj("received", received == null ? new JSONArray() : received,
                "sent", sent == null ? new JSONArray() : sent,
                "passed", passed == null ? new JSONArray() : passed,
                "rejected", rejected == null ? new JSONArray() : rejected,
                "blocked", blocked == null ? new JSONArray() : blocked,
                "matches", matches == null ? new JSONArray() : matches);
    }

    public void loadSignupCities(SignupCountryPicker picker, AutoCompleteTextView inputView, ArrayAdapter<String> suggestions, String query) {
        String code = signupCountryCodeOrEmpty(picker);
        if (code.isEmpty()) return;
        // Bumps a per-view Long counter kept in the view's tag, where a missing or non-Long tag
        // counts as 0: a tag of 4 becomes 5. The new id travels with the request together with the
        // code and the query.
        long id = (inputView.getTag() instanceof Long ? (Long) inputView.getTag() : 0) + 1;
        inputView.setTag(id);
        // Uri.encode escapes the code and the typed query so characters such as spaces or & cannot
        // break the query string.
        String path = "/international/cities?country_code=" + Uri.encode(code) + "&q=" + Uri.encode(query) + "&limit=100";
        api.work.execute(new CountryPickerRunnable(this, path, inputView, id, code, picker, query, suggestions));
    }

    public void location() {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 42. The method returns with no location here, and nothing in it retries
            // once permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
            return;

        }

        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Asks the network provider for a single fix delivered on the main looper; any
            // exception thrown by the request is reported through error.
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationUpdateListener(this), getMainLooper());
            toast("Getting approximate location…");
        } catch (Exception e) {
            error(e);
        }
    }

    public void loginFeedback(String message, boolean error) {
        if (loginStatus == null) return;
        loginStatus.setText(message);
        // Errors show in red and everything else in the muted colour; an empty message hides the
        // line.
        loginStatus.setTextColor(error ? 0xffc32f4b : muted);
        loginStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void logout() {
        if (calls != null) calls.reset();
        PushService.disconnect(this);
        googleFlow = null;
        googlePolling = false;
        // The draft is saved before me is replaced, while the current identity is still set.
        saveDraft();
        // The user id is read before me is reset, so the worker below receives the signed-out
        // account's id.
        long id = me.optLong("id");

        // Bumping the revision makes any revision captured by work started before logout differ
        // from the field.
        revision++;

        api.token = "";

        me = new JSONObject();

        pages.clear();

        images.clear();

        invalidatePages();
        if (photoLoader != null) photoLoader.clear();
        NotificationJob.clear(this);

        api.work.execute(new MainActivityRunnable2(this, id, 4));

        showLogin();
    }

    /**
     * Interleaves chat messages with call records as synthetic entries flagged _call, which
     * messageOptions routes to callEntryOptions. Only calls with this peer created strictly after
     * since are added.
     */
    public JSONArray mergeChatTimeline(JSONArray messages, JSONArray records, long peerId, String since) {
        ArrayList<JSONObject> merged = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) merged.add(messages.optJSONObject(i));
        for (int i = 0; i < records.length(); i++) {
            JSONObject call = records.optJSONObject(i);
            if (call == null || call.optLong("peer_id") != peerId) continue;
            if (dateMillis(call.optString("created_at")) <= dateMillis(since)) continue;
            String state = call.optString("state"), mode = call.optString("mode");
            String label = mode.equals("video") ? "Video call" : "Voice call";
            long connected = dateMillis(call.optString("connected_at")), ended = dateMillis(call.optString("ended_at"));
            // When the call connected and then ended, its length is shown as minutes plus leftover
            // seconds. For example, connected at 0 and ended at 125000 ms gives 125000/60000 = 2
            // min and 125 % 60 = 5 sec; without an end the call is In progress, and otherwise the
            // state picks the label.
            String outcome = connected > 0 && ended > connected ? (ended - connected) / 60000 + " min " + ((ended - connected) / 1000) % 60 + " sec"
                    : connected > 0 ? "In progress" : state.equals("missed") ? "Missed" : state.equals("rejected") ? "Declined"
                    : state.equals("ringing") || state.equals("connecting") ? "Calling…" : "Not answered";
            merged.add(obj("_call", true, "_call_id", call.optString("call_id"), "_video", mode.equals("video"),
                    "sender_id", call.optLong("caller_id"), "message", "☎ " + label + " · " + outcome,
                    "created_at", call.optString("created_at")));
        }
        // Timestamps are parsed once per entry, keyed by object identity, before sorting.
        // Collections.sort is stable, so entries with equal times keep messages ahead of calls.
        IdentityHashMap<JSONObject, Long> times = new IdentityHashMap<>();
        for (JSONObject object : merged) times.put(object, dateMillis(object.optString("created_at")));
        Collections.sort(merged, (left, right) -> Long.compare(times.get(left), times.get(right)));
        return new JSONArray(merged);
    }

    public void messageOptions(JSONObject message) {
        if (message.optBoolean("_call")) {
            callEntryOptions(message);
            return;
        }
        // Only the sender's own messages that have no deleted_at value, including when the key is
        // absent, offer editing and delete for everyone; everything else offers only delete for
        // me.
        String[] options = message.optLong("sender_id") == me.optLong("id") && message.isNull("deleted_at")
                ? new String[]{"Edit message", "Delete for me", "Delete for everyone"}
                : new String[]{"Delete for me"};
        new NativeAlertDialogBuilder(this).setTitle("Message options").setItems(options, new ArrayClickListener(0, this, message, options)).show();
    }

    public void navigate(String view) {
        // When offline with no connection, every view except messages and profile is redirected to
        // messages. The token check that follows still applies, so this never skips login.
        if (offlineMode && !internetAvailable() && !view.equals("messages") && !view.equals("profile")) {
            toast("Connect to load new members. Saved chats are available offline.");
            view = "messages";
        }
        if (api.token.isEmpty()) {
            showLogin();
            return;
        }

        // The shell is built before the switch, so a view name with no case gets the shell and no
        // content.
        shell(view);

        switch (view) {

            case "discover":

                discover();

                break;

            case "explore":

                explore();

                break;

            case "messages":

                loadConversations();

                break;

            case "likes":

                loadLikes();

                break;

            case "profile":

                profile();

                break;

        }

    }

  /**
   * Routes a launch or notification intent. Each branch removes the extra it acted on, so calling
   * again with the same intent does not repeat the action.
   */
  public void notification(Intent received) {
    if (received.getBooleanExtra("ongoing_call_open", false)) {
      received.removeExtra("ongoing_call_open");
      if (calls != null) calls.restore();
      return;
    }
    if (received.getBooleanExtra("call_history", false)) {
      received.removeExtra("call_history");
      callHistory();
      return;
    }
    // A call key opens the pending call and first allows it to show over the lock screen, so an
    // incoming call can be answered without unlocking.
    if (received.hasExtra("call_key")) {
      showCallOnLockScreen(true);
      calls.openPending(received.getStringExtra("call_key"), received.getBooleanExtra("answer_call", false));
      received.removeExtra("call_key");
      return;
    }
    // Drops intents addressed to another account. With me id 7, a uid extra of "9" returns here;
    // with no account loaded, the id compares as "0".
    if (received.hasExtra("uid") && !String.valueOf(me.optLong("id")).equals(received.getStringExtra("uid"))) {
      return;
    }
    String suppressionKey = received.getStringExtra("notification_key");
    // Suppresses the notification the user tapped, so it is not shown again once its screen is
    // open.
    if (suppressionKey != null) NotificationJob.suppress(this, suppressionKey, received.getLongExtra("notification_id", 0), false);
    long actorId = received.getLongExtra("actor_id", 0);
    // Message notifications open the sender's chat. Other notifications that carry an actor go to
    // the likes tab, and a MainActivityRunnable2 is queued only when a positive notification id
    // exists.
    if (actorId > 0 && "message".equals(received.getStringExtra("notification_type"))) {
      openChat(actorId, received.getStringExtra("actor_name") == null ? "Your match" : received.getStringExtra("actor_name"));
    } else if (received.hasExtra("actor_id")) {
      long notificationId = received.getLongExtra("notification_id", 0);
      if (notificationId > 0) {
        api.work.execute(new MainActivityRunnable2(this, notificationId, 0));
      }
      navigate("likes");
    } else if (received.getBooleanExtra("notification_summary", false)) {
      navigate("messages");
    }
    received.removeExtra("actor_id");
    received.removeExtra("notification_summary");
  }
  public void notifications() {
    page();
    LinearLayout wrap = scroll(root); wrap.addView(button("‹ My profile", new MainActivityRunnable(this, 14))); wrap.addView(title("Notifications")); wrap.addView(button("Mark all as read", new MainActivityRunnable(this, 15)));
    async(new MainActivityTaskCallback(this, 4), new MainActivityDoneCallback(this, wrap, 7));
  }
  /**
   * Returns the bytes of a media item: the encrypted cache is tried first, then the network. The
   * session token is captured at the start; if it no longer matches api.token, whether at entry or
   * after the download, the result is thrown away with "Session changed". This keeps one account's
   * media from landing in another account's cache.
   */
  public byte[] offlineBytes(String pathAndQuery, String mediaId) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
    String sessionToken = api.sessionToken();
    long accountId = me.optLong("id");
    // A missing account id (0) fails here as well, before any cache lookup.
    if (accountId <= 0 || !sessionToken.equals(api.token)) throw new java.io.IOException("Session changed");
    synchronized (store) {
      if (revokedMedia.contains(accountId + ":" + mediaId)) throw new java.io.IOException("This message was deleted.");
      byte[] cached = mediaStore.get(accountId, mediaId);
      if (cached != null) return cached;
    }
    // When offline, only cached media can be served; anything else fails with a message meant for
    // the user.
    if (!internetAvailable()) throw new java.io.IOException("This media has not been downloaded yet.");
    byte[] downloaded = api.bytes(pathAndQuery, "GET", null);
    // The revoke check runs again after the download because the message may have been deleted
    // while the request was in flight.
    synchronized (store) {
      if (!sessionToken.equals(api.token)) throw new java.io.IOException("Session changed");
      if (revokedMedia.contains(accountId + ":" + mediaId)) throw new java.io.IOException("This message was deleted.");
      // When the cache cannot store the bytes, items whose id starts with "photo_" are still
      // returned uncached; any other media rethrows the error.
      try { mediaStore.put(accountId, mediaId, downloaded); }
      catch (java.io.IOException cacheFull) { if (!mediaId.startsWith("photo_")) throw cacheFull; }
    }
    return downloaded;
  }
  public void offlineSettings() {
    page(); ViewGroup wrap = scroll(root); wrap.addView(button("‹ Back", new MainActivityTask(this, 22))); wrap.addView(title("Offline storage"));
    wrap.addView(text("Previously opened chats and downloaded media are encrypted on this phone. New messages and profile changes sync when you reconnect. Unsent offline messages stay as drafts.", 14, ink));
    wrap.addView(text("Exporting a copy to Files creates a readable file at the location you choose. Logging out removes this account's local cache.", 13, muted));
    wrap.addView(button("Clear downloaded media", new MainActivityTask(this, 23)));
  }
  /**
   * Request 65 (Google signup photo) is checked before the shared result check, and it returns
   * early whether or not a photo was picked. Every other request code needs RESULT_OK and a data
   * Uri, then goes to attachment send, attachment write, or photo upload; request 62 turns on the
   * upload's flag and passes the current verificationChallenge.
   */
  @Override
  public void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == 65) {
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) readGoogleSignupPhoto(data.getData());
      return;
    }
    if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
    if (req == 63) sendChatAttachment(data.getData());
    else if (req == 64) writeChatAttachment(data.getData());
    else if (req == 61 || req == 62) uploadPhoto(data.getData(), req == 62, verificationChallenge);
  }
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Every back press goes to handleBack(), so each screen sets its own back behaviour through
    // backAction rather than through the system default.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { handleBack(); } });
    // From API 30 the app draws under the system bars itself; page() then adds the inset listener
    // on root to make room for them.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    store = new EncryptedChatStore(this); mediaStore = new EncryptedMediaStore(this, store);
    origin = getSharedPreferences("native", MODE_PRIVATE).getString("origin", "https://app.example");
    getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", origin).apply();
    getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", origin).apply();
    api = new NativeApi(origin); calls = new NativeCalls(this); voiceNotes = new NativeVoiceNotes(this); photoLoader = new NativeImages(this); pages = new NativePages(this); updater = new AppUpdater(this);
    // An update-install launch is handled with handler.post, which delays it until onCreate has
    // returned.
    if (getIntent().getBooleanExtra("install_update", false)) { getIntent().removeExtra("install_update"); handler.post(new MainActivityRunnable(this, 16)); }
    // When a deleted-account purge is resumed, session restore and the delayed start are skipped,
    // but the poll loop below still starts.
    if (!resumeDeletedAccountPurge()) {
      showRestoringSession(); restoreAuth();
      handler.postDelayed(new MainActivityRunnable(this, 17), 900);
    }
    handler.post(poll);
  }
  /**
   * Shuts down the helpers, clears all pending handler callbacks (poll included), and stops both
   * executors, so queued background work does not reach a destroyed activity.
   */
  @Override
  public void onDestroy() { if (chatAdapter != null) chatAdapter.close(); if (pages != null) pages.clear(); if (photoLoader != null) photoLoader.close(); if (voiceNotes != null) voiceNotes.close(); if (calls != null) calls.destroy(); if (welcome != null) welcome.release(); handler.removeCallbacksAndMessages(null); typingWork.shutdown(); api.work.shutdown(); super.onDestroy(); }
  @Override
  public void onNewIntent(Intent received) {
    super.onNewIntent(received); setIntent(received);
    if (received.getBooleanExtra("install_update", false)) { received.removeExtra("install_update"); updater.installReady(); }
    else if (received.getData() != null && "priletro".equals(received.getData().getScheme()) && "google-auth".equals(received.getData().getHost())) pollGoogle();
    else if (me.optLong("id") > 0) notification(received);
  }
  @Override
  public void onPause() {
    // Typing is cleared and active is set to false even during a purge. Notification foreground
    // state and the draft save are skipped in that case.
    if (voiceNotes != null) voiceNotes.cancel(); if (updater != null) updater.onPause(); announceTyping(false); active = false;
    if (localDeletionPurge) { super.onPause(); return; }
    NotificationJob.foreground = false; if (welcome != null) welcome.pause(); saveDraft();
    getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putBoolean("foreground", false).apply();
    NotificationJob.refresh(this); super.onPause();
  }
  @Override
  public void onRequestPermissionsResult(int asked, String[] names, int[] granted) {
    super.onRequestPermissionsResult(asked, names, granted);
    if (asked == 74) voiceNotes.permissionResult(granted);
    else if (asked == 75 && calls != null) calls.bluetoothPermissionResult(granted);
    else if (asked == 73 && calls != null) calls.permissionResult(granted);
    else if (asked == 42 && granted.length > 0 && granted[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) location();
  }
  @Override
  public void onResume() {
    super.onResume();
    // During a local deletion purge, the activity does not mark itself active or reconnect push.
    if (localDeletionPurge) return;
    // activeChatPeer is set to peerId, which is 0 on any non-chat screen.
    active = true; if (updater != null) updater.onResume(); NotificationJob.foreground = true; NotificationJob.activeChatPeer = peerId; if (welcome != null) welcome.resume();
    if (googleFlow != null) pollGoogle(); getSharedPreferences("priletro_notifications", MODE_PRIVATE).edit().putBoolean("foreground", true).apply();
    if (me.optLong("id") > 0) PushService.connect(this);
  }
  /**
   * Builds the chat screen for one peer. Per-chat state is reset first so that nothing from the
   * previous conversation remains.
   */
  public void openChat(long id, String name) {
    if (voiceNotes != null) voiceNotes.close();
    chatClearedAt = ""; chatCalls = new JSONArray(); lastCallRefresh = 0;
    deliveredUpto = 0; readUpto = 0;
    // The back target is chosen before shell("messages") runs: from a member profile it returns to
    // that member, otherwise to the tab that was open. saveDraft runs while peerId still holds the
    // previous chat.
    String closedTab = tab; Runnable back = screen.equals("member") ? new MainActivityRunnable2(this, id, 7) : new StringMainActivityTask(this, closedTab, 11); saveDraft();
    shell("messages");
    // The chat hides the shared top bar and nav and uses its own gradient header in their place.
    top.setVisibility(View.GONE); nav.setVisibility(View.GONE); peerId = id; NotificationJob.activeChatPeer = id; peerName = name; chatFingerprint = "";
    body.removeAllViews();
    LinearLayout header = row();
    header.setPadding(dp(6), dp(5), dp(6), dp(5)); header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffe94c96, 0xff9f69ce }));
    TextView backBtn = button("‹", back); backBtn.setContentDescription("Back to chats"); backBtn.setTextColor(Color.WHITE); backBtn.setBackgroundColor(Color.TRANSPARENT); header.addView(backBtn);
    avatar(header, obj("id", id, "full_name", name), 40);
    presence = text(name, 15, Color.WHITE);
    presence.setTypeface(null, Typeface.BOLD);
    presence.setSingleLine(true);
    presence.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout identity = column();
    identity.setPadding(dp(8), 0, 0, 0);
    identity.addView(presence);
    peerStatus = text("", 11, Color.WHITE);
    peerStatus.setAlpha(.8F);
    identity.addView(peerStatus);
    header.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView info = button("⋯", new DeferredActionRunnable(this, id, name, 1));
    info.setTextColor(Color.WHITE);
    info.setBackgroundColor(Color.TRANSPARENT);
    header.addView(info);
    TextView audio = chatTool("☎", "Audio call", new MainActivityRunnable2(this, id, 8));
    audio.setTextColor(Color.WHITE);
    header.addView(audio, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView video = chatTool("▣", "Video call", new MainActivityRunnable2(this, id, 9));
    video.setTextColor(Color.WHITE);
    header.addView(video, new LinearLayout.LayoutParams(dp(38), dp(44)));
    // The call helper receives the peer id and the video button together when the chat opens.
    calls.chatOpened(id, video);
    body.addView(header);
    chatList = new RecyclerView(this);
    chatList.setBackgroundColor(0xfffffafd);
    chatList.setPadding(dp(12), dp(10), dp(12), dp(12));
    chatList.setClipToPadding(false);
    // Item animations are off, so list updates take effect at once.
    chatList.setItemAnimator(null);
    chatList.setHasFixedSize(true);
    LinearLayoutManager manager = new LinearLayoutManager(this);
    manager.setStackFromEnd(true);
    chatList.setLayoutManager(manager);
    chatAdapter = new ChatMessageAdapter(this, chatList, manager);
    chatList.setAdapter(chatAdapter);
    body.addView(chatList, new LinearLayout.LayoutParams(-1, 0, 1));
    typingIndicator = text("", 12, muted); typingIndicator.setAlpha(.65F); typingIndicator.setPadding(dp(16), dp(3), dp(16), dp(3)); typingIndicator.setVisibility(View.GONE); typingIndicator.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(typingIndicator);
    LinearLayout bar = row();
    bar.setPadding(dp(8), dp(5), dp(8), dp(5));
    composer = new EditText(this);
    composer.setHint("Message…");
    composer.setContentDescription("Your message");
    composer.setTextSize(16);
    // The composer shows up to 3 lines in landscape and 5 in portrait before it scrolls.
    composer.setMaxLines(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 5);
    composer.setVerticalScrollBarEnabled(true);
    composer.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    composer.setBackground(bg(0xfff5f1f6, 20)); composer.setPadding(dp(12), dp(9), dp(12), dp(9));
    composer.setMinHeight(dp(44));
    TextView emoji = chatTool("☺", "Open emoji picker", new MainActivityActionRunnable(this, 10));
    // The emoji panel is added to body above the input bar and starts hidden; it writes into this
    // composer.
    emojiPanel = ChatTools.emojiPanel(this, composer); emojiPanel.setVisibility(View.GONE); body.addView(emojiPanel, new LinearLayout.LayoutParams(-1, dp(270)));
    composer.setOnClickListener(new ActivityClickListener(this, 0));
    bar.addView(emoji, new LinearLayout.LayoutParams(dp(38), dp(44)));
    bar.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));
    TextView voice = chatTool("🎙", "Record voice message", new MainActivityActionRunnable(this, 11));
    bar.addView(voice, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView attach = chatTool("📎", "Attach file (maximum 5 MB)", new MainActivityActionRunnable(this, 12));
    bar.addView(attach, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView sendButtonView = primary("➤", new MainActivityActionRunnable(this, 13));
    sendButtonView.setContentDescription("Send message");
    sendButtonView.setTextSize(22);
    sendButtonView.setBackground(bg(0xffdc559d, 30));
    sendButtonView.setMinHeight(dp(44));
    sendButtonView.setPadding(dp(12), dp(9), dp(12), dp(9));
    // The send button cannot take focus, so tapping it leaves focus and the keyboard with the
    // composer.
    sendButtonView.setFocusable(false);
    sendButtonView.setFocusableInTouchMode(false);
    bar.addView(sendButtonView, new LinearLayout.LayoutParams(dp(44), dp(44)));
    body.addView(bar);
    composer.addTextChangedListener(new ComposerTextWatcher(this));
    // The revision and owner are captured now, so the background draft restore receives the screen
    // and account that were current when the chat opened.
    int current = revision;
    String owner = String.valueOf(me.optLong("id"));
    api.work.execute(() -> loadChatFromStore(owner, id, current));
    syncChat(true);
  }
  public void openChatMedia(long id, String name) { async(new ProtocolTask(this, id, 1), new MainActivityTaskCallback2(this, name, 0)); }
  /**
   * Must run before any screen is built. It closes chat-only resources, saves the draft, clears
   * peerId and the chat view fields, and raises revision, which marks pending work from the old
   * screen as stale.
   */
  public void page() {
    hideChatInputOverlays();
    emojiPanel = null;
    ongoingCallBanner = null; ongoingCallLabel = null;
    if (chatAdapter != null) { chatAdapter.close(); chatAdapter = null; }
    chatList = null;
    if (voiceNotes != null) voiceNotes.close();
    if (calls != null) calls.closeProbe(); announceTyping(false); typingIndicator = null; backAction = null; loginStatus = null; googleButton = null;
    googleStarting = false;
    if (welcome != null) { welcome.release(); welcome = null; }
    saveDraft(); peerId = 0; NotificationJob.activeChatPeer = 0; composer = null; screen = "form"; revision++;
    // root sits inside callOverlayHost, so the call UI can overlay any page without being part of
    // the page layout.
    syncing = false; root = column(); root.setBackgroundColor(Color.WHITE); callOverlayHost = new FrameLayout(this);
    callOverlayHost.addView(root, new FrameLayout.LayoutParams(-1, -1));
    setContentView(callOverlayHost);
    if (Build.VERSION.SDK_INT >= 30) { root.setOnApplyWindowInsetsListener(new WindowInsetsListener()); root.requestApplyInsets(); }
    // Tells the call helper that the content view has been replaced, since setContentView just
    // swapped the host.
    if (calls != null) calls.hostChanged();
  }
  /**
   * Keeps entries whose "matched" flag is false or missing and drops null entries, e.g.
   * [{matched:true},{},{matched:false}] returns the last two.
   */
  public JSONArray pendingLikes(JSONArray list) { JSONArray out = new JSONArray(); for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null && !item.optBoolean("matched")) out.put(item); } return out; }
  /**
   * Adds one person row and a divider. In chat mode the subtitle is the last message and a long
   * press opens message actions; otherwise the subtitle is the city.
   */
  public void person(LinearLayout wrap, JSONObject u, boolean chat) {
    ViewGroup card = column(); LinearLayout row = row(); row.setPadding(0, dp(12), 0, dp(12)); avatar(row, u, 64);
    LinearLayout info = column(); info.setPadding(dp(14), 0, 0, 0); TextView name = text(str(u, "full_name"), 17, ink);
    // The span covers only index 0, the dot, so its colour reflects is_online and the name stays
    // in the normal text colour.
    SpannableString marker = new SpannableString("●  " + str(u, "full_name")); marker.setSpan(new ForegroundColorSpan(u.optBoolean("is_online") ? 0xff18aa76 : 0xffdd687d), 0, 1, 0); name.setText(marker);
    name.setTypeface(null, Typeface.BOLD); info.addView(name);
    // Runs of line breaks become one space, so "hi\n\nthere" shows as "hi there" on the single
    // line. An empty last message shows a prompt to say hello instead.
    TextView note = text(chat ? (str(u, "last_message").isEmpty() ? "You matched. Say hello." : str(u, "last_message").replaceAll("[\\r\\n]+", " ")) : str(u, "city"), 13, muted);
    note.setSingleLine(true);
    note.setEllipsize(TextUtils.TruncateAt.END);
    info.addView(note);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
    // An unread badge appears only when the count is positive.
    if (u.optInt("unread_count") > 0) row.addView(text(String.valueOf(u.optInt("unread_count")), 14, pink));
    if (chat) row.setOnLongClickListener(new LongClickHandler(0, this, u));
    row.setContentDescription(str(u, "full_name"));
    // The chat flag and the item are captured for the click, so the same handler serves chat lists
    // and other person lists.
    row.setOnClickListener(v -> onPersonClick(chat, u, v));
    card.addView(row); wrap.addView(card); divider(wrap);
  }

    /**
     * Builds the page synchronously (back button, title, and an add button that opens the image
     * picker), then fills column `c` from a background load.
     */
    public void photos() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 My profile", new MainActivityRunnable(this, 10)));
        c.addView(title("My Photos"));
        c.addView(primary("Add photo", () -> pickPhoto()));
        async(new MainActivityTaskCallback(this, 1), new MainActivityDoneCallback(this, c, 3));
    }

    public void pickChatAttachment() {
        // Saved before the picker opens so the result can be tied to the conversation that was
        // open when the user started the pick.
        attachmentPeer = peerId;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(intent, 63);
    }

    public void pickGoogleSignupPhoto() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // Code 65 keeps this image pick apart from the profile photo pick, which uses 61.
        startActivityForResult(intent, 65);
    }

    public void pickPhoto() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // Request code 61 marks the result as a profile photo.
        startActivityForResult(intent, 61);
    }

    // Keep exactly one background poll running and stop once the sign-in flow has expired.
    public void pollGoogle() {
        // All three gates must pass: a flow is pending, no poll is in flight and the retry time
        // has come. For example, with `googleRetryAt` set to now plus 2000 ms, every call in the
        // next two seconds returns without doing anything.
        if (this.googleFlow != null && !googlePolling && System.currentTimeMillis() >= googleRetryAt) {
            // Expiry is checked only after the gates pass; clearing `googleFlow` makes later calls
            // stop at the first test.
            if (System.currentTimeMillis() > googleExpires) {
                this.googleFlow = null;
                loginFeedback("Google sign-in expired. Tap Continue with Google to try again.", true);
                return;
            }
            // Set before dispatch so an overlapping call cannot start a second poll.
            googlePolling = true;
            // Both steps get the same captured flow, even if `googleFlow` is replaced while the
            // poll runs.
            JSONObject flow = this.googleFlow;
            async(new ServerTask(0, this, flow), new ServerTask(1, this, flow));
        }
    }

    // Hide the message list until its next layout pass, then scroll it and show it again,
    // unless a newer render has replaced it in the meantime.
    public void positionChatBeforeDraw(boolean latest, int oldY) {
        // The listener later compares these captures with the fields, so a render that has since
        // swapped the list or viewport is left alone.
        LinearLayout content = messages;
        ScrollView viewport = messageScroll;
        int stamp = revision;
        // If two renders run close together and take generations 5 and 6, the listener holding 5
        // sees 6 and skips; only the newer one scrolls and reveals.
        int generation = ++chatPaintGeneration;
        // Hidden so the jump from the old scroll position to the new one is never drawn.
        content.setAlpha(0.0f);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // check; removing it first makes it run only once.
                if (content.getViewTreeObserver().isAlive()) {
                    content.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                if (stamp == revision && generation == chatPaintGeneration) {
                    if (content == messages && viewport == messageScroll) {
                        // Largest scroll offset: content height minus the viewport's inner height.
                        // For content 2000, viewport 800 and padding 16 + 16, max = 2000 - 800 +
                        // 32 = 1232.
                        int max = Math.max(0, content.getHeight() - viewport.getHeight()
                                + viewport.getPaddingTop() + viewport.getPaddingBottom());
                        // Goes to the bottom when `latest` is set; otherwise it keeps the old
                        // offset, clamped, so oldY 1500 becomes 1232.
                        viewport.scrollTo(0, latest ? max : Math.min(oldY, max));
                        content.setAlpha(1.0f);
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
        // Forces a layout pass so that a pre-draw callback happens even when nothing else changed.
        content.requestLayout();
    }

    public void previewPublicProfile() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 Settings", new MainActivityRunnable(this, 13)));
        c.addView(title("Profile preview"));
        // Uses `load` rather than `async`, with loader 3 and renderer 6, to fill the preview
        // column.
        load(new MainActivityTaskCallback(this, 3), new MainActivityDoneCallback(this, c, 6));
    }

    public TextView primary(String s, Runnable runnable) {
        TextView view = button(s, runnable);
        view.setTextColor(Color.WHITE);
        // The gradient runs from coral on the left to `pink` and
        // replaces any background set by button.
        view.setTypeface(null, Typeface.BOLD);
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(255, 101, 88), pink}));
        return view;
    }

    public void profile() { pages.load("page_profile", true, new MainActivityTaskCallback(this, 6), new MainActivityTaskCallback(this, 7)); }

    /**
     * Runs four requests one after another, and any failure throws, so a partial result is never
     * returned. Its keys match what renderProfile reads; the gallery is the one of the user fetched
     * here.
     */
    public JSONObject profileData() throws IOException, JSONException { JSONObject user = api.get("/me").getJSONObject("user"); return obj("user", user, "profile", api.get("/me/extended").getJSONObject("profile"), "gallery", api.get("/gallery/"+user.optLong("id")), "prompts", api.get("/experience/prompts")); }

    public void prompts() {
        page();
        LinearLayout c = scroll(root);
        c.addView(button("\u2039 My profile", new MainActivityRunnable(this, 7)));
        c.addView(title("My Prompts"));
        // The page header is built now; the prompt list arrives from callback 21 through renderer
        // 2.
        async(new ActivityCallback(this, 21), new MainActivityDoneCallback(this, c, 2));
    }

    // Persist the purge marker first so an interrupted purge is resumed on the next launch.
    public void purgeDeletedAccountLocally() {
        // Read once, so the stored marker and the final purge step name the same account.
        long owner = me.optLong("id");
        SharedPreferences prefs = getSharedPreferences("native", MODE_PRIVATE);
        // `commit` writes synchronously, so the marker is on disk before any cleanup starts.
        prefs.edit().putBoolean("deleted_account_purge_pending", true)
                .putLong("deleted_account_purge_owner", owner).commit();
        clearDeletedAccountRuntime();
        showDeletedAccountPurge();
        // The last argument is true here and false when resumeDeletedAccountPurge runs the purge.
        finishDeletedAccountPurge(owner, prefs, true);
    }

    public void readGoogleSignupPhoto(Uri uri) {
        JSONObject signupResult = this.googleSignupResult;
        // Without a pending Google sign-up result there is nothing to attach the photo to.
        if (signupResult == null) {
            return;
        }
        // Raised before the button is disabled; the button shows progress while the photo is
        // prepared.
        googleSignupPhotoPreparing = true;
        TextView photoButton = this.googleSignupPhotoButton;
        if (photoButton != null) {
            photoButton.setEnabled(false);
            this.googleSignupPhotoButton.setText("Preparing photo\u2026");
        }
        // Reading the Uri happens on the `work` executor; job 17 gets both the Uri and the
        // captured sign-up result.
        api.work.execute(new CallbackRunnable(this, uri, signupResult, 17));
    }

    public void reattachVideoCallMini(NativeCalls.State state) {
        if (state != null) {
            View miniHost = state.miniHost;
            if (miniHost != null && callOverlayHost != null) {
                // Moves the mini window only if it is not already in the overlay; it is detached
                // first because a view with a parent cannot be added to another one.
                if (miniHost.getParent() != callOverlayHost) {
                    detachCallView(state.miniHost);
                    // 180 x 252 dp in the bottom-right corner.
                    callOverlayHost.addView(state.miniHost, new FrameLayout.LayoutParams(dp(180), dp(252), Gravity.BOTTOM | Gravity.RIGHT));
                }
                // Runs on every call, whether or not the view was moved.
                updateVideoCallMini(state);
            }
        }
    }

    public void refreshBootInBackground(String token) {
        // Runs the refresh for `token` on the `work` executor, not on the calling thread.
        api.work.execute(new StringMainActivityTask(this, token, 2));
    }

    public void register() {
        page();
        LinearLayout b = scroll(root);
        b.addView(title("Create your account"));
        b.addView(button("Continue with Google", new MainActivityTask(this, 24)));
        space(b, 12);
        EditText name = field(b, "Full name", "", InputType.TYPE_CLASS_TEXT);
        EditText email = field(b, "Email address", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(b, "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText phone = signupPhone(b);
        EditText birthday = signupBirthday(b);
        SignupCountryPicker country = signupCountry(b);
        AutoCompleteTextView city = signupCityPicker(b, country);
        Spinner gender = select(b, "Gender",
                new String[]{"Male", "Female", "Non-binary", "Transgender man", "Transgender woman", "Genderfluid",
                "Agender", "Other", "Prefer not to say"}, "");
        Spinner maritalStatus = select(b, "Marital status",
                new String[]{"Unmarried", "Married", "Divorced", "Widowed", "Separated", "Prefer not to say"}, "");
        CheckBox agreement = signupAgreement(b);
        // The fields are passed by reference, so submitRegistration reads whatever they hold when the
        // button is tapped.
        TextView create = primary("Create account",
                () -> submitRegistration(birthday, country, city, name, email, password, agreement, phone, gender,
                maritalStatus));
        // Disabled until the agreement box is checked; unchecking it disables the button again.
        create.setEnabled(false);
        agreement.setOnCheckedChangeListener((v, x) -> create.setEnabled(x));
        b.addView(create);
        b.addView(button("Back to login", new MainActivityTask(this, 25)));
    }

    public void removeMessageMedia(long owner, long messageId) throws IOException {
        // A message may have a file or a voice note, so both names are removed. For owner 7 and
        // message 42, "7:file_42" and "7:voice_42" are revoked, and file_42 and voice_42 are
        // removed from the store.
        String[] prefixes = {"file_", "voice_"};
        for (int i = 0; i < 2; i++) {
            String name = prefixes[i] + messageId;
            // Revoked before removal, so a load that finishes in between is already blocked from
            // repainting.
            revokedMedia.add(owner + ":" + name);
            mediaStore.remove(owner, name);
        }
    }

    public void renderConversations(JSONObject object) throws JSONException {
        // Offline state and fingerprint are updated before the list is rebuilt.
        offlineMode = object.optBoolean("_offline");
        listFingerprint = listSignature(object);
        body.removeAllViews();
        LinearLayout c = scroll(body);
        // The cast assumes `scroll` returns a column placed directly inside a ScrollView.
        ScrollView parent = (ScrollView) c.getParent();
        parent.setVerticalScrollBarEnabled(true);
        parent.setScrollbarFadingEnabled(false);
        parent.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        parent.setContentDescription("Scrollable chat list");
        JSONArray contacts = object.optJSONArray("contacts");
        // Offline payloads get a banner, and every contact is marked offline in the passed object
        // itself.
        if (object.optBoolean("_offline")) {
            c.addView(text("Offline \u00b7 Saved chats", 13, muted));
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                contacts.optJSONObject(i).put("is_online", false);
            }
        }
        EditText search = field(c, "Search matches", "", InputType.TYPE_CLASS_TEXT);
        LinearLayout list = column();
        c.addView(list);
        // One runnable draws the list from `contacts` filtered by `search`; it runs once now and
        // again on every text change.
        Runnable draw = new MultiArgRunnable2(this, list, contacts, search);
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                draw.run();
            }
        });
    }

    public void renderLikes(JSONObject o) {
        // Stored so that tab taps can re-render from the same data.
        likesPayload=o;
        listFingerprint=listSignature(o);
        body.removeAllViews();
        LinearLayout c=scroll(body);
        c.setPadding(dp(16),dp(4),dp(16),dp(16));
        TextView heading=title("Likes & matches");
        heading.setTextSize(21);
        c.addView(heading);
        c.addView(text("Manage requests, declined profiles and blocked accounts.",12,muted));
        String[] keys={"received","sent","matches","passed","rejected","blocked"};
        LinearLayout tabs=row();
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(0,dp(6),0,dp(6));
        for(String key:keys){
            // Each label carries that tab's count; tapping stores the tab key and rebuilds the
            // whole screen from `likesPayload`.
            TextView tab=button(likesTabLabel(key)+" "+likesForTab(o,key).length(),()->{likesTab=key;renderLikes(likesPayload);});
            tab.setTextSize(10);
            tab.setMinHeight(dp(34));
            tab.setPadding(dp(2),dp(6),dp(2),dp(6));
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(key.equals(likesTab)?Color.WHITE:ink);
            tab.setBackground(bg(key.equals(likesTab)?pink:0xfff5f1f6,12));
            // Zero width with weight 1 splits the row equally among the six tabs.
            LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0,dp(34),1);
            param.setMargins(dp(2),0,dp(2),0);
            tabs.addView(tab,param);
        }
        c.addView(tabs,new LinearLayout.LayoutParams(-1,dp(46)));
        if(likesTab.equals("matches")) c.addView(button("Sent requests",this::sentRequests));
        JSONArray list=likesForTab(o,likesTab);
        // An empty tab shows that tab's empty-state text and stops there.
        if(list.length()==0){
            space(c,48);
            TextView empty=text(likesEmptyCopy(likesTab),17,muted);
            empty.setGravity(Gravity.CENTER);
            c.addView(empty,new LinearLayout.LayoutParams(-1,-2));
            return;
        }
        for(int i=0;i<list.length();i++) {
            JSONObject member=list.optJSONObject(i);
            // Null entries in the list are skipped.
            if(member!=null) likeMember(c,member,likesTab);
        }
    }

    public void renderMessages(JSONArray array) {
        // With an adapter, the raw array goes straight to it; call entries are not merged and no
        // scroll positioning is done.
        if (chatList != null) {
            ChatMessageAdapter adapter = this.chatAdapter;
            if (adapter != null) {
                adapter.rows(array);
                return;
            }
        }
        JSONArray entries = withCallEntries(array);
        // Read before the views are cleared: `latest` is true on the first render or when the user
        // is already at the bottom.
        boolean latest = messages.getChildCount() == 0 || chatAtBottom();
        int scrollY = messageScroll.getScrollY();
        messages.removeAllViews();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject message = entries.optJSONObject(i);
            LinearLayout bubble = buildMessageBubble(message);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Right for the current user's messages and left for the peer's.
            params.gravity = message.optLong("sender_id") == me.optLong("id") ? Gravity.RIGHT : Gravity.LEFT;
            params.setMargins(0, dp(5), 0, dp(5));
            messages.addView(bubble, params);
        }
        if (entries.length() == 0) {
            messages.addView(text("You matched. Start with a hello!", 17, muted));
        }
        positionChatBeforeDraw(latest, scrollY);
    }

    public void renderPhoto(ImageView view, LinearLayout indicators, JSONArray photos) {
        indicators.removeAllViews();
        int length = photos.length();
        // With no photos, the image and the indicator bars are cleared.
        if (length == 0) {
            view.setImageDrawable(null);
            return;
        }
        // Wraps the index both ways: with 3 photos, -1 becomes (-1 + 3) % 3 = 2, and 4 becomes (1
        // + 3) % 3 = 1.
        photoIndex = (photoIndex % length + length) % length;
        for (int i = 0; i < length; i++) {
            View bar = new View(this);
            // The current photo's bar is solid white and the others are semi-transparent white.
            bar.setBackground(bg(i == photoIndex ? Color.WHITE : 0x77ffffff, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(3), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            indicators.addView(bar, params);
        }
        image(view, photos.optJSONObject(photoIndex).optLong("id"));
    }

    public void renderProfile(JSONObject object) throws JSONException {
        offlineMode = object.optBoolean("_offline", false);
        body.removeAllViews();
        // Replaces the shared `me` and `extended` that other methods read for the user id and
        // profile fields.
        me = object.getJSONObject("user");
        extended = object.getJSONObject("profile");
        // The whole payload text is kept as the fingerprint.
        profileFingerprint = object.toString();
        LinearLayout c = scroll(body);
        LinearLayout header = row();
        avatar(header, me, 64);
        LinearLayout names = column();
        names.setPadding(dp(12), 0, 0, 0);
        names.addView(title(str(me, "full_name")));
        names.addView(text(str(me, "city"), 13, muted));
        header.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(header);
        space(c, 10);
        c.addView(button("Edit profile", new MainActivityTask(this, 26)));
        space(c, 12);
        LinearLayout facts = row();
        String[] keys = {"relationship_goal", "languages", "hobbies"};
        // Only non-empty facts get a column, so the row holds zero to three equal-width entries.
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            if (!str(extended, key).isEmpty()) {
                TextView fact = text(str(extended, key), 11, muted);
                fact.setMaxLines(2);
                facts.addView(fact, new LinearLayout.LayoutParams(0, -2, 1));
            }
        }
        c.addView(facts);
        section(c, "My Photos", new MainActivityTask(this, 28));
        HorizontalScrollView strip = new HorizontalScrollView(this);
        LinearLayout gallery = row();
        // Each thumbnail is loaded by its photo id; the add tile is always added last.
        JSONArray photos = object.getJSONObject("gallery").getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            ImageView photo = new ImageView(this);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(94), dp(130));
            params.setMargins(0, 0, dp(7), 0);
            gallery.addView(photo, params);
            image(photo, photos.getJSONObject(i).getLong("id"));
        }
        gallery.addView(button("\uff0b\nAdd photo", new MainActivityTask(this, 29)),
                new LinearLayout.LayoutParams(dp(94), dp(130)));
        strip.addView(gallery);
        c.addView(strip);
        section(c, "My Prompts", new MainActivityRunnable(this, 0));
        JSONArray prompts = object.getJSONObject("prompts").getJSONArray("prompts");
        LinearLayout promptRow = row();
        // Always show at least two prompt cards; missing ones invite the user to pick a prompt.
        for (int i = 0; i < Math.max(2, prompts.length()); i++) {
            // optJSONObject gives null past the end, which produces a placeholder card; one prompt
            // gives one filled card and one placeholder, and three prompts give three filled
            // cards.
            JSONObject prompt = prompts.optJSONObject(i);
            TextView card = button(prompt == null ? "\uff0b\nSelect a prompt\nShow your personality"
                    : str(prompt, "question") + "\n" + str(prompt, "answer"), new MainActivityRunnable(this, 1));
            card.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(130), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            promptRow.addView(card, params);
        }
        c.addView(promptRow);
        section(c, "My Interests", new MainActivityRunnable(this, 2));
        LinearLayout interests = row();
        String[][] cards = {{"hobbies", "Everyday interests"}, {"personality", "More about me"}};
        for (int i = 0; i < 2; i++) {
            String[] entry = cards[i];
            // Shows the stored value, or a placeholder with the label when the field is empty.
            TextView card = button(str(extended, entry[0]).isEmpty() ? "\uff0b\n" + entry[1] : str(extended, entry[0]),
                    new MainActivityRunnable(this, 3));
            card.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(100), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            interests.addView(card, params);
        }
        c.addView(interests);
        space(c, 12);
        item(c, "Settings", "", new MainActivityRunnable(this, 4));
        item(c, "Safety & blocked accounts", "", new MainActivityRunnable(this, 5));
        item(c, "Photo verification", "", new MainActivityRunnable(this, 6));
        item(c, "Call history", "", new MainActivityTask(this, 27));
        item(c, "Notifications", "", this::notifications);
        // The status reflects whether this profile came from an online load.
        status(!offlineMode);
    }

    // Ask once, on first launch, for every media permission not yet granted.
    public void requestFirstLaunchMediaPermissions() {
        if (!getSharedPreferences("native", MODE_PRIVATE).getBoolean("media_permissions_asked", false)) {
            // The flag is saved before asking, so a dismissed dialog is never shown again.
            getSharedPreferences("native", MODE_PRIVATE).edit().putBoolean("media_permissions_asked", true).apply();
            ArrayList<String> list = new ArrayList<>();
            // A nonzero result means the permission is not PERMISSION_GRANTED (0).
            if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.RECORD_AUDIO");
            }
            if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.CAMERA");
            }
            int sdk = Build.VERSION.SDK_INT;
            // BLUETOOTH_CONNECT is requested only from API 31 and POST_NOTIFICATIONS only from API
            // 33, because earlier versions do not have these runtime permissions.
            if (sdk >= 31 && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (sdk >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.POST_NOTIFICATIONS");
            }
            if (!list.isEmpty()) {
                // Request code 76; nothing is requested when everything is already granted.
                requestPermissions(list.toArray(new String[0]), 76);
            }
        }
    }

    public void restoreAuth() {
        async(new ActivityCallback(this, 24), new ActivityCallback(this, 25));
    }

    // Move the remote and local video views back from the mini window into the full call view.
    public void restoreVideoCallMini(NativeCalls.State state) {
        if (state != null) {
            FrameLayout miniHost = state.miniHost;
            if (miniHost != null) {
                // Both views are detached first, because a view cannot join a new parent while it
                // still has one.
                detachCallView(state.remote);
                detachCallView(state.local);
                if (state.videoHost != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                    // Index 0 and match-parent size put the remote video full-size beneath the
                    // other children.
                    state.videoHost.addView(state.remote, 0, params);
                    state.remote.setClickable(true);
                    state.remote.setOnClickListener(new ClickDispatcher(this, state, 1));
                    // 98 x 138 dp at the top right, offset 100
                    // dp down and 18 dp in from the right.
                    FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(dp(98), dp(138), Gravity.TOP | Gravity.RIGHT);
                    previewParams.setMargins(0, dp(100), dp(18), 0);
                    ViewGroup videoHost = state.videoHost;
                    // After the remote view is added the count is at least 1, so the preview goes
                    // at index 1, just above the remote video.
                    videoHost.addView(state.local, Math.min(1, videoHost.getChildCount()), previewParams);
                    state.local.setClickable(true);
                    NativeCalls nativeCalls = this.calls;
                    if (nativeCalls != null) {
                        nativeCalls.enableMovablePreview(state, state.videoHost);
                    }
                }
                // Clearing `miniHost` makes a repeat call a no-op.
                detachCallView(miniHost);
                state.miniHost = null;
                state.miniLabel = null;
            }
        }
    }

    public boolean resumeDeletedAccountPurge() {
        SharedPreferences prefs = getSharedPreferences("native", MODE_PRIVATE);
        if (!prefs.getBoolean("deleted_account_purge_pending", false)) {
            return false;
        }
        // Uses the owner saved by purgeDeletedAccountLocally, or 0 if none was stored.
        long owner = prefs.getLong("deleted_account_purge_owner", 0L);
        clearDeletedAccountRuntime();
        showDeletedAccountPurge();
        finishDeletedAccountPurge(owner, prefs, false);
        return true;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public void safety(long id, String name) {
        // The chosen index, together with the member id and name, goes to ActionClickListener.
        new NativeAlertDialogBuilder(this).setTitleUserContent(name)
                .setItems(new String[]{"Report", "Block", "Unmatch"}, new ActionClickListener(this, id, name)).show();
    }

    public void saveDraft() {
        // Saves only when a conversation is open, the composer exists, the user id is known and
        // `api` is set.
        if (peerId != 0L && composer != null && me.optLong("id") != 0L && api != null) {
            String owner = String.valueOf(me.optLong("id"));
            String text = composer.getText().toString();
            // Drafts are keyed per peer (for example "draft_7") and stored under the user id as
            // owner, on the `work` executor.
            String key = "draft_" + peerId;
            api.work.execute(new MultiArgRunnable2(this, owner, key, text, 11));
        }
    }

  // ── Utility helpers ─────────────────────────────────────────────────────────
  public LinearLayout scroll(LinearLayout parent) {
    // The ScrollView gets match-parent width, zero height and weight 1, so it fills whatever
    // vertical space the parent has left. The padded inner column is returned for callers to add
    // to.
    ScrollView s = new ScrollView(this); s.setFillViewport(true); LinearLayout p = column();
    p.setPadding(dp(20), dp(12), dp(20), dp(24)); s.addView(p);
    parent.addView(s, new LinearLayout.LayoutParams(-1, 0, 1)); return p;
  }
  /**
   * The title takes the leftover width with weight 1, which pushes the ＋ button to the right edge.
   */
  public void section(LinearLayout p, String title, Runnable plus) { LinearLayout r = row(); TextView t = text(title, 17, ink); t.setTypeface(null, Typeface.BOLD); r.addView(t, new LinearLayout.LayoutParams(0, -2, 1)); r.addView(button("＋", plus)); p.addView(r); }
  /**
   * The spinner shows translated labels, but a copy of the raw values is stored in its tag so
   * selectedValue can return the untranslated value. If several values equal selected, the last
   * match wins. If none match, the adapter's default position is kept.
   */
  public Spinner select(LinearLayout p, String label, String[] values, String selected) {
    TextView l = text(label, 13, muted); p.addView(l); Spinner s = new Spinner(this);
    s.setContentDescription(l.getText());
    String[] localized = values.clone();
    for (int i=0; i<localized.length; i++) localized[i] = NativeLanguage.translate(this,localized[i]);
    s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,localized));
    s.setTag(values.clone());
    for (int i=0; i<values.length; i++) if (values[i].equals(selected)) s.setSelection(i); p.addView(s, new LinearLayout.LayoutParams(-1, dp(52))); return s;
  }
  /**
   * Maps the selected position back to the raw value stored by select. For example, with values
   * {"a","b"} and position 1 the result is "b" whatever the translation shows. Without a usable
   * tag it falls back to the displayed item, or "" when nothing is selected.
   */
  public String selectedValue(Spinner spinner) { Object stored = spinner.getTag(); Object display = spinner.getSelectedItem(); if (stored instanceof String[] && spinner.getSelectedItemPosition()>=0 && spinner.getSelectedItemPosition()<((String[])stored).length) return ((String[])stored)[spinner.getSelectedItemPosition()]; return display == null ? "" : display.toString(); }

  public void sendChatAttachment(Uri uri) {
    // peerId is read once so the check and the task both use the same conversation even if the
    // screen changes while the file loads.
    long peer = peerId; if (peer!=attachmentPeer || peer==0) { toast("Open the conversation again to attach a file."); return; }
    // The composer text is taken now and handed to the callback together with the peer.
    async(new UriLoadTask(this,uri), new ResultCallback(this,peer,composer.getText().toString()));
  }

  // ── Messaging ───────────────────────────────────────────────────────────────
  public void sendMessage() {
    // The offline check runs before the empty-text guard, so going offline saves the draft and
    // shows the notice even when nothing was typed.
    if (!internetAvailable()) { saveDraft(); toast("Offline. Your message is saved as a draft; send it when connected."); return; }
    if (messageSending || composer==null || composer.getText().toString().trim().isEmpty()) return;
    // The typing indicator is switched off before the send begins.
    announceTyping(false);
    String text=composer.getText().toString().trim(); long peer=peerId;
    // A new client_id is only made when there is no pending payload or the text or peer has
    // changed. Sending "hi" to peer 5 twice therefore reuses one id, while editing the text or
    // switching peer creates a fresh one.
    if(pending==null || !text.equals(pending.optString("message")) || pending.optLong("peer")!=peer) pending=obj("message",text,"client_id","native_"+UUID.randomUUID().toString(),"peer",peer);
    JSONObject payload=pending;
    // The flag is set before the task starts, so further taps return at the guard above until
    // something clears it.
    messageSending=true;
    async(new PostMessageTask(this, peer, payload, 1), new ResultCallback(1, peer, this, text));
  }
  /**
   * The back action is kept in backAction as well as on the button, so the same navigation can run
   * from outside this screen.
   */
  public void sentRequests() { page(); backAction = new MainActivityRunnable(this, 20); LinearLayout p = scroll(root); p.addView(button("‹ Matches", backAction)); p.addView(title("Sent Requests")); load(new MainActivityTaskCallback(this, 12), new MainActivityDoneCallback(this, p, 8)); }

  /**
   * Parses an ISO-8601 timestamp with an offset, moves it to the device's zone, and formats it in
   * the locale's medium style. Text that does not parse, such as "unknown", is returned unchanged.
   */
  public String sessionStartLabel(String value) { try { return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)); } catch (DateTimeParseException ignored) { return value; } }

  // ── Settings ────────────────────────────────────────────────────────────────
  public void settings() {
    // The shared language is synced first so the Language row below shows the current code and
    // label.
    syncSharedLanguage();
    page(); LinearLayout p = scroll(root); p.addView(button("‹ My profile", new MainActivityActionRunnable(this, 17))); p.addView(title("Settings"));
    item(p, "Language", NativeLanguage.label(this, NativeLanguage.code(this)), new MainActivityTask(this, 8));
    p.addView(text(appVersionLabel(), 12, muted));
    p.addView(text("Account settings", 13, muted));
    item(p, "Email", str(me, "email"), new MainActivityTask(this, 9));
    // The row's subtitle and the auto-download toggle both depend on whether the updater uses
    // direct updates. The toggle defaults to on when the preference has never been saved.
    item(p, "Check for updates", updater.usesDirectUpdates() ? "Website APK" : "Google Play", new MainActivityTask(this, 10));
    if (updater.usesDirectUpdates()) toggle(p, "Download app updates automatically", getSharedPreferences("priletro_updates", MODE_PRIVATE).getBoolean("auto_download", true)).setOnCheckedChangeListener(new CheckedChangeHandler(1, this));
    p.addView(text("Discovery settings", 13, muted));
    item(p, "Location, age & match preferences", "", new MainActivityTask(this, 11));
    item(p, "Edit profile & lifestyle", "", new MainActivityTask(this, 12));
    item(p, "Profile preview", "Public profile and photos", new MainActivityTask(this, 13));
    item(p, "Profile prompts", "", new MainActivityTask(this, 14));
    item(p, "Photo verification", "", new MainActivityTask(this, 15));
    p.addView(text("Control your experience", 13, muted));
    // A privacy object without a discoverable key counts as visible.
    item(p, "Pause / resume discovery", privacy.optBoolean("discoverable", true) ? "Visible" : "Paused", new MainActivityActionRunnable(this, 18));
    item(p, "Notification settings", "", new MainActivityActionRunnable(this, 19));
    item(p, "Blocked accounts", "", new MainActivityTask(this, 0));
    item(p, "Offline storage", "Encrypted on this phone", new MainActivityTask(this, 1));
    item(p, "Delete account", "Permanently erase your profile and data", new MainActivityTask(this, 2));
    item(p, "Help & support", "", new MainActivityTask(this, 3));
    item(p, "Legal", "Privacy, terms & community rules", new MainActivityTask(this, 4));
    item(p, "Active sessions", "Review recent sign-ins", new MainActivityTask(this, 5));
    item(p, "Sign out from all devices", "", new MainActivityTask(this, 6));
    item(p, "Log out", "", new MainActivityTask(this, 7));
  }

  public void shell(String name) {
    // Typing is stopped and the draft saved before peerId is cleared, so leaving a conversation
    // for a tab keeps what was typed.
    announceTyping(false);
    saveDraft();
    peerId = 0;
    tab = name; page(); screen = name; top = row(); top.setPadding(dp(16), dp(7), dp(12), dp(7));
    // Any name not listed, including "explore", gets the title "Explore".
    TextView logo = title(name.equals("discover") ? "Priletro" : name.equals("messages") ? "Chat" : name.equals("profile") ? "My profile" : name.equals("likes") ? "Likes" : "Explore");
    if (name.equals("discover")) logo.setTextColor(pink); top.addView(logo, new LinearLayout.LayoutParams(0, dp(48), 1));
    // The last child is the button just added: it reads "Settings" on the profile tab and "Match
    // filters" on every other tab.
    top.addView(button(name.equals("profile") ? "⚙" : "☷", new StringMainActivityTask(this, name, 6))); ((TextView) top.getChildAt(top.getChildCount() - 1)).setContentDescription(NativeLanguage.translate(this, name.equals("profile") ? "Settings" : "Match filters"));
    // Outside the profile tab the glyph is swapped for a drawn filters icon placed above empty
    // text.
    if (!name.equals("profile")) { TextView filter = (TextView) top.getChildAt(top.getChildCount() - 1); filter.setText(""); Drawable icon = new NavIcon("filters", ink, dp(24)); icon.setBounds(0, 0, dp(24), dp(24)); filter.setCompoundDrawables(null, icon, null, null); }
    // The live strip starts hidden and is a polite accessibility live region, so screen readers
    // announce later text changes. body takes weight 1 between the top bar and the nav bar.
    root.addView(top); live = text("", 11, muted); live.setGravity(Gravity.CENTER); live.setPadding(dp(8), dp(3), dp(8), dp(3)); live.setBackground(bg(0xfffff3e8, 0)); live.setVisibility(View.GONE); live.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(live, new LinearLayout.LayoutParams(-1, dp(24))); body = column(); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    nav = row(); nav.setPadding(dp(6), dp(7), dp(6), dp(7));
    String[] tabs = {"discover", "explore", "likes", "messages", "profile"}, labels = {"Discover", "Explore", "Likes", "Messages", "Profile"}, icons = {"♥", "▦", "♡", "◉", "◎"};
    for (int i = 0; i < 5; i++) {
      // Each tab shows its translated label under a NavIcon that is pink when selected and muted
      // otherwise. setSelected exposes the current tab to accessibility services.
      String t = tabs[i], label = labels[i]; TextView b = button(icons[i] + "\n" + label, new StringMainActivityTask(this, t, 7)); SpannableString ss = new SpannableString(icons[i] + "\n" + label); ss.setSpan(new AbsoluteSizeSpan(24, true), 0, icons[i].length(), 0); b.setText(NativeLanguage.translate(this, label)); b.setCompoundDrawablesWithIntrinsicBounds(null, new NavIcon(t, t.equals(name) ? pink : muted, dp(24)), null, null); b.setCompoundDrawablePadding(dp(3)); b.setTextSize(11); b.setPadding(0, 0, 0, 0); b.setIncludeFontPadding(false); b.setContentDescription(b.getText()); b.setBackground(t.equals(name) ? bg(0xffffedf3, 18) : bg(0, 18)); b.setSelected(t.equals(name)); b.setTextColor(t.equals(name) ? pink : muted); nav.addView(b, new LinearLayout.LayoutParams(0, dp(58), 1));
    }
    root.addView(nav);
  }

  public void showActiveSessions() {
    page();
    LinearLayout p = scroll(root);
    p.addView(button("‹ Settings", new MainActivityActionRunnable(this, 1)));
    p.addView(title("Active sessions"));
    // Sessions load asynchronously into p after the header has been drawn.
    load(new MainActivityTaskCallback(this, 19), new MainActivityDoneCallback(this, p, 10));
  }

  public void showBirthdayPicker(EditText birthday) {
    // Latest allowed birthday: the end of this day, 18 years ago.
    Calendar maximum = Calendar.getInstance();
    // Subtracting 18 years from today and moving to the last millisecond of that day sets the
    // latest allowed birthday.
    maximum.add(Calendar.YEAR, -18);
    maximum.set(Calendar.HOUR_OF_DAY,23); maximum.set(Calendar.MINUTE,59); maximum.set(Calendar.SECOND,59); maximum.set(Calendar.MILLISECOND,999);
    Calendar selection = (Calendar) maximum.clone();
    try {
      String[] components = birthday.getText().toString().trim().split("-");
      // Text with exactly three dash-separated integers in year-month-day order opens the picker
      // on that date, with the month shifted to Calendar's zero-based index. Anything else falls
      // back to the latest allowed date.
      if (components.length == 3) selection.set(Integer.parseInt(components[0]), Integer.parseInt(components[1]) - 1, Integer.parseInt(components[2]));
    } catch (Exception ignored) {}
    // The result is written zero-padded as year-month-day. The US locale keeps the digits ASCII in
    // every language, and month + 1 undoes the picker's zero-based month.
    DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> birthday.setText(String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month + 1, day)), selection.get(Calendar.YEAR), selection.get(Calendar.MONTH), selection.get(Calendar.DAY_OF_MONTH));
    // clear() zeroes the time fields first, so the minimum is exactly the start of the first day
    // of 1900.
    Calendar minimum = Calendar.getInstance(); minimum.clear(); minimum.set(1900,Calendar.JANUARY,1);
    picker.getDatePicker().setMinDate(minimum.getTimeInMillis());
    picker.getDatePicker().setMaxDate(maximum.getTimeInMillis());
    picker.show();
  }

  public void showCallOnLockScreen(boolean lockedCall) {
    // From API 27 the activity methods are used. Older versions toggle the matching window flags
    // instead, and both paths turn the behaviour off when lockedCall is false.
    if (Build.VERSION.SDK_INT>=27) { setShowWhenLocked(lockedCall); setTurnScreenOn(lockedCall); }
    else if (lockedCall) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  }

  public void showDeletedAccountPurge() {
    page();
    LinearLayout deleting = scroll(root);
    // Shows only a static message; nothing on this screen is interactive.
    deleting.addView(title("Removing local data…"));
    deleting.addView(text("Finishing account deletion on this phone. Please keep Priletro open for a moment.",15,muted));
  }

  public void showLegalDocument(String name) {
    // Any name other than "terms" or "privacy" gets the community guidelines title.
    String title = name.equals("terms") ? "Terms of Service" : name.equals("privacy") ? "Privacy Policy" : "Community Guidelines";
    try (InputStream stream = getAssets().open("legal/" + name + ".txt"); Scanner scanner = new Scanner(stream, "UTF-8")) {
      // The \A delimiter matches only at the start of input, so next() returns the whole file as
      // one token. An empty file gives "".
      scanner.useDelimiter("\\A");
      String content = scanner.hasNext() ? scanner.next() : "";
      ScrollView scroll = new ScrollView(this);
      TextView legalText = text(content, 15, ink);
      legalText.setPadding(dp(20), dp(12), dp(20), dp(20));
      legalText.setTextIsSelectable(true);
      legalText.setLineSpacing(dp(4), 1);
      scroll.addView(legalText);
      // try-with-resources closes the scanner and the asset stream once the dialog has been shown.
      // A missing asset or read failure goes to error().
      new NativeAlertDialogBuilder(this).setTitle(title).setView(scroll).setPositiveButton("Close", null).show();
    } catch (Exception error) {
      error(error);
    }
  }

  /**
   * The tab choice is stored first, then the cached payload is re-rendered without a network round
   * trip.
   */
  public void showLikesTab(String tab) { likesTab = tab; if (likesPayload != null) { try { renderLikes(likesPayload); } catch (Exception error) { error(error); } } }

  public void showLogin() {
    peerId = 0; page(); screen = "login"; LinearLayout p = scroll(root); p.setPadding(dp(24), dp(8), dp(24), dp(12));
    // The form is at most 460dp wide and otherwise the screen width minus the 24dp padding on each
    // side. A screen 360dp wide gets 312dp.
    LinearLayout recovery = column(); int availableWidth = Math.min(dp(460),getResources().getDisplayMetrics().widthPixels - dp(48));
    LinearLayout.LayoutParams recoveryParams = new LinearLayout.LayoutParams(availableWidth,-2); recoveryParams.gravity = Gravity.CENTER_HORIZONTAL; p.addView(recovery,recoveryParams);
    // compact is true below 950dp of height. The animation height is heightDp minus 650, clamped
    // to 96..360dp, and the width keeps the 576:944 ratio, capped at 300dp. At 800dp of height the
    // stage is 150dp tall and round(576×150/944) = 92dp wide.
    int heightDp = Math.round(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density); boolean compact = heightDp < 950; welcome = new DancingWelcome(this); int stageHeight = Math.min(360,Math.max(96,heightDp-650)); LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(dp(Math.min(300,Math.round(576f*stageHeight/944f))),dp(stageHeight)); heroParams.gravity = Gravity.CENTER_HORIZONTAL; recovery.addView(welcome,heroParams); space(recovery,8); TextView kicker=text("A LITTLE SPARK. A REAL CONNECTION.",10,pink); kicker.setLetterSpacing(.16f); kicker.setTypeface(null,Typeface.BOLD); recovery.addView(kicker);
    TextView h=title("Your person could\nbe one swipe away."); h.setTextSize(compact?24:28); recovery.addView(h); TextView sub=text("Welcome back. Your Priletro account connects you here and on the website.",12,muted); sub.setLineSpacing(dp(1),1); recovery.addView(sub); space(recovery,8);
    // The restyle assumes field() puts a label TextView directly before each EditText and a spacer
    // directly after it. That spacer is shrunk to 8dp.
    EditText email=field(recovery,"Email address","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), password=field(recovery,"Password","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); email.setHint("you@example.com"); password.setHint("Enter your password"); for(EditText field:new EditText[]{email,password}){ GradientDrawable fieldBackground=bg(0xfffbfcfe,12);fieldBackground.setStroke(dp(1),0xffe0e4eb);field.setBackground(fieldBackground);field.setTextSize(14);field.setPadding(dp(14),dp(10),dp(14),dp(10)); int label=recovery.indexOfChild(field);TextView labelView=(TextView)recovery.getChildAt(label-1);labelView.setTextSize(12);labelView.setPadding(dp(2),dp(2),dp(2),dp(4));recovery.getChildAt(label+1).getLayoutParams().height=dp(8);}
    // The button is built with a placeholder action, which is then replaced by a listener given
    // both fields and the button itself.
    TextView b=primary("Log in",new StaticActionRunnable(5)); GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xffff3775,0xffff735f});gradient.setCornerRadius(dp(28));b.setBackground(gradient); b.setOnClickListener(new SwitchClickListener(this,email,password,b)); recovery.addView(b);
    // The sign-in button starts disabled and is inserted just above the email field's label, at
    // index 0 or later. Its async task receives the button. loginStatus stays hidden until it has
    // text and is announced politely.
    space(recovery,12); TextView google=button("Continue with Google",new MainActivityRunnable(this,27));googleButton=google; GradientDrawable googleBackground=bg(0xffffffff,8);googleBackground.setStroke(dp(1),0xffdadce0);google.setBackground(googleBackground);google.setEnabled(false); recovery.addView(google,Math.max(0,recovery.indexOfChild(email)-1)); async(new MainActivityTaskCallback(this,16),new JsonDoneCallback(0,google)); loginStatus=text("",12,muted); loginStatus.setVisibility(View.GONE); loginStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); recovery.addView(loginStatus); space(recovery,6); TextView forgot=button("Forgot password?",new MainActivityRunnable(this,28)); forgot.setPadding(dp(10),dp(8),dp(10),dp(8)); forgot.setTextColor(pink); forgot.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); forgot.setBackgroundColor(Color.TRANSPARENT); recovery.addView(forgot);
    TextView website=button("Connect to your website",this::connection); website.setPadding(dp(10),dp(8),dp(10),dp(8)); website.setTextColor(pink); website.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); website.setBackgroundColor(Color.TRANSPARENT); recovery.addView(website);
    space(recovery,6); LinearLayout signupPrompt=row(); signupPrompt.setGravity(Gravity.CENTER); signupPrompt.addView(text("New here?",11,muted)); TextView signup=button("Create an account",new MainActivityRunnable(this,29)); signup.setPadding(dp(10),dp(8),dp(10),dp(8)); signup.setTextColor(pink); signup.setBackgroundColor(Color.TRANSPARENT); signupPrompt.addView(signup); recovery.addView(signupPrompt); TextView adult=text("For adults 18 and older.",11,muted); adult.setGravity(Gravity.CENTER); recovery.addView(adult); TextView version=text(appVersionLabel(),11,muted); version.setGravity(Gravity.CENTER); version.setContentDescription("App version"); recovery.addView(version);
  }

  public void showOngoingCallBanner(NativeCalls.State state) {
    // Nothing is shown without a live call or a root to attach to.
    if (state == null || state.ended || root == null) return;
    // After a screen rebuild the old banner belongs to a previous root, so it is detached and both
    // references are dropped, which forces a new banner below.
    if (ongoingCallBanner != null && ongoingCallBanner.getParent() != root) { if (ongoingCallBanner.getParent() instanceof ViewGroup) ((ViewGroup)ongoingCallBanner.getParent()).removeView(ongoingCallBanner); ongoingCallBanner = null; ongoingCallLabel = null; }
    if (ongoingCallBanner == null) {
      ongoingCallBanner = row();
      ongoingCallBanner.setGravity(Gravity.CENTER_VERTICAL);
      ongoingCallBanner.setPadding(dp(10), dp(5), dp(8), dp(5));
      ongoingCallBanner.setBackground(bg(0xff2a2333, 0));
      ongoingCallLabel = text("", 13, Color.WHITE);
      ongoingCallLabel.setSingleLine(true);
      ongoingCallLabel.setEllipsize(TextUtils.TruncateAt.END);
      ongoingCallBanner.addView(ongoingCallLabel, new LinearLayout.LayoutParams(0,dp(48),1));
      TextView returnButton = button("Return", new MainActivityActionRunnable(this, 14));
      returnButton.setTextColor(Color.WHITE); returnButton.setBackground(bg(0xff7d4776, 18));
      ongoingCallBanner.addView(returnButton,new LinearLayout.LayoutParams(dp(76),dp(44)));
      TextView endButton = button("End", new MainActivityActionRunnable(this, 15));
      endButton.setTextColor(Color.WHITE); endButton.setBackground(bg(0xffd82955, 18));
      LinearLayout.LayoutParams endParams=new LinearLayout.LayoutParams(dp(58),dp(44)); endParams.leftMargin=dp(6); ongoingCallBanner.addView(endButton,endParams);
      ongoingCallBanner.setOnClickListener(new ActivityClickListener(this, 1));
      // Index 0 puts the banner above everything else on the current screen.
      root.addView(ongoingCallBanner,0,new LinearLayout.LayoutParams(-1,dp(58)));
    }
    // Runs every time, whether the banner is new or reused, so the label always reflects the
    // latest call state.
    updateOngoingCallBanner(state);
  }

    /**
     * Sets screen to "restoring" and fills root with a centred spinner and label; height 0 with
     * weight 1 makes the column take all the space left in root.
     */
    public void showRestoringSession() {
        page(); screen="restoring";
        LinearLayout layout=column(); layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(28),dp(28),dp(28),dp(28));
        layout.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(42),dp(42)));
        TextView label=text("Restoring your secure session…",15,muted); label.setGravity(Gravity.CENTER);
        layout.addView(label, new LinearLayout.LayoutParams(-1,-2));
        root.addView(layout, new LinearLayout.LayoutParams(-1,0,1));
    }

    /**
     * Returns false and does nothing when the call has ended, the overlay host is missing, or any
     * video view is absent. If a small window already exists it is reattached instead of a second
     * one being built.
     */
    public boolean showVideoCallMini(NativeCalls.State state) {
        if(state == null || state.ended || callOverlayHost == null || state.videoHost == null || state.remote == null || state.local == null) {
            return false;
        }
        if(state.miniHost != null) { reattachVideoCallMini(state); return true; }
        try {
            // A View can have only one parent, and addView throws if the child is still attached,
            // so both video views are first removed from the full-screen layout.
            detachCallView(state.remote);
            detachCallView(state.local);

            FrameLayout mini=new FrameLayout(this);
            mini.setBackground(bg(0xff171b24,18));
            mini.setPadding(dp(2),dp(2),dp(2),dp(2));
            // Once miniHost is set, later calls take the reattach path above instead of
            // rebuilding.
            state.miniHost=mini;

            state.remote.setClickable(false);
            mini.addView(state.remote,new FrameLayout.LayoutParams(-1,-1));

            // The local preview's own touch handling is removed so touches fall to the mini
            // container, which enableVideoMiniDrag makes draggable.
            state.local.setOnTouchListener(null);
            state.local.setClickable(false);
            // Self-view inset: a 54×76 dp frame in the top-left corner, 8 dp from both edges.
            FrameLayout.LayoutParams self=new FrameLayout.LayoutParams(dp(54),dp(76),Gravity.TOP|Gravity.LEFT);
            self.setMargins(dp(8),dp(8),0,0);
            mini.addView(state.local,self);

            TextView expand=button("↗", new MainActivityActionRunnable(this, 3));
            expand.setContentDescription("Return to full-screen video call");
            expand.setTextColor(Color.WHITE); expand.setTextSize(19); expand.setPadding(0,0,0,0);
            expand.setBackground(bg(0xdd46394f,16));
            FrameLayout.LayoutParams expandParams=new FrameLayout.LayoutParams(dp(38),dp(38),Gravity.TOP|Gravity.RIGHT);
            expandParams.setMargins(0,dp(8),dp(8),0);
            mini.addView(expand,expandParams);

            TextView end=button("End", new MainActivityActionRunnable(this, 4));
            end.setTextColor(Color.WHITE); end.setTextSize(12); end.setPadding(dp(4),0,dp(4),0);
            end.setBackground(bg(0xddcf2855,15));
            FrameLayout.LayoutParams endParams=new FrameLayout.LayoutParams(dp(58),dp(34),Gravity.BOTTOM|Gravity.RIGHT);
            endParams.setMargins(0,0,dp(8),dp(8));
            mini.addView(end,endParams);

            // The label starts empty; updateVideoCallMini fills it with the peer name and elapsed
            // time at the end of this method.
            state.miniLabel=text("",11,Color.WHITE); state.miniLabel.setSingleLine(true);
            state.miniLabel.setBackground(bg(0xaa000000,0)); state.miniLabel.setPadding(dp(7),dp(2),dp(7),dp(2));
            FrameLayout.LayoutParams label=new FrameLayout.LayoutParams(-1,dp(26),Gravity.BOTTOM|Gravity.LEFT);
            mini.addView(state.miniLabel,label);
            // The label is added last and spans the full bottom width, so it would cover the End
            // button; bringing both buttons forward keeps them drawn on top and able to receive
            // taps.
            end.bringToFront(); expand.bringToFront();

            // The window is 180×252 dp, pinned bottom-right, 14 dp from the edge and 82 dp above
            // the bottom.
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(dp(180),dp(252),Gravity.BOTTOM|Gravity.RIGHT);
            params.setMargins(0,0,dp(14),dp(82));
            callOverlayHost.addView(mini,params);
            enableVideoMiniDrag(state, mini);
            updateVideoCallMini(state);
            return true;
        } catch(RuntimeException e) {
            restoreVideoCallMini(state);
            return false;
        }
    }

    /**
     * Adds three equal-width policy links, each opening its type through task code 9, then an
     * agreement box that starts unchecked; the caller reads the returned box before creating the
     * account.
     */
    public CheckBox signupAgreement(LinearLayout layout) {
        layout.addView(text("Please read before creating your account",13,muted));
        ViewGroup links=row();
        String[] types = {"terms", "privacy", "community-guidelines"};
        String[] labels = {"Terms of Service", "Privacy Policy", "Community Guidelines"};
        for(int i=0;i<types.length;i++) {
            String type=types[i];
            TextView link=button(labels[i], new StringMainActivityTask(this, type, 9));
            link.setTextSize(11);
            links.addView(link,new LinearLayout.LayoutParams(0,-2,1));
        }
        layout.addView(links);
        CheckBox agree=new CheckBox(this);
        agree.setText(NativeLanguage.translate(this,"I am 18 or older. I have read and agree to the Terms of Service and Community Guidelines, and acknowledge the Privacy Policy."));
        agree.setTextColor(ink); agree.setTextSize(14); agree.setChecked(false);
        layout.addView(agree); space(layout,12); return agree;
    }

    public EditText signupBirthday(LinearLayout layout) {
        EditText birthday=field(layout,"Birthday","",InputType.TYPE_CLASS_TEXT);
        birthday.setHint("Select your birthday");
        // The field can't take focus, so no keyboard appears; the date can only be set through the
        // click listener (code 2).
        birthday.setFocusable(false); birthday.setCursorVisible(false); birthday.setClickable(true);
        birthday.setContentDescription("Birthday; opens a calendar with date, month and year selection");
        birthday.setOnClickListener(new ClickDispatcher(this, birthday, 2));
        return birthday;
    }

    /**
     * The city field stays disabled until a country is chosen. Threshold 0 lets the dropdown show
     * with empty text.
     */
    public AutoCompleteTextView signupCityPicker(LinearLayout layout, SignupCountryPicker country) {
        layout.addView(text("City",13,muted));
        AutoCompleteTextView city=new AutoCompleteTextView(this);
        city.setTextSize(16); city.setTextColor(ink); city.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        city.setSingleLine(true); city.setThreshold(0); city.setDropDownHeight(dp(300)); city.setEnabled(false);
        city.setContentDescription("City; choose a country, then tap or type to search");
        city.setHint("Choose a country first");
        city.setPadding(dp(14),dp(12),dp(14),dp(12)); city.setBackground(bg(Color.rgb(245,246,248),10));
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,new ArrayList<String>());
        city.setAdapter(adapter); layout.addView(city,new LinearLayout.LayoutParams(-1,-2)); space(layout,12);
        Handler handler=new Handler(Looper.getMainLooper());
        // These one-element arrays are mutable holders shared by the listeners below, since
        // lambdas and inner classes can only capture effectively final locals.
        Runnable[] searchCity=new Runnable[1]; boolean[] ready=new boolean[1]; String[] lookupCountry=new String[]{""};
        Runnable syncCity=new CountryPickerRunnable2(this, country, lookupCountry, ready, city, adapter);
        // syncCity runs both when a country is picked from the list and after every edit to the
        // country text, so the city field follows typed and chosen values alike.
        country.input.setOnItemClickListener((parent,view,pos,id)->runOnCityPicked(syncCity,parent,view,pos,id));
        country.input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){syncCity.run();}});
        city.setOnClickListener(new SwitchClickListener(this, country, city, adapter, 1));
        city.addTextChangedListener(new SignupCityWatcher(this, ready, country, searchCity, handler, city, adapter));
        return city;
    }

    /**
     * Reads countries.json from the assets into memory in 4096-byte chunks and parses it as an
     * array of objects with name and code. Entries missing either value are skipped. On any
     * failure a toast is shown and the picker keeps an empty list.
     */
    public SignupCountryPicker signupCountry(LinearLayout layout) {
        layout.addView(text("Country / territory",13,muted));
        final AutoCompleteTextView input=new AutoCompleteTextView(this);
        input.setTextSize(16); input.setTextColor(ink); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS); input.setSingleLine(true); input.setThreshold(0); input.setDropDownHeight(dp(320)); input.setContentDescription("Country or territory; tap or type to search"); input.setHint("Tap or type to search countries"); input.setPadding(dp(14),dp(12),dp(14),dp(12)); input.setBackground(bg(Color.rgb(245,246,248),10));
        ArrayList<String> names=new ArrayList<>(); Map<String,String> codeByName=new LinkedHashMap<>();
        try(InputStream raw=getAssets().open("countries.json")){
            ByteArrayOutputStream bytes=new ByteArrayOutputStream(); byte[] b=new byte[4096]; for(int n;(n=raw.read(b))!=-1;) bytes.write(b,0,n);
            JSONArray data=new JSONArray(bytes.toString("UTF-8"));
            for(int i=0;i<data.length();i++){JSONObject c=data.getJSONObject(i); String name=c.optString("name"),code=c.optString("code"); if(!name.isEmpty()&&!code.isEmpty()){names.add(name);codeByName.put(name,code);}}
        }catch(Exception e){toast("Country list unavailable. Please reopen signup.");}
        // Only the display list is sorted, case-insensitively. codeByName is a LinkedHashMap and
        // keeps file order. A duplicate name appears twice in the list, but the map keeps the last
        // code read for it.
        Collections.sort(names,String.CASE_INSENSITIVE_ORDER);
        input.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,names));
        // Tapping focuses the field and opens the full list even before anything is typed.
        input.setOnClickListener(v->{input.requestFocus(); input.showDropDown();});
        layout.addView(input,new LinearLayout.LayoutParams(-1,-2)); space(layout,12);
        return new SignupCountryPicker(input, codeByName);
    }

    /**
     * Matches the trimmed text against every known name, ignoring case, and returns the first hit
     * in file order; for example "india " matches "India". Text that is not an exact list name
     * throws, with a message fit to show the user.
     */
    public String signupCountryCode(SignupCountryPicker picker) throws IOException {
        String typed=picker.input.getText().toString().trim();
        for(Map.Entry<String,String> item:picker.codeByName.entrySet()) if(item.getKey().equalsIgnoreCase(typed)) return item.getValue();
        throw new IOException("Choose a country / territory from the list.");
    }

    /**
     * An empty result means no valid country; validSignupDetails relies on this.
     */
    public String signupCountryCodeOrEmpty(SignupCountryPicker picker) {
        try { return signupCountryCode(picker); } catch(Exception ignored) { return ""; }
    }

    /**
     * Builds a calling-code field (default "+91", at most 4 chars) beside a digits-only number
     * field (at most 14 chars). The code field is stored as the number field's tag, so the
     * returned number field alone is enough for signupPhoneValue.
     */
    public EditText signupPhone(LinearLayout layout) {
        layout.addView(text("Mobile number",13,muted));
        ViewGroup phoneRow=row();
        EditText code=new EditText(this), number=new EditText(this);
        code.setText("+91"); code.setContentDescription(NativeLanguage.translate(this,"Country calling code")); code.setInputType(InputType.TYPE_CLASS_PHONE);
        code.setSingleLine(true); code.setGravity(Gravity.CENTER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        number.setHint("0000000000"); number.setHintTextColor(0x88958e9d); number.setContentDescription("Mobile number"); number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setKeyListener(DigitsKeyListener.getInstance("0123456789")); number.setSingleLine(true); number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        for(EditText field:new EditText[]{code,number}){field.setTextSize(16);field.setTextColor(ink);field.setPadding(dp(12),dp(12),dp(12),dp(12));field.setBackground(bg(Color.rgb(245,246,248),10));}
        LinearLayout.LayoutParams codeParams=new LinearLayout.LayoutParams(dp(82),-2); codeParams.rightMargin=dp(10);
        phoneRow.addView(code,codeParams); phoneRow.addView(number,new LinearLayout.LayoutParams(0,-2,1));
        layout.addView(phoneRow); space(layout,12); number.setTag(code); return number;
    }
    /**
     * Joins the trimmed code and number with no separator; "+91" and "12345" give "+9112345".
     */
    public String signupPhoneValue(EditText input) { return ((EditText)input.getTag()).getText().toString().trim() + input.getText().toString().trim(); }
    /**
     * Adds an empty spacer 1 px wide and h dp tall.
     */
    public void space(LinearLayout l,int h){l.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
    /**
     * With clear false, the banner text depends on offlineMode: saved-content wording when
     * offline, retry wording otherwise.
     */
    public void status(boolean clear) {
        if(live!=null){live.setText(clear?"":NativeLanguage.translate(this,offlineMode?"Offline · showing saved content":"Connection interrupted · retrying"));live.setVisibility(clear?View.GONE:View.VISIBLE);}
    }
    /**
     * JSON null is checked explicitly because optString turns JSONObject.NULL into the text
     * "null"; a null item or missing key also gives "".
     */
    public String str(JSONObject item, String name) { return item == null || item.isNull(name) ? "" : item.optString(name, ""); }
    /**
     * The card starts its leave animation at once, in the liked direction for any tag except
     * "pass". The current motion and revision are captured so the task keeps working on this card
     * even if cardMotion is replaced meanwhile.
     */
    public void swipe(JSONObject item,String tag){if(swiping)return; swiping=true; int sent=revision; SwipeMotion motion=cardMotion; if(motion!=null)motion.leave(!tag.equals("pass")); api.work.execute(new SwipeTask(this, item, tag, sent, motion));}
    public void syncChat(boolean background) {
        // With no connection it only switches to offline mode and returns without marking syncing.
        if(peerId==0 || syncing) return; if(!internetAvailable()){offlineMode=true; return;}
        // The match and own ids are captured now, so the task keeps working on this chat even if
        // another chat opens before it ends.
        syncing=true; final int sent=revision; final long matchId=peerId, selfId=me.optLong("id");
        api.work.execute(()->fetchChatSync(selfId,matchId,sent,background)); }
    /**
     * The tab is captured so the result belongs to the tab shown when the sync began.
     */
    public void syncList() { if(syncing)return; syncing=true; int sent=revision; String current=tab; api.work.execute(new NativeCallRunnable(this, current, sent)); }
    public void syncProfile() { if(syncing)return; syncing=true; int sent=revision; api.work.execute(new IntMainActivityTask(this, sent, 2)); }
    public void syncSharedLanguage() {
        // The skip flag is one-shot: it suppresses one pull and is then reset. Without a token no
        // pull is made.
        if(skipSharedLanguagePull){skipSharedLanguagePull=false;return;}
        if(api.token.isEmpty()) return; String token=api.token;
        api.work.execute(new StringMainActivityTask(this, token, 1));
    }
    public TextView text(String value,int size,int color){TextView t=new TextView(this); t.setText(NativeLanguage.translate(this,value)); t.setTextSize(size); t.setTextColor(color); t.setPadding(dp(2),dp(5),dp(2),dp(5)); return t;}
    public TextView title(String value){TextView t=text(value,25,ink); t.setTypeface(null,Typeface.BOLD);
        // Only the exact title "Priletro" gets the brand style: a three-colour gradient over the
        // first 115 dp, with the edge colour clamped past that.
        if(value.equals("Priletro")){t.setLetterSpacing(-0.04f); t.setTypeface(Typeface.create("sans-serif-black",Typeface.ITALIC)); t.getPaint().setShader(new LinearGradient(0,0,dp(115),0,new int[]{0xfff04488,0xffba4ab5,0xff795ce6},null,Shader.TileMode.CLAMP));}
        return t;}
    /**
     * Uses translateUi, unlike the other helpers here, which use translate.
     */
    public void toast(String value){Toast.makeText(this,NativeLanguage.translateUi(this,value),Toast.LENGTH_LONG).show();}
    /**
     * In the thumb tint list the checked state comes first; the empty state set matches anything,
     * so it must be last to act as the unchecked grey.
     */
    public Switch toggle(LinearLayout l,String label,boolean on){Switch s=new Switch(this); s.setText(NativeLanguage.translate(this,label)); s.setTextColor(ink); s.setTextSize(14); s.setChecked(on); s.setPadding(0,dp(12),0,dp(12)); s.setButtonTintList(android.content.res.ColorStateList.valueOf(pink)); s.setThumbTintList(new android.content.res.ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{pink,Color.LTGRAY})); l.addView(s,new LinearLayout.LayoutParams(-1,-2)); return s;}
    public void toggleEmojiPanel() {
        if(composer==null||emojiPanel==null) return;
        // Closing the panel gives focus back to the composer and runs action 8 after 80 ms.
        // Opening it hides the keyboard first, so the two never show together.
        if(emojiPanel.getVisibility()==View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE); composer.requestFocus(); handler.postDelayed(new MainActivityRunnable(this, 8),80);
        } else { hideChatKeyboard(); emojiPanel.setVisibility(View.VISIBLE); }
    }
    /**
     * Hashes the token's UTF-8 bytes with SHA-256 and Base64-encodes the 32-byte digest without
     * line breaks, always giving a 44-character string.
     */
    public String tokenTag(String token) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8")),Base64.NO_WRAP);
    }
    public void updateOngoingCallBanner(NativeCalls.State state) {
        if(ongoingCallLabel==null||state==null)return;
        // Produces text such as "Video call · peer name · elapsed time".
        ongoingCallLabel.setText((state.video?"Video":"Audio")+" call · "+state.peerName+" · "+callElapsed(state));
    }
    public void updateVideoCallMini(NativeCalls.State state){if(state!=null&&state.miniLabel!=null)state.miniLabel.setText(state.peerName+" · "+callElapsed(state));}
    /**
     * Shows a dialog the user can't dismiss, with an indeterminate bar (max 100), and passes the
     * dialog, bar and message to the upload task so it can report progress and close the dialog.
     */
    public void uploadPhoto(Uri uri,boolean verification,String challenge){
        int sent=revision; ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setIndeterminate(true);
        LinearLayout panel=column(); panel.setPadding(dp(24),dp(12),dp(24),dp(16)); TextView message=text("Preparing your photo…",14,muted); panel.addView(message); panel.addView(progress);
        AlertDialog dialog=new NativeAlertDialogBuilder(this).setTitle(verification?"Submitting verification":"Uploading photo").setView(panel).setCancelable(false).create(); dialog.show();
        api.work.execute(()->uploadPhotoInBackground(uri,verification,challenge,dialog,progress,message,sent));
    }
    /**
     * Checks in order (birthday, country, city) and stops at the first failure, marking that field
     * with an error and focusing it. The country must match a list name exactly, ignoring case;
     * the city needs at least two characters after trimming.
     */
    public boolean validSignupDetails(EditText birthday, SignupCountryPicker country, AutoCompleteTextView city) {
        if(birthday.getText().toString().trim().isEmpty()){birthday.setError("Select your birthday.");birthday.requestFocus();return false;}
        if(signupCountryCodeOrEmpty(country).isEmpty()){country.input.setError("Choose a country from the list.");country.input.requestFocus();return false;}
        if(city.getText().toString().trim().length()<2){city.setError("Choose or enter your city.");city.requestFocus();return false;}
        return true;
    }
    /**
     * Builds the page header at once, then loads the verification data through async with task 15
     * and fills the layout in callback 9.
     */
    public void verification(){page(); LinearLayout l=scroll(root); l.addView(button("‹ My profile",new MainActivityActionRunnable(this, 2))); l.addView(title("Photo verification"));
        async(new MainActivityTaskCallback(this, 15),new MainActivityDoneCallback(this, l, 9));}
    /**
     * Merges the raw messages with the stored call entries for the open peer, passing
     * chatClearedAt as well.
     */
    public JSONArray withCallEntries(JSONArray rawMessages) {
        return mergeChatTimeline(rawMessages,chatCalls,peerId,chatClearedAt);
    }
    public void writeChatAttachment(Uri destination) {
        // The message id that exportChatAttachment kept goes to the write task with the chosen
        // destination.
        async(new WriteAttachmentTask(this, downloadMessage, destination, 2), new MainActivityTaskCallback(this, 25));
    }
}
