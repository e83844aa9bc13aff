/*
 * Checks MainActivity's estimate and invoice lists as a user sees them: rows grouped under month
 * headers, newest first, the total line, search, the invoice filters, and opening, duplicating and
 * deleting a document by tap, options dialog or swipe. seed() stores documents with known dates
 * and totals through the managers. open() builds MainActivity and returns the fragment in its
 * container, and rows() reads the laid-out rows back in screen order. settle() runs the main
 * looper long enough for posted work and animations to finish between steps. Deletions are checked
 * against both the manager's list and the database.
 */
package au.com.aldafen.estimatemaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.sharedliberaray.R as SharedR
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.Product
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seconds, the unit that document dates and due dates use.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Calendar months start at 0, so at(2, 10) is the tenth of March at noon, in seconds.
     */
    private fun at(month: Int, day: Int) = Calendar.getInstance().run { set(2024, month, day, 12, 0, 0); timeInMillis / 1000 }

    /**
     * One untaxed line at quantity 1, so the document's total equals price; paid and due default
     * to 0.
     */
    private fun doc(no: String, company: String, date: Long, price: Float, paid: Float = 0f, due: Long = 0) = NewInvoices().apply {
        number = no; client = Client(company = company); this.date = date; dueDate = due; this.paid = paid
        products = arrayListOf(Product(title = "Work", price = price))
    }

    /** 12.5 x 4 taxed + 100 x 2, 10% + 5% tax, 10 shipping, 20 discount: 250 + 7.5 + 10 - 20 = 247.5. */
    private fun NewInvoices.mixed() = apply {
        products = arrayListOf(Product(price = 12.5f, quantity = 4f, taxable = true), Product(price = 100f, quantity = 2f))
        tax1Percentage = 10f; tax2Percentage = 5f; shippingValue = 10f; discount = 20f
    }

    /** A signed-in user with estimates and invoices over two months: paid, partly paid, past due, not yet due. */
    private fun seed() {
        newUser()
        // Estimates: EST1 at 100 and EST3 at 30 in March, EST2 the mixed 247.5 in February,
        // together 377.5.
        listOf(doc("EST1", "Acme", at(2, 10), 100f), doc("EST2", "Bolt Co", at(1, 5), 0f).mixed(), doc("EST3", "Cole", at(2, 20), 30f))
            .forEach { QuotesManager.getInstance().addItem(app, it) {}; idle() }
        // INV1 and INV4 are paid in full. INV2 (200, with 50 paid) is past its due date. INV3
        // (247.5, unpaid) falls due 30 days from now.
        listOf(doc("INV1", "Acme", at(2, 12), 100f, paid = 100f, due = at(2, 26)),
               doc("INV2", "Bolt Co", at(2, 2), 200f, paid = 50f, due = at(2, 16)),
               doc("INV3", "Cole", at(1, 8), 0f, due = now + 30 * 86400).mixed(),
               doc("INV4", "Dyer", at(2, 5), 30f, paid = 30f, due = at(2, 19)))
            .forEach { InvoicesManager.instance.addItem(app, it) {}; idle() }
    }

    /**
     * Ten steps of 100 ms advance the looper by one second, so delayed posts and item animations
     * finish.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** The app as it starts for the signed-in user: the estimates list, or the invoices list after its button. */
    private fun open(invoices: Boolean = false): Fragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        if (invoices) main.findViewById<View>(R.id.main_invoices).performClick()
        settle()
        return main.supportFragmentManager.findFragmentById(R.id.main_container)!!
    }

    private val Fragment.list get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** The shown rows top-down: a header's title or a document's number. */
    private fun Fragment.rows(): List<String> {
        settle()
        // Views with no adapter position are leaving the list. Sorting by top gives screen order,
        // which the child order need not match.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) >= 0 }
            .sortedBy { it.top }.map { (it.findViewById<TextView>(R.id.list_header_title) ?: it.findViewById(R.id.list_row_number)).text.toString() }
    }

    /**
     * Throws when no laid-out row shows the text.
     */
    private fun Fragment.row(text: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { (it.findViewById<TextView>(R.id.list_header_title) ?: it.findViewById(R.id.list_row_number)).text == text }

    private fun Fragment.totals() = requireView().findViewById<TextView>(R.id.list_totals).text.toString()
    private fun money(value: Double) = SettingsModel(app).formatCurrency(value)
    private fun Fragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); settle() }
    private fun Fragment.search(text: String) = requireView().findViewById<EditText>(R.id.paystubs_search_edit).setText(text)

    private fun Fragment.touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are the same; the 20 ms idle gives the swipe handling time
        // between events.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Swipes the row left, lets it settle and be drawn, then taps the first button revealed under it. */
    private fun Fragment.swipeAndTapFirstButton(text: String) {
        val row = row(text)
        val y = (row.top + row.bottom) / 2f
        touch(MotionEvent.ACTION_DOWN, row.right - 5f, y)
        // Ten moves of a twelfth of the row width each drag the finger about five sixths of the
        // way left, then it lifts near the left edge.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, row.right - 5f - i * row.width / 12f, y)
        touch(MotionEvent.ACTION_UP, row.left + 10f, y)
        settle()
        // Drawing once onto a bitmap runs the list's draw pass, so the buttons revealed under the
        // row are drawn before the tap.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
        // translationX is negative after the swipe, so this point lies 5 px to the right of the
        // row's shifted edge, on the first revealed button.
        val x = row.right + row.translationX + 5
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        settle()
    }

    private fun options(fragment: Fragment, text: String, button: Int) {
        // The row's options button opens a dialog, and the given button id is then clicked inside
        // the newest dialog.
        fragment.row(text).findViewById<View>(R.id.list_row_options).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        settle()
    }

    private fun savedQuotes(): List<String> {
        var numbers = listOf<String>()
        // Estimates are read through getReceipts; these numbers come from the database, not from
        // the manager.
        FirebaseManager.getReceipts { r, _ -> numbers = r!!.map { it.number } }
        idle()
        return numbers
    }

    private fun savedInvoices(): List<String> {
        var numbers = listOf<String>()
        FirebaseManager.getInvoices { r, _ -> numbers = r!!.map { it.number } }
        idle()
        return numbers
    }

    @Test
    fun estimatesGroupedByMonthWithTotalsAndSearch() {
        seed()
        val estimates = open()
        // Newest month first, and newest date first within a month: EST3 on the 20th sits above
        // EST1 on the 10th.
        assertEquals(listOf("March 2024", "EST3", "EST1", "February 2024", "EST2"), estimates.rows())
        // 100 + 30 + 247.5 = 377.5, the sum of every estimate's total.
        assertEquals(money(377.5), estimates.totals())
        // Search ignores case: "bOL" matches Bolt Co only.
        estimates.search("bOL")
        assertEquals(listOf("February 2024", "EST2"), estimates.rows())
        estimates.search("")
        assertEquals(listOf("March 2024", "EST3", "EST1", "February 2024", "EST2"), estimates.rows())
    }

    @Test
    fun invoiceFiltersShowTheirRowsAndTotals() {
        seed()
        val invoices = open(invoices = true)
        // Open is selected at first: every invoice not fully paid.
        assertEquals(listOf("March 2024", "INV2", "February 2024", "INV3"), invoices.rows())
        // The total sums the listed documents' full totals, not what is left to pay: 200 + 247.5 =
        // 447.5, with INV2's 50 paid not taken off.
        assertEquals(money(447.5), invoices.totals())
        invoices.click(R.id.invoice_overdue_filter)
        // Only INV2 is both not fully paid and past due; INV3 is not yet due.
        assertEquals(listOf("March 2024", "INV2"), invoices.rows())
        assertEquals(money(200.0), invoices.totals())
        invoices.click(R.id.invoice_paid_filter) // paid exactly the total
        assertEquals(listOf("March 2024", "INV1", "INV4"), invoices.rows())
        // 100 + 30 = 130, with INV1 (the 12th) above INV4 (the 5th).
        assertEquals(money(130.0), invoices.totals())
        invoices.click(R.id.invoice_open_filter)
        // Back on the Open filter, search narrows the list to Cole's INV3 under its February
        // header.
        invoices.search("cole")
        assertEquals(listOf("February 2024", "INV3"), invoices.rows())
        invoices.search("")
        assertEquals(listOf("March 2024", "INV2", "February 2024", "INV3"), invoices.rows())
    }

    @Test
    fun tapOpensTheDocumentAndDuplicateOpensANewNumber() {
        seed()
        // next is a function, so the serial is read only after the duplicate has opened.
        for ((fragment, first, next) in listOf(Triple(open(), "EST3", { "EST0000" + UserManager.currentUser!!.NextESerial }),
                                              Triple(open(invoices = true), "INV2", { "INV0000" + UserManager.currentUser!!.NextISerial }))) {
            fragment.row(first).performClick()
            // Tapping a row starts the editor with that document, showing its number.
            val editor = startActivity(shadowOf(app).nextStartedActivity)
            assertTrue(editor is NewInvoiceActivity)
            assertEquals(first, editor.findViewById<EditText>(R.id.new_invoice_number).text.toString())
            // Duplicate in the options dialog opens the editor with the next free number instead
            // of the original's.
            options(fragment, first, SharedR.id.options_dialog_duplicate_Btn)
            val copy = startActivity(shadowOf(app).nextStartedActivity)
            assertEquals(next(), copy.findViewById<EditText>(R.id.new_invoice_number).text.toString())
        }
    }

    @Test
    fun optionsDeleteAndSwipeDeleteRemoveTheDocument() {
        seed()
        val estimates = open()
        // EST1 goes through the options dialog and EST3 through the swipe, leaving only February's
        // EST2.
        options(estimates, "EST1", SharedR.id.options_dialog_delete_Btn)
        estimates.swipeAndTapFirstButton("EST3")
        assertEquals(listOf("February 2024", "EST2"), estimates.rows())
        // The database and the manager's list have both lost the two deleted estimates.
        assertEquals(listOf("EST2"), savedQuotes())
        assertEquals(listOf("EST2"), QuotesManager.getInstance().getQuotes().map { it.number })

        val invoices = open(invoices = true)
        // Row 2 was a header in the Open list the screen started with; now it is INV4.
        invoices.click(R.id.invoice_paid_filter)
        invoices.swipeAndTapFirstButton("INV4")
        assertEquals(listOf("March 2024", "INV1"), invoices.rows())
        // INV4 is gone from the database while the three other invoices remain.
        assertEquals(listOf("INV1", "INV2", "INV3"), savedInvoices().sorted())
    }

    @Test
    fun newDocumentsGetAnIdAValidKeyAndAdvanceTheSerial() {
        newUser()
        val live = QuotesManager.getInstance().getQuotes()
        val estimate = doc("EST1", "Acme", now, 10f)
        QuotesManager.getInstance().addItem(app, estimate) {}
        idle()
        // The id ends in the time in seconds as a Double, which prints in E notation, as in
        // 1.712E9 with more digits.
        assertTrue(estimate.id.matches(Regex("androidID_estimate_\\d\\.\\d+E9")))
        assertEquals("2", UserManager.currentUser!!.NextESerial)
        // Changing the number and calling updateItem must rewrite the same record, not add one.
        estimate.number = "EST1b"
        QuotesManager.getInstance().updateItem(app, estimate) {}
        idle()
        InvoicesManager.instance.addItem(app, doc("INV1", "Acme", now, 10f)) {}
        idle()
        var keys = listOf<String>()
        FirebaseManager.getReceipts { _, k -> keys = k!! }
        idle()
        assertEquals(1, keys.size)
        // The id contains a dot, which database keys may not hold, so the record sits under a
        // different key free of . # $ [ ] /.
        assertFalse(keys[0].any { it in ".#$[]/" })
        assertEquals(listOf("EST1b"), savedQuotes())
        var serials = ""
        val uid = UserManager.currentUser!!.uuid
        // The inner read starts only inside the outer callback, hence the repeated idle() below.
        FirebaseManager.getUser(uid, "NextESerial") { e -> FirebaseManager.getUser(uid, "NextISerial") { i -> serials = "$e $i" } }
        repeat(3) { idle() }
        // Adding one estimate and one invoice moved each counter to "2"; the update moved neither.
        assertEquals("2 2", serials)
        // A reload refills the same list the screens hold.
        QuotesManager.getInstance().load {}
        idle()
        // load() refills the list object the screens already hold rather than swapping in a new
        // one.
        assertSame(live, QuotesManager.getInstance().getQuotes())
        assertEquals(listOf("EST1b"), live.map { it.number })
    }
}
