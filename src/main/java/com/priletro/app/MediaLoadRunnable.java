/*
 * Runs one of two deferred UI steps, chosen by which constructor built the object. Mode 0 shows a
 * loaded thumbnail through ChatMediaPreview.showThumbnail. Mode 1 completes a photo upload
 * through MainActivity.finishPhotoUpload. The two modes share the same generic fields, and run()
 * casts them back to the types that the matching constructor stored.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public final class MediaLoadRunnable implements Runnable
{
	public final int mode;

	public final int index;

	public final MainActivity activity;

	/**
	 * Typed as KeyEvent.Callback because both FrameLayout, through View, and AlertDialog, through
	 * Dialog, implement it, so this one field can hold the anchor for either mode.
	 */
	public final KeyEvent.Callback anchor;

	/**
	 * Holds a Bitmap in mode 0 and an Exception in mode 1, and the next two fields are reused in
	 * the same way.
	 */
	public final Object bitmap;

	public final Object progress;

	public final Object image;

	public final boolean flag;

	/**
	 * Builds the thumbnail case, mode 0, in which index, flag and the three views are passed
	 * through unchanged to showThumbnail.
	 */
	public MediaLoadRunnable(int index, MainActivity activity, FrameLayout anchor, Bitmap bitmap,
			ProgressBar progress, ImageView image, boolean flag)
	{
		mode = 0;
		this.index = index;
		this.activity = activity;
		this.anchor = anchor;
		this.bitmap = bitmap;
		this.progress = progress;
		this.image = image;
		this.flag = flag;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
			{
				FrameLayout anchor = (FrameLayout) this.anchor;
				Bitmap bitmap = (Bitmap) this.bitmap;
				ProgressBar progress = (ProgressBar) this.progress;
				ImageView image = (ImageView) this.image;
				boolean flag = this.flag;
				ChatMediaPreview.showThumbnail(index, activity, anchor, bitmap, progress, image, flag);
				return;
			}

			default:
			{
				// The fields are read under their mode 1 meanings: anchor is the dialog, bitmap
				// the error, progress the Uri and image the text.
				AlertDialog dialog = (AlertDialog) this.anchor;
				Exception error = (Exception) this.bitmap;
				Uri uri = (Uri) this.progress;
				String text = (String) this.image;
				MainActivity.finishPhotoUpload(activity, dialog, index, error, uri, this.flag, text);
				return;
			}
		}
	}

	/**
	 * Builds the upload-finish case, mode 1. The parameter names follow the shared fields, so the
	 * Exception goes in as bitmap, the Uri as progress and the String as image.
	 */
	public MediaLoadRunnable(MainActivity activity, AlertDialog anchor, int index, Exception bitmap, Uri progress,
			boolean flag, String image)
	{
		mode = 1;
		this.activity = activity;
		this.anchor = anchor;
		this.index = index;
		this.bitmap = bitmap;
		this.progress = progress;
		this.flag = flag;
		this.image = image;
	}
}
