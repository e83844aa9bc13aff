package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What QuotesManager and InvoicesManager share: the user's documents under one node, with their
 * database keys in a parallel list (keys[i] is the key of documents[i]), both refilled in place on
 * load, and the writes through FirebaseManager under user_ref.
 */
abstract class DocumentsManager internal constructor(private val node: itemType) {

    protected val documents = ArrayList<NewInvoices>()
    private val keys = ArrayList<String>()

    internal fun reload(completion: () -> Unit) {
        val done = { list: ArrayList<NewInvoices>?, dbKeys: ArrayList<String>? ->
            documents.clear()
            keys.clear()
            documents.addAll(list ?: arrayListOf())
            keys.addAll(dbKeys ?: arrayListOf())
            completion()
        }
        if (node == itemType.Invoices) FirebaseManager.getInvoices(done) else FirebaseManager.getReceipts(done)
    }

    /**
     * Saves a new document (one without an id gets one) and advances the user's next serial.
     */
    fun addItem(context: Context, item: NewInvoices, completion: () -> Unit) {
        save(item) {
            UserManager.currentUser?.let { user ->
                if (node == itemType.Invoices) {
                    user.NextISerial = ((user.NextISerial.toIntOrNull() ?: 1) + 1).toString()
                    FirebaseManager.updateUserValue(user.uuid, "NextISerial", user.NextISerial) {}
                } else {
                    user.NextESerial = ((user.NextESerial.toIntOrNull() ?: 1) + 1).toString()
                    FirebaseManager.updateUserValue(user.uuid, "NextESerial", user.NextESerial) {}
                }
            }
            completion()
        }
    }

    /**
     * Rewrites the document with the same id under its key.
     */
    fun updateItem(context: Context, item: NewInvoices, completion: () -> Unit) {
        save(item, completion)
    }

    fun deleteItem(item: NewInvoices, completion: () -> Unit) {
        val key = keys.getOrNull(documents.indexOfFirst { it.id == item.id }) ?: return completion()
        FirebaseManager.removeElement(node, key) {
            val index = keys.indexOf(key)
            if (index >= 0) {
                documents.removeAt(index)
                keys.removeAt(index)
            }
            completion()
        }
    }

    /**
     * Saves the migrated documents, each under its own key; the serial is left as it is.
     */
    fun addItems(context: Context, list: List<NewInvoices>, completion: () -> Unit) {
        var pending = list.size
        if (pending == 0) return completion()
        list.forEach { save(it) { if (--pending == 0) completion() } }
    }

    private fun save(item: NewInvoices, completion: () -> Unit) {
        if (item.id == "") item.id = newDocumentId(if (node == itemType.Invoices) "invoice" else "estimate")
        val key = keys.getOrNull(documents.indexOfFirst { it.id == item.id }) ?: item.id.replace(Regex("[.#$\\[\\]/]"), "_")
        val saved = {
            val index = keys.indexOf(key)
            if (index >= 0) documents[index] = item else {
                documents.add(item)
                keys.add(key)
            }
            completion()
        }
        if (node == itemType.Invoices) FirebaseManager.addInvoice(FirebaseManager.user_ref, key, item, saved)
        else FirebaseManager.addReceipt(FirebaseManager.user_ref, key, item, saved)
    }

    protected fun sum(list: List<NewInvoices>) = list.fold(0f) { total, item -> total + item.total() }

    /**
     * A header row (a NewInvoices with an empty id titled "<Month yyyy>") before each month's
     * documents, newest first. Rows with an empty id in the input are left out.
     */
    protected fun grouped(list: List<NewInvoices>): ArrayList<NewInvoices> {
        val rows = ArrayList<NewInvoices>()
        val format = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        var month = ""
        for (item in list.filter { it.id != "" }.sortedByDescending { it.date }) {
            val title = format.format(Date(item.date * 1000))
            if (title != month) rows.add(NewInvoices().also { it.title = title })
            month = title
            rows.add(item)
        }
        return rows
    }

    private companion object {
        var lastMillis = 0L

        /**
         * "androidID_<kind>_<epoch seconds as a Double>", as the Duplicate action builds it; two
         * ids asked for in the same millisecond (the migration) are kept apart.
         */
        fun newDocumentId(kind: String): String {
            lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
            return "androidID_${kind}_" + lastMillis / 1000.0
        }
    }
}
