/*
 * Wraps each site endpoint as a blocking static method that builds RequestParams and sends them
 * through post, with the account token where one is needed. post copies the answer's status into a
 * target object, and a reader fills the requested data only when the answer reports success. List
 * methods return null unless the server both answered and reported success, so callers can tell a
 * failed call (null) from an empty list. readAccount, readDevice and readCodes turn JSON objects
 * into model fields and are shared by several calls.
 */
package com.tallazo.security.api;

import com.tallazo.security.model.Account;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.IntentDeviceParser;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.network.RequestParams;
import com.tallazo.security.network.ResponseCallback;
import com.tallazo.security.session.AppLinks;
import com.tallazo.security.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calls of the site's API. Every call blocks (run it off the main thread), is a POST to
 * AppConfig.baseUrl + the endpoint name, and returns true when the server answered; the answer's
 * statusCode, errorCode, success and message, and the data asked for, are written into the
 * object passed in.
 */
public class ApiClient {
    /** Reads the data of a successful answer. */
    private interface AnswerReader {
        /**
         * Runs only when the answer's success flag is true; otherwise the data part of the answer
         * is never read.
         */
        void read(JSONObject json) throws JSONException;
    }

    /**
     * Endpoint names are appended to AppConfig.baseUrl as they are. A null token is used by calls
     * that run before there is a session.
     */
    private static boolean post(String endpoint, RequestParams params, String token,
                                HttpClient.ApiResponse target, final AnswerReader reader) {
        // The answer is read into a result of this request's own and written into the target
        // only once the request has ended, so that another request on the same target never
        // blanks or changes it while its caller reads it.
        HttpClient.ApiResponse result = new HttpClient.ApiResponse();
        // readResult fills the status fields from the JSON, and the reader runs inside the
        // callback before sendRequest returns, which is why the lists built by readers are
        // complete by the time the caller checks them.
        boolean answered = HttpClient.sendRequest(AppConfig.baseUrl + endpoint, params, token,
                new ResponseCallback<HttpClient.ApiResponse>(result) {
                    @Override
                    public void onResponse(Object data) throws JSONException {
                        JSONObject json = (JSONObject) data;
                        response.readResult(json);
                        if (response.success && reader != null) {
                            reader.read(json);
                        }
                    }
                });
        // Only the four status fields are copied; readers write their data straight into their own
        // objects, such as account.token in login. The copy happens even without an answer, so the
        // target never keeps the status of an earlier call.
        target.statusCode = result.statusCode;
        target.errorCode = result.errorCode;
        target.success = result.success;
        target.message = result.message;
        return answered;
    }

    // Account

    /**
     * Logs in with the user id in account and the encrypted password. On success the account
     * holds its token, profile, permissions and settings.
     */
    public static boolean login(final Account account, String encryptedPw) {
        RequestParams params = new RequestParams();
        params.put("user_id", account.userId);
        params.put("password", encryptedPw);
        params.put("push_token", SessionManager.getFcmToken());
        // No token is sent here; the token from the answer is stored in account before readAccount
        // fills the rest.
        return post("Login", params, null, account, json -> {
            account.token = json.getString("token");
            readAccount(account, json.getJSONObject("account"));
            SessionManager.setRegisteredDevice(json.optBoolean("registered_device", false));
            // A JSON null is mapped to Java null explicitly, rather than relying on optString, and
            // a missing key also gives null.
            AppLinks.manualUrl = json.isNull("manual_url") ? null : json.optString("manual_url", null);
            AppLinks.signUpCallNumber = json.isNull("sign_up_call_number") ? null
                    : json.optString("sign_up_call_number", null);
        });
    }

    public static boolean logout(Account account) {
        return post("Logout", new RequestParams(), account.token, account, null);
    }

    /**
     * Checks that the account's token is still valid. On failure message says why.
     */
    public static boolean validateToken(Account account) {
        return post("ValidateToken", new RequestParams(), account.token, account, null);
    }

    /**
     * Checks the account's password (encrypted with Account.encrypt).
     */
    public static boolean verifyPassword(Account account, String encryptedPw) {
        RequestParams params = new RequestParams();
        params.put("password", encryptedPw);
        return post("VerifyPassword", params, account.token, account, null);
    }

    /**
     * Creates an account with the user id, name, phone and e-mail of newAccount.
     */
    public static boolean signUp(Account newAccount, String encryptedPw) {
        RequestParams params = new RequestParams();
        params.put("user_id", newAccount.userId);
        params.put("password", encryptedPw);
        params.put("user_name", newAccount.userName);
        params.put("phone", newAccount.phone);
        params.put("email", newAccount.email);
        return post("SignUp", params, null, newAccount, null);
    }

    /**
     * Asks the site to grant access to a newly signed-up account.
     */
    public static boolean requestAccess(Account account) {
        return post("RequestAccess", new RequestParams(), account.token, account, null);
    }

    /**
     * Loads the account's profile, permissions and settings again.
     */
    public static boolean fetchSettings(final Account account) {
        return post("GetSettings", new RequestParams(), account.token, account,
                json -> readAccount(account, json.getJSONObject("account")));
    }

    /**
     * Changes the account's password (both encrypted with Account.encrypt).
     */
    public static boolean changePassword(Account account, String encryptedPw, String encryptedNewPw) {
        RequestParams params = new RequestParams();
        params.put("password", encryptedPw);
        params.put("new_password", encryptedNewPw);
        return post("ChangePassword", params, account.token, account, null);
    }

    /**
     * Updates the user name, phone and e-mail stored in account.
     */
    public static boolean updateMemberInfo(Account account) {
        RequestParams params = new RequestParams();
        params.put("user_name", account.userName);
        params.put("phone", account.phone);
        params.put("email", account.email);
        return post("UpdateMemberInfo", params, account.token, account, null);
    }

    public static boolean updateEventTime(Account account, int prevTime, int postTime) {
        RequestParams params = new RequestParams();
        params.put("event_prev_time", prevTime);
        params.put("event_post_time", postTime);
        return post("UpdateEventTime", params, account.token, account, null);
    }

    public static boolean updateDispatchMessage(Account account, String message) {
        RequestParams params = new RequestParams();
        params.put("dispatch_message", message);
        return post("UpdateDispatchMessage", params, account.token, account, null);
    }

    /**
     * Sends the app log to the site.
     *
     * @return true when the site stored it
     */
    public static boolean uploadLog(String text) {
        RequestParams params = new RequestParams();
        params.put("log", text);
        HttpClient.ApiResponse result = new HttpClient.ApiResponse();
        // Uses a fresh ApiResponse as the target, so uploading never changes the session account's
        // status. The method returns true only if there was an answer and it reported success; an
        // answer with success false gives false.
        return post("UploadLog", params, SessionManager.getAccount().token, result, null)
                && result.success;
    }

    // Sub-accounts

    /**
     * @return The sub-accounts of an admin account, or null when the call failed (see account)
     */
    public static List<Account> requestSubAccounts(Account account) {
        final List<Account> list = new ArrayList<>();
        boolean answered = post("GetSubAccounts", new RequestParams(), account.token, account, json -> {
            JSONArray array = json.getJSONArray("sub_accounts");
            for (int i = 0; i < array.length(); i++) {
                Account sub = new Account();
                readAccount(sub, array.getJSONObject(i));
                JSONArray granted = array.getJSONObject(i).optJSONArray("devices");
                // Every sub-account gets a non-null device list, empty when the answer has no
                // "devices" array.
                sub.devices = new ArrayList<>();
                for (int j = 0; granted != null && j < granted.length(); j++) {
                    Device device = new Device();
                    readDevice(device, granted.getJSONObject(j));
                    sub.devices.add(device);
                }
                list.add(sub);
            }
        });
        return (answered && account.success) ? list : null;
    }

    /**
     * Sets the permission codes of a sub-account on one device of the admin account.
     */
    public static boolean updateSubAccountPermissions(Account account, String subUserId, String deviceId,
                                                      List<String> codes) {
        RequestParams params = new RequestParams();
        params.put("sub_user_id", subUserId);
        params.put("device_id", deviceId);
        // Codes are joined with commas, e.g. ["a", "b"] becomes "a,b", and an empty list becomes
        // an empty string.
        params.put("permissions", String.join(",", codes));
        return post("UpdateSubAccountPermissions", params, account.token, account, null);
    }

    // Devices

    /**
     * Renames a device of the account (what the site lets its owner change).
     */
    public static boolean updateDeviceName(Account account, String deviceId, String name) {
        RequestParams params = new RequestParams();
        params.put("device_id", deviceId);
        params.put("name", name);
        return post("UpdateDeviceName", params, account.token, account, null);
    }

    /**
     * @return The account's devices, or null when the call failed (see account)
     */
    public static List<Device> requestDeviceList(Account account) {
        final List<Device> list = new ArrayList<>();
        boolean answered = post("GetDeviceList", new RequestParams(), account.token, account, json -> {
            JSONArray array = json.getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                Device device = new Device();
                readDevice(device, array.getJSONObject(i));
                list.add(device);
            }
        });
        return (answered && account.success) ? list : null;
    }

    /**
     * Fetches the connection info of a device; the result goes into account, the address into
     * the session's device with that id.
     */
    public static boolean requestDeviceInfo(Account account, String deviceId) {
        RequestParams params = new RequestParams();
        params.put("device_id", deviceId);
        return post("GetDeviceInfo", params, account.token, account, json -> {
            // The device is looked up in the session by id; if the session has none, the answer is
            // read but nothing is stored, and the call still returns whether there was an answer.
            Device device = SessionManager.findDevice(deviceId);
            if (device != null) {
                readDevice(device, json.getJSONObject("device"));
            }
        });
    }

    /**
     * Fetches the security state and support flags of a device into it.
     */
    public static boolean requestDeviceStatus(Account account, final Device device) {
        RequestParams params = new RequestParams();
        params.put("device_id", device.deviceId);
        // The device is the target here, not the account, so the answer's status lands in the
        // device and the account's status is left as it was.
        return post("GetDeviceStatus", params, account.token, device,
                json -> readDevice(device, json.getJSONObject("device")));
    }

    /**
     * Logs in to a device's access control; the result and the device's access state go into it.
     */
    public static boolean loginDevice(Account account, final Device device) {
        RequestParams params = new RequestParams();
        params.put("device_id", device.deviceId);
        return post("LoginDevice", params, account.token, device,
                json -> device.accessState = json.getInt("access_state"));
    }

    /**
     * Asks the site to dispatch a guard to the device's site, with a message.
     */
    public static boolean requestDispatch(Account account, Device device, String message) {
        RequestParams params = new RequestParams();
        params.put("device_id", device.deviceId);
        params.put("message", message);
        return post("RequestDispatch", params, account.token, account, null);
    }

    // Events

    /**
     * @return The events of a device, newest first; null when the call failed (see account)
     */
    public static List<IntentDeviceParser> requestEventList(Account account, Device device) {
        final List<IntentDeviceParser> list = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("device_id", device.deviceId);
        boolean answered = post("GetEventList", params, account.token, account, json -> {
            JSONArray array = json.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                IntentDeviceParser entry = new IntentDeviceParser();
                // Events without their own device_id or device_name fall back to the requested
                // device's id and name.
                entry.deviceId = event.optString("device_id", device.deviceId);
                entry.deviceName = event.optString("device_name", device.name);
                // A JSON null channel becomes Java null instead of being read with optString.
                entry.channel = event.isNull("channel") ? null : event.optString("channel", null);
                entry.eventCode = event.optString("event_code", null);
                entry.eventTime = event.optString("event_time", null);
                entry.eventParam = event.optString("event_param", null);
                entry.title = event.optString("title", null);
                entry.body = event.optString("body", null);
                list.add(entry);
            }
        });
        return (answered && account.success) ? list : null;
    }

    // Notices

    /**
     * @return The notices, newest first, each as {title, date, body}; null when the call failed
     */
    public static List<String[]> requestNotices(Account account) {
        final List<String[]> list = new ArrayList<>();
        boolean answered = post("GetNotices", new RequestParams(), account.token, account, json -> {
            JSONArray array = json.getJSONArray("notices");
            for (int i = 0; i < array.length(); i++) {
                JSONObject notice = array.getJSONObject(i);
                list.add(new String[] {
                        notice.optString("title"), notice.optString("date"), notice.optString("body")
                });
            }
        });
        return (answered && account.success) ? list : null;
    }

    // Readers

    private static void readAccount(Account account, JSONObject json) throws JSONException {
        // userId keeps its current value when the key is missing, while the other strings become
        // null, so fields missing from the answer are cleared.
        account.userId = json.optString("user_id", account.userId);
        account.userName = json.optString("user_name", null);
        account.phone = json.optString("phone", null);
        account.email = json.optString("email", null);
        account.securityArea = json.optString("security_area", null);
        account.dispatchMessage = json.optString("dispatch_message", null);
        // Missing times become 0 and missing flags become false.
        account.eventPrevTime = json.optInt("event_prev_time", 0);
        account.eventPostTime = json.optInt("event_post_time", 0);
        account.subAccount = json.optBoolean("sub_account", false);
        account.approved = json.optBoolean("approved", false);
        account.setAdmin(json.optBoolean("admin", false));
        // The permission set is replaced as a whole; a missing array gives an empty set.
        account.setPermissions(readCodes(json.optJSONArray("permissions")));
    }

    private static void readDevice(Device device, JSONObject json) throws JSONException {
        // Unlike readAccount, most device fields keep their current value when their key is
        // missing, so a partial answer such as GetDeviceStatus only updates what it carries.
        device.deviceId = json.optString("device_id", device.deviceId);
        device.name = json.optString("name", device.name);
        // The address fields are read as a group only when "address" is present; then a missing
        // port, local address or host name resets to 0 or null.
        if (json.has("address")) {
            device.remoteAddress = json.isNull("address") ? null : json.getString("address");
            device.setAddress(device.remoteAddress);
            device.port = json.optInt("port", 0);
            device.localAddress = json.optString("local_address", null);
            device.localPort = json.optInt("local_port", 0);
            device.hostName = json.optString("host_name", null);
        }
        device.needsConnectInfo = json.optBoolean("need_connect_info", device.needsConnectInfo);
        device.serviceType = json.optInt("service_type", device.serviceType);
        device.supported = json.optBoolean("supported", device.supported);
        device.disabled = json.optBoolean("disabled", device.disabled);
        device.securityState = json.optInt("security_state", device.securityState);
        device.accessState = json.optInt("access_state", device.accessState);
        device.dispatchSupported = json.optBoolean("dispatch", device.dispatchSupported);
        device.accessControlSupported = json.optBoolean("access_control", device.accessControlSupported);
        device.liveOnly = json.optBoolean("live_only", device.liveOnly);
        device.channelCount = json.optInt("channel_count", device.channelCount);
        // Codes are only added through grantPermission; codes missing from the answer are not
        // removed here.
        JSONArray codes = json.optJSONArray("permissions");
        if (codes != null) {
            for (String code : readCodes(codes)) {
                device.grantPermission(code);
            }
        }
    }

    /**
     * Duplicate codes collapse into one entry, and a null array gives an empty set.
     */
    private static Set<String> readCodes(JSONArray array) throws JSONException {
        Set<String> codes = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                codes.add(array.getString(i));
            }
        }
        return codes;
    }
}
