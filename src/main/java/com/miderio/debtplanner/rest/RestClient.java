/*
 * Builds one Retrofit client when the class loads and hands out its DebtPlannerApi proxy. An
 * OkHttp interceptor can add device, app version and SDK query parameters. It reads them from
 * static fields that get() refreshes from a Context, so each request carries whatever the latest
 * such call stored. The logging interceptor is set to level NONE, so it writes nothing.
 */
package com.miderio.debtplanner.rest;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miderio.debtplanner.DebtPlanner;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    /**
     * Created once by setupRestClient, and get() returns this same instance every time.
     */
    private static DebtPlannerApi REST_CLIENT;
    /**
     * Keeps this generic label unless get() finds the user outside the EU, where it becomes
     * manufacturer, model and device.
     */
    private static String device = "Android (EU)";
    private static Retrofit retrofit;
    private static int sdkNum;
    /**
     * Stays -1 until get() runs with a non-null Context, and sdkNum likewise stays 0.
     */
    private static long verCode = -1L;

    static {
        setupRestClient();
    }

    private RestClient() {
    }

    public static DebtPlannerApi get(Context context) {
        // With a null Context the client is returned without refreshing the parameter fields.
        if (context != null) {
            if (!DebtPlanner.getInEU(context)) {
                device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;
            }
            sdkNum = Build.VERSION.SDK_INT;
            verCode = DebtPlanner.getAppVersion(context);
        }
        return REST_CLIENT;
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    private static void setupRestClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();
        httpClient.addInterceptor(logging);

        // adds the device, version and SDK version parameters to calls
        // whose URL is not on the base server
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                HttpUrl originalHttpUrl = original.url();
                HttpUrl url;
                if (!originalHttpUrl.uri().toString().contains("https://PLACEHOLDER_FOR_SERVER")) {
                    // Before any get() with a Context, this adds version=-1 and sdk=0 along with
                    // the default device label.
                    url = originalHttpUrl.newBuilder().addQueryParameter("device", device).addQueryParameter("version", String.valueOf(verCode)).addQueryParameter("sdk", String.valueOf(sdkNum)).build();
                } else
                    url = originalHttpUrl.newBuilder().build();
                Request.Builder requestBuilder = original.newBuilder().url(url);

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        httpClient.build();

        final OkHttpClient client = httpClient.build();
        // Lenient parsing accepts JSON that strict parsing would reject, such as unquoted strings.
        Gson gson = new GsonBuilder().setLenient().create();

        retrofit = new Retrofit.Builder()
                .baseUrl("https://PLACEHOLDER_FOR_SERVER")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        REST_CLIENT = retrofit.create(DebtPlannerApi.class);
    }
}
