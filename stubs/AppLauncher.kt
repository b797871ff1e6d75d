// The host's part of starting the app here: Robolectric stands in for the TV. Starts the API
// server's stand-in on 127.0.0.1, points the app at it, launches MainActivity, prints the texts
// the first screen shows and saves its picture to target/app-screen.png.
// Run: mvn -B test -Dtest=AppLauncher
package com.garnofen.tvallstreamvpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.garnofen.tvallstreamvpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    init {
        System.setProperty("tvallstream.api.url", ApiServerStandIn().url)
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(10_000) {
            app.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() ||
                app.onAllNodesWithText("Servers").fetchSemanticsNodes().isNotEmpty()
        }
        println(app.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val view = app.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/app-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/app-screen.png")
    }
}
