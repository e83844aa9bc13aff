package au.com.aldafen.estimatemaker

import android.os.Looper
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs what is posted to the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Signs a fresh user up as the sign-in screen does; returns its uid once its data is loaded. */
fun newUser(email: String = "u${System.nanoTime()}@mail.example"): String {
    var uid: String? = null
    FirebaseManager.signUp(email, "secret1") { user, _ ->
        UserManager.signedUp(RuntimeEnvironment.getApplication(), user!!.uid) { uid = user.uid }
    }
    repeat(20) { if (uid == null) idle() }
    return uid!!
}
