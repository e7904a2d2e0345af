/*
 * Keeps the user id in a private SharedPreferences file named MySession, so every instance built
 * on the same Context sees the same value.
 */
package com.welmetix.mkmarketing.session

import android.content.Context

/** The signed-in user, as sign-in (outside this project) keeps it in the app's preferences. */
class MySession(context: Context) {
    /**
     * A stored null or a missing key reads back as an empty string.
     */
    private val preferences = context.getSharedPreferences("MySession", Context.MODE_PRIVATE)

    /** The signed-in user's id; empty when nobody is signed in. */
    var session_userid: String
        get() = preferences.getString("userid", "") ?: ""
        set(value) = preferences.edit().putString("userid", value).apply()
}
