package com.dalnedor.merchant.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dalnedor.merchant.util.Constants
import com.dalnedor.merchant.util.GsonHelper

import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/*
* This class is the component which will allow us to build Retrofit service.
* The key components of this class are the request interface, gson helper date serializers and deserializers,
* logging interceptors and open Http clients.
*/

object RetrofitBuilder {
    private val retrofit: RequestInterface

    init {
        // used to translate gson dates to the format recognized by our web service
        val gsonHelper = GsonHelper()

        // log each request's line and the response's status, but not the bodies, which carry the
        // merchant's credentials and the customers' voucher data
        val loggingInterceptor = HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BASIC)

        // OkHttp provides an efficient HTTP client with:
        // 1. The Http connection pool reduces request latency
        // 2. The interceptors allows us to log request and response data
        val clientBuilder = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)

        // we need to build a Gson instance in order to use custom serializer and deserializers
        val gson: Gson = GsonBuilder()
                .setLenient()
                .registerTypeAdapter(Date::class.java, gsonHelper.DotNetDateDeserializer())
                .registerTypeAdapter(Date::class.java, gsonHelper.DotNetDateSerializer())
                .create()

        // build Retrofit and create a request interface instance with the web service URL, converter factory and OkHttp client
        retrofit = Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientBuilder.build())
                .build()
                .create(RequestInterface::class.java)
    }

    val instance: RequestInterface
        get() = retrofit
}
