/*
 * Routes background JSON requests and their UI callbacks for MainActivity. Dozens of static invoke
 * methods forward to private instance callbacks, sometimes reordering arguments, so listener code
 * outside the class can reach them. A Task produces a JSONObject and runTask posts the outcome to
 * the UI thread. deliverResult or deliverError then passes it on only while the task's starting
 * generation still equals revision and the activity is not finishing. The notification preferences
 * screen builds one Switch per setting key, copies the current settings object, overwrites those
 * keys from the switches, saves it with a PUT and may then ask for the notification permission.
 */
package com.priletro.app;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose callbacks use api for network work and revision to discard stale results. Every
 * private callback below is reached either from inside the class or from a matching static invoke
 * method.
 */
public class MainActivity extends BaseActivity {
    /**
     * Client for the server endpoints. Every request below passes a path such as "/blocks" or
     * "/users/<id>/block" and, for writes, an HTTP method and an optional JSON body.
     */
    NativeApi api;
    /**
     * Generation counter compared with the token each task carries. A response is delivered only
     * while its token still equals this value, so moving revision forward makes every request in
     * flight obsolete. Starts at 0.
     */
    int revision = 0;

    /**
     * Unit of background work. It may throw any exception, and runTask turns a throw into a
     * deliverError call instead of letting it escape.
     */
    public interface Task {
        JSONObject run() throws Exception;
    }

    /**
     * Consumer for a successful response, run on the UI thread by deliverResult. An IOException or
     * JSONException thrown here is caught there and reported through error rather than
     * propagating.
     */
    public interface Done {
        void accept(JSONObject response) throws IOException, JSONException;
    }

    /**
     * Pairs a country text field with a lookup from displayed name to code. Both fields are final,
     * and the map is kept by reference, so later changes to the caller's map are seen through the
     * picker.
     */
    public static final class SignupCountryPicker {
        final AutoCompleteTextView input;
        final Map<String, String> codeByName;

        public SignupCountryPicker(AutoCompleteTextView input, Map<String, String> codeByName) {
            this.input = input;
            this.codeByName = codeByName;
        }
    }

    // Static entry points through which the listener classes reach the private callbacks.

    public static void invokeSignupCountryClick75(AutoCompleteTextView input, View view) {
        // The target is static, so no activity is passed, unlike most entry points here, which
        // call an instance method on the given activity.
        signupCountryClick75(input, view);
    }

    /**
     * Returns the JSON built by the instance method unchanged, so it can serve directly as the
     * body of a Task. IO and JSON failures propagate to the caller.
     */
    public static JSONObject invokeMessageOptionsRequest219(MainActivity activity, JSONObject message, EditText input)
            throws IOException, JSONException {
        return activity.messageOptionsRequest219(message, input);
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
        return activity.openChatMediaRequest203(id);
    }

    public static void invokeSettingsAction272(MainActivity activity) {
        activity.settingsAction272();
    }

    public static void invokeSendChatAttachmentResult175(long id, MainActivity activity, String text,
            JSONObject response) {
        // Argument order differs between wrapper and callee: the wrapper takes id first, the
        // callee takes text first. Both signatures must be changed together.
        activity.sendChatAttachmentResult175(text, id, response);
    }

    public static void invokeInitAction0(MainActivity activity) {
        activity.initAction0();
    }

    public static void invokeRenderProfileAction240(MainActivity activity) {
        activity.renderProfileAction240();
    }

    public static void invokeLikeMemberResult131(MainActivity activity, JSONObject response) {
        activity.likeMemberResult131(response);
    }

    public static void invokeDrawCardAction97(MainActivity activity) {
        activity.drawCardAction97();
    }

    public static void invokeWriteChatAttachmentResult180(MainActivity activity, JSONObject response) {
        activity.writeChatAttachmentResult180(response);
    }

    public static void invokeReadGoogleSignupPhotoResult52(MainActivity activity, Uri uri, JSONObject response) {
        activity.readGoogleSignupPhotoResult52(uri, response);
    }

    public static JSONObject invokeExploreGoalRequest112(MainActivity activity, String text) throws IOException,
            JSONException {
        return activity.exploreGoalRequest112(text);
    }

    public static void invokeGoogleSignupAction49(MainActivity activity) {
        activity.googleSignupAction49();
    }

    public static void invokeEditProfileResult292(MainActivity activity, LinkedHashMap fields, LinearLayout layout,
            JSONObject response) {
        activity.editProfileResult292(fields, layout, response);
    }

    public static void invokeRenderProfileAction235(MainActivity activity) {
        activity.renderProfileAction235();
    }

    public static void invokeSettingsAction271(MainActivity activity) {
        activity.settingsAction271();
    }

    public static void invokeOnMemberUnblocked(MainActivity activity, JSONObject response) {
        activity.onMemberUnblocked(response);
    }

    public static void invokeMessageOptionsChoice226(MainActivity activity, String[] options, JSONObject message,
            DialogInterface dialog, int which) {
        activity.messageOptionsChoice226(options, message, dialog, which);
    }

    public static void invokeRenderProfileAction238(MainActivity activity) {
        activity.renderProfileAction238();
    }

    public static void invokePromptsResult325(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.promptsResult325(layout, response);
    }

    public static void invokeExploreGoalResult113(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.exploreGoalResult113(layout, response);
    }

    public static void invokeToggleEmojiPanelAction185(MainActivity activity) {
        activity.toggleEmojiPanelAction185();
    }

    public static void invokeDrawCardResult105(int index, MainActivity activity, JSONObject response) {
        activity.drawCardResult105(index, response);
    }

    /**
     * Declares a bare Exception because the callee does, which matches Task.run and lets the call
     * be used as a Task directly.
     */
    public static JSONObject invokeRestoreAuthRequest35(MainActivity activity) throws Exception {
        return activity.restoreAuthRequest35();
    }

    public static void invokeSendMessageAction200(MainActivity activity) {
        activity.sendMessageAction200();
    }

    public static void invokeLikeMemberResult128(MainActivity activity, JSONObject response) {
        activity.likeMemberResult128(response);
    }

    public static void invokeLikeMemberClick124(MainActivity activity, String text, JSONObject member, View view) {
        activity.likeMemberClick124(text, member, view);
    }

    public static void invokeRenderConversationsClick140(MainActivity activity, JSONObject conversation, View view) {
        activity.renderConversationsClick140(conversation, view);
    }

    public static void invokeReadGoogleSignupPhotoFailure51(MainActivity activity, JSONObject response,
            Exception failure) {
        activity.readGoogleSignupPhotoFailure51(response, failure);
    }

    public static JSONObject invokeNotificationsRequest368(MainActivity activity) throws IOException, JSONException {
        return activity.notificationsRequest368();
    }

    public static void invokeReadGoogleSignupPhotoLoaded50(MainActivity activity, JSONObject response, Bitmap bitmap,
            String text) {
        activity.readGoogleSignupPhotoLoaded50(response, bitmap, text);
    }

    public static void invokeDownloadChatAttachmentChoice178(int which, long id, DialogInterface dialog,
            MainActivity activity, String text) {
        // Reorders arguments from (which, id, dialog, activity, text) to (id, text, dialog,
        // which), so the dialog choice index arrives last at the callee.
        activity.downloadChatAttachmentChoice178(id, text, dialog, which);
    }

    public static void invokeSettingsAction282(MainActivity activity) {
        activity.settingsAction282();
    }

    public static void invokeLoadConversationsResult139(MainActivity activity, JSONObject response)
            throws JSONException {
        activity.loadConversationsResult139(response);
    }

    public static void invokeSubmitAppPreferences(MainActivity activity, JSONObject current, LinkedHashMap toggles) {
        activity.submitAppPreferences(current, toggles);
    }

    public static void invokeBootCallback56(MainActivity activity, String text) {
        activity.bootCallback56(text);
    }

    public static void invokeRenderProfileAction241(MainActivity activity) {
        activity.renderProfileAction241();
    }

    public static void invokeConversationOptionsChoice211(int which, long id, DialogInterface dialog,
            MainActivity activity, String text) {
        // Same reordering as the download choice wrapper: which and dialog move to the end of the
        // callee's arguments, after id and text.
        activity.conversationOptionsChoice211(id, text, dialog, which);
    }

    public static void invokeSettingsAction278(MainActivity activity) {
        activity.settingsAction278();
    }

    public static JSONObject invokeDetailsRequest146(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.detailsRequest146(id);
    }

    public static void invokeDrawCardResult100(MainActivity activity, JSONObject response) {
        activity.drawCardResult100(response);
    }

    public static void invokeSyncSharedLanguageCallback286(MainActivity activity, String text) {
        activity.syncSharedLanguageCallback286(text);
    }

    public static void invokeRegisterAction83(MainActivity activity) {
        activity.registerAction83();
    }

    /**
     * Returns the callee's boolean, which for a long-click listener tells Android whether the
     * press was consumed.
     */
    public static boolean invokeBuildMessageBubbleLongClick195(MainActivity activity, JSONObject message, View view) {
        return activity.buildMessageBubbleLongClick195(message, view);
    }

    public static JSONObject invokeLoadAppPreferences(MainActivity activity) throws IOException, JSONException {
        return activity.loadAppPreferences();
    }

    public static void invokeHelpAction377(MainActivity activity) {
        activity.helpAction377();
    }

    public static void invokeFiltersResult300(MainActivity activity, JSONObject response) {
        activity.filtersResult300(response);
    }

    public static void invokeSendMessageResult202(long id, MainActivity activity, String text, JSONObject response) {
        activity.sendMessageResult202(id, text, response);
    }

    public static JSONObject invokeSendChatAttachmentRequest171(MainActivity activity, Uri uri) throws IOException {
        return activity.sendChatAttachmentRequest171(uri);
    }

    public static JSONObject invokePhotosRequest305(MainActivity activity) throws IOException, JSONException {
        return activity.photosRequest305();
    }

    public static JSONObject invokeFiltersRequest299(MainActivity activity, JSONObject first, JSONObject second)
            throws IOException, JSONException {
        return activity.filtersRequest299(first, second);
    }

    public static void invokeSafetyResult354(MainActivity activity, AlertDialog dialog, JSONObject response) {
        activity.safetyResult354(dialog, response);
    }

    public static void invokeOpenChatAction162(MainActivity activity, long id) {
        activity.openChatAction162(id);
    }

    public static void invokeBootResult55(MainActivity activity, String text, JSONObject response) {
        activity.bootResult55(text, response);
    }

    /**
     * Static target like the login action wrapper; no activity instance is involved.
     */
    public static void invokeSentRequestsAction339() {
        sentRequestsAction339();
    }

    public static void invokeEditProfileResult294(MainActivity activity, JSONObject response) {
        activity.editProfileResult294(response);
    }

    public static void invokeSafetyChoice349(MainActivity activity, long id, DialogInterface dialog, int which) {
        activity.safetyChoice349(id, dialog, which);
    }

    public static void invokePhotosAction308(MainActivity activity, long id) {
        activity.photosAction308(id);
    }

    public static void invokeReturnToSettings(MainActivity activity) {
        activity.returnToSettings();
    }

    public static JSONObject invokeShowLoginRequest26(MainActivity activity) throws IOException, JSONException {
        return activity.showLoginRequest26();
    }

    public static JSONObject invokeLoadLikesRequest119(MainActivity activity) throws IOException, JSONException {
        return activity.loadLikesRequest119();
    }

    public static JSONObject invokeVerificationRequest372(MainActivity activity) throws IOException, JSONException {
        return activity.verificationRequest372();
    }

    public static void invokeCallEntryOptionsChoice218(MainActivity activity, String[] options, JSONObject entry,
            DialogInterface dialog, int which) {
        activity.callEntryOptionsChoice218(options, entry, dialog, which);
    }

    public static void invokeLikeMemberResult129(MainActivity activity, JSONObject response) {
        activity.likeMemberResult129(response);
    }

    public static void invokeSettingsAction269(MainActivity activity) {
        activity.settingsAction269();
    }

    public static void invokeRenderProfileAction237(MainActivity activity) {
        activity.renderProfileAction237();
    }

    /**
     * The generation argument is passed straight through, so the callee can apply the same
     * revision check that deliverError uses.
     */
    public static void invokeSyncProfileFailure228(MainActivity activity, int generation, Exception failure) {
        activity.syncProfileFailure228(generation, failure);
    }

    public static void invokeExploreCallback111(MainActivity activity, String text) {
        activity.exploreCallback111(text);
    }

    public static void invokeVerificationAction375(MainActivity activity) {
        activity.verificationAction375();
    }

    public static void invokeConfirmSignOutAllResult261(MainActivity activity, JSONObject response) {
        activity.confirmSignOutAllResult261(response);
    }

    public static JSONObject invokeShowActiveSessionsRequest257(MainActivity activity) throws IOException,
            JSONException {
        return activity.showActiveSessionsRequest257();
    }

    public static void invokeOpenChatMediaResult204(MainActivity activity, String text, JSONObject response)
            throws JSONException {
        activity.openChatMediaResult204(text, response);
    }

    public static void invokeChatStartersChoice183(MainActivity activity, long id, String[] options,
            DialogInterface dialog, int which) {
        activity.chatStartersChoice183(id, options, dialog, which);
    }

    public static void invokeChatStartersResult184(MainActivity activity, long id, JSONObject response) {
        activity.chatStartersResult184(id, response);
    }

    public static void invokeCallHistoryResult334(MainActivity activity, LinearLayout layout, JSONObject response)
            throws JSONException {
        activity.callHistoryResult334(layout, response);
    }

    public static JSONObject invokeSafetyRequest347(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.safetyRequest347(id);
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
        return activity.safetyRequest350(id);
    }

    public static void invokeHeartbeatAction92(MainActivity activity, int generation) {
        activity.heartbeatAction92(generation);
    }

    /**
     * Declares no checked exceptions, unlike the other request wrappers, because the callee
     * declares none.
     */
    public static JSONObject invokeFetchBootRequest60(MainActivity activity) {
        return activity.fetchBootRequest60();
    }

    public static void invokeSyncListFailure143(MainActivity activity, int generation, Exception failure) {
        activity.syncListFailure143(generation, failure);
    }

    public static void invokeVerificationResult374(MainActivity activity, JSONObject response) throws JSONException {
        activity.verificationResult374(response);
    }

    public static void invokeShowActiveSessionsAction256(MainActivity activity) {
        activity.showActiveSessionsAction256();
    }

    public static void invokeOpenChatCallback161(MainActivity activity, long id, String text) {
        activity.openChatCallback161(id, text);
    }

    public static JSONObject invokeDownloadChatAttachmentRequest176(MainActivity activity, long id)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return activity.downloadChatAttachmentRequest176(id);
    }

    public static JSONObject invokeBootRequest53(MainActivity activity) throws Exception {
        return activity.bootRequest53();
    }

    public static void invokeShowActiveSessionsAction258(MainActivity activity) {
        activity.showActiveSessionsAction258();
    }

    public static JSONObject invokeLoadBlocked(MainActivity activity) throws IOException, JSONException {
        return activity.loadBlocked();
    }

    public static void invokeSettingsAction284(MainActivity activity) {
        activity.settingsAction284();
    }

    public static void invokeOnAppPreferencesSaved(MainActivity activity, Map toggles, JSONObject response) {
        activity.onAppPreferencesSaved(toggles, response);
    }

    public static void invokeShowLoginAction23(MainActivity activity, EditText firstInput, EditText secondInput,
            int actionId, TextView view) {
        activity.showLoginAction23(firstInput, secondInput, actionId, view);
    }

    public static void invokeOfflineSettingsResult32(MainActivity activity, JSONObject response) {
        activity.offlineSettingsResult32(response);
    }

    public static void invokeSettingsAction279(MainActivity activity) {
        activity.settingsAction279();
    }

    public static void invokeLikeMemberResult133(MainActivity activity, JSONObject response) {
        activity.likeMemberResult133(response);
    }

    public static void invokeSafetyChoice357(int which, long id, DialogInterface dialog, MainActivity activity,
            String text) {
        // The callee takes text first, then id, dialog and which, so the wrapper's leading which
        // moves to the end.
        activity.safetyChoice357(text, id, dialog, which);
    }

    public static void invokeRestoreAuthResult36(MainActivity activity, JSONObject response) {
        activity.restoreAuthResult36(response);
    }

    public static void invokeNotificationsAction364(MainActivity activity) {
        activity.notificationsAction364();
    }

    public static void invokeShowLoginAction20() {
        showLoginAction20();
    }

    public static void invokeSettingsAction265(MainActivity activity) {
        activity.settingsAction265();
    }

    public static void invokeGoogleSignupResult46(MainActivity activity, JSONObject response) throws JSONException {
        activity.googleSignupResult46(response);
    }

    public static void invokeFinishBootAction63(MainActivity activity) {
        activity.finishBootAction63();
    }

    public static void invokeDetailsAction148(MainActivity activity, long id) {
        activity.detailsAction148(id);
    }

    public static JSONObject invokeHelpRequest378(MainActivity activity, Spinner spinner, EditText input)
            throws IOException, JSONException {
        return activity.helpRequest378(spinner, input);
    }

    public static void invokeOpenChatCallback159(MainActivity activity, String text) {
        activity.openChatCallback159(text);
    }

    public static void invokeSentRequestsAction338() {
        sentRequestsAction338();
    }

    public static void invokePhotosAction312(MainActivity activity, long id) {
        activity.photosAction312(id);
    }

    public static void invokeMessageOptionsDialog222(MainActivity activity, AlertDialog dialog, JSONObject message,
            EditText input, DialogInterface shown) {
        activity.messageOptionsDialog222(dialog, message, input, shown);
    }

    /**
     * Carries the task, its generation and the completion together, so the callee can start the
     * work and later deliver only if revision is unchanged.
     */
    public static void invokeLoadAction7(MainActivity activity, Task task, int generation, LinearLayout outer,
            LinearLayout inner, Done done) {
        activity.loadAction7(task, generation, outer, inner, done);
    }

    public static void invokeDrawCardAction96(MainActivity activity) {
        activity.drawCardAction96();
    }

    public static void invokeOfflineSettingsAction34(MainActivity activity) {
        activity.offlineSettingsAction34();
    }

    public static void invokePollGoogleAction42(MainActivity activity) {
        activity.pollGoogleAction42();
    }

    public static JSONObject invokeConversationOptionsRequest205(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.conversationOptionsRequest205(id);
    }

    public static JSONObject invokeUnblockMember(MainActivity activity, JSONObject member) throws IOException,
            JSONException {
        return activity.unblockMember(member);
    }

    /**
     * Static helper that needs no activity. The view and the response are handed on in the same
     * order.
     */
    public static void invokeShowLoginResult27(TextView view, JSONObject response) {
        showLoginResult27(view, response);
    }

    public static void invokeOfflineSettingsChoice33(MainActivity activity, DialogInterface dialog, int which) {
        activity.offlineSettingsChoice33(dialog, which);
    }

    public static void invokeRegisterResult85(MainActivity activity, JSONObject response) {
        activity.registerResult85(response);
    }

    public static void invokeUploadPhotoProgress315(MainActivity activity, AlertDialog dialog, ProgressBar bar,
            TextView label, int progress) {
        activity.uploadPhotoProgress315(dialog, bar, label, progress);
    }

    public static JSONObject invokeEditProfileRequest290(MainActivity activity) throws IOException, JSONException {
        return activity.editProfileRequest290();
    }

    public static JSONObject invokeDrawCardRequest103(MainActivity activity) throws IOException, JSONException {
        return activity.drawCardRequest103();
    }

    public static void invokeOpenChatAction163(MainActivity activity, long id) {
        activity.openChatAction163(id);
    }

    public static JSONObject invokeCallHistoryRequest333(MainActivity activity) throws IOException, JSONException {
        return activity.callHistoryRequest333();
    }

    /**
     * Forwards the Runnable and the clicked view to a static click handler, so one listener shape
     * serves any action.
     */
    public static void invokeItemClick19(Runnable action, View view) {
        itemClick19(action, view);
    }

    public static void invokeSignupAgreementCallback243(MainActivity activity, String text) {
        activity.signupAgreementCallback243(text);
    }

    public static JSONObject invokePreviewPublicProfileRequest254(MainActivity activity) throws IOException,
            JSONException {
        return activity.previewPublicProfileRequest254();
    }

    public static void invokeOnBlockFromLikesConfirmed(MainActivity activity, JSONObject member,
            DialogInterface dialog, int which) {
        activity.onBlockFromLikesConfirmed(member, dialog, which);
    }

    public static void invokeDetailsResult151(MainActivity activity, JSONObject response) {
        activity.detailsResult151(response);
    }

    public static JSONObject invokeConfirmUnmatchRequest116(MainActivity activity, long id) throws IOException,
            JSONException {
        return activity.confirmUnmatchRequest116(id);
    }

    public static void invokeSettingsAction266(MainActivity activity) {
        activity.settingsAction266();
    }

    public static JSONObject invokeFetchBootRequest61(MainActivity activity) {
        return activity.fetchBootRequest61();
    }

    /**
     * The picker, its input and the adapter are passed unchanged, so the callee can read
     * codeByName for the chosen entry.
     */
    public static void invokeSignupCityPickerClick80(MainActivity activity, SignupCountryPicker picker,
            AutoCompleteTextView input, ArrayAdapter adapter, View view) {
        activity.signupCityPickerClick80(picker, input, adapter, view);
    }

    public static JSONObject invokeMessageOptionsRequest223(MainActivity activity, String text, JSONObject message)
            throws IOException, JSONException {
        // The wrapper takes text before message, but the callee takes message before text. Keep
        // both orders in step when editing either.
        return activity.messageOptionsRequest223(message, text);
    }

    public static void invokeLikeMemberResult130(MainActivity activity, JSONObject response) {
        activity.likeMemberResult130(response);
    }

    public static JSONObject invokeSendChatAttachmentRequest172(long id, MainActivity activity, String text,
            JSONObject attachment) throws IOException, JSONException {
        return activity.sendChatAttachmentRequest172(id, text, attachment);
    }

    public static void invokeRenderLikesCallback137(MainActivity activity, String text) {
        activity.renderLikesCallback137(text);
    }

    public static JSONObject invokeDiscoverRequest94(MainActivity activity) throws IOException, JSONException {
        return activity.discoverRequest94();
    }

    public static boolean invokePersonLongClick114(MainActivity activity, JSONObject member, View view) {
        return activity.personLongClick114(member, view);
    }

    public static void invokeSettingsAction264(MainActivity activity) {
        activity.settingsAction264();
    }

    public static void invokeFiltersAction296(MainActivity activity) {
        activity.filtersAction296();
    }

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
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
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
    private JSONObject unblockMember(JSONObject member) throws IOException, JSONException {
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
        async(() -> unblockMember(member), response -> onMemberUnblocked(response));
    }
}
