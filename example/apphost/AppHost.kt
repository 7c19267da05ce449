package apphost

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part when the app runs under Robolectric (its host here), as Android would play it:
 * it starts the app's activities that the app asks for, ends the task that a CLEAR_TASK start
 * replaces, pauses, resumes and destroys activities as they come and go, hands results back, and
 * runs the main looper while the app waits on the CRM stand-in server. Starts of other apps
 * (dialer, SMS, WhatsApp, settings, gallery) are kept in [external] instead.
 */
object AppHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()

    val current: Activity get() = stack.last().get()

    val activities: List<Activity> get() = stack.map { it.get() }

    /** Starts the app as the launcher does and lets it settle. */
    fun launch(): Activity {
        stack.clear()
        external.clear()
        val app = RuntimeEnvironment.getApplication()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return current
    }

    /** Starts one of the app's activities, as another app or the system would. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val below = stack.lastOrNull()
        below?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.toList().forEach { destroy(it) }
        } else {
            below?.stop()
        }
        stack.add(controller)
        return controller.get()
    }

    /** Runs the main looper and follows the app's starts and finishes for [millis] of real time. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            step()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        step()
    }

    /** Settles until [done] holds, for at most [millis]; returns whether it held. */
    fun settleUntil(millis: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component ?: intent.resolveActivity(app.packageManager)
            if (component != null && component.packageName == app.packageName) {
                start(intent.setComponent(component))
                shadowOf(Looper.getMainLooper()).idle()
            } else {
                external.add(intent)
            }
        }
        for (controller in stack.toList()) {
            if (controller.get().isFinishing) finish(controller)
        }
    }

    private fun finish(controller: ActivityController<out Activity>) {
        val wasTop = stack.lastOrNull() === controller
        val activity = controller.get()
        destroy(controller)
        val below = stack.lastOrNull() ?: return
        if (wasTop) {
            val result = shadowOf(activity)
            try {
                shadowOf(below.get()).receiveResult(activity.intent, result.resultCode, result.resultIntent)
            } catch (e: RuntimeException) {
                // the activity below did not start this one for a result
            }
            below.start().resume()
        }
    }

    private fun destroy(controller: ActivityController<out Activity>) {
        stack.remove(controller)
        try {
            controller.pause().stop().destroy()
        } catch (e: IllegalStateException) {
            controller.destroy()
        }
    }

    /** The texts a person sees in [root]: every shown TextView's text, in screen order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Draws [activity]'s window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
