/*
 * Declares the app's three POST calls. Each sends a JsonObject as the body, and Gson parses each
 * answer back into a JsonObject.
 */
package com.welmetix.mkmarketing.retrofit

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The API server's calls: each posts a JSON body and answers JSON with status and msg. */
interface ApiService {
    @POST("getstateandcity")
    fun getstateandcity(@Body request: JsonObject): Call<JsonObject>

    @POST("updateuserprofile")
    fun updateuserprofile(@Body request: JsonObject): Call<JsonObject>

    @POST("getuserprofiledata")
    fun getuserprofiledata(@Body request: JsonObject): Call<JsonObject>
}
