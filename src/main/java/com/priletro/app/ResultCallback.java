/*
 * Finishes a message or attachment send by passing the result JSON with a captured id, activity
 * and text to a MainActivity handler chosen by mode. Mode 0 and any value above 1 each have their
 * own attachment handler.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class ResultCallback implements MainActivity.Done
{
	public final int mode;

	public final MainActivity activity;

	public final long id;

	public final String text;

	/**
	 * Takes the mode explicitly, whereas the three-argument constructor always uses mode 0.
	 */
	public ResultCallback(int mode, long id, MainActivity activity, String text)
	{
		this.mode = mode;
		this.activity = activity;
		this.id = id;
		this.text = text;
	}

	@Override
	public final void accept(JSONObject object)
	{
		// Mode 1 handles a sent text message. Mode 2 and any other value fall to
		// accessSendChatAttachment173.
		switch (mode)
		{
			case 0:
			{
				String text = this.text;
				MainActivity.invokeSendChatAttachmentResult175(id, activity, text, object);
				return;
			}

			case 1:
			{
				long id = this.id;
				String text = this.text;
				MainActivity.invokeSendMessageResult202(id, activity, text, object);
				return;
			}

			default:
			{
				long id = this.id;
				String text = this.text;
				MainActivity.accessSendChatAttachment173(id, activity, text, object);
			}
		}
	}

	/**
	 * Shorthand for mode 0, the send-attachment result.
	 */
	public ResultCallback(MainActivity activity, long id, String text)
	{
		mode = 0;
		this.activity = activity;
		this.text = text;
		this.id = id;
	}
}
