/*
 * Tests the serial limit on making documents. started saves one estimate and one invoice for a new
 * user, sets NextESerial and NextISerial, opens MainActivity, and records which activity each
 * list's add button and Duplicate option start. With serial 6 all four actions open
 * SubscriptionActivity, and with 5 all four open NewInvoiceActivity. The second test opens
 * SubscriptionActivity through its start helper and checks the limit message, the unavailable
 * status when subscribing, and that closing finishes the screen and runs the callback.
 */
package au.com.aldafen.estimatemaker

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.NewInvoices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What "+" and Duplicate on the estimates, then the invoices list start when the next serials are [serial]. */
    private fun started(serial: String): List<String?> {
        val uid = newUser()
        // One document on each list, so a row exists at adapter position 1 whose options button is
        // pressed.
        QuotesManager.getInstance().addItem(app, NewInvoices()) {}
        InvoicesManager.instance.addItem(app, NewInvoices().apply { shippingValue = 10f }) {}
        repeat(10) { idle() }
        // The next serials are stored as text on the user record before MainActivity starts.
        FirebaseManager.updateUserValue(uid, "NextESerial", serial) {}
        FirebaseManager.updateUserValue(uid, "NextISerial", serial) {}
        repeat(5) { idle() }
        val main = startActivity(Intent(app, MainActivity::class.java))
        repeat(20) { idle() }
        // the check ran as the estimates list opened; no store, so the user stays unpaid
        assertFalse(SettingsModel(app).getSubscribed())
        val opened = mutableListOf<String?>()
        fun click(view: View) {
            view.performClick()
            // nextStartedActivity is consumed by reading it, so each click records only its own
            // start, or null when nothing started.
            opened += shadowOf(app).nextStartedActivity?.component?.className?.substringAfterLast('.')
        }
        for (add in listOf(R.id.add_paystub, R.id.add_new_invoice)) {
            // The invoices tab is opened before its add button is pressed.
            if (add == R.id.add_new_invoice) {
                main.findViewById<View>(R.id.main_invoices).performClick()
                repeat(5) { idle() }
            }
            click(main.findViewById(add))
            // layOut gives the RecyclerView a size so that it has view holders to return for a
            // position.
            val list = main.findViewById<RecyclerView>(R.id.recyclerView).apply { layOut() }
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.list_row_options).performClick()
            click(ShadowDialog.getLatestDialog().findViewById(R.id.options_dialog_duplicate_Btn))
        }
        return opened
    }

    @Test
    fun pastSerialFiveAddAndDuplicateOpenTheSubscriptionScreen() {
        // Serial 6 blocks all four actions, while serial 5 still opens the editor for each.
        assertEquals(List(4) { "SubscriptionActivity" }, started("6"))
        assertEquals(List(4) { "NewInvoiceActivity" }, started("5"))
    }

    @Test
    fun screenSaysWhyOffersTheStoreAndCloses() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = false
        // The lambda is the close callback, and it is checked only after the screen is destroyed.
        SubscriptionActivity.start(host) { closed = true }
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val activity = screen.get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        assertEquals(activity.getString(R.string.subscription_limit), text(R.id.subscription_message))

        activity.findViewById<TextView>(R.id.subscription_subscribe).performClick()
        repeat(5) { idle() }
        // No store is reachable in the test, so subscribing must show subscription_unavailable and
        // leave the user unsubscribed.
        assertEquals(activity.getString(R.string.subscription_unavailable), text(R.id.subscription_status))
        assertFalse(SettingsModel(app).getSubscribed())

        activity.findViewById<TextView>(R.id.subscription_close).performClick()
        assertTrue(activity.isFinishing)
        // The callback is asserted after the full pause, stop and destroy sequence has run.
        screen.pause().stop().destroy()
        assertTrue(closed)
    }
}
