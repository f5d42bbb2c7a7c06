/*
 * Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks. It keeps
 * the keys that the app generates (an AES key or an RSA key pair per alias, from a
 * KeyGenParameterSpec) in this process's memory; install() replaces it with an empty one.
 */
package com.priletro.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final class AndroidKeyStoreStandIn extends Provider {
    /**
     * One map shared by the store and both generators, from alias to SecretKey or KeyPair.
     * ConcurrentHashMap allows keys to be generated and read from several threads.
     */
    private final Map<String, Object> keys = new ConcurrentHashMap<>();

    static void install() {
        // addProvider leaves an already registered provider of the same name in place, so the old
        // one is removed first. The new instance starts with an empty map, so earlier keys are
        // forgotten.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for tests");
        // newInstance is overridden to build each inner class directly, since those classes need
        // this provider's instance and reflection cannot construct them by class name alone.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Aes.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Aes(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Rsa.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Rsa(); }
        });
    }

    private final class Aes extends KeyGeneratorSpi {
        private String alias;
        /**
         * The alias comes from the KeyGenParameterSpec the app passes; the cast throws for any
         * other spec type. The other init forms leave the alias unchanged.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int size, SecureRandom random) {}
        @Override protected SecretKey engineGenerateKey() {
            try {
                // A real 256-bit AES key is made by the JDK's SunJCE provider. Storing it under
                // the alias replaces any earlier entry of that alias.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                SecretKey key = generator.generateKey();
                keys.put(alias, key);
                return key;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private final class Rsa extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        /**
         * The whole spec is kept, because both the key size and the alias are read when the pair
         * is generated.
         */
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override public void initialize(int size, SecureRandom random) {}
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // For example, a spec built with a key size of 2048 yields a 2048-bit pair from
                // SunRsaSign, stored under the spec's alias.
                generator.initialize(spec.getKeySize());
                KeyPair pair = generator.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = keys.get(alias);
            // A pair yields its private key, a secret key is returned as it is, and an unknown
            // alias gives null.
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = keys.get(alias);
            // Secret keys and unknown aliases have no certificate, and a null here also makes the
            // chain null.
            if (!(entry instanceof KeyPair)) return null;
            PublicKey key = ((KeyPair) entry).getPublic();
            // The certificate only carries the public key: it encodes to no bytes, and verify
            // returns without checking anything.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return new byte[0]; }
                @Override public void verify(PublicKey k) {}
                @Override public void verify(PublicKey k, String provider) {}
                @Override public String toString() { return "stand-in certificate"; }
                @Override public PublicKey getPublicKey() { return key; }
            };
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        /**
         * Loading reads nothing, so keys stay in memory for the life of this provider whatever
         * stream is passed.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[] {c}; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Entries are created only by the two generators; importing keys or certificates throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Every alias holds a key entry, never a certificate entry, which matches what the
         * generators store.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }
}
