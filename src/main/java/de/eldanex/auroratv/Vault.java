/*
 * Stores named text files in the app's files directory, encrypted with an AES-GCM key that lives
 * in the Android keystore under one fixed alias and is created on first use. write encrypts and
 * saves the IV length, the IV and the ciphertext through AtomicFile, and read reverses those
 * steps. Playlists use a separate chunked format through ChunkStore, written to a temporary file
 * and renamed into place, with a fallback to an older single-blob file. Methods lock on the
 * instance, while the static KEY_LOCK serialises key creation and file work across every Vault
 * instance.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private static final Object KEY_LOCK = new Object();
    private final Context context;

    Vault(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized void remove(String name) throws IOException {
        // The name must be one path segment of letters, digits, underscore, dot or hyphen, so
        // separators are rejected before the disk is touched.
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException(AppText.text("ui.invalid_storage_name"));
        synchronized (KEY_LOCK) {
            // AtomicFile.delete removes the backup copy as well as the file itself.
            new AtomicFile(new File(context.getFilesDir(), name)).delete();
        }
    }

    /**
     * The returned reader owns the open FileInputStream, so the caller must close it. The method
     * returns null when there is no v2 file and the legacy file is missing or decrypts to empty
     * text.
     */
    synchronized Reader openPlaylistReader() throws Exception {
        File encrypted = new File(context.getFilesDir(), "playlist-v2.enc");
        if (encrypted.exists()) {
            FileInputStream input = new FileInputStream(encrypted);
            try {
                return ChunkStore.open(input, key());
            } catch (Exception e) {
                // Without a returned reader nothing else would close the file.
                input.close();
                throw e;
            }
        }
        // Legacy fallback: read returns "" when neither the file nor its backup exists, which ends
        // in null below.
        String legacyText = read("playlist.enc");
        return legacyText.isEmpty() ? null : new StringReader(legacyText);
    }

    /**
     * The temporary file is never the live copy, so a failed write leaves the previous playlist
     * untouched.
     */
    synchronized void writePlaylist(ChunkStore.Content content) throws Exception {
        File encrypted = new File(context.getFilesDir(), "playlist-v2.enc");
        File temporary = new File(context.getFilesDir(), "playlist-v2.tmp");
        // KEY_LOCK, not only this instance, keeps another Vault off the shared temporary file.
        synchronized (KEY_LOCK) {
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    ChunkStore.write(output, key(), content);
                }
                // renameTo reports failure through its return value instead of throwing, so the
                // check turns it into an exception.
                if (!temporary.renameTo(encrypted)) {
                    throw new IOException(AppText.text("ui.saving_failed"));
                }
            } finally {
                // Runs after an exception or a failed rename. After a successful rename the
                // temporary file is gone, so nothing is deleted.
                if (temporary.exists()) {
                    temporary.delete();
                }
            }
        }
    }

    synchronized Playlist.Result readPlaylist() throws Exception {
        File encrypted = new File(context.getFilesDir(), "playlist-v2.enc");
        if (encrypted.exists()) {
            // Resources close in reverse order: the ChunkStore reader first, then the file stream.
            try (FileInputStream input = new FileInputStream(encrypted);
                    Reader reader = ChunkStore.open(input, key())) {
                return Playlist.parse(reader, "", null);
            }
        }
        String legacyText = read("playlist.enc");
        return legacyText.isEmpty() ? null : Playlist.parse(legacyText, "");
    }

    /**
     * Loading the keystore with null initialises it without a password. The key is generated only
     * when the alias is absent, so every later call returns the same key and old files stay
     * readable.
     */
    private SecretKey key() throws Exception {
        synchronized (KEY_LOCK) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias("aurora.config")) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(
                        "aurora.config", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .build());
                generator.generateKey();
            }
            return (SecretKey) store.getKey("aurora.config", null);
        }
    }

    synchronized void write(String name, String text) throws Exception {
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException(AppText.text("ui.invalid_storage_name"));
        // Encryption happens before KEY_LOCK is taken, and key() takes that lock briefly on its
        // own.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher chooses the IV when it is initialised for encryption. getIV below returns it
        // so that read can supply the same IV again.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), name));
        synchronized (KEY_LOCK) {
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                // Layout: IV length, IV, ciphertext.
                DataOutputStream stream = new DataOutputStream(output);
                byte[] iv = cipher.getIV();
                stream.writeInt(iv.length);
                stream.write(iv);
                stream.write(encrypted);
                stream.flush();
                // finishWrite commits the new file. failWrite discards the partial output and
                // keeps the previous version.
                file.finishWrite(output);
            } catch (Exception e) {
                if (output != null) file.failWrite(output);
                throw e;
            }
        }
    }

    synchronized String read(String name) throws Exception {
        synchronized (KEY_LOCK) {
        if (!name.matches("[a-zA-Z0-9_.-]+")) throw new IOException(AppText.text("ui.invalid_storage_name"));
        File primary = new File(context.getFilesDir(), name);
        // Returns "" only when both the file and its AtomicFile backup are missing. openRead
        // restores from the backup when it is present.
        if (!primary.exists() && !new File(primary.getPath() + ".bak").exists()) return "";
        try (DataInputStream stream = new DataInputStream(new AtomicFile(primary).openRead())) {
            int size = stream.readInt();
            // The IV length must be 12 bytes, the GCM nonce size. Any other prefix is treated as a
            // damaged file.
            if (size != 12) throw new IOException(AppText.text("ui.invalid_storage"));
            byte[] iv = new byte[size];
            stream.readFully(iv);
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = stream.read(chunk)) != -1) encrypted.write(chunk, 0, count);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match encryption. doFinal throws if the data or tag has
            // been altered, so read never returns tampered text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted.toByteArray()), StandardCharsets.UTF_8);
        }
        }
    }
}
