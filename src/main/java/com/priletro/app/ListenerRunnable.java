/*
 * Sends one notification to an audio relay listener through NativeAudioRelay$2: mode 0 reports an
 * error, mode 1 reports closed, and any other mode reports ready.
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
				NativeAudioRelay$2.notifyError(listener);
				return;

			case 1:
				NativeAudioRelay$2.notifyClosed(listener);
				return;

			default:
				NativeAudioRelay$2.notifyReady(listener);
		}
	}
}
