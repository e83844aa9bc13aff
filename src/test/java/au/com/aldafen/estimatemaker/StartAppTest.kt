/*
 * Robolectric tests of the launch path. The manifest's launcher intent is started while signed
 * out, and the activity it starts next is the sign-in screen. Entered credentials either lead to
 * MainActivity or leave a message on that screen. startActivity, nextActivity and layOut are
 * top-level helpers that the other test classes here also call. The first test can take email,
 * password and png from system properties and saves a screenshot of the first screen. The second
 * checks that empty and wrong passwords fail and that signing back in finds the same estimate ids.
 */
package au.com.aldafen.estimatemaker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Creates and resumes the activity an intent names, as Android would. */
@Suppress("UNCHECKED_CAST")
fun startActivity(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        .setup().get().also { repeat(5) { idle() } }

/** Starts the next activity the app asked for; null when none was asked for. */
fun nextActivity(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let(::startActivity)

/** Lays a view out on a 1080x1920 pixel screen. */
fun View.layOut() {
    // EXACTLY specs force the full 1080x1920 size whatever the view asks for, so the layout
    // matches the bitmap it is drawn into.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** The start command: mvn test -Dtest=StartAppTest -Demail=.. -Dpassword=.. -Dpng=.. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartAppTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Launches the manifest's launcher activity signed out; returns the sign-in screen it opens. */
    private fun launch(): Activity {
        // Signed out first, so the launcher sends the user to sign-in and not to the list.
        FirebaseManager.signOut()
        // !! fails the test if the manifest has no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        startActivity(intent)
        return nextActivity()!!
    }

    private fun Activity.enter(email: String, password: String, button: Int): Activity? {
        findViewById<EditText>(R.id.sign_in_email).setText(email)
        findViewById<EditText>(R.id.sign_in_password).setText(password)
        findViewById<View>(button).performClick()
        // Twenty idle() rounds give the sign-in result time to arrive before checking for a
        // started activity; null means the screen stayed.
        repeat(20) { idle() }
        return nextActivity()
    }

    private fun Activity.message() = findViewById<TextView>(R.id.sign_in_message).text.toString()

    @Test
    fun signsUpToTheEstimatesList() {
        // Without a property, an address built from nanoTime gives each run a new account.
        val email = System.getProperty("email") ?: "start${System.nanoTime()}@mail.example"
        val password = System.getProperty("password") ?: "secret1"
        val signIn = launch()
        // Sign-up is tried first, then sign-in if no activity follows; if both fail, the test
        // stops with the screen's message.
        val main = signIn.enter(email, password, R.id.sign_up_button)
            ?: signIn.enter(email, password, R.id.sign_in_button)
            ?: error(signIn.message())

        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        main.window.decorView.apply { layOut() }.draw(Canvas(bitmap))
        // Without a png property the screenshot goes to the temp directory.
        val png = File(System.getProperty("png") ?: File(System.getProperty("java.io.tmpdir"), "estimatemaker-start.png").path)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: ${main.javaClass.simpleName} for $email, screen written to ${png.absolutePath}")

        val fragments = (main as FragmentActivity).supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.main_container) is EstimateFragment)
        // The Firebase uid and the app user's uuid must agree after sign-up.
        assertEquals(FirebaseManager.currentUser!!.uid, UserManager.currentUser!!.uuid)
        assertTrue(QuotesManager.getInstance().getQuotes().isEmpty())
        main.findViewById<View>(R.id.main_invoices).performClick()
        repeat(5) { idle() }
        assertTrue(fragments.findFragmentById(R.id.main_container) is InvoicesFragment)
    }

    @Test
    fun signInAgainReachesTheSameDataAndFailuresStayOnSignIn() {
        val email = "again${System.nanoTime()}@mail.example"
        val uid = newUser(email)
        QuotesManager.getInstance().addItem(app, NewInvoices().apply { title = "Kitchen" }) {}
        repeat(20) { idle() }
        val ids = QuotesManager.getInstance().getQuotes().map { it.id }
        // Clearing the user and the quotes in memory means the later match must come from signing
        // in again.
        UserManager.currentUser = null
        QuotesManager.getInstance().getQuotes().clear()

        val signIn = launch()
        // An empty password must stay on sign-in and show sign_in_empty.
        assertNull(signIn.enter(email, "", R.id.sign_in_button))
        assertEquals(signIn.getString(R.string.sign_in_empty), signIn.message())
        assertNull(signIn.enter(email, "wrong12", R.id.sign_in_button))
        var returned: String? = null
        // The wrong-password message is fetched straight from FirebaseManager.signIn, so the
        // screen must show exactly what sign-in returns.
        FirebaseManager.signIn(email, "wrong12") { _, message -> returned = message }
        repeat(5) { idle() }
        assertEquals(returned, signIn.message())
        assertNull(FirebaseManager.currentUser)

        val main = signIn.enter(email, "secret1", R.id.sign_in_button)!!
        assertTrue(main is MainActivity)
        assertEquals(uid, UserManager.currentUser!!.uuid)
        // Exactly one estimate was saved, and the same id list must come back after signing in.
        assertEquals(1, ids.size)
        assertEquals(ids, QuotesManager.getInstance().getQuotes().map { it.id })
    }
}
