/*
 * Stand-in for the site's API server, which cannot be reached here. A small HTTP server
 * (com.sun.net.httpserver) on 127.0.0.1 that answers every request ApiClient sends, with real
 * in-memory state seeded from seed.json beside this file: accounts with salted password hashes,
 * tokens, sub-accounts with per-device permission codes, devices, events, notices and settings.
 * Each device is a DVR of the DVR stand-in (Dra2JniLib), installed at start with the seed's
 * channel count and security state; the device's security_state is the one its DVR holds.
 *
 * Requests are form-encoded POSTs to /<Endpoint>; the session token comes in the X-Auth-Token
 * header. Every answer is a JSON object with "result" (0 = success) and "result_message".
 * Result codes: 1001 wrong ID or password, 1002 ID in use, 1003 missing or bad parameter,
 * 1004 not allowed, 1005 not found, 1009 logged in elsewhere, 1103 invalid session.
 *
 * Start it with StubServer.start() (returns the port) and point AppConfig.baseUrl at
 * StubServer.baseUrl().
 */
package com.tallazo.security.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallazo.security.dra.Dra2JniLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int OK = 0;
    public static final int WRONG_LOGIN = 1001;
    public static final int ID_IN_USE = 1002;
    public static final int BAD_PARAMETER = 1003;
    public static final int NOT_ALLOWED = 1004;
    public static final int NOT_FOUND = 1005;
    public static final int DUPLICATE_LOGIN = 1009;
    public static final int INVALID_SESSION = 1103;

    private static final String[] ALL_DEVICE_CODES = {"100", "200", "201", "202", "300"};

    private static StubServer running = null;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    // State
    private final JSONObject settings;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final JSONArray events;
    private final JSONArray notices;
    /** Token -> user id of the sessions. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Tokens replaced by a newer login of the same user. */
    private final Map<String, String> replacedTokens = new HashMap<>();
    private final JSONArray dispatchRequests = new JSONArray();
    private final JSONArray accessRequests = new JSONArray();
    private final JSONArray uploadedLogs = new JSONArray();
    /** Endpoint -> milliseconds that its answers are held back. */
    private final Map<String, Long> holds = new ConcurrentHashMap<>();

    /** An answer with a result code other than 0. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Start and stop

    /**
     * Starts the server with the seed data of seed.json on a free port of 127.0.0.1.
     *
     * @return The port
     */
    public static synchronized int start() throws IOException {
        return start("seed.json");
    }

    /**
     * @param seedResource Name of the seed file, a resource beside this class
     * @return The port
     */
    public static synchronized int start(String seedResource) throws IOException {
        stop();
        running = new StubServer(readSeed(seedResource));
        return getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static synchronized int getPort() {
        return running == null ? -1 : running.server.getAddress().getPort();
    }

    /**
     * @return The address to give AppConfig.baseUrl, ending with "/"
     */
    public static String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Holds every answer of the endpoint back for the given milliseconds from now on, as a slow
     * site would (0 = answers at once again).
     */
    public static synchronized void holdAnswers(String endpoint, long millis) {
        if (running != null) {
            running.holds.put(endpoint, millis);
        }
    }

    /**
     * @return The text of the last log that UploadLog received, or null
     */
    public static synchronized String lastUploadedLog() {
        JSONArray logs = running == null ? null : running.uploadedLogs;
        return (logs == null || logs.length() == 0) ? null
                : logs.optJSONObject(logs.length() - 1).optString("log", null);
    }

    private static JSONObject readSeed(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Seed not found: " + name);
        }
        try {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad seed " + name, e);
        }
    }

    private StubServer(JSONObject seed) throws IOException {
        try {
            settings = seed.getJSONObject("settings");
            JSONArray list = seed.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject account = list.getJSONObject(i);
                accounts.put(account.getString("user_id"), account);
            }
            list = seed.getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                JSONObject device = list.getJSONObject(i);
                devices.put(device.getString("device_id"), device);
                // The site's DVRs (the DVR stand-in), in the seed's security state.
                Dra2JniLib.installDvr(device.optString("address"), device.optInt("port"),
                        device.optInt("channel_count", Dra2JniLib.CHANNEL_COUNT),
                        device.optInt("security_state", 1));
            }
            events = seed.getJSONArray("events");
            notices = seed.getJSONArray("notices");
        } catch (JSONException e) {
            throw new IOException("Bad seed", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = result(BAD_PARAMETER, "POST only");
            } else {
                Map<String, String> params = parseForm(
                        new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
                try {
                    Thread.sleep(holds.getOrDefault(endpoint, 0L));
                } catch (InterruptedException ignored) {
                }
                synchronized (this) {
                    answer = answer(endpoint, params, token);
                }
                if (answer == null) {
                    status = 404;
                    answer = result(NOT_FOUND, "Unknown endpoint " + endpoint);
                }
            }
        } catch (JSONException e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * @return The answer, or null for an unknown endpoint
     */
    private JSONObject answer(String endpoint, Map<String, String> params, String token)
            throws JSONException {
        try {
            switch (endpoint) {
                case "Login":
                    return login(params);
                case "SignUp":
                    return signUp(params);
                case "GetValidConnection":
                    return validConnection(params);
                case "Logout":
                    authorize(token);
                    tokens.remove(token);
                    return result(OK, "Logged out");
                case "ValidateToken":
                    authorize(token);
                    return result(OK, "Session is valid");
                case "VerifyPassword":
                    checkPassword(authorize(token), require(params, "password"));
                    return result(OK, "Password verified");
                case "ChangePassword":
                    return changePassword(authorize(token), params);
                case "RequestAccess":
                    return requestAccess(authorize(token));
                case "GetSettings":
                    return result(OK, null).put("account", accountJson(authorize(token)));
                case "UpdateMemberInfo":
                    return updateMemberInfo(authorize(token), params);
                case "UpdateEventTime":
                    return updateEventTime(authorize(token), params);
                case "UpdateDispatchMessage":
                    authorize(token).put("dispatch_message", require(params, "dispatch_message"));
                    return result(OK, "Dispatch message saved");
                case "UploadLog":
                    uploadedLogs.put(new JSONObject()
                            .put("user_id", tokens.get(token))
                            .put("log", require(params, "log")));
                    return result(OK, "Log received");
                case "GetSubAccounts":
                    return subAccounts(authorize(token));
                case "UpdateSubAccountPermissions":
                    return updateSubAccountPermissions(authorize(token), params);
                case "UpdateDeviceName":
                    return updateDeviceName(authorize(token), params);
                case "GetDeviceList":
                    return deviceList(authorize(token));
                case "GetDeviceInfo":
                    return deviceInfo(authorize(token), params);
                case "GetDeviceStatus":
                    return deviceStatus(authorize(token), params);
                case "LoginDevice":
                    return loginDevice(authorize(token), params);
                case "RequestDispatch":
                    return requestDispatch(authorize(token), params);
                case "GetEventList":
                    return eventList(authorize(token), params);
                case "GetNotices":
                    authorize(token);
                    return result(OK, null).put("notices", sortedBy(notices, "date"));
                default:
                    return null;
            }
        } catch (Refusal refusal) {
            return result(refusal.code, refusal.getMessage());
        }
    }

    // Accounts

    private JSONObject login(Map<String, String> params) throws JSONException, Refusal {
        String userId = require(params, "user_id");
        JSONObject account = accounts.get(userId);
        if (account == null) {
            throw new Refusal(WRONG_LOGIN, "Incorrect ID or password.");
        }
        checkPassword(account, require(params, "password"));

        // One session per user: an older token now answers "logged in elsewhere".
        for (Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(userId)) {
                replacedTokens.put(entry.getKey(), userId);
                it.remove();
            }
        }
        String token = newToken();
        tokens.put(token, userId);
        if (params.get("push_token") != null) {
            account.put("push_token", params.get("push_token"));
        }
        return result(OK, "Welcome, " + account.optString("user_name"))
                .put("token", token)
                .put("account", accountJson(account))
                .put("registered_device", account.optBoolean("registered_device", false))
                .put("manual_url", settings.opt("manual_url"))
                .put("sign_up_call_number", settings.opt("sign_up_call_number"));
    }

    private JSONObject signUp(Map<String, String> params) throws JSONException, Refusal {
        String userId = require(params, "user_id");
        String password = require(params, "password");
        String userName = require(params, "user_name");
        if (accounts.containsKey(userId)) {
            throw new Refusal(ID_IN_USE, "The ID " + userId + " is already in use.");
        }
        String salt = newSalt();
        JSONObject account = new JSONObject()
                .put("user_id", userId)
                .put("salt", salt)
                .put("password_hash", sha256(salt + password))
                .put("user_name", userName)
                .put("phone", params.get("phone"))
                .put("email", params.get("email"))
                .put("admin", true)
                .put("sub_account", false)
                .put("approved", false)
                .put("registered_device", false)
                .put("permissions", new JSONArray())
                .put("security_area", "")
                .put("dispatch_message", "")
                .put("event_prev_time", 10)
                .put("event_post_time", 10);
        accounts.put(userId, account);
        return result(OK, "Signed up");
    }

    private JSONObject validConnection(Map<String, String> params) throws JSONException, Refusal {
        if (!settings.optString("connect_token").equals(require(params, "connect_token"))) {
            throw new Refusal(INVALID_SESSION, "Invalid connect token");
        }
        return result(OK, "Connection is valid");
    }

    private JSONObject changePassword(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        checkPassword(account, require(params, "password"));
        String salt = newSalt();
        account.put("salt", salt);
        account.put("password_hash", sha256(salt + require(params, "new_password")));
        return result(OK, "Password changed");
    }

    private JSONObject requestAccess(JSONObject account) throws JSONException {
        accessRequests.put(new JSONObject().put("user_id", account.getString("user_id")));
        return result(OK, "Your access request has been sent. Please wait for approval.");
    }

    private JSONObject updateMemberInfo(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        account.put("user_name", require(params, "user_name"));
        account.put("phone", params.get("phone"));
        account.put("email", params.get("email"));
        return result(OK, "Member information saved");
    }

    private JSONObject updateEventTime(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        requireAdmin(account);
        int prev = requireInt(params, "event_prev_time", 0, 120);
        int post = requireInt(params, "event_post_time", 0, 120);
        account.put("event_prev_time", prev);
        account.put("event_post_time", post);
        return result(OK, "Event time saved");
    }

    private JSONObject subAccounts(JSONObject account) throws JSONException, Refusal {
        requireAdmin(account);
        JSONArray list = new JSONArray();
        for (JSONObject other : accounts.values()) {
            if (account.getString("user_id").equals(other.optString("parent", null))) {
                JSONArray granted = new JSONArray();
                for (JSONObject device : devices.values()) {
                    String[] codes = deviceCodes(other, device);
                    if (codes != null) {
                        granted.put(deviceJson(device, codes));
                    }
                }
                list.put(accountJson(other).put("devices", sortedBy(granted, "device_id")));
            }
        }
        return result(OK, null).put("sub_accounts", sortedBy(list, "user_id"));
    }

    /**
     * Sets the permission codes of a sub-account of the admin on one of the admin's devices.
     */
    private JSONObject updateSubAccountPermissions(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        requireAdmin(account);
        JSONObject sub = accounts.get(require(params, "sub_user_id"));
        JSONObject device = devices.get(require(params, "device_id"));
        if (sub == null || device == null || !account.getString("user_id").equals(sub.optString("parent"))
                || !account.getString("user_id").equals(device.optString("owner"))) {
            throw new Refusal(NOT_FOUND, "Sub-account or device not found.");
        }
        JSONArray codes = new JSONArray();
        String text = params.get("permissions");
        for (String code : (text == null || text.isEmpty()) ? new String[0] : text.split(",")) {
            if (!contains(ALL_DEVICE_CODES, code)) {
                throw new Refusal(BAD_PARAMETER, "Unknown permission code " + code);
            }
            codes.put(code);
        }
        if (sub.optJSONObject("device_permissions") == null) {
            sub.put("device_permissions", new JSONObject());
        }
        sub.getJSONObject("device_permissions").put(device.getString("device_id"), codes);
        return result(OK, "Permissions saved");
    }

    // Devices

    /**
     * What a manager may change about a device: its name. Only the device's owner may.
     */
    private JSONObject updateDeviceName(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = devices.get(require(params, "device_id"));
        if (device == null || !account.getString("user_id").equals(device.optString("owner"))) {
            throw new Refusal(NOT_ALLOWED, "Only the device's owner may change it.");
        }
        device.put("name", require(params, "name"));
        return result(OK, "Device saved");
    }

    private JSONObject deviceList(JSONObject account) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.values()) {
            String[] codes = deviceCodes(account, device);
            if (codes != null) {
                JSONObject entry = deviceJson(device, codes);
                // Devices served through the site get their address with GetDeviceInfo.
                if (device.optBoolean("need_connect_info")) {
                    entry.remove("address");
                }
                list.put(entry);
            }
        }
        return result(OK, null).put("devices", sortedBy(list, "device_id"));
    }

    private JSONObject deviceInfo(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = accessibleDevice(account, params);
        return result(OK, null).put("device", deviceJson(device, deviceCodes(account, device)));
    }

    private JSONObject deviceStatus(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = accessibleDevice(account, params);
        JSONObject status = deviceJson(device, deviceCodes(account, device));
        status.remove("address");
        return result(OK, null).put("device", status);
    }

    private JSONObject loginDevice(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = accessibleDevice(account, params);
        if (!device.optBoolean("access_control")) {
            throw new Refusal(NOT_ALLOWED, "The device has no access control.");
        }
        return result(OK, null).put("access_state", device.optInt("access_state"));
    }

    private JSONObject requestDispatch(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = accessibleDevice(account, params);
        if (!device.optBoolean("dispatch")) {
            throw new Refusal(NOT_ALLOWED, "Dispatch is not offered for this device.");
        }
        dispatchRequests.put(new JSONObject()
                .put("user_id", account.getString("user_id"))
                .put("device_id", device.getString("device_id"))
                .put("message", params.get("message")));
        return result(OK, "Dispatch requested");
    }

    private JSONObject eventList(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = accessibleDevice(account, params);
        String[] codes = deviceCodes(account, device);
        if (!contains(codes, "300")) {
            throw new Refusal(NOT_ALLOWED, "No permission for the event log of this device.");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (device.getString("device_id").equals(event.optString("device_id"))) {
                list.put(new JSONObject(event.toString()).put("device_name", device.optString("name")));
            }
        }
        return result(OK, null).put("events", sortedBy(list, "event_time"));
    }

    /**
     * @return The permission codes of the account on the device, or null when it has no access
     */
    private String[] deviceCodes(JSONObject account, JSONObject device) throws JSONException {
        if (account.optBoolean("sub_account")) {
            JSONObject granted = account.optJSONObject("device_permissions");
            String owner = device.optString("owner");
            if (granted == null || !owner.equals(account.optString("parent"))
                    || !granted.has(device.getString("device_id"))) {
                return null;
            }
            JSONArray codes = granted.getJSONArray(device.getString("device_id"));
            String[] result = new String[codes.length()];
            for (int i = 0; i < codes.length(); i++) {
                result[i] = codes.getString(i);
            }
            return result;
        }
        if (!account.getString("user_id").equals(device.optString("owner"))) {
            return null;
        }
        return ALL_DEVICE_CODES;
    }

    private JSONObject accessibleDevice(JSONObject account, Map<String, String> params)
            throws JSONException, Refusal {
        JSONObject device = devices.get(require(params, "device_id"));
        if (device == null || deviceCodes(account, device) == null) {
            throw new Refusal(NOT_FOUND, "Device not found.");
        }
        return device;
    }

    private static JSONObject deviceJson(JSONObject device, String[] codes) throws JSONException {
        JSONObject json = new JSONObject(device.toString());
        json.remove("owner");
        json.put("permissions", new JSONArray(java.util.Arrays.asList(codes)));
        // The site knows the security state that its DVR reports.
        json.put("security_state", Dra2JniLib.getDvrSecurityState(device.optString("address"),
                device.optInt("port")));
        return json;
    }

    private static JSONObject accountJson(JSONObject account) throws JSONException {
        JSONObject json = new JSONObject(account.toString());
        json.remove("salt");
        json.remove("password_hash");
        json.remove("device_permissions");
        json.remove("push_token");
        return json;
    }

    // Helpers

    /**
     * @return The account of a valid session token
     */
    private JSONObject authorize(String token) throws Refusal {
        String userId = (token == null) ? null : tokens.get(token);
        if (userId == null) {
            if (token != null && replacedTokens.containsKey(token)) {
                throw new Refusal(DUPLICATE_LOGIN, "This ID has logged in on another phone.");
            }
            throw new Refusal(INVALID_SESSION, "Your session has expired. Please log in again.");
        }
        return accounts.get(userId);
    }

    private static void requireAdmin(JSONObject account) throws Refusal {
        if (!account.optBoolean("admin")) {
            throw new Refusal(NOT_ALLOWED, "Only the site manager may do this.");
        }
    }

    private static void checkPassword(JSONObject account, String clientHash) throws Refusal {
        String expected = account.optString("password_hash");
        if (!expected.equals(sha256(account.optString("salt") + clientHash))) {
            throw new Refusal(WRONG_LOGIN, "Incorrect ID or password.");
        }
    }

    private static String require(Map<String, String> params, String key) throws Refusal {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(BAD_PARAMETER, "Missing " + key);
        }
        return value;
    }

    private static int requireInt(Map<String, String> params, String key, int min, int max)
            throws Refusal {
        try {
            int value = Integer.parseInt(require(params, key));
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Refusal(BAD_PARAMETER, key + " must be " + min + " to " + max);
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("result", code).put("result_message",
                message == null ? (code == OK ? "OK" : "Error") : message);
    }

    /**
     * @return A copy of the array sorted by a text field: descending for dates and times
     *         (newest first), ascending otherwise
     */
    private static JSONArray sortedBy(JSONArray array, final String key) throws JSONException {
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        final boolean newestFirst = key.contains("date") || key.contains("time");
        items.sort((a, b) -> {
            int order = a.optString(key).compareTo(b.optString(key));
            return newestFirst ? -order : order;
        });
        return new JSONArray(items);
    }

    private static boolean contains(String[] codes, String code) {
        for (String c : codes) {
            if (c.equals(code)) {
                return true;
            }
        }
        return false;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private String newSalt() {
        byte[] bytes = new byte[4];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        if (body.isEmpty()) {
            return params;
        }
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toByteArray();
    }
}
