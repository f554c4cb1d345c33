package com.dalnedor.merchant.util

object Constants {
    /**
     * The merchant web service. It defaults to the service stand-in on this machine
     * (stubs/merchantservice) and is read once, when RetrofitBuilder is first used, so a test or a
     * run against another server sets it, or the system property, before that.
     */
    var BASE_URL: String = System.getProperty("merchant.service.url", "http://localhost:8080/")
}
