package app.profile

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

class ProfileWriteTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            // Writes the install profile off the main thread
            Thread { ProfileInstaller.writeProfile(context) }.start()
        }
    }
}
