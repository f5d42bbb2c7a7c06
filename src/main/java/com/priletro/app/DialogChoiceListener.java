/*
 * Keeps an activity, a JSON object, an option array and an index, and forwards a dialog choice
 * with all of them to MainActivity.onCallDeleteChoice. The dialog and the chosen position are
 * added at click time.
 */
package com.priletro.app;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class DialogChoiceListener implements DialogInterface.OnClickListener
{
	public final MainActivity activity;

	public final JSONObject json;

	public final String[] options;

	public final int which;

	public DialogChoiceListener(int which, MainActivity activity, JSONObject json, String[] options)
	{
		this.activity = activity;
		this.json = json;
		this.options = options;
		this.which = which;
	}

	@Override
	public final void onClick(DialogInterface dialog, int choice)
	{
		String[] options = this.options;
		int which = this.which;
		// Both the index captured at construction and the position clicked in the dialog are
		// passed on, so the handler sees the entry and the chosen option together.
		MainActivity.onCallDeleteChoice(activity, json, options, which, dialog, choice);
	}
}
