/*
 * Stores a session token in private preferences, encrypted with AES-GCM under a key kept in the
 * Android Keystore. Records take the form v1:IV:ciphertext, with each part in Base64 without line
 * wraps. get decrypts the record, or migrates a plaintext token found under the old key by
 * re-saving it through put. put encrypts and removes the plaintext copy, and clear drops both.
 * Callers get an empty string whenever no usable token exists.
 */
package com.priletro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureSessionToken {
  private static final String PREFS = "priletro_notifications";
  private static final String LEGACY_KEY = "token";
  private static final String ENCRYPTED_KEY = "session_token_encrypted";
  private static final String KEY_ALIAS = "com.priletro.app.notification-session.v1";
  /**
   * The alias bytes are fed in as additional authenticated data, so a record decrypts only with
   * this same AAD, and any altered field fails the tag check.
   */
  private static final byte[] AAD = KEY_ALIAS.getBytes(StandardCharsets.UTF_8);

  private SecureSessionToken() {}

  public static String get(Context context) {
    SharedPreferences prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String sealed = prefs.getString(ENCRYPTED_KEY, "");
    if (sealed != null && !sealed.isEmpty()) {
      try {
        // A limit of -1 keeps empty trailing fields, so a record like v1:abc: counts as three
        // parts, not two.
        String[] parts = sealed.split(":", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
          throw new IllegalArgumentException("Invalid token record");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
          128, android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP)));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(
          android.util.Base64.decode(parts[2], android.util.Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
      } catch (Exception ignored) {
        // Any unreadable record, whether malformed, altered or made under a key that no longer
        // exists, is deleted along with any plaintext copy, and the caller sees no token.
        clear(context);
        return "";
      }
    }
    String legacy = prefs.getString(LEGACY_KEY, "");
    if (legacy == null || legacy.isEmpty()) return "";
    // The plaintext token is returned only if re-saving it encrypted succeeded. On failure put has
    // already removed it, so it is gone either way.
    return put(context, legacy) ? legacy : "";
  }

  public static boolean put(Context context, String token) {
    SharedPreferences prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (token == null || token.isEmpty()) {
      clear(context);
      // Saving null or empty counts as a successful removal.
      return true;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed: the key requires randomized encryption, so the cipher picks a fresh IV,
      // which getIV reads back for the record.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      cipher.updateAAD(AAD);
      byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
      String value = "v1:" + android.util.Base64.encodeToString(
        cipher.getIV(), android.util.Base64.NO_WRAP) + ":" + android.util.Base64.encodeToString(
        sealed, android.util.Base64.NO_WRAP);
      // commit writes synchronously, so its success can be returned to the caller.
      return prefs.edit().putString(ENCRYPTED_KEY, value).remove(LEGACY_KEY).commit();
    } catch (Exception ignored) {
      prefs.edit().remove(LEGACY_KEY).commit();
      return false;
    }
  }

  public static void clear(Context context) {
    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(ENCRYPTED_KEY).remove(LEGACY_KEY).commit();
  }

  /**
   * Synchronized so two threads cannot both find the alias missing and generate competing keys.
   */
  private static synchronized SecretKey key() throws
      IOException, InvalidAlgorithmParameterException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) {
      return (SecretKey) store.getKey(KEY_ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build());
    return generator.generateKey();
  }
}
