/*
 * Holds the logged-in user's profile, session token and permission codes, and stores or loads the
 * user id and token in the default preferences. hasPermission and setPermissions work on a private
 * set that is replaced wholesale. encrypt turns a password into its SHA-256 hex digest.
 */
package com.tallazo.security.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallazo.security.network.HttpClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The logged-in user. The inherited result fields hold the answer of the last API call made
 * with it.
 */
public class Account extends HttpClient.ApiResponse {
    public String userId = null;
    public String userName = null;
    public String phone = null;
    public String email = null;
    /** Session token; null or empty when logged out. */
    public String token = null;
    /** Name of the account's security area. */
    public String securityArea = null;
    /** Message sent along with a dispatch request. */
    public String dispatchMessage = null;
    /** Seconds of an event clip before the event. */
    public int eventPrevTime = 0;
    /** Seconds of an event clip after the event. */
    public int eventPostTime = 0;
    /** true for a sub-account, whose permissions are given per device. */
    public boolean subAccount = false;
    /** true when the account's access has been granted (false right after sign-up). */
    public boolean approved = false;
    /** Devices of a sub-account with its permission codes on each, as its admin sees them. */
    public List<Device> devices = null;
    /**
     * Kept private and changed only through setAdmin and setPermissions.
     */
    private boolean admin = false;
    private final Set<String> permissions = new HashSet<>();

    public Account() {
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * @param code "100" vigilance, "200" security and live, "300" event log
     */
    public boolean hasPermission(String code) {
        return permissions.contains(code);
    }

    public void setPermissions(Set<String> codes) {
        // Replaces rather than merges: codes from an earlier setPermissions call are dropped. A
        // null set throws from addAll.
        permissions.clear();
        permissions.addAll(codes);
    }

    /**
     * Stores the user id and token so that the next start can offer them.
     */
    public void saveTo(Context context) {
        // Only the user id and token are persisted; apply writes them asynchronously.
        PrefsHelper.getPreferences(context).edit()
                .putString("userId", userId)
                .putString("token", token)
                .apply();
    }

    /**
     * @return An account holding the stored user id and token
     */
    public static Account loadFrom(Context context) {
        SharedPreferences prefs = PrefsHelper.getPreferences(context);
        Account account = new Account();
        // Missing keys come back as null, so on a first start both fields are null.
        account.userId = prefs.getString("userId", null);
        account.token = prefs.getString("token", null);
        return account;
    }

    /**
     * Passwords leave the app only in this form: SHA-256 of the UTF-8 text, lower-case hex.
     */
    public static String encrypt(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns each byte into 0 to 255, so every byte becomes exactly two digits
                // (byte -1 gives "ff") and the 32-byte hash 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
