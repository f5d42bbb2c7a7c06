/*
 * Routes a view click to one of two static handlers, chosen by mode when the listener is built.
 * Each handler gets the stored target, id and payload plus the clicked view. The payload is kept
 * as Serializable so one field can hold either a String or a byte array.
 */
package com.priletro.app;

import android.view.View;

import java.io.Serializable;

public final class ActionClickListener2 implements View.OnClickListener
{
	public final int mode;

	public final Object target;

	public final long id;

	public final Serializable payload;

	public ActionClickListener2(Object target, long id, Serializable payload, int mode)
	{
		this.mode = mode;
		this.target = target;
		this.id = id;
		this.payload = payload;
	}

	@Override
	public final void onClick(View view)
	{
		// Only 0 picks the preview branch, and every other mode value goes to the voice-note
		// branch. The target and payload must match the chosen branch, because a mismatch fails
		// only when the casts run on click.
		switch (mode)
		{
			case 0:
			{
				MainActivity target = (MainActivity) this.target;
				String payload = (String) this.payload;
				ChatMediaPreview.onPreviewClick(target, id, payload, view);
				return;
			}

			default:
			{
				NativeVoiceNotes target = (NativeVoiceNotes) this.target;
				byte[] payload = (byte[]) this.payload;
				NativeVoiceNotes.sendVoiceNote(target, id, payload, view);
				return;
			}
		}
	}
}
