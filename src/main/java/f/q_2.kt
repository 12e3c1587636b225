package f

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

class q_2(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            // Writes the install profile off the main thread
            Thread { ProfileInstaller.writeProfile(context) }.start()
        }
    }
}
