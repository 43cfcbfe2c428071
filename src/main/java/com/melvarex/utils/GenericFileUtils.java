package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melvarex.model.AppParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers. The app's private files are stored encrypted: AES/CBC/PKCS5Padding with a random
 * 16-byte IV written before the cipher text, the key being the first 16 bytes of SHA-256(APP_ID).
 * Encrypted text inside a file is that byte form in Base64.
 */
public class GenericFileUtils {

    private static final String TAG = "GenericFileUtils";

    /** Saves run one at a time, in the order asked, so the last data saved is the data kept. */
    private static final java.util.concurrent.Executor WRITER = java.util.concurrent.Executors.newSingleThreadExecutor();

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(AppParameters.APP_ID.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
        byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        return result;
    }

    static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    }

    /** The decrypted file, or null when it is missing or can't be decrypted. */
    public static byte[] readEncryptedBytesFromFile(File file) {
        try {
            return decrypt(Files.readAllBytes(file.toPath()));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "Can't read " + file + ": " + e);
            return null;
        }
    }

    private static boolean saveEncryptedBytesToFile(byte[] data, File file) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), encrypt(data));
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "Can't write " + file + ": " + e);
            return false;
        }
    }

    private static String readEncryptedText(File file) {
        byte[] data = file.exists() ? readEncryptedBytesFromFile(file) : null;
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /** "" when the file is missing or unreadable. */
    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        return readEncryptedText(new File(context.getFilesDir(), fileName));
    }

    public static void saveEncryptedDataInPrivateStorage(Context context, String fileName, String data) {
        saveEncryptedBytesToFile(data.getBytes(StandardCharsets.UTF_8), new File(context.getFilesDir(), fileName));
    }

    /** Reads on a worker thread; the callback gets the text ("" when missing) on the main thread. */
    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String fileName, ReadFileCallback callback) {
        Utils.executeTask(() -> {
            String data = readEncryptedFileFromInternalStorage(context, fileName);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReturnData(data));
        });
    }

    /** Writes on the writer thread, then runs onSaved (if any) on the main thread. */
    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String fileName, String data, Runnable onSaved) {
        WRITER.execute(() -> {
            saveEncryptedDataInPrivateStorage(context, fileName, data);
            if (onSaved != null) new Handler(Looper.getMainLooper()).post(onSaved);
        });
    }

    public static String readEncryptedFileFromExternalStorage(String folderPath, String fileName) {
        return readEncryptedText(new File(folderPath, fileName));
    }

    public static void saveEncryptedDataInExternalStorage(String folderPath, String fileName, String data) {
        saveEncryptedBytesToFile(data.getBytes(StandardCharsets.UTF_8), new File(folderPath, fileName));
    }

    public static void saveEncryptedBitmapToFile(Bitmap bitmap, File file) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        saveEncryptedBytesToFile(outputStream.toByteArray(), file);
    }

    /** The plain text of a file; "" when it is missing. */
    public static String readFileFromExternalStorage(String filePath) {
        try {
            return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Text stored as Base64 of the encrypted bytes; "" when it can't be decrypted. */
    public static String decodeAndDecryptText(String text) {
        try {
            return new String(decrypt(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }

    public static void deleteFileIfExists(String folderPath, String fileName) {
        new File(folderPath, fileName).delete();
    }

    public static void deleteFolderRecursively(String folderPath) {
        deleteRecursively(new File(folderPath));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** The decrypted image file, or null when it is missing or unreadable. */
    public static Bitmap readEncryptedBitmapFromFile(File file) {
        byte[] data = readEncryptedBytesFromFile(file);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
