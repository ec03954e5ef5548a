/*
 * The device's session with the shop, kept in SharedPreferences across restarts: the token that
 * AppApi sends as Bearer, the user it belongs to, a per-install id, the poll cursor and a sign-in
 * started in the browser tab that waits for its return. NotifyService's thread and NotifyWorker
 * both poll, so every step that checks the token and then writes runs under one lock.
 */
package com.AlreZo.ktmarkeetapk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Сессия устройства: токен, пользователь, курсор опроса и ожидающий вход через вкладку. */
final class DeviceSession {
    private static final String PREFS = "kt_session";
    private static final String TOKEN = "token";
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String USER_ROLE = "user_role";
    private static final String INSTALL_ID = "install_id";
    private static final String CURSOR = "cursor";
    private static final String SIGN_IN_VERIFIER = "sign_in_verifier";
    private static final String SIGN_IN_ORIGIN = "sign_in_origin";
    private static final String SIGN_IN_RETURN = "sign_in_return";
    /** Shared by every instance, since they all read and write the same preferences. */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    DeviceSession(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String token() {
        return prefs.getString(TOKEN, null);
    }

    boolean hasToken() {
        return token() != null;
    }

    /** 0 when no user is bound. */
    long userId() {
        return prefs.getLong(USER_ID, 0);
    }

    /** Made once and kept for the life of the install, across sign-outs. */
    String installId() {
        synchronized (LOCK) {
            String id = prefs.getString(INSTALL_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(INSTALL_ID, id).apply();
            }
            return id;
        }
    }

    /** A new token starts with an empty cursor, so its first poll only sets the cursor. */
    void save(String token, long userId, String name, String role) {
        synchronized (LOCK) {
            prefs.edit().putString(TOKEN, token).putLong(USER_ID, userId)
                    .putString(USER_NAME, name).putString(USER_ROLE, role)
                    .remove(CURSOR).apply();
        }
    }

    /** Forgets the account; the install id and a pending sign-in stay. */
    void clear() {
        synchronized (LOCK) {
            prefs.edit().remove(TOKEN).remove(USER_ID).remove(USER_NAME).remove(USER_ROLE)
                    .remove(CURSOR).apply();
        }
    }

    /** Clears only while token is still the stored one; a newer token is left alone. */
    boolean clearIfCurrent(String token) {
        synchronized (LOCK) {
            if (token == null || !token.equals(token())) return false;
            clear();
            return true;
        }
    }

    /** "" until the first poll has stored one. */
    String cursor() {
        return prefs.getString(CURSOR, "");
    }

    /**
     * Stores the cursor and runs onApplied while expectedToken is still the stored token, and
     * returns true. A poll made with a token that has since gone changes nothing; polling then
     * goes on only if another token is stored.
     */
    boolean applyPoll(String expectedToken, String cursor, Runnable onApplied) {
        synchronized (LOCK) {
            String current = token();
            if (current == null || !current.equals(expectedToken)) return current != null;
            prefs.edit().putString(CURSOR, cursor == null ? "" : cursor).apply();
            onApplied.run();
            return true;
        }
    }

    void setPendingSignIn(String verifier, String origin, String returnPath) {
        synchronized (LOCK) {
            prefs.edit().putString(SIGN_IN_VERIFIER, verifier).putString(SIGN_IN_ORIGIN, origin)
                    .putString(SIGN_IN_RETURN, returnPath).apply();
        }
    }

    boolean hasPendingSignIn() {
        return prefs.getString(SIGN_IN_VERIFIER, null) != null;
    }

    /** {verifier, origin, returnPath}, or null; a taken sign-in is removed. */
    String[] takePendingSignIn() {
        synchronized (LOCK) {
            String verifier = prefs.getString(SIGN_IN_VERIFIER, null);
            if (verifier == null) return null;
            String[] pending = {verifier, prefs.getString(SIGN_IN_ORIGIN, "https://shop.example"),
                    prefs.getString(SIGN_IN_RETURN, "/")};
            prefs.edit().remove(SIGN_IN_VERIFIER).remove(SIGN_IN_ORIGIN).remove(SIGN_IN_RETURN)
                    .apply();
            return pending;
        }
    }
}
