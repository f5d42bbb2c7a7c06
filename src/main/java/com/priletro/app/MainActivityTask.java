/*
 * Turns a MainActivity static action that takes no other argument into a Runnable, so the action
 * can be handed to any API that accepts one. The mode fixed at construction selects one of thirty
 * actions, and the stored activity is the only argument. The task keeps a strong reference to the
 * activity for as long as the task itself is held, so a long-delayed post keeps that activity
 * reachable.
 */
package com.priletro.app;

public final class MainActivityTask implements Runnable {
    /**
     * Acts as a fixed index into the switch in run. The number-to-action mapping is the contract
     * with every caller that passes a literal mode, so inserting or renumbering a case silently
     * changes what existing callers run.
     */
    public final int mode;
    /**
     * Passed unchanged to the chosen static method and never null-checked here, so a null activity
     * reaches the target as null.
     */
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // The chosen action runs on whatever thread calls run; this class does no thread switching
        // itself.
        switch (this.mode) {
            case 0:
                MainActivity.refreshSettings(this.activity);
                break;
            case 1:
                MainActivity.invokeSettingsAction278(this.activity);
                break;
            case 2:
                MainActivity.invokeSettingsAction279(this.activity);
                break;
            case 3:
                MainActivity.showSettings(this.activity);
                break;
            case 4:
                MainActivity.openLegal(this.activity);
                break;
            case 5:
                MainActivity.invokeSettingsAction282(this.activity);
                break;
            case 6:
                MainActivity.showSettingsDialog(this.activity);
                break;
            case 7:
                MainActivity.invokeSettingsAction284(this.activity);
                break;
            case 8:
                MainActivity.invokeSettingsAction264(this.activity);
                break;
            case 9:
                MainActivity.invokeSettingsAction265(this.activity);
                break;
            case 10:
                MainActivity.invokeSettingsAction266(this.activity);
                break;
            case 11:
                MainActivity.accessSettings268(this.activity);
                break;
            case 12:
                MainActivity.invokeSettingsAction269(this.activity);
                break;
            case 13:
                MainActivity.accessSettings270(this.activity);
                break;
            case 14:
                MainActivity.invokeSettingsAction271(this.activity);
                break;
            case 15:
                MainActivity.invokeSettingsAction272(this.activity);
                break;
            case 16:
                MainActivity.sendLike(this.activity);
                break;
            case 17:
                MainActivity.startGoogleSignup(this.activity);
                break;
            case 18:
                MainActivity.invokeGoogleSignupAction49(this.activity);
                break;
            case 19:
                MainActivity.invokeFiltersAction296(this.activity);
                break;
            case 20:
                MainActivity.invokeReturnToSettings(this.activity);
                break;
            case 21:
                MainActivity.showEditProfile(this.activity);
                break;
            case 22:
                MainActivity.showOfflineSettings(this.activity);
                break;
            case 23:
                MainActivity.invokeOfflineSettingsAction34(this.activity);
                break;
            case 24:
                MainActivity.invokeRegisterAction83(this.activity);
                break;
            case 25:
                MainActivity.accessRegister88(this.activity);
                break;
            case 26:
                MainActivity.editProfileRow(this.activity);
                break;
            case 27:
                MainActivity.refreshProfileCard(this.activity);
                break;
            case 28:
                MainActivity.refreshProfile(this.activity);
                break;
            // Any unlisted mode, such as 29, 30 or a negative value, calls refreshProfileView, so
            // an invalid mode never throws here but runs that method.
            default:
                MainActivity.refreshProfileView(this.activity);
                break;
        }
    }
}
