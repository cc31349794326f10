/*
 * Checks how ErrorUtils handles Retrofit error responses and call failures: the toast each case
 * shows and, for server errors and failures, the report it sends. setUp starts backend.Backend
 * before every test, so reports have a receiver. waitForReport then asks that receiver over HTTP
 * for the reports it has received.
 */
package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.miderio.debtplanner.utilities.ErrorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend.Backend.start();
    }

    /** Waits until the backend stand-in lists the report, as JSON, among those it has received. */
    private static void waitForReport(String message, String tag, String type) throws Exception {
        // The expected report is built with the keys in the order message, tag, type. The check is
        // a substring match, so order and spacing must match the returned text exactly.
        String report = "{\"message\":\"" + message + "\",\"tag\":\"" + tag + "\",\"type\":\"" + type + "\"}";
        OkHttpClient client = new OkHttpClient();
        Request list = new Request.Builder().url("https://placeholder_for_server/error_handling").build();
        // The report is sent asynchronously, so the list is fetched again until it contains the
        // report.
        SignInTest.waitFor(() -> client.newCall(list).execute().body().string().contains(report));
    }

    @Test
    public void serverErrorShowsTheGenericMessageAndIsReported() throws Exception {
        // For a 500, the plain-text body "boom" is not shown; the generic message is shown and
        // reported as type ERROR under the given tag.
        ErrorUtils.handleError(Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "boom")), context, "server-error");
        assertEquals("Unknown server error.  Please stand by or try again.", ShadowToast.getTextOfLatestToast());
        waitForReport("Unknown server error.  Please stand by or try again.", "server-error", "ERROR");
    }

    @Test
    public void clientErrorShowsTheBodyMessage() {
        // For a 400, the "message" field of the JSON body becomes the toast.
        ErrorUtils.handleError(Response.error(400, ResponseBody.create(MediaType.parse("application/json"),
                "{\"code\":400,\"message\":\"Bad input\"}")), context, "test");
        assertEquals("Bad input", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirMessageAndAreReported() throws Exception {
        ErrorUtils.handleFailure(new UnknownHostException("no host"), context, null, "test");
        // An UnknownHostException is mapped to a fixed text rather than its own message.
        assertEquals("Network Connection Down", ShadowToast.getTextOfLatestToast());
        ErrorUtils.handleFailure(new RuntimeException("timeout"), context, null, "failure");
        // Any other exception shows its own message and is reported as type FAILURE.
        assertEquals("timeout", ShadowToast.getTextOfLatestToast());
        waitForReport("timeout", "failure", "FAILURE");
    }
}
