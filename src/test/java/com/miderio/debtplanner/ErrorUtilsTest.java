package com.miderio.debtplanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.miderio.debtplanner.utilities.ErrorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverErrorShowsTheGenericMessage() {
        ErrorUtils.handleError(Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "boom")), context, "test");
        assertEquals("Unknown server error.  Please stand by or try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientErrorShowsTheBodyMessage() {
        ErrorUtils.handleError(Response.error(400, ResponseBody.create(MediaType.parse("application/json"),
                "{\"code\":400,\"message\":\"Bad input\"}")), context, "test");
        assertEquals("Bad input", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirMessage() {
        ErrorUtils.handleFailure(new UnknownHostException("no host"), context, null, "test");
        assertEquals("Network Connection Down", ShadowToast.getTextOfLatestToast());
        ErrorUtils.handleFailure(new RuntimeException("timeout"), context, null, "test");
        assertEquals("timeout", ShadowToast.getTextOfLatestToast());
    }
}
