/*
 * Forwards a dialog button click to one of two MainActivity handlers, chosen by mode. Each handler
 * gets the captured JSON object and text along with the dialog and the clicked button.
 */
package com.priletro.app;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class DialogActionListener implements DialogInterface.OnClickListener
{
	public final int mode;

	public final MainActivity activity;

	public final JSONObject json;

	public final String text;

	public DialogActionListener(int mode, MainActivity activity, String text, JSONObject json)
	{
		this.mode = mode;
		this.activity = activity;
		this.json = json;
		this.text = text;
	}

	@Override
	public final void onClick(DialogInterface dialog, int choice)
	{
		// Mode 0 handles a message option, and every other value, not just 1, goes to
		// retrySwipe.
		switch (mode)
		{
			case 0:
			{
				JSONObject json = this.json;
				String text = this.text;
				MainActivity.handleMessageOption(activity, json, text, dialog, choice);
				return;
			}

			default:
			{
				JSONObject json = this.json;
				String text = this.text;
				MainActivity.retrySwipe(activity, json, text, dialog, choice);
				return;
			}
		}
	}
}
