/*
 * Wraps one activity and JSON object as both a background Task and a Done callback. run() picks a
 * MainActivity request method by mode and returns its JSON result. accept() always hands a result
 * to applyGooglePoll together with the captured JSON object, whatever the mode.
 */
package com.priletro.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerTask implements MainActivity.Task, MainActivity.Done
{
	public final int mode;

	public final MainActivity activity;

	public final JSONObject json;

	public ServerTask(int mode, MainActivity activity, JSONObject json)
	{
		this.mode = mode;
		this.activity = activity;
		this.json = json;
	}

	@Override
	public void accept(JSONObject object) throws JSONException
	{
		// Mode is ignored here, so every instance used as a Done callback applies the result as a
		// poll update.
		MainActivity.applyGooglePoll(activity, json, object);
	}

	@Override
	public JSONObject run() throws IOException, JSONException
	{
		// Only 0, 2, 3 and 4 are matched explicitly. Mode 1 and any other value fall to the
		// default and build a draw card.
		switch (mode)
		{
			case 0:
				return MainActivity.parseGoogleResult(activity, json);

			case 2:
				return MainActivity.blockedRemove(activity, json);

			case 3:
				return MainActivity.saveAppPreferences(activity, json);

			case 4:
				return MainActivity.invokeDrawCard(activity, json);

			default:
			{
				MainActivity activity = this.activity;
				JSONObject json = this.json;
				return MainActivity.buildDrawCard(activity, json);
			}
		}
	}
}
