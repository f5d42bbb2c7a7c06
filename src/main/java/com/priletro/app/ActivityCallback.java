/*
 * Wraps a MainActivity as a Done callback or a background Task, with the branch chosen by an int
 * mode. run() issues one of several MainActivity requests and returns the JSON, and accept()
 * passes a JSON result to one of many MainActivity handlers. The two switches list different mode
 * values, so each mode has an explicit branch in at most one method.
 */
package com.priletro.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityCallback implements MainActivity.Done, MainActivity.Task
{
	public final int mode;

	public final MainActivity activity;

	public ActivityCallback(MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	/**
	 * Modes 0, 1, 4 to 7, 9, 11, 13, 14, 16, 18, 20 and 23 to 27 are matched explicitly. A mode
	 * listed only in run(), such as 15, lands in invokeOfflineSettingsResult32 if it is used here.
	 */
	@Override
	public void accept(JSONObject object) throws IOException, JSONException
	{
		switch (mode)
		{
			case 0:
				MainActivity.showSafety(activity, object);
				return;

			case 1:
				MainActivity.applyPrompt(activity, object);
				return;

			case 4:
				MainActivity.removeConversation(activity, object);
				return;

			case 5:
				MainActivity.invokeOnMemberUnblocked(activity, object);
				return;

			case 6:
				MainActivity.invokeDetailsResult151(activity, object);
				return;

			case 7:
				MainActivity.handleResult(activity, object);
				return;

			case 9:
				MainActivity.invokeFiltersResult300(activity, object);
				return;

			case 11:
				MainActivity.applySettings(activity, object);
				return;

			case 13:
				MainActivity.drawSwipeCard(activity, object);
				return;

			case 14:
				MainActivity.onMessageDeleted(activity, object);
				return;

			case 16:
				MainActivity.invokeConfirmSignOutAllResult261(activity, object);
				return;

			case 18:
				MainActivity.showNotifications(activity, object);
				return;

			case 20:
				MainActivity.renderDiscover(activity, object);
				return;

			case 23:
				MainActivity.startGoogleFlow(activity, object);
				return;

			case 25:
				MainActivity.invokeRestoreAuthResult36(activity, object);
				return;

			case 26:
				MainActivity.googleSignupStart(activity, object);
				return;

			case 27:
				MainActivity.showHelpDialog(activity, object);
				return;

			default:
				MainActivity.invokeOfflineSettingsResult32(activity, object);
		}
	}

	/**
	 * Modes 2, 3, 8, 10, 12, 15, 17, 19, 21, 22 and 24 are matched explicitly. All others,
	 * including accept-only modes such as 16, run loadOfflineSettings. Any exception from the
	 * request propagates, since Exception is declared.
	 */
	@Override
	public JSONObject run() throws Exception
	{
		switch (mode)
		{
			case 2:
			{
				MainActivity activity = this.activity;
				return MainActivity.invokeFilters(activity);
			}

			case 3:
			{
				MainActivity activity = this.activity;
				return MainActivity.appPreferencesRequest(activity);
			}

			case 8:
			{
				MainActivity activity = this.activity;
				return MainActivity.editProfileRequest(activity);
			}

			case 10:
			{
				MainActivity activity = this.activity;
				return MainActivity.togglePrivacyDiscoverable(activity);
			}

			case 12:
			{
				MainActivity activity = this.activity;
				return MainActivity.drawCardRequest(activity);
			}

			case 15:
			{
				MainActivity activity = this.activity;
				return MainActivity.fetchSignOutAll(activity);
			}

			case 17:
			{
				MainActivity activity = this.activity;
				return MainActivity.loadNotifications(activity);
			}

			case 19:
			{
				MainActivity activity = this.activity;
				return MainActivity.discoverRequest(activity);
			}

			case 21:
			{
				MainActivity activity = this.activity;
				return MainActivity.fetchPrompts(activity);
			}

			case 22:
			{
				MainActivity activity = this.activity;
				return MainActivity.invokeGoogleSignIn(activity);
			}

			case 24:
			{
				MainActivity activity = this.activity;
				return MainActivity.restoreAuthRequest(activity);
			}

			default:
			{
				MainActivity activity = this.activity;
				return MainActivity.loadOfflineSettings(activity);
			}
		}
	}
}
