package com.dorvarex.girgir.url.api

/** The addresses of the app's web pages. */
interface IUrlProviderService {
    /** The user terms page. */
    fun getUserTermsUrl(): String
}
