/*
 * Builds every screen of the app in code: the signup form pieces (country, city, birthday, phone,
 * agreement), a restoring-session placeholder, a draggable small video-call window, and shared
 * helpers for text, toggles and toasts. Network and disk work (swipes, chat, list and profile
 * sync, language pull, photo upload) is handed to api.work, and each task gets the revision value
 * current at launch. One syncing flag is shared by the chat, list and profile syncs, so while any
 * of them is marked running the others return at once. The signup pickers are linked: the country
 * picker owns a name-to-code map, and the city picker listens for country edits.
 */
package com.priletro.app;
import base.BaseActivity;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * peerId 0 means no chat is open, and syncChat returns at once in that case; screen and tab
     * hold the current page and list names.
     */
    NativeApi api; JSONObject me = new JSONObject(); String screen="login", tab="discover"; long peerId=0; int revision=0;
    Handler handler=new Handler(); LinearLayout root; SwipeMotion cardMotion;
    FrameLayout callOverlayHost;
    EditText composer; View emojiPanel; TextView live, ongoingCallLabel;
    /**
     * syncing is shared by syncChat, syncList and syncProfile, so one running sync blocks the
     * other two; swiping blocks a second swipe until it is cleared.
     */
    String chatClearedAt=""; JSONArray chatCalls=new JSONArray(); boolean offlineMode=false, syncing=false, swiping=false;
    boolean skipSharedLanguagePull = false;
    final int pink=Color.rgb(255,68,93), ink=Color.rgb(30,33,40), muted=Color.rgb(119,123,133);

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

            TextView expand=button("↗", new VideoCallAction(this, 3));
            expand.setContentDescription("Return to full-screen video call");
            expand.setTextColor(Color.WHITE); expand.setTextSize(19); expand.setPadding(0,0,0,0);
            expand.setBackground(bg(0xdd46394f,16));
            FrameLayout.LayoutParams expandParams=new FrameLayout.LayoutParams(dp(38),dp(38),Gravity.TOP|Gravity.RIGHT);
            expandParams.setMargins(0,dp(8),dp(8),0);
            mini.addView(expand,expandParams);

            TextView end=button("End", new VideoCallAction(this, 4));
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
        birthday.setOnClickListener(new EditTextClickListener(this, birthday, 2));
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
        Runnable syncCity=new CountryChangeSync(this, country, lookupCountry, ready, city, adapter);
        // syncCity runs both when a country is picked from the list and after every edit to the
        // country text, so the city field follows typed and chosen values alike.
        country.input.setOnItemClickListener((parent,view,pos,id)->onCountryItemClick(syncCity,parent,view,pos,id));
        country.input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){syncCity.run();}});
        city.setOnClickListener(new CityClickListener(this, country, city, adapter, 1));
        city.addTextChangedListener(new CitySearchWatcher(this, ready, country, searchCity, handler, city, adapter));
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
     * Pairs the country input with its name-to-code map so later calls can turn the typed text
     * into a code.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String,String> codeByName;
        public SignupCountryPicker(AutoCompleteTextView input, Map<String,String> codeByName){this.input=input;this.codeByName=codeByName;}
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
        api.work.execute(()->syncChatInBackground(selfId,matchId,sent,background)); }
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
            emojiPanel.setVisibility(View.GONE); composer.requestFocus(); handler.postDelayed(new ActivityRunnable(this, 8),80);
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
    public void uploadPhoto(Uri uri,boolean verification,String note){
        int sent=revision; ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setIndeterminate(true);
        LinearLayout panel=column(); panel.setPadding(dp(24),dp(12),dp(24),dp(16)); TextView message=text("Preparing your photo…",14,muted); panel.addView(message); panel.addView(progress);
        AlertDialog dialog=new NativeAlertDialogBuilder(this).setTitle(verification?"Submitting verification":"Uploading photo").setView(panel).setCancelable(false).create(); dialog.show();
        api.work.execute(()->uploadPhotoInBackground(uri,verification,note,dialog,progress,message,sent));
    }
    /**
     * Checks in order (birthday, country, city) and stops at the first failure, marking that field
     * with an error and focusing it. The country must match a list name exactly, ignoring case;
     * the city needs at least two characters after trimming.
     */
    public boolean validSignupDetails(EditText birthday, SignupCountryPicker province, AutoCompleteTextView city) {
        if(birthday.getText().toString().trim().isEmpty()){birthday.setError("Select your birthday.");birthday.requestFocus();return false;}
        if(signupCountryCodeOrEmpty(province).isEmpty()){province.input.setError("Choose a country from the list.");province.input.requestFocus();return false;}
        if(city.getText().toString().trim().length()<2){city.setError("Choose or enter your city.");city.requestFocus();return false;}
        return true;
    }
    /**
     * Builds the page header at once, then loads the verification data through async with task 15
     * and fills the layout in callback 9.
     */
    public void verification(){page(); LinearLayout l=scroll(root); l.addView(button("‹ My profile",new ActivityRunnable(this, 26))); l.addView(title("Photo verification"));
        async(new MainActivityTaskCallback(this, 15),new LayoutResultCallback(this, l, 9));}
    /**
     * Merges the raw messages with the stored call entries for the open peer, passing
     * chatClearedAt as well.
     */
    public JSONArray withCallEntries(JSONArray rawMessages) {
        return mergeChatTimeline(rawMessages,chatCalls,peerId,chatClearedAt);
    }
    public void writeChatAttachment(Uri input) {
        // The current downloadMessage value is captured as a generation number and passed to the
        // send task with the attachment.
        long generation=downloadMessage; async(new SendMessageTask(this, generation, input, 2), new MainActivityTaskCallback(this, 25));
    }
    long downloadMessage = 0;
    /**
     * Contract for async work: a Task produces a JSONObject, and a Done receives it and may throw
     * I/O or JSON errors.
     */
    public interface Task{JSONObject run()throws Exception;}
    public interface Done{void accept(JSONObject data)throws IOException,JSONException;}
}
