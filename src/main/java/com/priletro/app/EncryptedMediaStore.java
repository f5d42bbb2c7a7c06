/*
 * Stores binary media per owner as encrypted files in a no-backup folder, using the AES key from
 * EncryptedChatStore.key(). put checks the size and a per-owner quota, encrypts with AES-GCM and
 * atomically writes a version byte, the IV and the ciphertext. get checks that layout and decrypts
 * it. The owner number and media key both pick the file path and go into the authenticated data,
 * so a file moved to another owner or name fails to decrypt. clear and remove delete files without
 * needing the key.
 */
package com.priletro.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedMediaStore {
    private final Context context;
    private final EncryptedChatStore keys;
    public EncryptedMediaStore(Context context, EncryptedChatStore keys) { this.context = context; this.keys = keys; }
    private File directory(long owner) throws IOException {
        // Zero or negative owners are refused, so every folder is named by a positive number.
        if (owner <= 0) throw new IOException("Invalid local owner");
        return new File(new File(context.getNoBackupFilesDir(), "priletro-media"), String.valueOf(owner));
    }
    private File file(long owner, String key) throws IOException {
        // Only letters, digits, underscore and hyphen are allowed, so a key cannot hold a path
        // separator or dot and stays inside the owner folder.
        if (!key.matches("[a-zA-Z0-9_-]{1,100}")) throw new IOException("Invalid media key");
        return new File(directory(owner), key + ".enc");
    }
    private byte[] aad(long owner, String key) throws UnsupportedEncodingException {
        // The prefix keeps media AAD apart from the "user:key" AAD the chat store uses with the
        // same key.
        return ("priletro-media-v1:" + owner + ":" + key).getBytes("UTF-8");
    }
    public synchronized byte[] get(long owner, String key) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        File source = file(owner, key); if (!source.isFile()) return null;
        // That is 12 MiB of plaintext plus 64 bytes of room for the version byte, IV and tag;
        // larger files are rejected before they are read.
        if (source.length() > 12 * 1024 * 1024 + 64) throw new IOException("Invalid cached media");
        byte[] data = Files.readAllBytes(source.toPath());
        // File layout: version byte 1, 12-byte IV, then ciphertext with tag
        if (data.length < 29 || data[0] != 1) throw new IOException("Invalid cached media");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Bytes 1 to 12 are taken as the IV, so this expects put to have written a 12-byte IV.
        c.init(Cipher.DECRYPT_MODE, keys.key(), new GCMParameterSpec(128, Arrays.copyOfRange(data,1,13)));
        c.updateAAD(aad(owner, key)); return c.doFinal(data,13,data.length-13);
    }
    public synchronized void put(long owner, String key, byte[] plain) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (plain.length > 12 * 1024 * 1024) throw new IOException("Media exceeds offline size limit");
        File target = file(owner, key); File dir = directory(owner);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Offline folder unavailable");
        // The target is left out because it will be replaced. Example: 250 MiB of other files plus
        // an 8 MiB item makes 258 MiB, which is over the 256 MiB cap.
        long existing = 0; File[] children = dir.listFiles(); if (children != null) for (File child: children) if (!child.equals(target)) existing += child.length();
        if (existing + plain.length > 256 * 1024 * 1024) throw new IOException("Offline media storage is full. Clear saved media in Settings.");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, keys.key()); c.updateAAD(aad(owner,key));
        byte[] encrypted = c.doFinal(plain); AtomicFile atomic = new AtomicFile(target); FileOutputStream o = atomic.startWrite();
        // The bytes must follow the layout get parses; failWrite discards the partial write on any
        // error.
        try { o.write(1); o.write(c.getIV()); o.write(encrypted); atomic.finishWrite(o); } catch (Exception e) { atomic.failWrite(o); throw e; }
    }
    public synchronized void clear(long owner) throws IOException {
        File dir = directory(owner); File[] children = dir.listFiles();
        // Only regular files are deleted; the folder itself is then removed once it is empty.
        if (children != null) for (File child: children) if (child.isFile() && !child.delete()) throw new IOException("Could not remove offline media");
        if (dir.isDirectory()) dir.delete();
    }
    /**
     * A file that is already absent counts as success.
     */
    public synchronized void remove(long owner, String key) throws IOException { File source = file(owner,key); if (source.exists() && !source.delete()) throw new IOException("Could not remove cached media"); }
}
