/*
 * Manages two private preference files: a legacy "FSPreferences" file whose partner token is
 * stored encrypted with Android Keystore keys, and a plain "FSNEPreferences" file for newer
 * values. getPartnerToken moves the legacy token out. On API 23 and above it decrypts with
 * AES-GCM; on API 18 to 22 it uses an AES key wrapped by an RSA key pair. Both keys live under the
 * alias FS_ENCRYPT. An UnrecoverableKeyException is retried once. When decryption cannot recover,
 * the keystore entry is deleted, the legacy file is cleared and the scheduler may be stopped, so
 * later runs start with fresh keys.
 */
package com.torromex.flowsensesdk.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.PeriodicLocationScheduler;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecurePreferences {

    /**
     * Removes the key from the default shared preferences, which is a separate file from
     * FSPreferences, and only when the key exists there. It then writes the value in plain text to
     * FSNEPreferences.
     */
    public static void putStringAndClearLegacy(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.contains(key)) {
            editor.remove(key);
            editor.apply();
        }
        SharedPreferences.Editor newEditor = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).edit();
        newEditor.putString(key, value);
        newEditor.apply();
    }

    /**
     * Returns "" when no token is stored or when decryption ends in key recovery. The entry is
     * removed after any decryption attempt, successful or not, so only the first call sees the
     * token.
     */
    public static String getPartnerToken(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", Context.MODE_PRIVATE);
        String partnerToken = null;

        if (prefs.contains("FSPartnerToken")) {
            partnerToken = decryptWithFallback(prefs.getString("FSPartnerToken", ""), context);

            // Runs after decryption; if recovery has already cleared FSPreferences, this removal
            // changes nothing.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("FSPartnerToken");
            editor.apply();
            Log.i("TorromexSDK","Returning default value");
        }

        if (partnerToken == null) {
            partnerToken = "";
        }

        return partnerToken;
    }

    /**
     * Picks the cipher by API level: AES-GCM on 23 and above, RSA-wrapped AES on 18 to 22. Below
     * 18 neither runs and the input comes back unchanged. An UnrecoverableKeyException gets one
     * more attempt in decryptWithRetry. Any other failure except IOException, such as invalid
     * Base64 or a GCM tag mismatch, is reported, and the still-encrypted input is returned.
     */
    private static String decryptWithFallback(String encStr, Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return decryptAesGcm(Base64.decode(encStr,0));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return decryptAes(context, Base64.decode(encStr,0));
        } catch (UnrecoverableKeyException e) {
            Log.i("TorromexSDK", "First decrypt exception, trying again");
            return decryptWithRetry(encStr, context);
        } catch (IOException e) {
            Log.i("TorromexSDK", "IO decrypt exception. Recovering");
            // On this first IOException the scheduler is stopped only when the stored auth token
            // is empty. The keys and FSPreferences are reset either way, and null is returned.
            if (PreferenceStore.getInstance(context).getAuthToken().equals(""))
                PeriodicLocationScheduler.getInstance(context).stopScheduler();
            deleteKeyStoreKey(context);
            clearPreferences(context);
            return null;
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            e.printStackTrace();
            ErrorReporter.reportError(context, e);
            return encStr;
        }
        return encStr;
    }

    /**
     * Second and last attempt. A repeated UnrecoverableKeyException or an IOException falls
     * through to the reset below, which stops the scheduler unconditionally, unlike the first
     * IOException path. Other exceptions return the input, as in decryptWithFallback.
     */
    private static String decryptWithRetry(String encStr, Context context) {
        String logMessage = "IO decrypt exception on retrial. Recovering";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return decryptAesGcm(Base64.decode(encStr, 0));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                return decryptAes(context, Base64.decode(encStr, 0));
        } catch (UnrecoverableKeyException e) {
            logMessage = "Second decrypt exception. Recovering";
        } catch (IOException e) {
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            e.printStackTrace();
            ErrorReporter.reportError(context, e);
            return encStr;
        }

        Log.i("TorromexSDK", logMessage);
        PeriodicLocationScheduler.getInstance(context).stopScheduler();
        deleteKeyStoreKey(context);
        clearPreferences(context);
        return null;
    }

    /**
     * Deleting FS_ENCRYPT makes the next key lookup generate a new key under that alias. Failures
     * are reported, not thrown, so recovery still goes on to clearPreferences.
     */
    private static void deleteKeyStoreKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("FS_ENCRYPT"))
                keyStore.deleteEntry("FS_ENCRYPT");
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }

    /**
     * Clears the whole FSPreferences file, including FS_ENCRYPTED_KEY. A key wrapped by the
     * deleted RSA pair could no longer be unwrapped, so a new random AES key is created on next
     * use.
     */
    private static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", Context.MODE_PRIVATE);
        if (prefs != null)
            prefs.edit().clear().apply();
    }

    /**
     * Used on API 18 to 22. ECB takes no IV, so the stored bytes are the padded ciphertext alone.
     * They are decrypted through the BC provider with the AES key that getAesKey unwraps.
     */
    private static String decryptAes(Context context, byte[] encryptedData) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");

        Key key = getAesKey(context);
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] decodedData = cipher.doFinal(encryptedData);

        return new String(decodedData, "UTF-8");
    }

    /**
     * The IV is fixed, not stored, so encryptedData is the ciphertext followed by its 128-bit tag.
     * A wrong key or altered data fails the tag check and throws.
     */
    private static String decryptAesGcm(byte[] encryptedData) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        Key key = getOrCreateGcmKey();
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, new byte[12]));

        byte[] decodedData = cipher.doFinal(encryptedData);
        return new String(decodedData, "UTF-8");
    }

    /**
     * Generates an AES key for GCM under FS_ENCRYPT when the alias is absent. Randomized
     * encryption is turned off because the keystore otherwise refuses caller-supplied IVs for
     * encryption. No user authentication is required, so the key works without the user present.
     */
    private static Key getOrCreateGcmKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("FS_ENCRYPT")) {
            Logger.log(1, "GENERATE SECRET KEY");
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGen.init(new KeyGenParameterSpec.Builder("FS_ENCRYPT",
                                                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                               .setUserAuthenticationRequired(false)
                                               .setRandomizedEncryptionRequired(false)
                                               .build());
            keyGen.generateKey();
        }

        // AndroidKeyStore keys take no password, hence null.
        return keyStore.getKey("FS_ENCRYPT", null);
    }

    /**
     * Unwraps the stored key with the RSA private key and uses the resulting 16 bytes as an
     * AES-128 key.
     */
    private static Key getAesKey(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        byte[] aesKeyBytes = decryptWithRsa(Base64.decode(getWrappedKey(context), 0), context);

        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    /**
     * Returns the Base64 wrapped key from FSPreferences, creating it on first use: 16 random bytes
     * from SecureRandom, encrypted with the RSA public key and saved with apply. Once
     * clearPreferences removes it, the next call creates a new one.
     */
    private static String getWrappedKey(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        SharedPreferences prefs = context.getSharedPreferences("FSPreferences", Context.MODE_PRIVATE);
        String key = prefs.getString("FS_ENCRYPTED_KEY", null);
        if (key == null) {
            byte[] bytesKey = new byte[16];
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(bytesKey);

            byte[] wrappedKey = encryptWithRsa(bytesKey, context);
            key = Base64.encodeToString(wrappedKey,0);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FS_ENCRYPTED_KEY", key);
            editor.apply();
        }

        return key;
    }

    /**
     * Wraps with the public key from the entry's certificate. Closing the CipherOutputStream
     * finishes the cipher, so outputStream holds the wrapped key only after close.
     */
    private static byte[] encryptWithRsa(byte[] bytesKey, Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {

        KeyStore.PrivateKeyEntry entry = getRsaKeyEntry(context);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        cipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(bytesKey);
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Reads the unwrapped key one byte at a time until the stream ends. read returns 0 to 255, and
     * the byte cast restores negative values, so 200 becomes -56.
     */
    private static byte[] decryptWithRsa(byte[] encKey, Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {

        KeyStore.PrivateKeyEntry entry = getRsaKeyEntry(context);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

        CipherInputStream input = new CipherInputStream(new ByteArrayInputStream(encKey), cipher);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = input.read()) != -1)
            values.add((byte)nextByte);

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = values.get(i);

        return bytes;
    }

    /**
     * Creates the RSA pair under FS_ENCRYPT when absent, with a self-signed certificate valid from
     * now for 30 years. The spec supplies that certificate's subject, serial and validity. The
     * entry is read back as a PrivateKeyEntry, which both wrapping and unwrapping use.
     */
    private static KeyStore.PrivateKeyEntry getRsaKeyEntry(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (!keyStore.containsAlias("FS_ENCRYPT")) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("FS_ENCRYPT")
                    .setSubject(new X500Principal("CN=FS_ENCRYPT"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }

        return (KeyStore.PrivateKeyEntry) keyStore.getEntry("FS_ENCRYPT", null);
    }

    /**
     * These getters read FSNEPreferences in plain text and return the default when the key is
     * missing.
     */
    public static boolean getBoolean2(String key, boolean defaultValue, Context context) {
        return context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String getString2(String key, String defaultValue, Context context) {
        return context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Written with apply, which updates memory at once and writes to disk later.
     */
    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Uses commit, which writes to disk before returning and so blocks the calling thread; the
     * success flag it returns is ignored.
     */
    public static void putStringSync(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FSNEPreferences", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
