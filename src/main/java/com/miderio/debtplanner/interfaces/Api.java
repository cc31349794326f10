/*
 * Declares Retrofit calls to one server: a login post that sends and returns a Users body, a
 * multipart upload to /sync/, and two GETs whose raw bodies callers read themselves.
 */
package com.miderio.debtplanner.interfaces;

import com.miderio.debtplanner.model.Users;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface Api {

    @POST("/user/login/")
    Call<Users> createUser(@Body Users users);


    @Multipart
    @POST("/sync/")
    Call<ResponseBody> uploadFile(@Header("Authorization") String authorization, @Part MultipartBody.Part file);


    @GET("/sync/download/")
    Call<ResponseBody> fetchFileUrl(@Header("Authorization") String authorization);


    @GET
    Call<ResponseBody> fetchFileFromUrl(@Url String fileUrl);

}
