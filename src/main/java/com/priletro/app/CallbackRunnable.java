/*
 * Runs one deferred call out of eighteen cases, selected by an int mode given at construction,
 * with the target and its two arguments kept as untyped slots. Each case casts the slots to the
 * types its target method takes. The targets cover NativeApi's scoped executor, NativeCalls and its
 * callback classes for WebRTC signalling and ICE/data-channel events, and MainActivity profile,
 * help, preference and sign-up handlers.
 */
package com.priletro.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class CallbackRunnable implements Runnable
{
	public final int mode;

	public final Object first;

	public final Object second;

	public final Object third;

	/**
	 * No types are checked here, so a mode that does not match its arguments fails with
	 * ClassCastException only when run() executes.
	 */
	public CallbackRunnable(Object first, Object second, Object third, int mode)
	{
		this.mode = mode;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run()
	{
		// Cases 0 to 9 forward to call and API helpers, and cases 10 to 16 plus the default
		// forward to MainActivity. In each case first is the receiver or owner that is passed
		// first.
		switch (mode)
		{
			case 0:
				NativeApi.invokeScoped(first, (String[]) second, (Runnable) third);
				return;

			case 1:
				// Cases 1 to 5 take the NativeCalls instance first. The second slot is a call
				// State, except in case 4 where it is a String.
				NativeCalls.failSignal((NativeCalls) first, (NativeCalls.State) second, (Exception) third);
				return;

			case 2:
				NativeCalls.identifyPeer((NativeCalls) first, (NativeCalls.State) second, (TextView) third);
				return;

			case 3:
				NativeCalls.remoteAnswerRestart((NativeCalls) first, (NativeCalls.State) second, (JSONObject) third);
				return;

			case 4:
				NativeCalls.applyRefreshedIce((NativeCalls) first, (String) second, (JSONObject) third);
				return;

			case 5:
				NativeCalls.applyRemoteDescription((NativeCalls) first, (NativeCalls.State) second,
						(Runnable) third);
				return;

			case 6:
				// Cases 6 to 9 run on the CallPeerObserver and ProbeChannelObserver helpers, each paired
				// with the call State and the WebRTC object that the event delivered.
				((CallPeerObserver) first).runIceStateChange((NativeCalls.State) second,
						(PeerConnection.IceConnectionState) third);
				return;

			case 7:
				((CallPeerObserver) first).runIceCandidate((NativeCalls.State) second,
						(IceCandidate) third);
				return;

			case 8:
				((CallPeerObserver) first).runDataChannel((NativeCalls.State) second,
						(DataChannel) third);
				return;

			case 9:
				((ProbeChannelObserver) first).runUpdateProbe((NativeCalls.State) second,
						(DataChannel) third);
				return;

			case 10:
				// Both maps are passed as raw LinkedHashMap values, with no element types checked
				// here.
				MainActivity.applyEditProfile((MainActivity) first, (LinkedHashMap) second,
						(LinkedHashMap) third);
				return;

			case 11:
				MainActivity.invokeReadGoogleSignupPhotoFailure51((MainActivity) first, (JSONObject) second,
						(Exception) third);
				return;

			case 12:
				MainActivity.accessRefreshBootInBackground58((MainActivity) first, (String) second, (Exception) third);
				return;

			case 13:
				MainActivity.showHelp((MainActivity) first, (Spinner) second, (EditText) third);
				return;

			case 14:
				MainActivity.invokeSubmitAppPreferences((MainActivity) first, (JSONObject) second,
						(LinkedHashMap) third);
				return;

			case 15:
				MainActivity.onAccountDeleteFailed((MainActivity) first, (AlertDialog) second,
						(Exception) third);
				return;

			case 16:
				MainActivity.submitPrompts((MainActivity) first, (Spinner[]) second, (EditText[]) third);
				return;

			// Mode 17 and any unmatched value read the Google sign-up photo result, with second as
			// a Uri and third as a JSONObject.
			default:
			{
				MainActivity activity = (MainActivity) first;
				Uri uri = (Uri) second;
				JSONObject result = (JSONObject) third;
				MainActivity.invokeReadGoogleSignupPhotoResult52(activity, uri, result);
			}
		}
	}
}
