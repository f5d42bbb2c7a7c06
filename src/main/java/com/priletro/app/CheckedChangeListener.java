/*
 * Sends a checkbox change with a captured TextView to MainActivity: mode 0 goes to the Google
 * sign-up toggle handler, and any other mode goes to the register toggle handler, along with the
 * button and its new checked state.
 */
package com.priletro.app;

import android.widget.CompoundButton;
import android.widget.TextView;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	public final int mode;

	public final TextView view;

	public CheckedChangeListener(TextView view, int mode)
	{
		this.mode = mode;
		this.view = view;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		switch (mode)
		{
			case 0:
				MainActivity.onGoogleSignupToggle(view, button, isChecked);
				return;

			default:
				MainActivity.onRegisterToggle(view, button, isChecked);
		}
	}
}
