/*
 * Drives the document editor, NewInvoiceActivity, and the client screens it opens under
 * Robolectric, then checks the result in three places: the managers' in-memory lists, the
 * signed-in user's serial counters and what FirebaseManager reads back from the database. Each
 * test starts with newUser() and opens the editor through NewInvoiceActivity.start. A screen is
 * reached by taking the next started intent from the shadow application and building that
 * activity, so every click that starts a screen must be followed by follow() before the next such
 * click. Helpers that click also idle, so posted work and dialogs exist before the next step reads
 * them.
 */
package au.com.aldafen.estimatemaker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import au.com.aldafen.estimatemaker.controllers.CustomersManager
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.estimatemaker.controllers.total
import au.com.aldafen.paystub.PickerDialog
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.Client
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
class EditorTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the screen the last click started. */
    private fun <T : Activity> follow(cls: Class<T>): T {
        // Takes the oldest started intent not yet read off the shadow's queue. When the click
        // started nothing it is null and the next line throws, so a screen that fails to open
        // fails the test here.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Building from the same intent hands its extras to the screen, and setup() runs it
        // through create, start and resume so its views exist.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idles after the click so that handlers and dialogs it posts have run before the caller looks
     * at the screen.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * start() only asks to launch the editor; the instance under test is the one follow() builds
     * from the started intent.
     */
    private fun openEditor(item: NewInvoices, isNew: Boolean, invoice: Boolean, duplicate: Boolean = false) =
        NewInvoiceActivity.start(app, duplicate, isNew, item, arrayListOf(), invoice).let { follow(NewInvoiceActivity::class.java) }

    /** Adds a line (row -1) or edits line [row] through its dialog. */
    private fun NewInvoiceActivity.line(row: Int, title: String, qty: String, price: String, taxable: Boolean) {
        val dialog = openLine(row)
        // Title, quantity and price go in as typed text, so turning "2" and "50" into numbers is
        // left to the editor.
        for ((id, v) in listOf(R.id.line_title_edit to title, R.id.line_quantity_edit to qty, R.id.line_price_edit to price))
            dialog.findViewById<EditText>(id)!!.setText(v)
        dialog.findViewById<CheckBox>(R.id.line_taxable_check)!!.isChecked = taxable
        // The positive button commits the line; idling lets the lines list and the total update
        // before the next step reads them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun NewInvoiceActivity.openLine(row: Int): AlertDialog {
        // A negative row means a new line through the add button. Otherwise the row's view inside
        // the lines container is clicked, so rows count from 0 in the order shown.
        if (row < 0) click(R.id.new_invoice_add_line)
        else { findViewById<ViewGroup>(R.id.new_invoice_lines).getChildAt(row).performClick(); idle() }
        // The newest dialog is taken as the line dialog; the cast fails if the click opened
        // something else.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The documents as the database holds them. */
    private fun stored(invoices: Boolean): List<NewInvoices> {
        // Stays null until the callback runs. idle() lets it run, and the !! on return fails the
        // test if it never did.
        var list: List<NewInvoices>? = null
        // Estimates are read through getReceipts, invoices through getInvoices.
        if (invoices) FirebaseManager.getInvoices { r, _ -> list = r } else FirebaseManager.getReceipts { r, _ -> list = r }
        idle()
        return list!!
    }

    /**
     * A save the editor accepts finishes the screen; a save it refuses leaves the screen open and
     * fails the assertion.
     */
    private fun NewInvoiceActivity.save() { click(R.id.new_invoice_save_btn); assertTrue(isFinishing) }

    /** A new client through NewContact and its address, footer and terms screens. */
    private fun NewInvoiceActivity.newClient() {
        click(R.id.new_invoice_client)
        // Clicking the client field opens NewContact. The billing, shipping and footer screens
        // each return to it when done.
        val contact = follow(NewContact::class.java)
        contact.type(R.id.contact_name_edit, "Ann Co")
        contact.type(R.id.contact_email_edit, "ann@mail.example")
        contact.type(R.id.contact_phone_edit, "0400111222")
        contact.click(R.id.ns_next_billing_address)
        follow(BillingAddressActivity::class.java).apply {
            type(R.id.address_line1_edit, "1 Main St"); type(R.id.address_line2_edit, "Sydney"); click(R.id.address_done_btn)
        }
        contact.click(R.id.ns_next_shipping_address)
        follow(ShippingAddressActivity::class.java).apply {
            type(R.id.address_line1_edit, "2 Dock Rd"); type(R.id.address_line2_edit, "Botany"); click(R.id.address_done_btn)
        }
        contact.click(R.id.ns_next_footer_text)
        follow(FooterTextActivity::class.java).apply { type(R.id.footer_text_edit, "Thanks\nAnn"); click(R.id.footer_done_btn) }
        contact.click(R.id.customer_terms)
        // The terms picker is a fragment found by its tag, not a started activity. Position 3 of
        // its list is the one labelled "30 days", as checked below; it later becomes client.terms
        // 30 and a due date 30 days after the document date.
        val picker = contact.supportFragmentManager.findFragmentByTag("MonthYearPickerDialog") as PickerDialog
        (picker.dialog as AlertDialog).listView.performItemClick(null, 3, 3L)
        idle()
        assertEquals("30 days", contact.text(R.id.customer_terms))
        // Done hands the new client back to the editor, whose client field then shows "Ann Co".
        contact.click(R.id.new_contact_done_btn)
    }

    @Test
    fun newEstimateAndInvoiceWithNewClient() {
        newUser()
        val settings = SettingsModel(app)
        // Runs once as an estimate (false) and once as an invoice (true), so each manager ends
        // with one document.
        for (invoice in listOf(false, true)) {
            val editor = openEditor(NewInvoices(), true, invoice)
            editor.newClient()
            assertEquals("Ann Co", editor.text(R.id.new_invoice_client))
            editor.line(-1, "Work", "2", "50", true)
            editor.line(-1, "Parts", "1", "30", false)
            editor.type(R.id.new_invoice_tax1, "10")
            // The paid amount is typed only on the invoice and does not lower the shown total:
            // both passes expect 140.
            if (invoice) editor.type(R.id.new_invoice_paid, "40")
            // 2 x 50 + 30 + 10% of the taxable 100
            assertEquals(app.getString(R.string.editor_total, settings.formatCurrency(140.0)), editor.text(R.id.new_invoice_total))
            editor.save()
        }
        val quote = QuotesManager.getInstance().getQuotes().single()
        val inv = InvoicesManager.instance.getInvoices().single()
        // Each first document takes serial 1, padded to five digits after its prefix; saving moves
        // both counters to "2", as checked below.
        assertEquals(listOf(settings.getEstimatePrefix() + "00001", "Estimate", settings.getInvoicePrefix() + "00001", "Invoice"),
            listOf(quote.number, quote.title, inv.number, inv.title))
        assertTrue(quote.id.startsWith("androidID_estimate_") && inv.id.startsWith("androidID_invoice_"))
        // Dates are stored in seconds, so the estimate's date is compared with the current time
        // divided by 1000.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - quote.date) < 60)
        // Terms of 30 days add 30 × 86400 = 2,592,000 seconds to the invoice date.
        assertEquals(inv.date + 30 * 86400L, inv.dueDate)
        assertEquals(40f, inv.paid)
        assertEquals("2" to "2", UserManager.currentUser!!.NextESerial to UserManager.currentUser!!.NextISerial)
        val client = inv.client!!
        assertEquals(AddressObj(addressLine1 = "1 Main St", addressLine2 = "Sydney"), client.billingAddress)
        assertEquals(AddressObj(addressLine1 = "2 Dock Rd", addressLine2 = "Botany"), client.shippingAddress)
        assertEquals(listOf("ann@mail.example", "0400111222", "Thanks\nAnn", 30), listOf(client.email, client.phone, client.note, client.terms))
        assertTrue(client.id != "" && CustomersManager.getInstance().customers.any { it.id == client.id })
        // total() computed on the record read back from the database gives the same 140 as the
        // screen.
        assertEquals(140f, stored(false).single().total())
        assertEquals(inv.date + 30 * 86400L, stored(true).single().dueDate)
    }

    @Test
    fun editSavesAnUpdateAndBackDropsChanges() {
        newUser()
        // The saved invoice holds one line of 1 × 50.
        openEditor(NewInvoices(), true, true).apply { line(-1, "Work", "1", "50", false); save() }
        val saved = InvoicesManager.instance.getInvoices().single()
        openEditor(saved, false, true).apply {
            // Editing row 0 to 3 × 50 and adding a line of 1 × 5 gives 150 + 5 = 155.
            line(0, "Work", "3", "50", false)
            line(-1, "Extra", "1", "5", false)
            type(R.id.new_invoice_number, "IN-7")
            save()
        }
        val edited = InvoicesManager.instance.getInvoices().single()
        // The id is kept while the typed number replaces the serial one, so the edit updates the
        // record instead of adding one.
        assertEquals(saved.id to "IN-7", edited.id to edited.number)
        assertEquals(155f, edited.total())
        // Editing an existing document leaves NextISerial at "2"; only the first save advanced it.
        assertEquals("2", UserManager.currentUser!!.NextISerial)
        assertEquals("IN-7", stored(true).single().number)
        // removing a line, then Back: nothing changes
        openEditor(edited, false, true).apply {
            // The neutral button removes the line from the screen only; the stored invoice still
            // has both lines after Back.
            openLine(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
            assertEquals(1, findViewById<ViewGroup>(R.id.new_invoice_lines).childCount)
            click(R.id.new_invoice_back_btn)
        }
        assertEquals(2, InvoicesManager.instance.getInvoices().single().products.size)
    }

    @Test
    fun duplicateSavesANewDocumentAndAdvancesTheSerial() {
        newUser()
        openEditor(NewInvoices(), true, false).apply { line(-1, "Work", "1", "50", false); save() }
        val original = QuotesManager.getInstance().getQuotes().single()
        // as EstimateFragment's Duplicate builds it
        val copy = original.copy()
        // With NextESerial at "2" this gives the prefix followed by "00002", the next free number.
        copy.number = SettingsModel(app).getEstimatePrefix() + "0000" + UserManager.currentUser!!.NextESerial
        // The id is a time in seconds one second ahead of now, as a Double, so it differs from the
        // original's.
        copy.id = "androidID_estimate_" + (System.currentTimeMillis() + 1000) / 1000.0
        // Saving with duplicate set adds a second estimate and moves NextESerial from 2 to 3,
        // while the original stays.
        openEditor(copy, false, false, duplicate = true).save()
        val quotes = QuotesManager.getInstance().getQuotes()
        assertEquals(setOf(original.id, copy.id), quotes.map { it.id }.toSet())
        assertEquals("3", UserManager.currentUser!!.NextESerial)
        assertEquals(2, stored(false).size)
    }

    @Test
    fun newContactRefusesAnEmptyName() {
        newUser()
        var saved = false
        // The callback would mark a save; the empty Client leaves the name field blank.
        NewContact.start(app, Client(), true) { saved = true }
        val contact = follow(NewContact::class.java)
        contact.click(R.id.new_contact_done_btn)
        val warning = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.alert_no_client), warning.findViewById<TextView>(android.R.id.message).text.toString())
        // Refusing the empty name keeps the screen open, does not call back and writes no
        // customer.
        assertFalse(saved || contact.isFinishing)
        assertTrue(CustomersManager.getInstance().customers.isEmpty())
    }

    @Test
    fun editingAClientKeepsTheChanges() {
        newUser()
        openEditor(NewInvoices(), true, false).apply { newClient(); save() }
        val doc = QuotesManager.getInstance().getQuotes().single()
        val editor = openEditor(doc, false, false)
        editor.click(R.id.new_invoice_client)
        val contact = follow(NewContact::class.java)
        // Opening an existing client sets NewContact.isNew to false and fills the form from that
        // client.
        assertFalse(NewContact.isNew)
        assertEquals("Ann Co", contact.text(R.id.contact_name_edit))
        contact.type(R.id.contact_phone_edit, "0299998888")
        // Back on the address screen keeps the address; clearing both lines hands back "!"
        contact.click(R.id.ns_next_shipping_address)
        follow(ShippingAddressActivity::class.java).apply { type(R.id.address_line1_edit, "X"); click(R.id.address_back_btn) }
        contact.click(R.id.ns_next_billing_address)
        follow(BillingAddressActivity::class.java).apply { type(R.id.address_line1_edit, ""); type(R.id.address_line2_edit, ""); click(R.id.address_done_btn) }
        contact.click(R.id.new_contact_done_btn)
        editor.save()
        // single() shows the edit changed the existing customer rather than adding one under a new
        // id.
        val client = CustomersManager.getInstance().customers.single()
        assertEquals(doc.client!!.id, client.id)
        assertEquals(listOf("0299998888", AddressObj(), "2 Dock Rd"), listOf(client.phone, client.billingAddress, client.shippingAddress.addressLine1))
        // The quote's embedded client matches the customer record, so the change reached both
        // places.
        assertEquals(client, QuotesManager.getInstance().getQuotes().single().client)
    }
}
