/*
 * Main screen of the app: it builds every page in code, directs notification and system intents to
 * the right screen, and runs the chat view. page() tears down the current screen and starts a
 * fresh root inside a call-overlay host; the screen builders (openChat, notifications,
 * offlineSettings) then fill it. Shared fields such as peerId, revision, me and the session token
 * tie the UI thread to background work on api.work. Media reads go through an encrypted
 * per-account cache guarded by the store lock. Lifecycle callbacks keep NotificationJob's
 * foreground flag and the active chat peer in step with what is on screen.
 */
package com.priletro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
  final int pink = Color.rgb(255, 68, 93), ink = Color.rgb(30, 33, 40), muted = Color.rgb(119, 123, 133);
  /**
   * Helper objects created in onCreate; onDestroy releases them in turn, and several are
   * null-checked because they may be read before onCreate has set them.
   */
  NativeApi api; EncryptedChatStore store; EncryptedMediaStore mediaStore; NativeImages photoLoader; NativePages pages; AppUpdater updater; NativeCalls calls; NativeVoiceNotes voiceNotes; DancingWelcome welcome; FrameLayout callOverlayHost; LinearLayout ongoingCallBanner; TextView ongoingCallLabel;
  /**
   * me holds the signed-in account; me.optLong("id") returns 0 when no account is loaded, and many
   * checks treat any id of 0 or less as signed out. revision goes up on every page() call, so
   * background work can tell whether its screen has since been replaced. deliveredUpto is volatile
   * because threads other than the UI thread read or write it.
   */
  LinearLayout root, top, body, nav; JSONObject me = new JSONObject(); int revision = 0; long peerId = 0, readUpto = 0, lastCallRefresh = 0; volatile long deliveredUpto; String tab = "discover", screen = "login", peerName = "", chatFingerprint = "", chatClearedAt = "", verificationChallenge = ""; TextView presence, peerStatus, typingIndicator, loginStatus, googleButton; EditText composer;
  JSONArray chatCalls = new JSONArray();
  Handler handler = new Handler(); Runnable backAction; boolean active = false, syncing = false, localDeletionPurge = false, googleStarting = false; String origin;
  ChatMessageAdapter chatAdapter; RecyclerView chatList; View emojiPanel; JSONObject googleFlow = null;
  final ExecutorService typingWork = Executors.newSingleThreadExecutor();
  /**
   * Entries take the form accountId + ":" + mediaId, e.g. "42:abc". The set is synchronized, and
   * offlineBytes also reads it inside the store lock so a revoke cannot slip between its check and
   * the cache write.
   */
  final Set<String> revokedMedia = Collections.synchronizedSet(new HashSet<>());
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
    // the likes tab, and a ChatOpenTask is queued only when a positive notification id exists.
    if (actorId > 0 && "message".equals(received.getStringExtra("notification_type"))) {
      openChat(actorId, received.getStringExtra("actor_name") == null ? "Your match" : received.getStringExtra("actor_name"));
    } else if (received.hasExtra("actor_id")) {
      long notificationId = received.getLongExtra("notification_id", 0);
      if (notificationId > 0) {
        api.work.execute(new ChatOpenTask(this, notificationId, 0));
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
    LinearLayout wrap = scroll(root); wrap.addView(button("‹ My profile", new NavigateClickListener(this, 14))); wrap.addView(title("Notifications")); wrap.addView(button("Mark all as read", new NavigateClickListener(this, 15)));
    async(new BlockedTask(this, 4), new LayoutDoneCallback(this, wrap, 7));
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
    page(); ViewGroup wrap = scroll(root); wrap.addView(button("‹ Back", new SettingsActionRunnable(this, 22))); wrap.addView(title("Offline storage"));
    wrap.addView(text("Previously opened chats and downloaded media are encrypted on this phone. New messages and profile changes sync when you reconnect. Unsent offline messages stay as drafts.", 14, ink));
    wrap.addView(text("Exporting a copy to Files creates a readable file at the location you choose. Logging out removes this account's local cache.", 13, muted));
    wrap.addView(button("Clear downloaded media", new SettingsActionRunnable(this, 23)));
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
    origin = "https://app.example";
    getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", origin).apply();
    getSharedPreferences("native", MODE_PRIVATE).edit().putString("origin", origin).apply();
    api = new NativeApi(origin); calls = new NativeCalls(this); voiceNotes = new NativeVoiceNotes(this); photoLoader = new NativeImages(this); pages = new NativePages(this); updater = new AppUpdater(this);
    // An update-install launch is handled with handler.post, which delays it until onCreate has
    // returned.
    if (getIntent().getBooleanExtra("install_update", false)) { getIntent().removeExtra("install_update"); handler.post(new NavigateClickListener(this, 16)); }
    // When a deleted-account purge is resumed, session restore and the delayed start are skipped,
    // but the poll loop below still starts.
    if (!resumeDeletedAccountPurge()) {
      showRestoringSession(); restoreAuth();
      handler.postDelayed(new NavigateClickListener(this, 17), 900);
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
    String closedTab = tab; Runnable back = screen.equals("member") ? new ChatOpenTask(this, id, 7) : new BootRunnable(this, closedTab, 11); saveDraft();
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
    TextView info = button("⋯", new SignalPollTask(this, id, name, 1));
    info.setTextColor(Color.WHITE);
    info.setBackgroundColor(Color.TRANSPARENT);
    header.addView(info);
    TextView audio = chatTool("☎", "Audio call", new ChatOpenTask(this, id, 8));
    audio.setTextColor(Color.WHITE);
    header.addView(audio, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView video = chatTool("▣", "Video call", new ChatOpenTask(this, id, 9));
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
    LinearLayoutManager manager = new LinearLayoutManager();
    manager.Y0(true);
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
    TextView emoji = chatTool("☺", "Open emoji picker", new ActivityActionRunnable(this, 10));
    // The emoji panel is added to body above the input bar and starts hidden; it writes into this
    // composer.
    emojiPanel = ChatTools.emojiPanel(this, composer); emojiPanel.setVisibility(View.GONE); body.addView(emojiPanel, new LinearLayout.LayoutParams(-1, dp(270)));
    composer.setOnClickListener(new ActivityClickListener(this, 0));
    bar.addView(emoji, new LinearLayout.LayoutParams(dp(38), dp(44)));
    bar.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));
    TextView voice = chatTool("🎙", "Record voice message", new ActivityActionRunnable(this, 11));
    bar.addView(voice, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView attach = chatTool("📎", "Attach file (maximum 5 MB)", new ActivityActionRunnable(this, 12));
    bar.addView(attach, new LinearLayout.LayoutParams(dp(38), dp(44)));
    TextView sendButtonView = primary("➤", new ActivityActionRunnable(this, 13));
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
    composer.addTextChangedListener(new ComposerWatcher(this));
    // The revision and owner are captured now, so the background draft restore receives the screen
    // and account that were current when the chat opened.
    int current = revision;
    String owner = String.valueOf(me.optLong("id"));
    api.work.execute(() -> restoreDraft(owner, id, current));
    syncChat(true);
  }
  public void openChatMedia(long id, String name) { async(new ChatStarterDone(this, id, 1), new LikeActionTask(this, name, 0)); }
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
    if (chat) row.setOnLongClickListener(new MessageLongClickListener(0, this, u));
    row.setContentDescription(str(u, "full_name"));
    // The chat flag and the item are captured for the click, so the same handler serves chat lists
    // and other person lists.
    row.setOnClickListener(v -> onPersonClick(chat, u, v));
    card.addView(row); wrap.addView(card); divider(wrap);
  }
}
