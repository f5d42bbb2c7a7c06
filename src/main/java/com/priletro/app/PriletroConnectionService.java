/*
 * Connects the app's NativeCalls engine to Android Telecom through a self-managed phone account.
 * add registers the account and asks Telecom for an incoming or outgoing call, putting the current
 * call's key into the extras. Telecom then calls back into onCreateIncomingConnection or
 * onCreateOutgoingConnection, and both go through create. create checks that key against the
 * engine's current call and returns a Connection whose callbacks post work back to the engine's ui
 * handler. The engine is shared through a static weak reference set by add, so this service never
 * keeps it alive.
 */
package com.priletro.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class PriletroConnectionService extends ConnectionService {
    /**
     * Set by add before any Telecom request; create fails the connection if it has been cleared or
     * was never set.
     */
    static WeakReference<NativeCalls> engine = new WeakReference<>(null);

    public static PhoneAccountHandle account(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, PriletroConnectionService.class),
                "priletro_calls");
    }

    public static void add(NativeCalls calls, NativeCalls.State state, boolean incoming) {
        // Without MANAGE_OWN_CALLS nothing is sent to Telecom, and the call continues with only
        // the app's own UI.
        if (androidx.core.content.ContextCompat.checkSelfPermission(calls.activity, Manifest.permission.MANAGE_OWN_CALLS)
                != PackageManager.PERMISSION_GRANTED) {
            calls.diag("Telecom permission unavailable; existing call UI retained");
            return;
        }
        // Set before Telecom is asked for a call, so create can already find the engine when its
        // callback arrives.
        engine = new WeakReference<>(calls);
        try {
            TelecomManager telecom = calls.activity.getSystemService(TelecomManager.class);
            PhoneAccountHandle handle = account(calls.activity);
            // The account is registered before the request that names its handle; self-managed
            // means the app provides its own call UI.
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Priletro")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(Arrays.asList(PhoneAccount.SCHEME_SIP))
                    .build());
            Bundle extras = new Bundle();
            // create reads this key back from the request extras to match the connection with the
            // engine's current call.
            extras.putString("priletro_call_key", state.key);
            if (incoming) {
                telecom.addNewIncomingCall(handle, extras);
            } else {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
                Bundle callExtras = new Bundle();
                callExtras.putString("priletro_call_key", state.key);
                // For outgoing calls the key goes into EXTRA_OUTGOING_CALL_EXTRAS, and the account
                // handle is given next to it so Telecom routes the call to this service.
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
                // The address is always the same fixed SIP URI; the call is identified by its key,
                // not by this address.
                telecom.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, "priletro", null), extras);
            }
        } catch (RuntimeException e) {
            // Telecom failures, such as a SecurityException, are logged and swallowed, so the
            // caller still goes on with the in-app call.
            calls.diag("Telecom unavailable; existing call UI retained");
        }
    }

    static void applyRouteIfCurrent(NativeCalls calls, NativeCalls.State call) {
        // The route is applied only when the call is still the engine's current call and has not
        // ended.
        if (calls.call == call && !call.ended) calls.applyAudioRoute(calls.speakerEnabled);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        return create(request, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        return create(request, false);
    }

    public Connection create(ConnectionRequest request, boolean incoming) {
        NativeCalls calls = engine.get();
        String key = request.getExtras() != null ? request.getExtras().getString("priletro_call_key", "") : "";
        NativeCalls.State call = calls == null ? null : calls.call;
        // A request whose key does not match the current call fails with CANCELED, so a stale
        // request cannot attach to a newer call.
        if (calls == null || call == null || !key.equals(call.key)) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        }
        Connection connection = new Connection() {
            // Starts as false, so a first audio state that is muted gets mirrored, while a first
            // state that is unmuted changes nothing.
            boolean lastMute;
            @Override public void onAnswer() {
                // Every callback posts to calls.ui, so engine state is only changed on that
                // handler's thread.
                calls.ui.post(() -> calls.acceptIncoming(key));
            }
            @Override public void onAnswer(int videoState) { onAnswer(); }
            @Override public void onReject() {
                calls.ui.post(() -> {
                    // Acts only when the engine still holds the same call object that was captured
                    // when this connection was created.
                    if (calls.call == call) {
                        calls.signal(call, MainActivity.obj("type", "decline"));
                        calls.end(false);
                    }
                });
            }
            @Override public void onDisconnect() {
                calls.ui.post(() -> {
                    NativeCalls.State current = calls.call;
                    // Matched by key rather than by object, so the end applies to whichever
                    // current call carries this key.
                    if (current != null && key.equals(current.key)) calls.end(true);
                });
            }
            @Override public void onAbort() { onDisconnect(); }
            @Override public void onCallAudioStateChanged(CallAudioState state) {
                calls.ui.post(() -> {
                    NativeCalls.State current = calls.call;
                    if (current != null && key.equals(current.key) && state != null) {
                        // The engine is told about every audio state change, whether or not the
                        // mute flag changed.
                        calls.telecomAudioState(current, state);
                        // Mirror the system mute toggle onto the microphone and the relay.
                        if (lastMute != state.isMuted()) {
                            boolean muted = state.isMuted();
                            lastMute = muted;
                            current.muted = muted;
                            if (current.mic != null) {
                                current.mic.setEnabled(!muted);
                            }
                            if (current.relay != null) {
                                current.relay.muted = current.muted;
                            }
                            calls.refreshOngoingPresentation(current);
                        }
                    }
                });
            }

        };
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAudioModeIsVoip(true);
        // Shows the peer's name while restricting the fixed placeholder address.
        connection.setCallerDisplayName(call.peerName, TelecomManager.PRESENTATION_ALLOWED);
        connection.setAddress(Uri.fromParts(PhoneAccount.SCHEME_SIP, "priletro", null),
                TelecomManager.PRESENTATION_RESTRICTED);
        connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE);
        // Stored on the call so the engine can drive this connection later.
        call.telecom = connection;
        // Posted, so the audio route is applied only after Telecom has received the connection,
        // and only if the call is still current.
        calls.ui.post(() -> applyRouteIfCurrent(calls, call));
        // Initial state: a ready call is active; an incoming call with an offer rings; anything
        // else, including an incoming call with no offer, shows as dialing.
        if (call.ready) connection.setActive();
        else if (incoming && call.incomingOffer != null) connection.setRinging();
        else connection.setDialing();
        calls.diag("TELECOM_REGISTERED");
        return connection;
    }
}
