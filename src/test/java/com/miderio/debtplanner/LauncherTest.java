/*
 * Finds the launcher activity from the manifest with a MAIN/LAUNCHER intent limited to this
 * package, builds it with Robolectric, and checks where it leads. With no saved session it shows
 * the sign-in screen with email and password fields. With a saved login it starts
 * AccessCheckActivity and finishes itself. setUp resets state and starts backend.Backend before
 * each test, and print() writes the visible text of the first screen to standard output.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miderio.debtplanner.utilities.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * Starts the app as a launcher would and prints what its first screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        TestState.reset();
        backend.Backend.start();
    }

    private Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        // setPackage limits the query to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher entry is expected; none or several fail here.
        assertEquals(1, found.size());
        // asSubclass throws if the manifest names a class that is not an Activity.
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(launcherActivity()).setup().get();
        assertTrue(activity instanceof LoginActivity);
        assertNotNull(activity.findViewById(R.id.input_email));
        assertNotNull(activity.findViewById(R.id.input_password));
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView());
    }

    @Test
    public void savedSessionSkipsToAccessCheck() throws Exception {
        // The login flag is saved before the activity is built, so the launcher sees it during
        // setup.
        new UserSessionManager(RuntimeEnvironment.getApplication()).setIsLogin(true);
        Activity activity = Robolectric.buildActivity(launcherActivity()).setup().get();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccessCheckActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is expected to finish, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field is printed as its hint in brackets.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        // Only containers recurse, visiting children in index order, so the output follows layout
        // order depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
