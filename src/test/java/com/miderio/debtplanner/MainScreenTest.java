/*
 * Starts MainFragmentActivity and checks its navigation. Each bottom tab attaches a fragment under
 * a known tag, and the drawer's About entry starts AboutActivity. The "start" preference picks the
 * first screen, and a recreated activity keeps the screen it had. The showcase walkthrough moves
 * on when tapped and does not show a seen step again. Screens are identified by fragment tag
 * through frag(). Every step is followed by idle(), so fragments and overlays posted after resume
 * are in place before assertions.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted so that screens which write to external storage can do so.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static MainFragmentActivity start() {
        // setup() runs create, start and resume, and the idle lets posted work settle.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        return activity;
    }

    private static Fragment frag(MainFragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void bottomNavigationAndDrawerOpenTheirScreens() {
        MainFragmentActivity activity = start();
        assertNotNull(frag(activity, "frag_dashboard"));
        // the screen's content fills the space between the toolbar and the bottom bar
        assertTrue(activity.findViewById(R.id.main_frag).getHeight() > activity.bottomNavigationView.getHeight());
        assertEquals("Dashboard", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertNotNull(activity.interstitialAd); // free tier: the interstitial is loaded

        // The tab ids and fragment tags are parallel arrays matched by index. The last tab,
        // R.id.hidden, leads back to the dashboard.
        int[] tabs = {R.id.action_debt, R.id.action_ledger, R.id.setting, R.id.profile, R.id.hidden};
        String[] tags = {"manage_debts", "ledger_frag", "settings_frag", "fragment_profile", "frag_dashboard"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(R.id.bottom_navigation).findViewById(tabs[i]).performClick();
            idle();
            assertNotNull(tags[i], frag(activity, tags[i]));
            // On the debts screen in the free tier, the last child of the ad holder is expected to
            // be an AdView.
            if (i == 0) {
                ViewGroup ads = frag(activity, "manage_debts").getView().findViewById(R.id.adHolder);
                assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AdView);
            }
        }

        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer has 10 entries, and position 4 is About.
        assertEquals(10, drawer.getCount());
        View about = drawer.getAdapter().getView(4, null, drawer);
        assertEquals("About", ((TextView) about.findViewById(R.id.tvTypes)).getText().toString());
        drawer.performItemClick(about, 4, 4);
        // The started activity is read from the shadow, because Robolectric does not launch it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startScreenPreferenceOpensTheDebts() {
        // "Manage Debts" makes the debts screen the only one attached at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start", "Manage Debts").commit();
        MainFragmentActivity activity = start();
        assertNotNull(frag(activity, "manage_debts"));
        assertNull(frag(activity, "frag_dashboard"));
    }

    @Test
    public void aRecreatedMainScreenKeepsItsScreen() {
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.bottom_navigation).findViewById(R.id.profile).performClick();
        idle();
        // Recreating destroys and rebuilds the activity. The profile fragment is expected to come
        // back from saved state, with no dashboard added over it.
        controller.recreate();
        idle();
        assertNotNull(frag(controller.get(), "fragment_profile"));
        assertNull(frag(controller.get(), "frag_dashboard"));
    }

    private static String overlayText(MainFragmentActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The walkthrough overlay is taken as the decor view's last child; anything else yields
        // "".
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView ? texts(top) : "";
    }

    private static String texts(View view) {
        // Each TextView's text is followed by a newline and containers are walked depth first, so
        // startsWith checks the first text shown.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void walkthroughShowsOncePerId() {
        MainFragmentActivity activity = start();
        assertTrue(overlayText(activity).startsWith("Dashboard\n"));

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        // A down and up at the same point act as a tap, which moves the walkthrough to the next
        // step.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(overlayText(activity).startsWith("Manage Debt\n"));

        // A second start in the same test finds the dashboard step already seen, so it is not
        // shown again.
        assertFalse(overlayText(start()).contains("Dashboard"));
    }
}
