/*
 * Handles a button click in a dialog that has a text input. The listener keeps the activity, the
 * EditText and the dialog, and passes them with the clicked view to one of two MainActivity
 * handlers chosen by mode.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class InputDialogClickListener implements View.OnClickListener
{
	public final int mode;

	public final MainActivity activity;

	public final EditText input;

	public final AlertDialog dialog;

	public InputDialogClickListener(int mode, AlertDialog dialog, EditText input, MainActivity activity)
	{
		this.mode = mode;
		this.activity = activity;
		this.input = input;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		// Mode 0 submits a connection entry, and any other value is treated as the forgot-password
		// input.
		switch (mode)
		{
			case 0:
			{
				EditText input = this.input;
				AlertDialog dialog = this.dialog;
				MainActivity.onConnectionSubmit(activity, input, dialog, view);
				return;
			}

			default:
			{
				EditText input = this.input;
				AlertDialog dialog = this.dialog;
				MainActivity.handleForgotInput(activity, input, dialog, view);
			}
		}
	}
}
