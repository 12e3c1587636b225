package o0

import android.os.Handler
import android.os.Looper

object h_2 {
    fun a(looper: Looper): Handler = Handler.createAsync(looper)
}
