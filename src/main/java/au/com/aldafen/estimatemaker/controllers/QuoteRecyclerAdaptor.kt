package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.R
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.text.DateFormat
import java.util.Date

/**
 * The rows of a grouped estimates or invoices list: a header row for each group (a NewInvoices with
 * an empty id, titled by its group) and a row per document with its number, client company, date,
 * total and an options button. The totals are shown in the totals row (layout list_totals_row) that
 * the list's screen places above its RecyclerView, not as a row of it, so adaptor position i is
 * always list[i] - the index the swipe buttons and deleteItem go by.
 */
class QuoteRecyclerAdaptor(
    private val context: Context,
    private var totals: Float,
    val list: ArrayList<NewInvoices>,
    private val type: itemType
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectAction: (NewInvoices) -> Unit = {}
    private var optionsAction: (NewInvoices, Long) -> Unit = { _, _ -> }
    private var totalsView: TextView? = null

    /**
     * Refills list in place, so whoever holds that list (the screens' swipe code) indexes the rows
     * shown. The caller notifies the change.
     */
    fun setList(rows: List<NewInvoices>) {
        val copy = ArrayList(rows)
        list.clear()
        list.addAll(copy)
    }

    fun setTotals(value: Float) {
        totals = value
        totalsView?.text = SettingsModel(context).formatCurrency(value.toDouble())
    }

    fun setItemSelectAction(action: (NewInvoices) -> Unit) {
        selectAction = action
    }

    /** The action gets the document and its position. */
    fun setItemOptionsAction(action: (NewInvoices, Long) -> Unit) {
        optionsAction = action
    }

    /**
     * Deletes the document at position through its manager (header rows are left alone); completion
     * runs once it is gone from the database and the list.
     */
    fun deleteItem(position: Int, completion: () -> Unit) {
        val item = list.getOrNull(position)?.takeIf { it.id != "" } ?: return
        val removed = {
            list.remove(item)
            notifyDataSetChanged()
            completion()
        }
        if (type == itemType.Invoices) InvoicesManager.instance.deleteItem(item, removed)
        else QuotesManager.getInstance().deleteItem(item, removed)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        totalsView = (recyclerView.parent as? View)?.findViewById(R.id.list_totals)
        setTotals(totals)
    }

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = if (list[position].id == "") 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.list_header_row else R.layout.list_document_row
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        val view = holder.itemView
        if (item.id == "") {
            view.findViewById<TextView>(R.id.list_header_title).text = item.title
            return
        }
        view.findViewById<TextView>(R.id.list_row_number).text = item.number
        view.findViewById<TextView>(R.id.list_row_company).text = item.client?.company ?: ""
        view.findViewById<TextView>(R.id.list_row_date).text =
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(item.date * 1000))
        view.findViewById<TextView>(R.id.list_row_total).text =
            SettingsModel(context).formatCurrency(item.total().toDouble())
        view.setOnClickListener { selectAction(item) }
        view.findViewById<View>(R.id.list_row_options).setOnClickListener {
            optionsAction(item, holder.absoluteAdapterPosition.toLong())
        }
    }
}
