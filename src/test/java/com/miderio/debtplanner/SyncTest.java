/*
 * Runs the app's cloud sync end to end under Robolectric against the local HTTPS server. setUp
 * clears shared state and signs up a user. The test then uploads from the debts screen, syncs and
 * restores through the first-login dialog, and finally tries a restore without writable storage.
 * Ledger account counts in the local database show which copy of the database is in use.
 */
package com.miderio.debtplanner;

import static com.miderio.debtplanner.SignInTest.signUp;
import static com.miderio.debtplanner.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.utilities.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public class SyncTest {
    private Application app;
    private UserSessionManager session;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Returns at once when the server already runs in this JVM, so each test may call it.
        backend.Backend.start();
        // On a device Retrofit hands callbacks to the main thread; it picks that platform from
        // java.vm.name, so this sandbox (its own, through the Config) starts it as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Passing true runs the class's static initializer now, while the property reads Dalvik;
        // this must happen before the app first uses Retrofit.
        Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        System.setProperty("java.vm.name", vm);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signUp("secret1");
        session = new UserSessionManager(app);
    }

    private MainFragmentActivity start() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Runs tasks posted to the main thread, such as Retrofit callbacks, so startup work
        // finishes before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void addAccount(String name) {
        new DebtDataSource(app).addNewLedgerAccount(name, "Checking", 10);
    }

    /** A first sign-in on a device finds the server copy and shows the sync dialog. */
    private Dialog syncDialog() throws Exception {
        session.setFirstLogin(true);
        start();
        // The server's answer comes back asynchronously; requiring the agree checkbox skips any
        // other dialog, such as the restart dialog shown after a restore.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_agree) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void uploadThenRestoreTheDatabase() throws Exception {
        // the debts screen uploads the database of a signed-in user
        addAccount("A");
        // Keeps the first-login dialog out of this start, so the upload comes from opening the
        // debts tab.
        session.setFirstLogin(false);
        start().findViewById(R.id.bottom_navigation).findViewById(R.id.action_debt).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream()
                .anyMatch(log -> log.msg.startsWith("sentFileToServerRespose_success:")));

        // Added after the upload, so the server copy holds only A while the device holds A and B.
        addAccount("B");
        Dialog dialog = syncDialog();
        dialog.findViewById(R.id.btnSync).performClick();
        // With the box unchecked the button answers with this toast; the box is ticked before the
        // second press.
        assertEquals("Please read and agree to above information!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) dialog.findViewById(R.id.checkbox_agree)).setChecked(true);
        dialog.findViewById(R.id.btnSync).performClick();
        // The app clears the first-login flag once sync is done; the server copy now holds A and
        // B.
        waitFor(() -> !session.isFirstLogin());

        addAccount("C");
        // A, B and C are local; the server still has A and B, which the restore below must bring
        // back as 2.
        assertEquals(3, new DebtDataSource(app).getLedgerAccountCount());
        dialog = syncDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_agree)).setChecked(true);
        dialog.findViewById(R.id.btnRestore).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonRestart) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, new DebtDataSource(app).getLedgerAccountCount());

        // without writable storage the download is not kept and nothing is restored
        addAccount("D");
        // Points external storage at a directory that is never created, so the downloaded file
        // cannot be written there.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "no-storage").toPath());
        dialog = syncDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_agree)).setChecked(true);
        dialog.findViewById(R.id.btnRestore).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("MainFragmentActivity").stream()
                .anyMatch(log -> log.msg.equals("file download was a success? false")));
        // A, B and D stay: the local database is unchanged because nothing was restored.
        assertEquals(3, new DebtDataSource(app).getLedgerAccountCount());
    }
}
