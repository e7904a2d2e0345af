/*
 * Every instance gives the same fixed key string.
 */
package com.welmetix.mkmarketing.retrofit

/** Holds the key that every request to the API server sends as app_key. */
class AppKeyHolderClass {
    val appKey: String = "mkmarketing-android"
}
