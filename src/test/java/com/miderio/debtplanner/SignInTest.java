/*
 * Robolectric tests of account access against the local backend that setUp starts: sign-up,
 * sign-in, password reset, skipping sign-in and the passcode gate. Server replies arrive
 * asynchronously, so tests poll for toasts with waitFor, which idles the main looper between
 * checks. signUp, waitFor and waitForToast are static and package-visible because ProfileTest
 * builds its accounts and waits with them.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.miderio.debtplanner.utilities.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Application app;

    @Before
    public void setUp() {
        TestState.reset();
        backend.Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds, idling the main looper each round so replies posted to the
        // main thread are handled; on timeout the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so the wait ends only while the wanted text is the
        // most recent.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String nextStarted() {
        // Pops the next started intent and returns its target class name.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** Signs up a new account through the sign-up screen; returns its e-mail. */
    static String signUp(String password) throws Exception {
        // nanoTime makes each address unique, so repeated sign-ups against the same backend don't
        // clash.
        String email = "user" + System.nanoTime() + "@mail.example";
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.input_name, "Ann");
        type(a, R.id.input_email, email);
        type(a, R.id.input_mobile, "555");
        type(a, R.id.input_password, password);
        a.findViewById(R.id.btn_signup).performClick();
        // The first click, without the policy box ticked, is refused with a toast before any
        // request.
        assertEquals("Please agree to our privacy policy !", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.checkbox_policy)).setChecked(true);
        a.findViewById(R.id.btn_signup).performClick();
        waitForToast("Registration successful");
        return email;
    }

    @Test
    public void signUpStoresTheSession() throws Exception {
        String email = signUp("secret1");
        UserSessionManager session = new UserSessionManager(app);
        // A fresh sign-up is both logged in and marked as a first login.
        assertTrue(session.isLogin() && session.isFirstLogin());
        assertEquals(email, session.getEmail());
        assertFalse(session.getUserToken().isEmpty());
        assertEquals(AccessCheckActivity.class.getName(), nextStarted());

        // the same address again is refused with the server's message
        app.getSharedPreferences("Session", 0).edit().clear().commit();
        SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(again, R.id.input_email, email);
        type(again, R.id.input_password, "secret2");
        ((CheckBox) again.findViewById(R.id.checkbox_policy)).setChecked(true);
        again.findViewById(R.id.btn_signup).performClick();
        waitForToast("An account with this email already exists");
        assertFalse(new UserSessionManager(app).isLogin());
    }

    @Test
    public void signIn() throws Exception {
        String email = signUp("secret1");
        app.getSharedPreferences("Session", 0).edit().clear().commit();
        // Drops the intent queued by signUp so nextStarted() reads only this login's result.
        shadowOf(app).clearNextStartedActivities();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.input_email, email);
        type(a, R.id.input_password, "short");
        a.findViewById(R.id.btn_signup).performClick();
        // Five characters are rejected on the device, so the toast is checked at once without
        // waiting.
        assertEquals("Password should be at least 6 characters.", ShadowToast.getTextOfLatestToast());

        type(a, R.id.input_password, "wrong12");
        a.findViewById(R.id.btn_signup).performClick();
        waitForToast("Invalid email or password, Try again.");
        assertFalse(new UserSessionManager(app).isLogin());

        type(a, R.id.input_password, "secret1");
        a.findViewById(R.id.btn_signup).performClick();
        waitForToast("Login successful");
        UserSessionManager session = new UserSessionManager(app);
        assertTrue(session.isLogin());
        // The name comes from the account signUp created.
        assertEquals("Ann", session.getName());
        assertEquals(AccessCheckActivity.class.getName(), nextStarted());
    }

    @Test
    public void forgotPassword() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.link_forgotPass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnEmail).performClick();
        assertEquals("You did not enter a Email", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.input_email)).setText("nobody@mail.example");
        dialog.findViewById(R.id.btnEmail).performClick();
        // The dialog closes as soon as the request is sent, before the server answers.
        assertFalse(dialog.isShowing());
        waitForToast("No account found with this email address");
    }

    @Test
    public void skipSignIn() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.link_Skip).performClick();
        assertEquals(AccessCheckActivity.class.getName(), nextStarted());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passcodeGate() {
        AccessCheckActivity open = Robolectric.buildActivity(AccessCheckActivity.class).setup().get();
        // Without a passcode set, the gate forwards straight to the main activity and finishes.
        assertEquals(MainFragmentActivity.class.getName(), nextStarted());
        assertTrue(open.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("EnablePasscode", true).putString("passcode", "1234").commit();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The lock menu item sends the user back through the passcode gate.
        shadowOf(main).clickMenuItem(R.id.lock);
        assertEquals(AccessCheckActivity.class.getName(), nextStarted());
        AccessCheckActivity a = Robolectric.buildActivity(AccessCheckActivity.class).setup().get();
        // Typing alone triggers the check, with no button; a wrong code shows a toast and keeps
        // the gate open.
        type(a, R.id.etPasscode, "1111");
        assertEquals("Wrong passcode, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        type(a, R.id.etPasscode, "1234");
        // The right code opens the main activity and finishes the gate.
        assertEquals(MainFragmentActivity.class.getName(), nextStarted());
        assertTrue(a.isFinishing());
    }
}
