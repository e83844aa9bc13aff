/*
 * Tests how the estimate and invoice lists turn a saved document into a PDF and pass it on.
 * shareAction must start an ACTION_SEND intent for a file cached under pdf/. printAction must hand
 * PrintManager a PdfDocumentAdapter whose output equals that cached file. The PDF text must hold
 * the company, client, line and total figures. saved stores the two documents through the
 * managers, host attaches both list fragments to one activity, and waitFor polls for results of
 * background work.
 */
package au.com.aldafen.estimatemaker

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.*
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.sharedliberaray.PdfDocumentAdapter
import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.CompanyProfileModel
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.Product
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Lives at file level and is shared by every test in the process, so the print test clears it
 * before each call; holding the adapters keeps them reachable after print returns.
 */
private val printed = arrayListOf<PrintDocumentAdapter>()

/** Robolectric has no print service: this keeps the adapter the app hands to PrintManager. */
@Implements(PrintManager::class)
class CapturingPrintManager {
    // Stores the adapter and returns no PrintJob; the name and attributes are ignored.
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        printed.add(adapter)
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingPrintManager::class])
class PdfTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A saved estimate and invoice of a fresh user, each with a client and two lines. */
    private fun saved(): List<NewInvoices> {
        newUser()
        val docs = listOf("EST00001", "INV00001").map { no ->
            NewInvoices().apply {
                number = no
                date = 1699963200 // 14 Nov 2023, noon UTC
                dueDate = 1700913600 // 25 Nov 2023
                client = Client(AddressObj(null, "1 Main St", "Sydney NSW"), AddressObj(null, "9 Dock Rd", "Botany"), "Acme Pty Ltd")
                // Line totals are 12.5 x 4 = 50 taxable and 100 x 2 = 200 untaxed, a subtotal of
                // 250.
                products = arrayListOf(Product(title = "Widget", price = 12.5f, quantity = 4f, taxable = true),
                                       Product(title = "Labour", price = 100f, quantity = 2f))
                // Tax applies to the taxable 50 only: 10% gives 5, the total is 250 + 5 + 10 - 20
                // = 245, and paying 100 leaves 145.
                tax1Name = "GST"; tax1Percentage = 10f; shippingValue = 10f; discount = 20f; paid = 100f
                otherCommentsTitle = "Notes"; otherCommentsText = "Valid for 30 days"
            }
        }
        // The completion callbacks are left empty, and idle() runs before the documents are
        // returned.
        QuotesManager.getInstance().addItem(app, docs[0]) {}
        InvoicesManager.getInstance().addItem(app, docs[1]) {}
        idle()
        return docs
    }

    /** Both lists in an activity, as the app shows them. */
    private fun host(): Triple<AppCompatActivity, EstimateFragment, InvoicesFragment> {
        // A bare AppCompatActivity instead of MainActivity, so the fragments' actions run without
        // the app's start screen.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val estimates = EstimateFragment()
        val invoices = InvoicesFragment()
        // Both fragments share the content view; commitNow attaches them before any action is
        // called.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, estimates)
            .add(android.R.id.content, invoices).commitNow()
        idle()
        return Triple(activity, estimates, invoices)
    }

    /** The PDF is built on background threads: runs the main looper until [get] has a result. */
    private fun <T> waitFor(get: () -> T?): T {
        // Up to 400 rounds with a 25 ms sleep each, about 10 s, before failing; the non-local
        // return leaves waitFor as soon as get gives a non-null value.
        repeat(400) { idle(); get()?.let { return it }; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * The cache path where the share and print checks expect each PDF, named after the document
     * number.
     */
    private fun cached(number: String) = File(app.cacheDir, "pdf/$number.pdf")

    @Test
    fun sendSharesThePdfOfEstimateAndInvoice() {
        val (estimate, invoice) = saved()
        // Registers a receiver for PDF sends in the shadow package manager, so the share intent
        // has an activity to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("application/pdf"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Send" } })
        val (activity, estimates, invoices) = host()
        for ((send, number) in listOf({ estimates.shareAction(activity, estimate) } to "EST00001",
                                      { invoices.shareAction(activity, invoice) } to "INV00001")) {
            send()
            // Polls because the PDF is written in the background before the intent is started.
            val intent = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_SEND, intent.action)
            assertEquals("application/pdf", intent.type)
            // The stream Uri names the app's content authority and pdf/<number>.pdf, the same name
            // as the cached file.
            assertEquals(Uri.parse("content://au.com.aldafen.invoicemaker/pdf/$number.pdf"),
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // ISO-8859-1 maps each byte to one char, so the %PDF- header can be checked on binary
            // content.
            assertTrue(cached(number).readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
        }
    }

    @Test
    fun printHandsPrintManagerAnAdapterWritingThePdf() {
        val (estimate, invoice) = saved()
        val (activity, estimates, invoices) = host()
        for ((print, number) in listOf({ estimates.printAction(activity, estimate) } to "EST00001",
                                       { invoices.printAction(activity, invoice) } to "INV00001")) {
            printed.clear()
            print()
            // The cast also checks that the adapter is a PdfDocumentAdapter and not any other
            // PrintDocumentAdapter.
            val adapter = waitFor { printed.firstOrNull() } as PdfDocumentAdapter
            var info: PrintDocumentInfo? = null
            // Called directly with null cancellation signal and extras, as the print framework
            // would; the layout result must name the file <number>.pdf.
            adapter.onLayout(null, PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
            }, null)
            assertEquals("$number.pdf", info!!.name)
            val out = File(app.cacheDir, "printed.pdf")
            var written = false
            // MODE_CREATE creates the output file. written is checked straight after onWrite
            // returns, so the adapter must finish writing during the call.
            adapter.onWrite(null, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE),
                null, object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) { written = true }
                })
            assertTrue(written)
            // The printed bytes must equal the cached share file, so print and share yield the
            // same PDF.
            assertTrue(cached(number).readBytes().contentEquals(out.readBytes()))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pdfShowsTheFieldsAndFigures() {
        val (estimate, invoice) = saved()
        // The company, the address and the other-comments option are set before building, so the
        // contact block and the Notes block get printed.
        SettingsManager.getInstance().apply {
            setProfileCompany(CompanyProfileModel().apply { name = "Aldafen Tiles"; email = "shop@tiles.example"; mobile = "0400 111 222" })
            setAddress(AddressObj(null, "5 Kiln Lane", "Parramatta"))
            setQuoteOtherCommentsOption(true)
        }
        val logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The logo is a 40x20 red PNG stored as Base64, and it is the single image XObject
        // expected on page 0.
        UserManager.setLogo(Base64.encodeToString(ByteArrayOutputStream().also { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.DEFAULT))

        // The estimate is built through prepareFileAsyncCoroutine and the invoice through
        // InvoicesFragment.prepareFileAsync inside runBlocking; both yield files that PDFBox
        // loads.
        val files = listOf(prepareFileAsyncCoroutine(app, estimate), runBlocking { InvoicesFragment().prepareFileAsync(app, invoice) })
        val (estimateText, invoiceText) = files.map { file ->
            PDDocument.load(file).use { doc ->
                assertEquals(1, doc.getPage(0).resources.xObjectNames.count())
                // sortByPosition orders text by its place on the page, so a table row reads as one
                // line such as "Widget 4 $12.50 $50.00".
                PDFTextStripper().apply { sortByPosition = true }.getText(doc)
            }
        }
        val common = listOf("Aldafen Tiles", "shop@tiles.example", "0400 111 222", "5 Kiln Lane", "Acme Pty Ltd", "1 Main St",
            "9 Dock Rd", "Botany", "14 Nov 2023", "Widget 4 \$12.50 \$50.00", "Labour 2 \$100.00 \$200.00", "Subtotal \$250.00",
            "GST (10%) \$5.00", "Shipping \$10.00", "Discount \$20.00", "Total \$245.00", "Notes", "Valid for 30 days")
        // Only the invoice carries a due date, paid 100 and balance 245 - 100 = 145, and the
        // estimate must show no balance at all.
        for ((text, own) in listOf(estimateText to listOf("Estimate No: EST00001"),
                invoiceText to listOf("Invoice No: INV00001", "Due date: 25 Nov 2023", "Paid \$100.00", "Balance Due \$145.00"))) {
            for (expected in common + own) assertTrue("$expected in\n$text", text.contains(expected))
        }
        assertFalse(estimateText.contains("Balance Due"))
    }
}
