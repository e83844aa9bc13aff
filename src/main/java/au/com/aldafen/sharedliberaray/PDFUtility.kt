/*
 * Draws a document top-down onto A4 pages in PDF points, with y measured up from the bottom of the
 * page. createPDF lays out the sections in order: company block with logo, title with numbers and
 * dates, addresses, the product table, figures and comments. It moves the shared y below each
 * section as it goes. The private helpers all draw at the current y on the current content stream.
 * Before each line, room checks that there is space and calls newPage when there is not. newPage
 * closes the finished page's stream and resets y to the top margin.
 */
package au.com.aldafen.sharedliberaray

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import au.com.aldafen.estimatemaker.controllers.total
import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.AppSettingsModel
import au.com.aldafen.sharedliberaray.models.CompanyProfileModel
import au.com.aldafen.sharedliberaray.models.LanguageDefaultsModel
import au.com.aldafen.sharedliberaray.models.NewInvoices
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders an estimate or an invoice to an A4 PDF under cacheDir/pdf/ (the folder the app's FileProvider
 * shares). Rows that no longer fit continue on a new page.
 */
class PDFUtility(private val context: Context) {

    /**
     * A4 is about 595 x 842 points, so right is about 555. Right-aligned text ends at right or a
     * few points inside it.
     */
    private val margin = 40f
    private val right = PDRectangle.A4.width - margin
    private val regular: PDFont get() = PDType1Font.HELVETICA
    private val bold: PDFont get() = PDType1Font.HELVETICA_BOLD
    /**
     * document, stream and y are set up by createPDF and newPage, and they are only valid while a
     * createPDF call is running.
     */
    private lateinit var document: PDDocument
    private var stream: PDPageContentStream? = null
    /**
     * The baseline of the last line drawn. Helpers lower it before they draw, so it moves down the
     * page.
     */
    private var y = 0f

    /**
     * Returns the saved file. The figures use the document's own stored values, and only the logo
     * and profile come from the other arguments.
     */
    fun createPDF(invoice: NewInvoices, profile: CompanyProfileModel, defaults: LanguageDefaultsModel, logo: String,
                  address: AddressObj, otherComments: Boolean, settings: AppSettingsModel?, isEstimate: Boolean): File {
        // pdfbox-android reads its fonts from the app's assets.
        PDFBoxResourceLoader.init(context)
        val money = SettingsModel(context)
        fun amount(value: Float) = money.formatCurrency(value.toDouble())
        val titles = if (isEstimate) defaults.estimate else defaults.invoice
        // A title missing or left blank in the defaults falls back to English.
        fun title(key: String, fallback: String = key) = titles[key]?.takeIf { it.isNotBlank() } ?: fallback
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        // Document dates are stored in epoch seconds, while Date takes milliseconds.
        fun date(seconds: Long) = dateFormat.format(Date(seconds * 1000))

        val dir = File(context.cacheDir, "pdf").apply { mkdirs() }
        // Slashes would create subfolders, so "INV/12" is saved as "INV-12.pdf". An empty number
        // is saved as "document.pdf". A second PDF with the same number overwrites the first.
        val file = File(dir, invoice.number.replace('/', '-').ifEmpty { "document" } + ".pdf")
        PDDocument().use { doc ->
            document = doc
            // Opens the first page and sets y to its top margin, 802 points up.
            newPage()
            val top = y

            // Logo in the top right corner, scaled into 140 x 70.
            var logoBottom = top
            if (logo.isNotEmpty()) {
                val bytes = Base64.decode(logo, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
                    val scale = minOf(140f / bitmap.width, 70f / bitmap.height)
                    val w = bitmap.width * scale
                    val h = bitmap.height * scale
                    // drawImage places the image by its lower-left corner, so this puts its top
                    // edge at top and its right edge at the right margin.
                    stream!!.drawImage(LosslessFactory.createFromImage(doc, bitmap), right - w, top - h, w, h)
                    logoBottom = top - h
                }
            }

            line(profile.name, margin, bold, 14f)
            for (text in listOf(profile.email, profile.mobile, address.title ?: "", address.addressLine1, address.addressLine2)) {
                lines(text, margin, 10f, 300f)
            }
            // The next section starts 24 points below whichever is lower, the company text or the
            // logo.
            y = minOf(y, logoBottom) - 24f

            // Title on the left, number and dates on the right.
            val detailsTop = y
            line(if (isEstimate) title("Estimate") else title("Invoice"), margin, bold, 22f)
            // The title and the right-hand details both start from the same top line, so they sit
            // side by side instead of stacked.
            y = detailsTop
            val details = arrayListOf(
                (if (isEstimate) title("Quote No", "Estimate No") else title("Invoice No")) to invoice.number,
                (if (isEstimate) title("Quote date", "Date") else title("Invoice date", "Date")) to date(invoice.date))
            if (!isEstimate) details.add(title("Due date") to date(invoice.dueDate))
            for ((label, value) in details) {
                y -= 13f
                // Places the bold label so that label and value together end at the right margin.
                draw("$label: ", right - width(value, regular, 10f) - width("$label: ", bold, 10f), bold, 10f)
                draw(value, right - width(value, regular, 10f), regular, 10f)
            }
            // The details block always takes at least 26 points, even when the title is the lower
            // of the two.
            y = minOf(y, detailsTop - 26f) - 20f

            // The client: billing and shipping addresses side by side.
            val client = invoice.client
            val addressTop = y
            var addressBottom = y
            // The Bill To column starts at x = 40 and the Ship To column at x = 300. Each uses the
            // document's own address and falls back to the client's.
            for ((x, label, obj) in listOf(Triple(margin, title("Bill To"), invoice.billingAddress ?: client?.billingAddress),
                                          Triple(300f, title("Ship To"), invoice.shippingAddress ?: client?.shippingAddress))) {
                // Both columns start from the same top line. addressBottom keeps the lower of the
                // two ends so the table starts below both.
                y = addressTop
                line(label, x, bold, 10f)
                for (text in listOf(client?.company ?: "", obj?.title ?: "", obj?.addressLine1 ?: "", obj?.addressLine2 ?: "")) {
                    lines(text, x, 10f, 240f)
                }
                addressBottom = minOf(addressBottom, y)
            }
            y = minOf(addressBottom, addressTop - 40f) - 20f

            // One row per line: title, quantity, rate, amount.
            val qtyX = 390f
            val rateX = 470f
            stream!!.setNonStrokingColor(0.9f, 0.9f, 0.9f)
            // addRect takes the lower-left corner, width and height, so the grey band covers the
            // 18 points below y across the full content width.
            stream!!.addRect(margin, y - 18f, right - margin, 18f)
            stream!!.fill()
            // Switches the fill back to black; otherwise the text that follows would also be drawn
            // in grey.
            stream!!.setNonStrokingColor(0f, 0f, 0f)
            y -= 13f
            draw(title("Item"), margin + 4f, bold, 10f)
            rightText(title("Qty"), qtyX, bold, 10f)
            rightText(title("Rate"), rateX, bold, 10f)
            rightText(title("Amount"), right - 4f, bold, 10f)
            // y ends 21 points below the band's top, which leaves a 3-point gap under its 18-point
            // height.
            y -= 8f
            // The subtotal and taxable sum are added up here for the Subtotal and tax rows; the
            // Total row comes from total() below.
            var subtotal = 0f
            var taxable = 0f
            for (product in invoice.products) {
                val lineAmount = product.price * product.quantity
                subtotal += lineAmount
                if (product.taxable) taxable += lineAmount
                // The title wraps within qtyX - 60 - margin, which is 290 points, leaving room for
                // the right-aligned quantity.
                val rows = wrap(product.title, regular, 10f, qtyX - 60f - margin)
                // Reserves space for the whole product before drawing it, so its rows are never
                // split across two pages. A two-row title needs 2 x 13 + 6 = 32 points.
                room(rows.size * 13f + 6f)
                y -= 13f
                // The quantity, rate and amount go on the first row's baseline; any extra title
                // rows continue below them.
                rightText(number(product.quantity), qtyX, regular, 10f)
                rightText(amount(product.price), rateX, regular, 10f)
                rightText(amount(lineAmount), right - 4f, regular, 10f)
                rows.forEachIndexed { i, row ->
                    if (i > 0) y -= 13f
                    draw(row, margin + 4f, regular, 10f)
                }
                y -= 6f
            }
            room(8f)
            stream!!.moveTo(margin, y)
            stream!!.lineTo(right, y)
            stream!!.stroke()
            y -= 6f

            // The figures; the total comes from the one rule in Totals.kt.
            val total = invoice.total()
            val figures = arrayListOf(Triple(title("Subtotal"), amount(subtotal), false))
            for ((name, percentage) in listOf(invoice.tax1Name to invoice.tax1Percentage, invoice.tax2Name to invoice.tax2Percentage)) {
                // A tax rate of zero leaves its row out entirely. For example, 10% on 200 of
                // taxable lines shows 20.
                if (percentage != 0f) {
                    figures.add(Triple("${name.ifBlank { title("Tax") }} (${number(percentage)}%)", amount(taxable * percentage / 100f), false))
                }
            }
            if (invoice.shippingValue != 0f) figures.add(Triple(title("Shipping"), amount(invoice.shippingValue), false))
            if (invoice.discount != 0f) figures.add(Triple(title("Discount"), amount(invoice.discount), false))
            figures.add(Triple(title("Total"), amount(total), true))
            // Only invoices show Paid and Balance Due. With a total of 110 and 50 paid, the
            // balance is 60; an overpayment shows as a negative balance.
            if (!isEstimate) {
                figures.add(Triple(title("Paid"), amount(invoice.paid), false))
                figures.add(Triple(title("Balance Due"), amount(total - invoice.paid), true))
            }
            // Every figure row needs 15 points, so the figures can continue on a new page.
            for ((label, value, strong) in figures) {
                room(15f)
                y -= 15f
                val font = if (strong) bold else regular
                rightText(label, rateX, font, 10f)
                rightText(value, right - 4f, font, 10f)
            }

            if (otherComments && (invoice.otherCommentsTitle.isNotBlank() || invoice.otherCommentsText.isNotBlank())) {
                y -= 24f
                // The comments title comes from the document first, then from the settings for its
                // kind, and finally from the fixed text below.
                val commentsTitle = invoice.otherCommentsTitle.ifBlank {
                    (if (isEstimate) settings?.ESTIMATE_otherCommentsTitle else settings?.INVOICE_otherCommentsTitle) ?: ""
                }
                room(30f)
                line(commentsTitle.ifBlank { "Other comments" }, margin, bold, 11f)
                lines(invoice.otherCommentsText, margin, 10f)
            }

            // Earlier pages' streams are closed by newPage; only the last one is still open, and
            // it must be closed before saving.
            stream!!.close()
            doc.save(file)
        }
        return file
    }

    private fun newPage() {
        // Closes the previous page's stream before replacing it. On the first call there is no
        // stream yet, so nothing is closed.
        stream?.close()
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        stream = PDPageContentStream(document, page)
        y = PDRectangle.A4.height - margin
    }

    /** Starts a new page when [height] no longer fits above the bottom margin. */
    private fun room(height: Float) {
        // For example, at y = 60 a 32-point product would end at 28, below the 40-point margin, so
        // it moves to a new page.
        if (y - height < margin) newPage()
    }

    private fun draw(text: String, x: Float, font: PDFont, size: Float) {
        stream!!.beginText()
        stream!!.setFont(font, size)
        stream!!.newLineAtOffset(x, y)
        stream!!.showText(clean(text, font))
        stream!!.endText()
    }

    /**
     * x is the right edge: the text starts its own width to the left of it.
     */
    private fun rightText(text: String, x: Float, font: PDFont, size: Float) = draw(text, x - width(text, font, size), font, size)

    /** One line below the last, skipped when empty. */
    private fun line(text: String, x: Float, font: PDFont, size: Float) {
        // Blank lines are skipped without moving y, so a missing profile or address field leaves
        // no gap.
        if (text.isBlank()) return
        room(size + 3f)
        // A line takes its font size plus 3 points, so a 10-point line takes 13.
        y -= size + 3f
        draw(text, x, font, size)
    }

    /** A text of several lines, each wrapped to the page width. */
    private fun lines(text: String, x: Float, size: Float, maxWidth: Float = right - x) {
        // Splits on line breaks first, so each line of the source text starts a new row before any
        // wrapping.
        for (part in text.lines()) {
            for (row in wrap(part, regular, size, maxWidth)) line(row, x, regular, size)
        }
    }

    /**
     * Fills each row with words as long as the row still fits. A single word wider than maxWidth
     * stays unbroken on its own row. An empty text gives one empty row, which line then skips.
     */
    private fun wrap(text: String, font: PDFont, size: Float, maxWidth: Float): List<String> {
        val rows = arrayListOf<String>()
        var row = ""
        // Splits on single spaces, so two spaces in a row produce an empty word and keep the extra
        // space.
        for (word in text.split(' ')) {
            val candidate = if (row.isEmpty()) word else "$row $word"
            if (row.isNotEmpty() && width(candidate, font, size) > maxWidth) {
                rows.add(row)
                row = word
            } else {
                row = candidate
            }
        }
        rows.add(row)
        return rows
    }

    /**
     * getStringWidth measures in thousandths of the font size, so 500 units at size 10 is 5
     * points.
     */
    private fun width(text: String, font: PDFont, size: Float) = font.getStringWidth(clean(text, font)) / 1000f * size

    /** The standard fonts cover WinAnsi only: other characters (and control characters) print as "?". */
    private fun clean(text: String, font: PDFont) = buildString {
        // font.encode throws for a character the font cannot encode; runCatching turns that into a
        // "?" instead of failing the whole PDF.
        for (c in text) append(if (!c.isISOControl() && runCatching { font.encode(c.toString()) }.isSuccess) c else '?')
    }

    /** 2 for 2.0, 1.5 for 1.5. */
    private fun number(value: Float) = if (value % 1f == 0f) value.toLong().toString() else value.toString()
}
