/*
 * Defers one of two NativePages steps, chosen by which constructor built the object. Mode 0
 * applies a loaded page through applyLoaded. Mode 1 starts a fetch through fetchPage. Both modes
 * share the id, path, range, views, names, labels, flag and done callback, and two Object fields
 * are reused with different types per mode.
 */
package com.priletro.app;

import android.view.View;

import org.json.JSONObject;

public final class NativePagesRunnable implements Runnable
{
	public final int mode;

	public final NativePages pages;

	public final long id;

	public final String path;

	/**
	 * Together with end, a range that is passed through unchanged in both modes.
	 */
	public final int start;

	public final int end;

	public final View[] views;

	public final String[] names;

	public final String label;

	public final String title;

	public final boolean flag;

	/**
	 * Holds a String payload in mode 0 and a NativePages.Snapshot in mode 1.
	 */
	public final Object payload;

	public final MainActivity.Done done;

	/**
	 * Holds a JSONObject in mode 0 and a MainActivity.Task in mode 1.
	 */
	public final Object json;

	/**
	 * Builds mode 0, which carries the loaded payload and JSON so applyLoaded can apply them to
	 * the given views.
	 */
	public NativePagesRunnable(NativePages pages, long id, String path, int start, int end, View[] views,
			String[] names, String label, String title, boolean flag, String payload, MainActivity.Done done,
			JSONObject json)
	{
		mode = 0;
		this.pages = pages;
		this.id = id;
		this.path = path;
		this.start = start;
		this.end = end;
		this.views = views;
		this.names = names;
		this.label = label;
		this.title = title;
		this.flag = flag;
		this.payload = payload;
		this.done = done;
		this.json = json;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
			{
				String payload = (String) this.payload;
				JSONObject json = (JSONObject) this.json;
				NativePages.applyLoaded(pages, id, path, start, end, views, names, label, title, flag, payload,
						done, json);
				return;
			}

			default:
			{
				// Every mode other than 0 is a fetch, and the shared fields are recast: payload
				// becomes the snapshot and json the task to run.
				NativePages.Snapshot snapshot = (NativePages.Snapshot) this.payload;
				MainActivity.Task task = (MainActivity.Task) this.json;
				View[] views = this.views;
				NativePages.fetchPage(pages, flag, snapshot, path, id, label, title, start, end, done, names, task,
						views);
			}
		}
	}

	/**
	 * Builds mode 1. The snapshot goes into payload and the task into json, and run() casts them
	 * back from there.
	 */
	public NativePagesRunnable(NativePages pages, boolean flag, NativePages.Snapshot snapshot, String path, long id,
			String label, String title, int start, int end, MainActivity.Done done, String[] names,
			MainActivity.Task task, View[] views)
	{
		mode = 1;
		this.pages = pages;
		this.flag = flag;
		payload = snapshot;
		this.path = path;
		this.id = id;
		this.label = label;
		this.title = title;
		this.start = start;
		this.end = end;
		this.done = done;
		this.names = names;
		json = task;
		this.views = views;
	}
}
