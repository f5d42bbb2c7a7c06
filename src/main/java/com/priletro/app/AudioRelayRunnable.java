/*
 * Runs one NativeAudioRelay step for the captured relay: mode 0 reports that the microphone
 * stopped, mode 1 runs the microphone loop, and any other mode runs the speaker loop.
 */
package com.priletro.app;

public final class AudioRelayRunnable implements Runnable
{
	public final int mode;

	public final NativeAudioRelay relay;

	public AudioRelayRunnable(NativeAudioRelay relay, int mode)
	{
		this.mode = mode;
		this.relay = relay;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0:
				relay.notifyMicrophoneStopped();
				return;

			case 1:
				relay.runMicrophoneLoop();
				return;

			default:
				relay.runSpeakerLoop();
		}
	}
}
