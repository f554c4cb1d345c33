/*
 * Declares the web service's three form-encoded POST calls for Retrofit: Login, Validate and
 * Redeem. Each method returns a Call that has not been sent yet, so the caller must enqueue or
 * execute it. Validate and Redeem take the same fields and both parse into ValidateResponse.
 */
package com.dalnedor.merchant.retrofit

import com.dalnedor.merchant.model.LoginResponse
import com.dalnedor.merchant.model.ValidateResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The merchant web service's requests. Each sends the merchant's credentials and the client code.
 */
interface RequestInterface {

    @FormUrlEncoded
    @POST("Login")
    fun requestLogin(
        @Field("Email") email: String,
        @Field("Password") password: String,
        @Field("Client") client: String
    ): Call<LoginResponse>

    @FormUrlEncoded
    @POST("Validate")
    fun requestValidate(
        @Field("Email") email: String,
        @Field("Password") password: String,
        @Field("VoucherNumber") voucherNumber: String,
        @Field("VoucherPIN") voucherPIN: String,
        @Field("Client") client: String
    ): Call<ValidateResponse>

    /**
     * Same fields and response type as requestValidate; only the endpoint path differs.
     */
    @FormUrlEncoded
    @POST("Redeem")
    fun requestRedeem(
        @Field("Email") email: String,
        @Field("Password") password: String,
        @Field("VoucherNumber") voucherNumber: String,
        @Field("VoucherPIN") voucherPIN: String,
        @Field("Client") client: String
    ): Call<ValidateResponse>
}
