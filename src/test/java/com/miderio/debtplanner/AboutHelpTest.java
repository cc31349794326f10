/*
 * Robolectric tests for the about and help screens. The about test collects every text on screen
 * and looks for the version "7.0" and the support email and URL. The help test checks that the
 * WebView's last loaded URL is help_url and that the feedback item starts an intent wrapping a
 * mailto for the support address. Both tests check that the home item finishes the activity.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    /**
     * Walks the view tree depth-first and adds each TextView's text, which includes buttons
     * because they are TextViews. Other leaf views add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aboutShowsVersionAndSupportAndGoesUp() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        texts(about.findViewById(android.R.id.content), shown);
        // shown.toString() is the failure message, so a miss prints every collected text.
        assertTrue(shown.toString(), shown.contains("7.0"));
        assertTrue(shown.contains(about.getString(R.string.support_email)));
        assertTrue(shown.contains(about.getString(R.string.support_url)));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpLoadsTheHelpPagesAndEmailsSupport() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = help.findViewById(R.id.webview);
        assertEquals(help.getString(R.string.help_url), shadowOf(webView).getLastLoadedUrl());
        shadowOf(help).clickMenuItem(R.id.feedback);
        // The started intent carries the email intent inside EXTRA_INTENT, and the mailto address
        // is read from that inner intent.
        Intent email = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + help.getString(R.string.support_email), email.getDataString());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}
