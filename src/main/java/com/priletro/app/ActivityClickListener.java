/*
 * Sends a view click to MainActivity.hideEmojiPanel when mode is 0, and to onCallBannerClick for any
 * other mode, passing the captured activity and the clicked view.
 */
package com.priletro.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener
{
	public final int mode;

	public final MainActivity activity;

	public ActivityClickListener(MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		switch (mode)
		{
			case 0:
				MainActivity.hideEmojiPanel(activity, view);
				return;

			default:
				MainActivity.onCallBannerClick(activity, view);
		}
	}
}
