/*
 * Robolectric tests that drive the login, sign-up, access request, release and logout screens
 * against StubServer. They check the session, the activities started, and the toasts and dialogs
 * each screen leaves behind. Each test starts a fresh server in setUp, and tearDown closes it and
 * turns debug mode off. Results arrive later, so checks wait with TestApp.waitUntil or idle the
 * main looper before asserting. Dialogs are matched to their screen by unwrapping their context,
 * since several screens may have shown dialogs in one test.
 */
package com.tallazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tallazo.security.activity.Login;
import com.tallazo.security.activity.Main;
import com.tallazo.security.activity.Privacy;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.activity.RequestRegister;
import com.tallazo.security.activity.SignUp;
import com.tallazo.security.api.ApiClient;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.model.Account;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.server.StubServer;
import com.tallazo.security.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.hcncctv.security.R;

/** Accounts and session against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.close();
        // A test that switches debug mode on would otherwise leave it on for the tests after it.
        DebugConfig.debugMode = false;
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static Context activityOf(Context context) {
        // A dialog's context may wrap its activity in several ContextWrapper layers; this peels
        // them until an Activity or a non-wrapper remains.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The latest message dialog (not the progress) showing over the activity, or null. */
    private static AlertDialog messageOver(Activity owner) {
        // Scans from the newest shown dialog backwards so the latest match wins; ProgressDialog is
        // an AlertDialog too, hence the explicit exclusion.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && dialog.isShowing() && activityOf(dialog.getContext()) == owner) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits for a message dialog over the activity and returns it. */
    private static AlertDialog waitForMessage(Activity owner) {
        TestApp.waitUntil(() -> messageOver(owner) != null);
        // Looks the dialog up again after the wait, since the condition only tells that one
        // exists.
        return messageOver(owner);
    }

    private static String messageOf(AlertDialog dialog) {
        // A null message becomes the text "null", so a missing message fails the equality checks
        // instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Lets Main's deferred token check start and finish. */
    private static void runTokenCheck() {
        // Advances the main looper clock by 200 ms so the delayed check gets posted, then runs
        // TestApp.idle to let its work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestApp.idle();
    }

    private static Intent startedBy(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        TestApp.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void logInFillsTheSessionAndOpensMain() {
        Intent next = TestApp.logIn(TestApp.openLogin(), "guard", "guard1234");

        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Account account = SessionManager.getAccount();
        assertEquals("guard", account.userId);
        assertTrue(account.token != null && !account.token.isEmpty());
        // The guard account is expected to be a sub-account holding two devices, with permission
        // "100" on one and not the other.
        assertTrue(SessionManager.isSubAccount());
        assertEquals(2, SessionManager.getDeviceList().size());
        assertTrue(SessionManager.findDevice("DVR-0002").hasPermission("100"));
        assertFalse(SessionManager.findDevice("DVR-0001").hasPermission("100"));
        // Main started with the returned intent must stay open on a filled session.
        Main main = TestApp.start(next);
        assertFalse(main.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndNoServer() {
        Login login = TestApp.openLogin();
        type(login, R.id.id_input, "admin");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(text(R.string.input_id_and_password), ShadowToast.getTextOfLatestToast());
        type(login, R.id.id_input, "");
        type(login, R.id.pw_input, "admin1234");
        // Clearing the toast record keeps the second check from passing on the first toast.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(text(R.string.input_id_and_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.id_input, "admin");
        type(login, R.id.pw_input, "wrong");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Incorrect ID or password.", messageOf(waitForMessage(login)));
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the server stopped, the failure shows as a toast instead of a dialog, and still no
        // activity starts.
        StubServer.stop();
        ShadowToast.reset();
        type(login, R.id.pw_input, "admin1234");
        login.findViewById(R.id.login_btn).performClick();
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text(R.string.network_error_occur), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpThroughPrivacyThenLogIn() {
        Login login = TestApp.openLogin();
        login.findViewById(R.id.sign_up_link).performClick();
        // Login starts Privacy for a result; the intent is kept to feed that result back later.
        Intent toPrivacy = shadowOf(login).getNextStartedActivityForResult().intent;
        Privacy privacy = TestApp.open(Privacy.class, toPrivacy).get();
        assertFalse(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        ((CheckBox) privacy.findViewById(R.id.agree_checkbox)).setChecked(true);
        assertTrue(privacy.findViewById(R.id.sign_up_btn).isEnabled());
        privacy.findViewById(R.id.sign_up_btn).performClick();
        Intent toSignUp = shadowOf(privacy).getNextStartedActivityForResult().intent;
        assertEquals(SignUp.class.getName(), toSignUp.getComponent().getClassName());

        SignUp signUp = TestApp.open(SignUp.class, toSignUp).get();
        type(signUp, R.id.id_input, "admin");
        type(signUp, R.id.pw_input, "secret99");
        type(signUp, R.id.pw_confirm_input, "secret9");
        type(signUp, R.id.name_input, "Day Guard");
        signUp.findViewById(R.id.ok_btn).performClick();
        // A confirmation one character short is refused with a toast before any ID dialog shows.
        assertEquals(text(R.string.pw_not_match), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.pw_confirm_input, "secret99");
        signUp.findViewById(R.id.ok_btn).performClick();
        // The existing ID is refused with a dialog while the screen stays open.
        assertEquals("The ID admin is already in use.", messageOf(waitForMessage(signUp)));
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.id_input, "dayguard");
        signUp.findViewById(R.id.ok_btn).performClick();
        TestApp.waitUntil(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Results are delivered by hand, innermost first: SignUp's result finishes Privacy, and
        // Privacy's result fills Login's ID field with the new ID.
        shadowOf(privacy).receiveResult(toSignUp, Activity.RESULT_OK, null);
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        shadowOf(login).receiveResult(toPrivacy, Activity.RESULT_OK, null);
        assertEquals("dayguard",
                ((EditText) login.findViewById(R.id.id_input)).getText().toString());

        // Drains the started-activity queue so the next lookup sees only what the login starts.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // Privacy and SignUp, already taken above
        }
        Intent next = TestApp.logIn(login, "dayguard", "secret99");
        // A freshly signed-up account lands on RequestRegister rather than Main.
        assertEquals(RequestRegister.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void requestAccessThenBackLogsOut() {
        RequestRegister screen = TestApp.start(TestApp.logIn(TestApp.openLogin(), "newbie", "newbie1234"));
        // Kept before leaving so its old token can be tried against the server afterwards.
        Account account = SessionManager.getAccount();
        screen.findViewById(R.id.request_btn).performClick();
        assertEquals("Your access request has been sent. Please wait for approval.",
                messageOf(waitForMessage(screen)));

        // Back from the request screen logs out: Login starts, the screen finishes and the server
        // refuses the old token.
        screen.onBackPressed();
        assertEquals(Login.class.getName(), startedBy(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        ApiClient.validateToken(account);
        assertEquals(StubServer.INVALID_SESSION, account.errorCode);
    }

    @Test
    public void releasePasswordRightWrongEmpty() {
        TestApp.logIn(TestApp.openLogin(), "admin", "admin1234");
        ReleaseSecure release = TestApp.open(ReleaseSecure.class, null).get();
        // The ID field is filled in from the session.
        assertEquals("admin", ((EditText) release.findViewById(R.id.id_input)).getText().toString());

        // An empty password is refused with a toast before any dialog shows.
        release.findViewById(R.id.ok_btn).performClick();
        assertEquals(text(R.string.no_pw), ShadowToast.getTextOfLatestToast());

        type(release, R.id.pw_input, "admin12345");
        release.findViewById(R.id.ok_btn).performClick();
        assertEquals("Incorrect ID or password.", messageOf(waitForMessage(release)));
        assertFalse(release.isFinishing());

        type(release, R.id.pw_input, "admin1234");
        release.findViewById(R.id.ok_btn).performClick();
        TestApp.waitUntil(release::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(release).getResultCode());
    }

    @Test
    public void tokenCheckInMain() {
        Main first = TestApp.logInAndOpen("admin", "admin1234");
        runTokenCheck();
        assertNull(messageOver(first));

        // The same ID logs in on another phone; this phone's Main then gets its token refused.
        Account other = new Account();
        other.userId = "admin";
        ApiClient.login(other, Account.encrypt("admin1234"));
        // A new Main instance runs the check again; the first one was checked before the second
        // login and showed nothing.
        Main main = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        runTokenCheck();
        assertEquals("This ID has logged in on another phone.", messageOf(waitForMessage(main)));
        // The screen stays open under the message.
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedSessionLeadsBackToLogin() throws Exception {
        // Session expired (the server forgot the token) and duplicate login, through DialogUtils.
        for (boolean duplicate : new boolean[] {false, true}) {
            // Each pass begins with a fresh server and a fresh login.
            TestApp.startServer();
            TestApp.logIn(TestApp.openLogin(), "admin", "admin1234");
            ReleaseSecure release = TestApp.open(ReleaseSecure.class, null).get();
            if (duplicate) {
                Account other = new Account();
                other.userId = "admin";
                ApiClient.login(other, Account.encrypt("admin1234"));
            } else {
                TestApp.startServer();
            }
            type(release, R.id.pw_input, "admin1234");
            release.findViewById(R.id.ok_btn).performClick();
            AlertDialog dialog = waitForMessage(release);
            assertEquals(text(duplicate ? R.string.dialog_duplicate_login : R.string.dialog_session_expired),
                    messageOf(dialog));
            // Confirming the dialog leads to Login; idling lets the click's work run before the
            // check.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            assertEquals(Login.class.getName(), startedBy(release).getComponent().getClassName());
            assertTrue(release.isFinishing());
        }

        // A screen started without a session goes to Login (finishing in onCreate, it is not started).
        SessionManager.setAccount(new Account());
        // Only create() runs, because the activity finishes there; startedBy still finds the Login
        // intent it queued.
        Main main = Robolectric.buildActivity(Main.class).create().get();
        assertEquals(Login.class.getName(), startedBy(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromSettings() {
        Main main = TestApp.logInAndOpen("admin", "admin1234");
        Account account = SessionManager.getAccount();
        // Menu, then settings, then logout, idling between clicks so each panel is shown before
        // its button is clicked.
        main.findViewById(R.id.menu_btn).performClick();
        TestApp.idle();
        main.findViewById(R.id.env_setting_menu).performClick();
        TestApp.idle();
        main.findViewById(R.id.logout_btn).performClick();

        assertEquals(Login.class.getName(), startedBy(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout clears the session token and the saved userId, and the server stops accepting the
        // old token.
        assertNull(SessionManager.getAccount().token);
        assertNull(PrefsHelper.getPreferences(main).getString("userId", null));
        ApiClient.validateToken(account);
        assertEquals(StubServer.INVALID_SESSION, account.errorCode);
    }

    @Test
    public void debugApiCommandAsksTheServer() {
        Main main = TestApp.logInAndOpen("admin", "admin1234");
        // Debug mode must be on before the long press on the logo opens the command dialog.
        DebugConfig.debugMode = true;
        main.findViewById(R.id.logo_img).performLongClick();
        AlertDialog dialog = waitForMessage(main);
        // The dialog's custom view is the command input.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("api");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test passes once the side menu's log reports a valid connection; it has no assertion
        // of its own.
        TestApp.waitUntil(() -> ShadowLog.getLogsForTag("3R_SideMenu").stream()
                .anyMatch(log -> log.msg.contains("Connection is valid")));
    }
}
