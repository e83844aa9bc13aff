/*
 * The print framework calls onLayout and then onWrite here. The adapter keeps only the path and
 * opens the file again on every write. It sends the whole file whatever pages are asked for, and
 * only layout checks for cancellation.
 */
package au.com.aldafen.sharedliberaray

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Hands a finished PDF file to a print job: onLayout reports it as one document, onWrite copies it.
 */
class PdfDocumentAdapter(private val path: String) : PrintDocumentAdapter() {

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
                          callback: LayoutResultCallback, extras: Bundle?) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        // The file's name names the print job, e.g. "EST-12.pdf" for the path "/cache/EST-12.pdf";
        // no page count is given.
        val info = PrintDocumentInfo.Builder(File(path).name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                         callback: WriteResultCallback) {
        try {
            File(path).inputStream().use { input ->
                FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
            }
            // All pages are reported written, since the whole file was copied.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any read or write error, a missing file included, fails the write with its message,
            // which can be null.
            callback.onWriteFailed(e.message)
        }
    }
}
