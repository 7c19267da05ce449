package apphost

import crmserver.CrmServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: `mvn -B -ntp -Pstart test` starts the CRM stand-in server, creates the app from
 * its manifest in Robolectric, launches MainActivity as the launcher does, lets it settle, prints
 * which screen shows with its texts, and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = CrmServer.start(18080)
        try {
            val activity = AppHost.launch()
            println("Screen: " + activity.javaClass.simpleName)
            AppHost.texts(activity.window.decorView).forEach { println("  " + it) }
            val file = File("target/start-screen.png")
            AppHost.screenshot(activity, file)
            println("Screenshot: " + file.absolutePath)
        } finally {
            server.stop()
        }
    }
}
