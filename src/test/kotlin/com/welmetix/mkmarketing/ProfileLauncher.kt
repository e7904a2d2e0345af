/*
 * A runnable Robolectric test whose companion also serves ProfileActivityTest. open launches the
 * activity and waits for its two start-up answers, and idleUntil pumps the main looper. launch
 * must set the user id and URL before calling open, because the activity sends its requests while
 * it starts.
 */
package com.welmetix.mkmarketing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.welmetix.mkmarketing.retrofit.RetrofitClient
import com.welmetix.mkmarketing.session.MySession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's host here: it runs the app under Robolectric as a device would. It leaves the user id
 * of -Dsession.userid where sign-in would, points RetrofitClient at -Dapi.url, launches the
 * launcher activity that the manifest names, waits for the server's answers, prints the latest
 * Toast and saves the window as target/profile.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileLauncher {
    @Test
    fun launch() {
        MySession(RuntimeEnvironment.getApplication()).session_userid = System.getProperty("session.userid", "user-1")
        RetrofitClient.baseUrl = System.getProperty("api.url", RetrofitClient.baseUrl)
        // The window has been laid out by this point, so its width and height are real.
        val window = open().window.decorView
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The target folder must already exist, or outputStream throws.
        File("target/profile.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Launches the manifest's launcher activity and waits until both of its requests are answered. */
        fun open(): ProfileActivity {
            val app = RuntimeEnvironment.getApplication()
            // The !! throws if the manifest names no launcher activity. The cast isn't checked, so
            // that activity has to be ProfileActivity.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(launch.component!!.className) as Class<ProfileActivity>
            val activity = Robolectric.buildActivity(screen, launch).setup().get()
            // Each answer either fills something (the states, a locked profile) or shows a Toast.
            idleUntil {
                ShadowToast.shownToastCount() + (if (activity.statename.adapter != null) 1 else 0) +
                    (if (activity.savebutton.isEnabled) 0 else 1) >= 2
            }
            return activity
        }

        /** Runs the main looper until done() holds, for ten seconds at the most. */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                // Throws IllegalStateException once ten seconds pass without done() holding.
                check(System.currentTimeMillis() < end) { "no answer in time" }
                // The sleep gives Retrofit's network thread time to post the answer. idle() then
                // runs every callback queued on the main looper.
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
