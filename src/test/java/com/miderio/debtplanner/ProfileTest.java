/*
 * Robolectric tests of the profile tab of the main activity, run against the local backend that
 * setUp starts. Each test gets a fresh account from SignInTest.signUp and a session with first
 * login switched off, and the queue of started intents is emptied so each click helper reads only
 * the intent its own click produced. One test edits the profile through the server and waits for
 * the reply; the other checks what each profile item opens, stores or shows, ending with logout.
 */
package com.miderio.debtplanner;

import static com.miderio.debtplanner.SignInTest.signUp;
import static com.miderio.debtplanner.SignInTest.waitFor;
import static com.miderio.debtplanner.SignInTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.miderio.debtplanner.utilities.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Application app;
    private UserSessionManager session;
    /**
     * Unique per test, because signUp builds the address from System.nanoTime.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        backend.Backend.start();
        app = RuntimeEnvironment.getApplication();
        email = signUp("secret1");
        session = new UserSessionManager(app);
        session.setFirstLogin(false);
        // signUp leaves the AccessCheckActivity intent queued; without clearing it, the first
        // click() would return that intent instead of its own.
        shadowOf(app).clearNextStartedActivities();
    }

    private MainFragmentActivity openProfile() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The profile item is looked up inside the bottom navigation; idling runs the posted
        // fragment change before the caller reads views.
        a.findViewById(R.id.bottom_navigation).findViewById(R.id.profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Intent click(MainFragmentActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the oldest queued intent, or null when the click starts no activity, as for the
        // Unlock Pro item, whose result is ignored.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void profileUpdateGoesThroughTheServer() throws Exception {
        MainFragmentActivity a = openProfile();
        a.findViewById(R.id.btnEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Bob");
        dialog.findViewById(R.id.buttonSave).performClick();
        // Waits up to 10 seconds for the server's reply, polling the main looper.
        waitForToast("Profile updated successfully");
        assertEquals("Bob", session.getName());
        assertEquals("Bob", ((TextView) a.findViewById(R.id.tvName)).getText().toString());

        // the reply still lands when the profile screen has been left meanwhile
        a.findViewById(R.id.btnEdit).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Carl");
        dialog.findViewById(R.id.buttonSave).performClick();
        // Switching to another tab leaves the profile before the reply arrives, so the check below
        // reads the session, not the screen.
        a.findViewById(R.id.bottom_navigation).findViewById(R.id.hidden).performClick();
        waitFor(() -> "Carl".equals(session.getName()));
    }

    @Test
    public void profileItems() {
        MainFragmentActivity a = openProfile();
        assertEquals(email, ((TextView) a.findViewById(R.id.tvEmail)).getText().toString());
        // "555" is the mobile number that signUp types.
        assertEquals("555", ((TextView) a.findViewById(R.id.tvPhone)).getText().toString());

        a.findViewById(R.id.swSnowball1).performClick();
        assertTrue(DebtPlanner.getSnowballState(app));
        // The click both stores the snowball flag and opens a dialog explaining it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the snowball explanation

        assertEquals(AboutActivity.class.getName(), click(a, R.id.txtAbout).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), click(a, R.id.txtHelp).getComponent().getClassName());
        assertEquals(Intent.ACTION_CHOOSER, click(a, R.id.txtShare).getAction());
        // no store app here, so the store's web page
        assertEquals("https://play.google.com/store/apps/details?id=com.miderio.debtplanner", click(a, R.id.txtRate).getDataString());
        assertTrue(click(a, R.id.txtOtherAps).getDataString().contains("developer?id="));
        assertTrue(click(a, R.id.txtPrivacy).getDataString().contains("terms"));
        click(a, R.id.txtUnlockPro);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertTrue(title.getText().toString().startsWith("Unlock Pro Features"));

        Intent logout = click(a, R.id.txtLogout);
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        // Masking isolates the clear-top bit, so other flags set on the intent don't affect the
        // comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertFalse(session.isLogin());
        // A profile opened after logout shows a login button instead of the account.
        assertEquals(LoginActivity.class.getName(), click(openProfile(), R.id.btnLoginProfile).getComponent().getClassName());
    }
}
