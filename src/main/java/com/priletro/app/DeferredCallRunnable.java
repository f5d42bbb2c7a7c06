/*
 * Defers one of three calls, chosen by which constructor built the object. Mode 0 loads a chat
 * media thumbnail through ChatMediaPreview.loadThumbnail. Modes 1 and 2 continue NativeCalls
 * call setup through applyPreparedIce and fetchPrepareConfig. The id, flag and count fields are
 * shared by all modes, and three Object slots are recast per mode.
 */
package com.priletro.app;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.json.JSONObject;

public final class DeferredCallRunnable implements Runnable
{
	public final int mode;

	/**
	 * Holds a MainActivity in mode 0 and a NativeCalls instance in modes 1 and 2.
	 */
	public final Object activity;

	public final long id;

	public final boolean flag;

	public final int count;

	/**
	 * Holds a FrameLayout cell in mode 0, a call id in mode 1 and a busy string in mode 2.
	 */
	public final Object text;

	/**
	 * Holds a ProgressBar in mode 0, a JSON config in mode 1 and an old id string in mode 2.
	 */
	public final Object progress;

	/**
	 * Holds an ImageView in mode 0 and an offer JSONObject in modes 1 and 2.
	 */
	public final Object extra;

	/**
	 * Builds mode 0. The parameters are named after the shared slots, so text receives the
	 * FrameLayout and extra the ImageView.
	 */
	public DeferredCallRunnable(MainActivity activity, long id, boolean flag, int count, FrameLayout text,
			ProgressBar progress, ImageView extra)
	{
		mode = 0;
		this.activity = activity;
		this.id = id;
		this.flag = flag;
		this.count = count;
		this.text = text;
		this.progress = progress;
		this.extra = extra;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
			{
				MainActivity activity = (MainActivity) this.activity;
				FrameLayout cell = (FrameLayout) text;
				ProgressBar progress = (ProgressBar) this.progress;
				ImageView image = (ImageView) extra;
				ChatMediaPreview.loadThumbnail(activity, id, flag, count, cell, progress, image);
				return;
			}

			case 1:
			{
				NativeCalls activity = (NativeCalls) this.activity;
				String callId = (String) text;
				JSONObject config = (JSONObject) progress;
				JSONObject offer = (JSONObject) extra;
				// The argument order differs from the constructor's, so count and callId come
				// before config, then flag, id and offer.
				NativeCalls.applyPreparedIce(activity, count, callId, config, flag, id, offer);
				return;
			}

			// Mode 2 and any unexpected mode go here, so the three slots must hold two Strings and
			// a JSONObject.
			default:
			{
				NativeCalls activity = (NativeCalls) this.activity;
				String busy = (String) text;
				String oldId = (String) progress;
				JSONObject offer = (JSONObject) extra;
				NativeCalls.fetchPrepareConfig(activity, busy, count, oldId, flag, id, offer);
			}
		}
	}

	/**
	 * Builds mode 1, storing callId, config and offer in the text, progress and extra slots.
	 */
	public DeferredCallRunnable(NativeCalls activity, int count, String callId, JSONObject config, boolean flag,
			long id, JSONObject offer)
	{
		mode = 1;
		this.activity = activity;
		this.count = count;
		text = callId;
		progress = config;
		this.flag = flag;
		this.id = id;
		extra = offer;
	}

	/**
	 * Builds mode 2, storing busy, oldId and offer in the text, progress and extra slots.
	 */
	public DeferredCallRunnable(NativeCalls activity, String busy, int count, String oldId, boolean flag, long id,
			JSONObject offer)
	{
		mode = 2;
		this.activity = activity;
		text = busy;
		this.count = count;
		progress = oldId;
		this.flag = flag;
		this.id = id;
		extra = offer;
	}
}
