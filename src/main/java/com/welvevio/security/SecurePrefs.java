/*
 * Encrypts and decrypts strings with password-based encryption (PBEWithMD5AndDES) and returns the
 * ciphertext as Base64 text. encrypt and decrypt each derive a fresh key from the password
 * returned by getOrCreatePassword. That method creates the password on first use and stores it in
 * the caller's SharedPreferences under "k". Output from encrypt can only be decrypted with the
 * same preferences, salt and iteration count, because every later call reads that stored password
 * back.
 */
package com.welvevio.security;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts and decrypts strings with a password that is generated once and kept
 * in the given SharedPreferences under the key "k".
 */
public final class SecurePrefs {
    /**
     * Shared by encrypt and decrypt together with the iteration count 20; changing either makes
     * existing ciphertext undecryptable.
     */
    private static final byte[] salt = {0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Base64-encodes a freshly generated 256-bit AES key and uses that text as a password.
     * Base64.DEFAULT line-wraps, so the text ends with a newline that becomes part of the
     * password. If AES is unavailable, the literal assigned first is returned instead.
     */
    private static String generatePassword() {
        String s = "PASSWORD_SECRET_PLACEHOLDER"; //fallback
        try {
            SecureRandom sr = new SecureRandom();
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256, sr);
            SecretKey key = kg.generateKey();
            s = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException ignored) {
        }
        return s;
    }

    public static String encrypt(SharedPreferences sharedPreferences, String str) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        //Initialize secretKey from preset passkey
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        // The key is rebuilt from the stored password on every call; nothing is cached between
        // calls.
        SecretKey secretKey = factory.generateSecret(new PBEKeySpec(getOrCreatePassword(sharedPreferences)));

        Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");
        ecipher.init(Cipher.ENCRYPT_MODE, secretKey, new PBEParameterSpec(salt, 20));

        //Encode the string into bytes using the default charset
        byte[] utf8 = str.getBytes();

        //Encrypt
        byte[] enc = ecipher.doFinal(utf8);

        //Encode bytes to base64 to get a string
        return Base64.encodeToString(enc, Base64.DEFAULT);
    }

    /**
     * Synchronized so that concurrent first calls cannot each generate and store a different
     * password. apply updates the in-memory preferences at once, so the second caller reads the
     * first caller's value.
     */
    private static synchronized char[] getOrCreatePassword(SharedPreferences sharedPreferences) {
        String passValue = sharedPreferences.getString("k", null);

        // A password is generated only when "k" is absent. Removing that entry later makes all
        // earlier ciphertext unreadable.
        if (passValue == null) {
            //generate password
            passValue = generatePassword() + "PASSWORD_SECRET_PLACEHOLDER";

            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("k", passValue);
            edit.apply();
        }

        return passValue.toCharArray();
    }

    /**
     * Reverses encrypt: it expects Base64 text that encrypt produced with the same stored
     * password, and rebuilds the string with the platform default charset.
     */
    public static String decrypt(SharedPreferences sharedPreferences, String str) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        //Initialize secretKey from preset passkey
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey secretKey = factory.generateSecret(new PBEKeySpec(getOrCreatePassword(sharedPreferences)));

        Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
        dcipher.init(Cipher.DECRYPT_MODE, secretKey, new PBEParameterSpec(salt, 20));

        //Decode base64 to get bytes
        byte[] dec = Base64.decode(str, Base64.DEFAULT);

        //Decrypt
        byte[] utf8 = dcipher.doFinal(dec);

        //Decode using the default charset
        return new String(utf8);
    }
}
