/*
 * Dispatches one deferred call to a static MainActivity method, chosen by mode. Three untyped
 * slots and an int are shared across the modes, and each case casts them back to the types its
 * constructor stored. Modes 0 to 3 come from the generic or task constructors, and mode 4 from the
 * upload-progress constructor.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable
{
	public final int mode;

	public final Object first;

	public final Object second;

	public final int count;

	public final Object third;

	/**
	 * Builds mode 4, the upload-progress update. The dialog, bar and status view go into the three
	 * slots in order.
	 */
	public DispatchRunnable(AlertDialog first, ProgressBar second, int count, TextView third)
	{
		mode = 4;
		this.first = first;
		this.second = second;
		this.count = count;
		this.third = third;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
			{
				MainActivity activity = (MainActivity) first;
				// In mode 0 the second slot must hold the Done callback and the third the JSON
				// result, because runAsyncCallback receives them in that form.
				MainActivity.Done callback = (MainActivity.Done) second;
				JSONObject result = (JSONObject) third;
				MainActivity.runAsyncCallback(activity, count, callback, result);
				return;
			}

			case 1:
			{
				MainActivity activity = (MainActivity) first;
				// Mode 1 reads the slots crossed over: third is the Task and second the Done
				// callback, matching how the task constructor stores them.
				MainActivity.Task task = (MainActivity.Task) third;
				MainActivity.Done callback = (MainActivity.Done) second;
				MainActivity.runAsyncTask(activity, task, count, callback);
				return;
			}

			case 2:
			{
				MainActivity activity = (MainActivity) first;
				String uid = (String) second;
				JSONObject contacts = (JSONObject) third;
				MainActivity.onListSynced(count, activity, uid, contacts);
				return;
			}

			case 3:
			{
				MainActivity activity = (MainActivity) first;
				TextView view = (TextView) second;
				Exception error = (Exception) third;
				MainActivity.reportLoginError(activity, count, view, error);
				return;
			}

			// Mode 4 and any value above it land here, so a stray mode tries to cast an activity
			// to AlertDialog and throws.
			default:
			{
				AlertDialog dialog = (AlertDialog) first;
				ProgressBar bar = (ProgressBar) second;
				TextView status = (TextView) third;
				MainActivity.updateUploadProgress(dialog, bar, count, status);
			}
		}
	}

	/**
	 * Used for modes 0, 2 and 3, with the mode passed in by the caller. The parameter result fills
	 * the second slot and json the third, whatever each mode later casts them to; in mode 0, for
	 * example, second becomes the Done callback.
	 */
	public DispatchRunnable(MainActivity activity, int count, Object result, Object json, int mode)
	{
		this.mode = mode;
		first = activity;
		this.count = count;
		second = result;
		third = json;
	}

	/**
	 * Builds mode 1. It stores the task in third and the callback in second, which case 1 reverses
	 * when it reads them back.
	 */
	public DispatchRunnable(MainActivity activity, MainActivity.Task iconTask, int count,
			MainActivity.Done uiCallback)
	{
		mode = 1;
		first = activity;
		third = iconTask;
		this.count = count;
		second = uiCallback;
	}
}
