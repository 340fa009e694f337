package com.telravan.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ChatServer

/**
 * The app's start here (not a test; `mvn test` leaves it out): runs the stand-in chat server,
 * points the app at it through the server_url setting, launches LoginActivity under Robolectric
 * and writes what the screen shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        ChatServer().start().use { server ->
            prefs.edit().putString("server_url", server.url).commit()
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            waitFor { login.window.decorView.width > 0 }
            val root = login.window.decorView
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            val png = File("target/start.png")
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("LoginActivity started against the stub server at ${server.url}; screen: ${png.absolutePath}")
        }
    }
}
