/*
 * Builds the activity's screens in code on top of BaseActivity helpers. Most screen methods call
 * page() first, add a scrolling column under root with scroll(), then pass that column to async
 * loaders and callbacks that fill it in. Shared fields hold the current tab and screen, the open
 * conversation peer, the user and privacy JSON, and the pending outgoing message. Because pending
 * is kept, a retried send carries the same client id. Clicks go to listener objects built with
 * integer codes that point back at this activity.
 */
package com.priletro.app;
import base.BaseActivity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Scanner;
import java.util.UUID;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
  /**
   * Shared colours: pink marks the selected tab and accents, ink is body text, and muted is for
   * secondary labels and section headings.
   */
  final int pink = Color.rgb(0xff, 0x44, 0x5d), ink = Color.rgb(0x1e, 0x21, 0x28), muted = Color.rgb(0x77, 0x7b, 0x85);
  /**
   * peerId 0 means no conversation is open: shell and showLogin reset it, and sendChatAttachment
   * refuses it. shell sets tab and screen together, and likesTab chooses which part of
   * likesPayload is rendered.
   */
  Runnable backAction; LinearLayout root, top, nav, body; TextView live, loginStatus; EditText composer; TextView googleButton; DancingWelcome welcome; JSONObject me = new JSONObject(), privacy = new JSONObject(); long peerId = 0; String tab = "discover", screen = "login"; AppUpdater updater; String likesTab = "received"; JSONObject likesPayload = new JSONObject();
  LinearLayout ongoingCallBanner; TextView ongoingCallLabel;
  /**
   * sendChatAttachment only goes ahead when this matches peerId and is non-zero, so a file picked
   * for one conversation is never sent into another.
   */
  long attachmentPeer = 0;
  /**
   * pending keeps the last outgoing payload so a repeated send of the same text to the same peer
   * reuses its client_id. messageSending blocks overlapping sends.
   */
  JSONObject pending = null; boolean messageSending = false;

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
    async(new VoiceSendTask(this, peer, payload, 1), new ResultCallback(1, peer, this, text));
  }
  /**
   * The back action is kept in backAction as well as on the button, so the same navigation can run
   * from outside this screen.
   */
  public void sentRequests() { page(); backAction = new NavigateClickListener(this, 20); LinearLayout p = scroll(root); p.addView(button("‹ Matches", backAction)); p.addView(title("Sent Requests")); load(new BlockedTask(this, 12), new LayoutDoneCallback(this, p, 8)); }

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
    page(); LinearLayout p = scroll(root); p.addView(button("‹ My profile", new ScreenAction(this, 17))); p.addView(title("Settings"));
    item(p, "Language", NativeLanguage.label(this, NativeLanguage.code(this)), new SettingsItemAction(this, 8));
    p.addView(text(appVersionLabel(), 12, muted));
    p.addView(text("Account settings", 13, muted));
    item(p, "Email", str(me, "email"), new SettingsItemAction(this, 9));
    // The row's subtitle and the auto-download toggle both depend on whether the updater uses
    // direct updates. The toggle defaults to on when the preference has never been saved.
    item(p, "Check for updates", updater.usesDirectUpdates() ? "Website APK" : "Google Play", new SettingsItemAction(this, 10));
    if (updater.usesDirectUpdates()) toggle(p, "Download app updates automatically", getSharedPreferences("priletro_updates", MODE_PRIVATE).getBoolean("auto_download", true)).setOnCheckedChangeListener(new CheckedListener(1, this));
    p.addView(text("Discovery settings", 13, muted));
    item(p, "Location, age & match preferences", "", new SettingsItemAction(this, 11));
    item(p, "Edit profile & lifestyle", "", new SettingsItemAction(this, 12));
    item(p, "Profile preview", "Public profile and photos", new SettingsItemAction(this, 13));
    item(p, "Profile prompts", "", new SettingsItemAction(this, 14));
    item(p, "Photo verification", "", new SettingsItemAction(this, 15));
    p.addView(text("Control your experience", 13, muted));
    // A privacy object without a discoverable key counts as visible.
    item(p, "Pause / resume discovery", privacy.optBoolean("discoverable", true) ? "Visible" : "Paused", new ScreenAction(this, 18));
    item(p, "Notification settings", "", new ScreenAction(this, 19));
    item(p, "Blocked accounts", "", new SettingsItemAction(this, 0));
    item(p, "Offline storage", "Encrypted on this phone", new SettingsItemAction(this, 1));
    item(p, "Delete account", "Permanently erase your profile and data", new SettingsItemAction(this, 2));
    item(p, "Help & support", "", new SettingsItemAction(this, 3));
    item(p, "Legal", "Privacy, terms & community rules", new SettingsItemAction(this, 4));
    item(p, "Active sessions", "Review recent sign-ins", new SettingsItemAction(this, 5));
    item(p, "Sign out from all devices", "", new SettingsItemAction(this, 6));
    item(p, "Log out", "", new SettingsItemAction(this, 7));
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
    top.addView(button(name.equals("profile") ? "⚙" : "☷", new TabAction(this, name, 6))); ((TextView) top.getChildAt(top.getChildCount() - 1)).setContentDescription(NativeLanguage.translate(this, name.equals("profile") ? "Settings" : "Match filters"));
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
      String t = tabs[i], label = labels[i]; TextView b = button(icons[i] + "\n" + label, new TabAction(this, t, 7)); SpannableString ss = new SpannableString(icons[i] + "\n" + label); ss.setSpan(new AbsoluteSizeSpan(24, true), 0, icons[i].length(), 0); b.setText(NativeLanguage.translate(this, label)); b.setCompoundDrawablesWithIntrinsicBounds(null, new NavIcon(t, t.equals(name) ? pink : muted, dp(24)), null, null); b.setCompoundDrawablePadding(dp(3)); b.setTextSize(11); b.setPadding(0, 0, 0, 0); b.setIncludeFontPadding(false); b.setContentDescription(b.getText()); b.setBackground(t.equals(name) ? bg(0xffffedf3, 18) : bg(0, 18)); b.setSelected(t.equals(name)); b.setTextColor(t.equals(name) ? pink : muted); nav.addView(b, new LinearLayout.LayoutParams(0, dp(58), 1));
    }
    root.addView(nav);
  }

  public void showActiveSessions() {
    page();
    LinearLayout p = scroll(root);
    p.addView(button("‹ Settings", new ScreenAction(this, 1)));
    p.addView(title("Active sessions"));
    // Sessions load asynchronously into p after the header has been drawn.
    load(new BlockedTask(this, 19), new LayoutDoneCallback(this, p, 10));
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
    Calendar minimum = Calendar.getInstance(); minimum.clear(); minimum.set(1900,0,1);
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
    TextView b=primary("Log in",new SimpleAction(5)); GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xffff3775,0xffff735f});gradient.setCornerRadius(dp(28));b.setBackground(gradient); b.setOnClickListener(new LoginClickListener(this,email,password,b)); recovery.addView(b);
    // The sign-in button starts disabled and is inserted just above the email field's label, at
    // index 0 or later. Its async task receives the button. loginStatus stays hidden until it has
    // text and is announced politely.
    space(recovery,12); TextView google=button("Continue with Google",new NavigateClickListener(this,27));googleButton=google; GradientDrawable googleBackground=bg(0xffffffff,8);googleBackground.setStroke(dp(1),0xffdadce0);google.setBackground(googleBackground);google.setEnabled(false); recovery.addView(google,Math.max(0,recovery.indexOfChild(email)-1)); async(new BlockedTask(this,16),new ErrorCallback(0,google)); loginStatus=text("",12,muted); loginStatus.setVisibility(View.GONE); loginStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); recovery.addView(loginStatus); space(recovery,6); TextView forgot=button("Forgot password?",new NavigateClickListener(this,28)); forgot.setPadding(dp(10),dp(8),dp(10),dp(8)); forgot.setTextColor(pink); forgot.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); forgot.setBackgroundColor(Color.TRANSPARENT); recovery.addView(forgot);
    space(recovery,6); LinearLayout signupPrompt=row(); signupPrompt.setGravity(Gravity.CENTER); signupPrompt.addView(text("New here?",11,muted)); TextView signup=button("Create an account",new NavigateClickListener(this,29)); signup.setPadding(dp(10),dp(8),dp(10),dp(8)); signup.setTextColor(pink); signup.setBackgroundColor(Color.TRANSPARENT); signupPrompt.addView(signup); recovery.addView(signupPrompt); TextView adult=text("For adults 18 and older.",11,muted); adult.setGravity(Gravity.CENTER); recovery.addView(adult); TextView version=text(appVersionLabel(),11,muted); version.setGravity(Gravity.CENTER); version.setContentDescription("App version"); recovery.addView(version);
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
      TextView returnButton = button("Return", new ScreenAction(this, 14));
      returnButton.setTextColor(Color.WHITE); returnButton.setBackground(bg(0xff7d4776, 18));
      ongoingCallBanner.addView(returnButton,new LinearLayout.LayoutParams(dp(76),dp(44)));
      TextView endButton = button("End", new ScreenAction(this, 15));
      endButton.setTextColor(Color.WHITE); endButton.setBackground(bg(0xffd82955, 18));
      LinearLayout.LayoutParams endParams=new LinearLayout.LayoutParams(dp(58),dp(44)); endParams.leftMargin=dp(6); ongoingCallBanner.addView(endButton,endParams);
      ongoingCallBanner.setOnClickListener(new BannerClickListener(this, 1));
      // Index 0 puts the banner above everything else on the current screen.
      root.addView(ongoingCallBanner,0,new LinearLayout.LayoutParams(-1,dp(58)));
    }
    // Runs every time, whether the banner is new or reused, so the label always reflects the
    // latest call state.
    updateOngoingCallBanner(state);
  }

}
