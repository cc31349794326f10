/*
 * Turns failed HTTP calls and thrown network exceptions into short Toast messages for the user. It
 * also reports them to the server through the app's REST client. handleError parses an
 * unsuccessful response into an ApiError and tags its report "ERROR". handleFailure handles
 * exceptions and tags its report "FAILURE". Both fire the report asynchronously and ignore its
 * outcome.
 */
package com.miderio.debtplanner.utilities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miderio.debtplanner.rest.DebtPlannerApi;
import com.miderio.debtplanner.rest.RestClient;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {


    /**
     * Status 500 and above gets a fixed message with the code. Lower codes have their error body
     * converted to an ApiError, and any conversion exception leaves an empty ApiError instead of
     * propagating.
     */
    private static ApiError parseError(Response<?> response) {
        ApiError error = new ApiError();

        // Server errors get a generic message instead of a parsed body
        if (response.code() >= 500) {

            error.setCode(response.code());
            error.setMessage("Unknown server error.  Please stand by or try again.");
        } else {
        // The converter comes from the same Retrofit instance the client uses, so error bodies are
        // parsed with the same converter settings as normal responses.
        Converter<ResponseBody, ApiError> converter =
                RestClient.getRetrofit()
                        .responseBodyConverter(ApiError.class, new Annotation[0]);

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            error = new ApiError();
        } catch (Exception e) {
            e.printStackTrace();
            error = new ApiError();
        }}

        return error;
    }

    public static void handleFailure(Throwable throwable, final Context ctx,
                                     LinearLayout progressbar, final String errorPage) {

        // Returns before touching the progress bar, so a throwable without a message leaves any
        // visible spinner showing.
        if(ctx==null || throwable==null || throwable.getMessage()==null || throwable.getMessage().length()<=0) return;

        if(progressbar!=null) progressbar.setVisibility(View.GONE);

        // A failed host lookup only shows a Toast; it is not reported to the server, since that
        // request would need the same network.
        if (throwable instanceof UnknownHostException) {
            Toast.makeText(ctx, "Network Connection Down", Toast.LENGTH_SHORT).show();
        } else if (throwable.getMessage() != null) {
            Log.e(errorPage, throwable.getMessage());
            Toast.makeText(ctx, throwable.getMessage(), Toast.LENGTH_SHORT).show();

            // Sends the message and the errorPage label to the server; the empty callbacks mean a
            // failed report is dropped silently.
            DebtPlannerApi client = RestClient.get(ctx);
            Call<Boolean> call = client.sendErrorsToServer(throwable.getMessage(), errorPage, "FAILURE");
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {

                }
            });

        }

    }

    /**
     * Unlike handleFailure, this takes no progress bar, so callers must hide their own loading
     * view.
     */
    public static void handleError(Response<?> response, Context ctx, String errorPage) {

        ApiError error = parseError(response);
        // A message of length zero suppresses both the Toast and the report.
        if(ctx!=null && error.getMessage().length()>0) {
            Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_SHORT).show();

            DebtPlannerApi client = RestClient.get(ctx);
            Call<Boolean> call = client.sendErrorsToServer(error.getMessage(), errorPage, "ERROR");
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                }
            });

        }
    }
}
