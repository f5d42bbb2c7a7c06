/*
 * Runs one of three MainActivity result handlers with a captured index and JSON object: mode 0 for
 * login, mode 1 for profile sync, and any other value for the draw-card result. The index is
 * passed first, ahead of the activity.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class ActivityJsonRunnable implements Runnable
{
	public final int mode;

	public final MainActivity activity;

	public final int index;

	public final JSONObject json;

	public ActivityJsonRunnable(MainActivity activity, int index, JSONObject json, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.index = index;
		this.json = json;
	}

	@Override
	public final void run()
	{
		// Only 0 and 1 are matched explicitly, so a stray mode is handled as a draw-card result.
		switch (mode)
		{
			case 0:
			{
				int index = this.index;
				JSONObject json = this.json;
				MainActivity.handleLoginResult(index, activity, json);
				return;
			}

			case 1:
			{
				int index = this.index;
				JSONObject json = this.json;
				MainActivity.applySyncProfile(index, activity, json);
				return;
			}

			default:
			{
				int index = this.index;
				JSONObject json = this.json;
				MainActivity.invokeDrawCardResult105(index, activity, json);
			}
		}
	}
}
