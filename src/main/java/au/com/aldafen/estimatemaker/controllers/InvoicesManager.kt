package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import au.com.aldafen.sharedliberaray.models.NewInvoices

/**
 * The user's invoices (the Invoices node). Paid means paid >= total; the "Open" list and totals are
 * the overdue ones (not fully paid and past the due date), the "Due" list and the unpaid totals all
 * not fully paid ones.
 */
class InvoicesManager private constructor() : DocumentsManager(itemType.Invoices) {

    companion object {
        @JvmField
        val instance = InvoicesManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The live list, refilled in place by getInvoices(context, completion). */
    fun getInvoices() = documents

    fun getInvoices(context: Context, completion: () -> Unit) = reload(completion)

    private fun isPaid(item: NewInvoices) = item.paid >= item.total()

    private fun isOverdue(item: NewInvoices) = !isPaid(item) && item.dueDate < System.currentTimeMillis() / 1000

    fun getGroupedInvoicesOpen(list: List<NewInvoices> = documents) = grouped(list.filter { isOverdue(it) })

    fun getGroupedInvoicesDue(list: List<NewInvoices> = documents) = grouped(list.filter { !isPaid(it) })

    fun getGroupedInvoicesPaid(list: List<NewInvoices> = documents) = grouped(list.filter { isPaid(it) })

    val totalsOpen: Float
        get() = sum(documents.filter { isOverdue(it) })

    val totalsUnpaid: Float
        get() = sum(documents.filter { !isPaid(it) })

    val totalsPaid: Float
        get() = sum(documents.filter { isPaid(it) })
}
