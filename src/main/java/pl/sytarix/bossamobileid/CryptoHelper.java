/*
 * Encrypts and decrypts short strings with a 128-bit AES key kept in the Android keystore under a
 * fixed alias, using CBC mode without padding. The key is generated on first use and reused
 * afterwards. Encryption replaces the stored IV with a fresh one, so callers must read getIv after
 * encrypt and give that IV to a new instance before decrypting.
 */
package pl.sytarix.bossamobileid;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {
    private byte[] iv;
    private final static String KEY_ALIAS = "cryptoHelperKey";

    private KeyStore keyStore;

    public CryptoHelper(byte[] iv) {
        try {
            this.iv = iv;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A null parameter loads the Android keystore, which takes no stream or password.
            keyStore.load(null);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private SecretKey getOrCreateKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        // The entry is null when no key exists yet under the alias.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        if (secretKeyEntry != null) {
            return secretKeyEntry.getSecretKey();
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key spec allows only CBC with no padding, matching the AES/CBC/NoPadding
            // transformation used by both cipher methods.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(128)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());

            return keyGenerator.generateKey();
        }
    }

    byte[] decrypt(byte[] data)  {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Decryption uses the iv field, either the one given to the constructor or the one set
            // by the last encrypt.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }


    byte[] encrypt(String data)  {
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // No IV is supplied, so the cipher generates one, which is captured next.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            iv = cipher.getIV();
            if (iv == null)
                throw new IllegalStateException("Cryptography error: iv cannot be null");

            // Left-justifying to 64 characters pads with spaces; for single-byte text this gives
            // 64 bytes, exactly four AES blocks, as NoPadding needs a multiple of 16. A
            // 36-character UUID gains 28 spaces.
            return cipher.doFinal(String.format("%1$-" + 64 + "s", data).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public byte[] getIv() {
        return iv;
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
