package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import androidx.core.content.FileProvider
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.sharedliberaray.Dialogs
import au.com.aldafen.sharedliberaray.PDFUtility
import au.com.aldafen.sharedliberaray.PdfDocumentAdapter
import au.com.aldafen.sharedliberaray.R as SharedR
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.io.File

// The estimate list's print and share, as InvoicesFragment's printAction, shareAction and prepareFileAsync do them
// for invoices. They run on the main dispatcher; the fragment's prepareFileAsync builds the PDF on IO.

private fun showSpinner(context: Context) =
    Dialogs().showCustom(context, LayoutInflater.from(context).inflate(SharedR.layout.spinner_dialog, null, false))

suspend fun printActionCoroutine(context: Context, fragment: EstimateFragment, item: NewInvoices) {
    val dialog = showSpinner(context)
    val file = fragment.prepareFileAsync(context, item)
    dialog.cancel()
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    try {
        printManager.print("Document", PdfDocumentAdapter(file.absolutePath), PrintAttributes.Builder().build())
    } catch (e: Exception) {
    }
}

suspend fun shareActionCoroutine(context: Context, fragment: EstimateFragment, item: NewInvoices) {
    val dialog = showSpinner(context)
    val file = fragment.prepareFileAsync(context, item)
    dialog.cancel()
    // Throws when the file lies outside the FileProvider's paths; nothing is shared then.
    val contentUri = try {
        FileProvider.getUriForFile(context, "au.com.aldafen.invoicemaker", file)
    } catch (e: IllegalArgumentException) {
        return
    }
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
    shareIntent.type = "application/pdf"
    // Only when an app takes a PDF, else startActivity would throw ActivityNotFoundException.
    if (shareIntent.resolveActivity(context.packageManager) != null) {
        fragment.startActivity(shareIntent)
    }
}

/** Renders the estimate with the estimate settings; blocking, the caller picks the thread. */
fun prepareFileAsyncCoroutine(context: Context, item: NewInvoices): File {
    val settings = SettingsManager.getInstance()
    return PDFUtility(context).createPDF(item, settings.getProfileCompany(), settings.getQuoteDefaults(),
        UserManager.currentUser?.logo ?: "", settings.getAddress(), settings.getQuoteOtherCommentsOption(),
        settings.settings, true)
}
