/*
 * Declares two Retrofit form-encoded POST calls to the app's server: a purchase check and an error
 * report.
 */
package com.miderio.debtplanner.rest;

import com.miderio.debtplanner.model.PurchaseResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DebtPlannerApi {
    /**
     * A full URL here replaces Retrofit's base URL, while the relative path of the next call
     * resolves against the base.
     */
    @POST("https://PLACEHOLDER_FOR_SERVERverify_purchase")
    @FormUrlEncoded
    Call<PurchaseResult> verifyPurchase(@Field("encoded_json") String encoded_json);

    @POST("error_handling")
    @FormUrlEncoded
    Call<Boolean> sendErrorsToServer(@Field("message") String msg,
                                     @Field("tag") String tag,
                                     @Field("type") String type);
}
