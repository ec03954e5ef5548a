/*
 * Keeps the app-private sounds directory in step with the sounds listed in AppConfig, and exposes
 * verified files to the system as content URIs. sync downloads missing or wrong-sized files,
 * checks each one's size and SHA-256 against the config, and writes it through a .part file. It
 * then deletes unlisted files and calls Notifier.createChannels. sync is synchronized, so two runs
 * never interleave their writes and deletions. ready and uri resolve files in the same directory
 * through fileName.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local cache of the server's alert sounds.
 */
public final class NotificationSounds {

    /** App-private directory holding downloaded sounds. */
    static final String DIR = "sounds";

    /** Packages that may play a notification's sound; each gets a read grant on the
     *  FileProvider URI. */
    private static final String[] PLAYERS = {"com.android.systemui", "android"};

    private NotificationSounds() {
    }

    /**
     * Downloads any configured sound that is missing or the wrong size, verifies its size
     * and hash, writes it atomically, and removes files no longer referenced.
     *
     * A sound that fails any check is skipped.
     */
    public static synchronized void sync(Context context, AppConfig config) {
        Context app = context.getApplicationContext();
        File dir = new File(app.getFilesDir(), DIR);
        // If the directory cannot be created, nothing is downloaded or deleted, and channels are
        // not rebuilt.
        if (!dir.isDirectory() && !dir.mkdirs()) return;

        Set<String> keep = new HashSet<>();
        AppApi api = new AppApi(app);
        for (Map.Entry<String, AppConfig.Sound> e : config.sounds.entrySet()) {
            AppConfig.Sound sound = e.getValue();
            File file = new File(dir, sound.fileName());
            // Names go into keep before any check, so a listed sound's file survives the cleanup
            // pass even when its download fails this time.
            keep.add(file.getName());
            // A present file with the expected length counts as intact; its hash is not checked
            // again.
            if (file.isFile() && file.length() == sound.bytes) continue;
            try {
                // The download is capped at SoundRules.MAX_BYTES (1 MiB), the largest valid size.
                byte[] bytes = api.download(sound.url, SoundRules.MAX_BYTES);
                // The id must equal the hex SHA-256 of the bytes; on any mismatch the sound is
                // skipped and an existing file is left untouched.
                if (bytes.length != sound.bytes || !sound.id.equals(sha256(bytes))) continue;
                File part = new File(dir, file.getName() + ".part");
                // Writing to a .part file and syncing the descriptor before the rename means a
                // partly written file never appears under the real name.
                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(bytes);
                    out.getFD().sync();
                }
                // If the rename fails, the part file is deleted and any older file keeps its
                // place.
                if (!part.renameTo(file)) part.delete();
            } catch (IOException ignored) {
            }
        }
        // Removes every name not in keep, including leftover .part files and sounds dropped from
        // the config.
        File[] existing = dir.listFiles();
        if (existing != null) {
            for (File stale : existing) {
                if (!keep.contains(stale.getName())) stale.delete();
            }
        }
        // Channels are created only after the files on disk are settled.
        Notifier.createChannels(app);
    }

    /**
     * The sound for this key, but only if it is intact on disk.
     */
    static AppConfig.Sound ready(Context context, String key) {
        // Returns null when the key is unknown, when the file is missing, or when its length
        // differs from the configured size.
        AppConfig.Sound sound = AppConfig.get(context).sounds.get(key);
        if (sound == null) return null;
        File file = new File(new File(context.getFilesDir(), DIR), sound.fileName());
        if (!file.isFile() || file.length() != sound.bytes) return null;
        return sound;
    }

    static Uri uri(Context context, AppConfig.Sound sound) {
        File file = new File(new File(context.getFilesDir(), DIR), sound.fileName());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        // The system plays the sound, not us, so each known player gets read access.
        for (String player : PLAYERS) {
            // A failed grant for one package is ignored, so the remaining packages still get read
            // access.
            try {
                context.grantUriPermission(player, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
        return uri;
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            // NoSuchAlgorithmException is wrapped in IOException, so sync's single catch skips the
            // sound.
            return SoundRules.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
