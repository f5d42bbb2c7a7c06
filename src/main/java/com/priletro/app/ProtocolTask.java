/*
 * Pairs an activity with a numeric id to act as a background Task and a Done callback. run() picks
 * a MainActivity request by mode and returns its JSON, and may throw any of the listed keystore,
 * cipher, I/O or JSON exceptions from those requests. accept() hands a result back either to
 * applyDetails or to invokeChatStartersResult184. The id is passed unchanged to every target.
 */
package com.priletro.app;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProtocolTask implements MainActivity.Task, MainActivity.Done
{
	public final int mode;

	public final MainActivity activity;

	/**
	 * Passed as the second argument to every request and result handler, whichever mode is chosen.
	 */
	public final long id;

	/**
	 * The mode must name a valid case in whichever method the caller will use, because no
	 * validation happens at construction.
	 */
	public ProtocolTask(MainActivity activity, long id, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.id = id;
	}

	@Override
	public void accept(JSONObject object)
	{
		// Only mode 4 applies details here. Every other mode, for example 5, which fetches chat
		// starters in run(), finishes through invokeChatStartersResult184.
		switch (mode)
		{
			case 4:
				MainActivity.applyDetails(activity, id, object);
				return;

			default:
				MainActivity.invokeChatStartersResult184(activity, id, object);
		}
	}

	@Override
	public JSONObject run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
			CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException
	{
		// Modes 0 to 3, 5 and 7 to 12 are matched explicitly. Modes 4 and 6 and anything above 12
		// fall to the attachment-download request.
		switch (mode)
		{
			case 0:
				return MainActivity.safetyFetch(activity, id);

			case 1:
				return MainActivity.openChatMediaRequest(activity, id);

			case 2:
				return MainActivity.fetchDetailsData(activity, id);

			case 3:
				return MainActivity.likeRequest(activity, id);

			case 5:
				return MainActivity.fetchChatStarters(activity, id);

			case 7:
				return MainActivity.detailsRequest(activity, id);

			case 8:
				return MainActivity.safetyRequest(activity, id);

			case 9:
				return MainActivity.confirmUnmatchRequest(activity, id);

			case 10:
				return MainActivity.deletePhotoRequest(activity, id);

			case 11:
				return MainActivity.conversationOptionsRequest(activity, id);

			case 12:
				return MainActivity.setProfilePhotoRequest(activity, id);

			default:
				return MainActivity.downloadChatAttachmentRequest(activity, id);
		}
	}
}
