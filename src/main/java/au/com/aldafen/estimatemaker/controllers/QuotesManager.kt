package au.com.aldafen.estimatemaker.controllers

import au.com.aldafen.sharedliberaray.models.NewInvoices

/**
 * The user's estimates (the Quotes node).
 */
class QuotesManager private constructor() : DocumentsManager(itemType.Quotes) {

    companion object {
        private val instance = QuotesManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The live list, refilled in place by load. */
    fun getQuotes() = documents

    fun load(completion: () -> Unit) = reload(completion)

    fun getGroupedInvoices(list: List<NewInvoices> = documents) = grouped(list)

    fun getQTotals() = sum(documents)
}
