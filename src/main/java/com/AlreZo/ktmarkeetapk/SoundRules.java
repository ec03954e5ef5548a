/*
 * Validates the metadata of a notification sound and derives notification-channel ids from its id.
 * isValid checks every field together: the id, the extension, the exact server path built from
 * them, and the byte size. channelId builds a variant channel name from the first 12 id
 * characters, and isVariantOf recognises the base name or any such variant. hex turns a digest
 * into lowercase hex, the form isValidId expects.
 */
package com.AlreZo.ktmarkeetapk;

import java.util.Locale;

/** Rules for notification sounds: a lowercase 64-hex id, one allowed audio extension, and the path
 * /api/app/sounds/<id>.<ext>. The id also gives the notification-channel suffix:
 * appBase -> appBase_s<hash12>. */
public final class SoundRules {
    /**
     * 1024 × 1024 = 1048576 bytes, used as an inclusive upper bound by isValid.
     */
    public static final long MAX_BYTES = 1024L * 1024L;
    public static final String PATH_PREFIX = "/api/app/sounds/";

    private SoundRules() { }

    public static boolean isValidId(String soundId) {
        return soundId != null && soundId.matches("[0-9a-f]{64}");
    }

    public static boolean isValidType(String soundType) {
        return "mp3".equals(soundType) || "ogg".equals(soundType)
                || "wav".equals(soundType) || "m4a".equals(soundType);
    }

    public static String path(String soundId, String soundType) {
        return PATH_PREFIX + soundId + "." + soundType;
    }

    /**
     * soundPath must equal the rebuilt path exactly. Example: type "ogg" requires
     * "/api/app/sounds/<id>.ogg". A size of 0 is rejected, 1048576 is accepted and 1048577 is
     * rejected.
     */
    public static boolean isValid(String soundId, String soundType, String soundPath, long byteSize) {
        return isValidId(soundId)
                && isValidType(soundType)
                && path(soundId, soundType).equals(soundPath)
                && byteSize > 0L
                && byteSize <= MAX_BYTES;
    }

    public static String channelId(String appBase, String soundId) {
        // A null id or one shorter than 12 characters falls back to the base channel. The id is
        // not otherwise validated here.
        if (soundId == null || soundId.length() < 12) return appBase;
        return appBase + "_s" + soundId.substring(0, 12);
    }

    /** True for appBase itself and for appBase_s followed by 12 lowercase hex digits. */
    public static boolean isVariantOf(String channelId, String appBase) {
        if (channelId == null || appBase == null) return false;
        if (channelId.equals(appBase)) return true;
        final String prefix = appBase + "_s";
        if (!channelId.startsWith(prefix)) return false;
        final String suffix = channelId.substring(prefix.length());
        // Example with base "alerts": "alerts_s0123456789ab" gives true, while
        // "alerts_s0123456789AB" gives false because uppercase hex is rejected.
        return suffix.matches("[0-9a-f]{12}");
    }

    public static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder(digest.length << 1);
        // Locale.ROOT keeps the digits ASCII regardless of the device locale.
        for (byte b : digest) {
            // b & 0xff maps signed bytes to 0..255, so each byte prints as exactly two digits, for
            // example -1 as "ff". A 32-byte digest therefore gives the 64 characters that
            // isValidId requires.
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
