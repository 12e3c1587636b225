/*
 * Robolectric tests of WebViewTask kinds: kind 0 as the wrapper SerialExecutor uses, kind 1
 * passing a typeface to a font callback, and kind 3 scheduling delayed work on the main looper.
 */
package app.webview

import android.graphics.Typeface
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import androidx.profileinstaller.ProfileInstallerInitializer
import app.concurrent.SerialExecutor
import java.time.Duration
import java.util.ArrayDeque
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTaskTest {
    @Test
    fun serialExecutorRunsCommandsOneAtATimeInOrderPastFailures() {
        val inner = ArrayDeque<Runnable>()
        // The inner executor only queues, so the test steps each command by hand.
        val serial = SerialExecutor { inner.add(it) }
        val ran = mutableListOf<Int>()
        serial.execute { ran += 1 }
        serial.execute { ran += 2; error("boom") }
        serial.execute { ran += 3 }
        // Only the first command is handed on; the other two wait in SerialExecutor's queue.
        assertEquals(1, inner.size)
        while (inner.isNotEmpty()) {
            // runCatching swallows the "boom"; the expected 1, 2, 3 shows the command after a
            // failure is still handed on.
            runCatching { inner.poll()!!.run() }
            // Never more than one command waits on the inner executor.
            assertTrue(inner.size <= 1)
        }
        assertEquals(listOf(1, 2, 3), ran)
    }

    @Test
    fun fontTaskHandsTheTypefaceToItsCallback() {
        var retrieved: Typeface? = null
        val callback = object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { retrieved = typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }
        WebViewTask(callback, 1, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, retrieved)
    }

    @Test
    fun profileTaskRunsBetweenFiveAndSixSecondsLater() {
        val looper = shadowOf(Looper.getMainLooper())
        WebViewTask(ProfileInstallerInitializer(), 3, RuntimeEnvironment.getApplication()).run()
        // At 4999 ms something is still pending; another 1001 ms, 6000 in all, leaves the looper
        // empty.
        looper.idleFor(Duration.ofMillis(4999))
        assertTrue(looper.nextScheduledTaskTime > Duration.ZERO)
        looper.idleFor(Duration.ofMillis(1001))
        assertTrue(looper.isIdle)
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }
}
