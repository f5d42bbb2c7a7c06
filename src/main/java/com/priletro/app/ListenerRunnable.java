/*
 * Sends one notification to an audio relay listener, as NativeAudioRelay's socket does: mode 0
 * reports an error, mode 1 reports closed, and any other mode reports ready.
 */
package com.priletro.app;

public final class ListenerRunnable implements Runnable
{
	public final int mode;

	public final NativeAudioRelay.Listener listener;

	public ListenerRunnable(NativeAudioRelay.Listener listener, int mode)
	{
		this.mode = mode;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
				listener.failed("Audio relay could not connect. Please try again.");
				return;

			case 1:
				listener.failed("Audio connection ended.");
				return;

			default:
				listener.ready();
		}
	}
}
