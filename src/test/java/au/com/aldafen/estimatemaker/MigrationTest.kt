/*
 * Robolectric tests that write rows straight into the SQLite database DatabaseHandler opens, start
 * MainActivity so its estimates list runs, and then read back what reached Firebase. insert writes
 * the raw rows, openList starts the app and returns the EstimateFragment, and read turns each
 * callback-style FirebaseManager getter into a plain return value. The first test checks that a
 * full database is carried over once and matches field by field. The second drives the review
 * dialogs through their buttons and the SettingsModel flags. The third checks that starting
 * without old rows leaves every collection, flag and the logo untouched.
 */
package au.com.aldafen.estimatemaker

import android.app.Dialog
import android.graphics.Bitmap
import android.widget.TextView
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.total
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.sharedliberaray.DatabaseHandler
import au.com.aldafen.sharedliberaray.R as SharedR
import au.com.aldafen.sharedliberaray.SettingsModel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The older app's database moved into Firebase on the first opening of the estimates list, and the review prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the database is only opened by tests that insert rows;
     * missingOldDatabaseChangesNothing never touches it.
     */
    private val old by lazy { DatabaseHandler(app).writableDatabase }

    /**
     * Makes one ? placeholder per value and passes the values as bind arguments, so the column
     * list and values must match in count and order; insert("saved_items", "title, description,
     * rate, taxable", "Paint", "per litre", 12.5, 1) gives VALUES (?, ?, ?, ?), and ByteArray
     * values go in as blobs.
     */
    private fun insert(table: String, columns: String, vararg values: Any) =
        old.execSQL("INSERT INTO $table ($columns) VALUES (${values.joinToString { "?" }})", values)

    /** Opens the app (a signed-in user sees the estimates list); returns that list. */
    private fun openList(): EstimateFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Ten idle() rounds run before the fragment lookup, so startup work posted by the list has
        // run.
        repeat(10) { idle() }
        // The cast throws ClassCastException if main_container holds any other fragment, so a
        // wrong start screen fails here.
        return main.supportFragmentManager.findFragmentById(R.id.main_container) as EstimateFragment
    }

    /**
     * The callback stores its argument and five idle() rounds follow; the !! then throws
     * NullPointerException if the callback never ran or passed null.
     */
    private fun <T> read(call: ((T?) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        repeat(5) { idle() }
        return result!!
    }
    private fun quotes() = read { done -> FirebaseManager.getReceipts { list, _ -> done(list) } }
    private fun invoices() = read { done -> FirebaseManager.getInvoices { list, _ -> done(list) } }
    /**
     * Method references fit read directly because these two getters take a one-argument callback.
     */
    private fun customers() = read(FirebaseManager::getCustomers)
    private fun items() = read { done -> FirebaseManager.getItems { list, _ -> done(list) } }
    private fun settings() = read(FirebaseManager::getSettings)

    /**
     * Only a dialog that is still showing counts, so one closed by a button press gives null.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun migratesTheOldDatabaseOnce() {
        // A real 2x2 PNG that decodes, stored beside a three-byte blob that is expected to be
        // dropped as unreadable.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val cols = "id, name, email, phone, terms, billing_address, shipping_address"
        // An address joins its two lines with '!': "1 Main St!Sydney" must come back as
        // addressLine1 "1 Main St" and addressLine2 "Sydney".
        insert("customers", cols, 1, "Acme", "a@acme.example", "0400", 14, "1 Main St!Sydney", "2 Dock Rd!Botany")
        insert("customers", cols, 2, "Bolt", "b@bolt.example", "0401", 0, "3 Bay St", "")
        insert("customers", cols, 3, "Cog", "c@cog.example", "0402", 30, "", "")
        // The list index is the profile type: index 0 is the image blob and 1 to 5 are text rows,
        // matching the expected profile_settings types 0 to 5.
        listOf(png, "Aldafen", "me@aldafen.example", "1 High St", "Perth", "0411").forEachIndexed { type, v ->
            if (v is ByteArray) insert("profile", "type, image", type, v) else insert("profile", "type, text", type, v)
        }
        insert("saved_items", "title, description, rate, taxable", "Paint", "per litre", 12.5, 1)
        insert("saved_items", "title, description, rate, taxable", "Labour", "per hour", 80.0, 0)
        // Taxable lines of 200 and 100 untaxed, tax1 20 (10%), shipping 5, discount 15: a total of 310.
        val doc = "id, serial, date, customer_id, tax1, shipping, discount, paid, paid_amount"
        for (kind in listOf("estimate", "invoice")) {
            // Four estimates and two invoices, each with a taxable line of 100 x 2 and an untaxed
            // line of 100 x 1.
            val rows = if (kind == "estimate") 4 else 2
            for (id in 1..rows) {
                // Estimate serials are numbers that must become EST00001 to EST00004, while
                // invoice serials keep their text. The date is in milliseconds, so
                // 1_700_000_000_001 must come back as 1_700_000_000 seconds. Row 4 points at
                // customer 99, which does not exist.
                insert("${kind}s", doc, id, if (kind == "estimate") id else "INV-$id", 1_700_000_000_000L + id,
                    if (id == 4) 99 else id, 20.0, 5.0, 15.0, if (id == 1) 1 else 0, if (id == 1) 250.0 else 40.0)
                insert("lines", "parent, parent_id, code, title, rate, quantity, taxable", kind, id, "P", "Paint", 100.0, 2.0, 1)
                insert("lines", "parent, parent_id, title, rate, quantity, taxable", kind, id, "Labour", 100.0, 1.0, 0)
            }
            // The visible type-6 figure row on record 1 supplies the tax name that tax1Name must
            // return.
            insert("figures", "parent, parent_id, type, visible, title", kind, 1, 6, 1, "GST")
            // Details of types 5 and 13 go on record 2. Estimate 2 expects types 0, 1, 5, 13, but
            // invoice 2 expects 0, 1, 2, 5, with the type-13 text becoming its dueDate instead.
            insert("details", "parent, parent_id, type, title, text", kind, 2, 5, "PO", "PO-77")
            insert("details", "parent, parent_id, type, title, text", kind, 2, 13, "Due", "15-03-2024")
            insert("images", "parent, parent_id, image", kind, 1, png)
            insert("images", "parent, parent_id, image", kind, 1, byteArrayOf(1, 2, 3))
        }
        newUser()

        val list = openList()
        Thread.sleep(3300) // the list is brought up to date 3 s after the save
        idle()
        // Filtering out rows with an empty id leaves only the four migrated estimates.
        assertEquals(4, list.adaptor.list.count { it.id != "" })
        assertEquals(1, ShadowDialog.getShownDialogs().size) // one review question, not one per refresh

        assertEquals(listOf("Acme", "Bolt", "Cog"), customers().map { it.company }.sorted())
        val acme = customers().first { it.company == "Acme" }
        // The old phone becomes mobile, and the shipping address is split on '!' like the billing
        // address.
        assertEquals(listOf("0400", 14, "1 Main St", "Sydney", "Botany"),
            listOf(acme.mobile, acme.terms, acme.billingAddress.addressLine1, acme.billingAddress.addressLine2, acme.shippingAddress.addressLine2))
        assertEquals(listOf("Labour", "Paint"), items().map { it.title }.sorted())
        // The stored rate 12.5 must come back as the Float price 12.5f.
        assertEquals(12.5f, items().first { it.title == "Paint" }.price)
        val s = settings()
        assertEquals(listOf("Aldafen", "me@aldafen.example", "0411", "1 High St", "Perth"),
            listOf(s.company.name, s.company.email, s.company.mobile, s.address.addressLine1, s.address.addressLine2))
        assertEquals(listOf(0, 1, 2, 3, 4, 5), s.company.profile_settings.map { it.type })
        // The type-0 profile image is expected to become the user's logo.
        assertTrue(UserManager.currentUser!!.logo.isNotEmpty())

        // Sorted by number, because the order Firebase returns is not relied on.
        val estimates = quotes().sortedBy { it.number }
        assertEquals(listOf("EST00001", "EST00002", "EST00003", "EST00004"), estimates.map { it.number })
        val e1 = estimates[0]
        assertEquals(10f, e1.tax1Percentage, 0.001f)
        assertEquals("GST", e1.tax1Name)
        assertEquals(1_700_000_000L, e1.date)
        // Record 1 has paid set to 1, so paid must equal the full total 300 + 20 + 5 - 15 = 310
        // and not its paid_amount of 250.
        assertEquals(310f to 310f, e1.paid to e1.total()) // shipping 5 and discount 15 kept
        assertEquals(listOf("Acme", "0400"), listOf(e1.client.company, e1.client.phone))
        assertEquals(1, e1.photos.size) // the unreadable image is left out
        assertEquals(listOf(0, 1, 5, 13), estimates[1].details_settings.map { it.type })
        // Record 2 has paid set to 0, so its paid_amount of 40 is kept.
        assertEquals(40f, estimates[1].paid)
        // Customer 99 is missing, so the fourth estimate has no client and the migration still
        // goes on.
        assertNull(estimates[3].client)

        val invs = invoices().sortedBy { it.number }
        assertEquals(listOf("INV-1", "INV-2"), invs.map { it.number })
        assertEquals(310f to 310f, invs[0].paid to invs[0].total())
        // Only INV-1 has paid set to 1, so it is the only row the paid grouping holds once rows
        // with an empty id are dropped.
        assertEquals(listOf("INV-1"), InvoicesManager.instance.getGroupedInvoicesPaid().filter { it.id != "" }.map { it.number })
        assertEquals(listOf(0, 1, 2, 5), invs[1].details_settings.map { it.type })
        // The due text is parsed as dd-MM-yyyy in the default time zone and stored in seconds,
        // hence the / 1000.
        assertEquals(SimpleDateFormat("dd-MM-yyyy").parse("15-03-2024")!!.time / 1000, invs[1].dueDate)

        // A second opening must not migrate again: the counts stay at 4 estimates, 2 invoices, 3
        // customers and 2 items.
        openList()
        assertEquals(listOf(4, 2, 3, 2), listOf(quotes().size, invoices().size, customers().size, items().size))
    }

    @Test
    fun reviewPromptAfterThreeEstimatesUntilDeclined() {
        newUser()
        SettingsModel(app).setSyncListDone(true) // these estimates count for the prompt only
        // Only serial is set; two estimates stay below the three after which the prompt appears.
        insert("estimates", "serial", 1)
        insert("estimates", "serial", 2)
        openList()
        assertNull(shownDialog())

        // The third estimate reaches the count, so the next opening shows the first question.
        insert("estimates", "serial", 3)
        openList()
        val ask = shownDialog()!!
        assertEquals(app.getString(SharedR.string.review_message1), ask.findViewById<TextView>(SharedR.id.dialog_message).text)
        // Saying no to the first question leads to a dialog with review_message3. Saying no there
        // leads to a third dialog, and its close button must store "1.0" as the last review
        // version.
        ask.findViewById<TextView>(SharedR.id.dialog_no).performClick()
        val support = shownDialog()!!
        assertEquals(app.getString(SharedR.string.review_message3), support.findViewById<TextView>(SharedR.id.dialog_message).text)
        support.findViewById<TextView>(SharedR.id.dialog_no).performClick()
        shownDialog()!!.findViewById<TextView>(SharedR.id.dialog_close).performClick()
        assertEquals("1.0", SettingsModel(app).getLastReviewVersion())

        // Once a version is stored, opening the list again must add no dialog.
        val shown = ShadowDialog.getShownDialogs().size
        openList()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // contacting support, or a review that can't be requested, also ends the questions
        for (first in listOf(SharedR.id.dialog_no, SharedR.id.dialog_yes)) {
            // Clearing the stored version brings the prompt back for each pass.
            SettingsModel(app).setLastReviewVersion("")
            openList()
            // Each pass presses first on the opening question and then yes on the dialog that
            // follows; both routes must store "1.0".
            shownDialog()!!.findViewById<TextView>(first).performClick()
            shownDialog()!!.findViewById<TextView>(SharedR.id.dialog_yes).performClick()
            assertEquals("1.0", SettingsModel(app).getLastReviewVersion())
        }
    }

    @Test
    fun missingOldDatabaseChangesNothing() {
        newUser()
        // Read before opening, so the company name can be compared for change afterwards.
        val before = settings()
        openList()
        assertNull(shownDialog())
        assertEquals(listOf(0, 0, 0, 0), listOf(quotes().size, invoices().size, customers().size, items().size))
        assertEquals(before.company.name, settings().company.name)
        // With no old rows, neither sync flag may be set.
        assertFalse(SettingsModel(app).getSyncListDone() || SettingsModel(app).getSyncProfileDone())
        assertEquals("", UserManager.currentUser!!.logo)
    }
}
