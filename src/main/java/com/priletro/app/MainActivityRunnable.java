/*
 * Wraps one of thirty MainActivity actions as a Runnable, so each can be handed to any API that
 * accepts one. The mode fixed at construction chooses the action, and the stored activity is its
 * only input. The object holds a strong reference to the activity for as long as the Runnable
 * itself is held.
 */
package com.priletro.app;

public final class MainActivityRunnable implements Runnable {
    /**
     * The case numbers form the contract with callers of the constructor: renumbering or inserting
     * a case changes what every existing mode value does, with no compile error.
     */
    public final int mode;
    /**
     * Passed unchanged to the chosen method and never replaced after construction.
     */
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Each action runs on whatever thread invokes run; no thread switching happens here.
        switch (this.mode) {
            case 0:
                MainActivity.invokeRenderProfileAction235(this.activity);
                break;
            case 1:
                MainActivity.renderProfileView(this.activity);
                break;
            case 2:
                MainActivity.invokeRenderProfileAction237(this.activity);
                break;
            case 3:
                MainActivity.invokeRenderProfileAction238(this.activity);
                break;
            case 4:
                MainActivity.updateProfileView(this.activity);
                break;
            case 5:
                MainActivity.invokeRenderProfileAction240(this.activity);
                break;
            case 6:
                MainActivity.invokeRenderProfileAction241(this.activity);
                break;
            case 7:
                MainActivity.showPrompts(this.activity);
                break;
            case 8:
                MainActivity.invokeToggleEmojiPanelAction185(this.activity);
                break;
            case 9:
                MainActivity.openDetails(this.activity);
                break;
            case 10:
                MainActivity.refreshPhotos(this.activity);
                break;
            case 11:
                MainActivity.pickPhotoAction(this.activity);
                break;
            case 12:
                MainActivity.accessBlocked358(this.activity);
                break;
            case 13:
                MainActivity.showPublicProfile(this.activity);
                break;
            case 14:
                MainActivity.invokeNotificationsAction364(this.activity);
                break;
            case 15:
                MainActivity.refreshNotifications(this.activity);
                break;
            case 16:
                MainActivity.onCreateFlow(this.activity);
                break;
            case 17:
                // This is the only case that calls an instance method rather than a static
                // MainActivity method, so a null activity fails here with NullPointerException
                // before entering MainActivity.
                this.activity.requestFirstLaunchMediaPermissions();
                break;
            case 18:
                MainActivity.invokeHelpAction377(this.activity);
                break;
            case 19:
                MainActivity.invokeShowActiveSessionsAction258(this.activity);
                break;
            case 20:
                MainActivity.refreshSentRequests(this.activity);
                break;
            case 21:
                MainActivity.invokeSendMessageAction200(this.activity);
                break;
            case 22:
                MainActivity.showLegalNotice(this.activity);
                break;
            case 23:
                MainActivity.showLegalDialog(this.activity);
                break;
            case 24:
                MainActivity.accessLegal246(this.activity);
                break;
            case 25:
                MainActivity.showLegal(this.activity);
                break;
            case 26:
                MainActivity.startVerification(this.activity);
                break;
            case 27:
                MainActivity.openGoogleSignIn(this.activity);
                break;
            case 28:
                MainActivity.accessShowLogin28(this.activity);
                break;
            // Mode 29 and any unlisted value, such as 30 or -1, fall through to showLoginPrompt
            // rather than throwing.
            default:
                MainActivity.showLoginPrompt(this.activity);
                break;
        }
    }
}
