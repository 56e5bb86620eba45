/*
 * Starts the app under AppTestRunner, checks the tab titles and the pager's page count, then draws
 * the window's decor view into a bitmap.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start as Android does it: the manifest's CallNotesApp, then MainActivity through the
 * launcher intent. The README's start command runs this test; it writes the main screen to
 * app/target/main-screen.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun theAppStartsOnItsMainScreenWithThreeTabs() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is CallNotesApp)
        val activity = startMainActivity()
        // Runs what the activity posted to the main looper, so the tabs and pager are filled and
        // the views are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // The titles are compared in order, so reordering or renaming a tab fails here.
        assertEquals(listOf("Contacts", "In-app notes", "Reminders"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)

        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this step needs the decor view to have
        // been laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolved against the working directory of the test run.
        val file = File("target/main-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the main screen: $file")
    }
}
