/*
 * Shows the saved invoices as a grouped list, filtered to one of three views (open, due/unpaid or
 * paid), with a search box, swipe buttons and an options dialog for deleting, sharing, printing
 * and duplicating an invoice. onViewCreated builds the adaptor and all listeners and then sets
 * initialized, so update() refreshes nothing until that has run. filterOption is the shared state
 * that picks both the grouping function and the totals passed to the adaptor. Print and share both
 * show a spinner on the main thread, build the PDF on the IO dispatcher through prepareFileAsync,
 * then hand the file to the print service or a send intent.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuoteRecyclerAdaptor
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.estimatemaker.controllers.itemType
import au.com.aldafen.sharedliberaray.DataTypes
import au.com.aldafen.sharedliberaray.DatabaseHandler
import au.com.aldafen.sharedliberaray.Dialogs
import au.com.aldafen.sharedliberaray.PDFUtility
import au.com.aldafen.sharedliberaray.PdfDocumentAdapter
import au.com.aldafen.sharedliberaray.R as SharedR
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.SwipeHelper
import au.com.aldafen.sharedliberaray.hideKeyboard
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.setMaxLength
import au.com.aldafen.sharedliberaray.tryInt
import android.graphics.Color
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InvoicesFragment : Fragment() {

    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Stays false until onViewCreated has assigned the lateinit adaptor, so update() skips its
     * work before then instead of reading an unassigned adaptor.
     */
    var initialized = false
    lateinit var adaptor: QuoteRecyclerAdaptor
    private var databaseHandler: DatabaseHandler? = null
    /**
     * Holds the list returned by getInvoices() in onViewCreated; the search watcher filters this
     * list, not the one update() reads.
     */
    private var initialList = java.util.ArrayList<NewInvoices>()

    private lateinit var mContext: Context
    /**
     * Loaded from the database in onViewCreated and passed along whenever NewInvoiceActivity is
     * started from here.
     */
    private var profileItems = arrayListOf<DataTypes.CompanyProfileLine>()


    /**
     * 0 selects the open grouping and totalsOpen, 2 the paid grouping and totalsPaid, and any
     * other value (the default 1) the due grouping and totalsUnpaid.
     */
    var filterOption = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invoices, container, false)
    }

    /**
     * Regroups from the manager's current list through getGroupedList's default argument, so any
     * text typed in the search box is not applied by this refresh.
     */
    fun update(){
        if(initialized){
            adaptor.setList(getGroupedList())
            val totals = when(filterOption){
                0 -> InvoicesManager.instance.totalsOpen
                2 -> InvoicesManager.instance.totalsPaid
                else -> InvoicesManager.instance.totalsUnpaid
            }
            adaptor.setTotals(totals)
            // setList replaces the whole list, so every row is redrawn.
            adaptor.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated, so initialized is already true here and the list is
        // rebuilt each time the fragment comes back, for example after returning from
        // NewInvoiceActivity.
        update()
    }


    fun printAction(context: Context, invoice: NewInvoices){
        CoroutineScope(Dispatchers.Main).launch {
            val dialogs = Dialogs()
            val dialogView = LayoutInflater.from(context).inflate(SharedR.layout.spinner_dialog, null, false)
            val dialog = dialogs.showCustom(context, dialogView)
            // The launch runs on Main and suspends at await until the PDF is built;
            // prepareFileAsync moves the work onto Dispatchers.IO itself.
            val file = GlobalScope.async {
                prepareFileAsync(context, invoice)
            }.await()

            // The spinner is closed before the print UI is requested, so the two never show at
            // once.
            dialog.cancel()
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            try {
                val jobName = "Document"
                printManager.print(jobName,
                        PdfDocumentAdapter(file.absolutePath),
                        PrintAttributes.Builder().build())
            }catch (e:Exception){

            }
        }
    }

    fun shareAction(context: Context, invoice: NewInvoices){
        CoroutineScope(Dispatchers.Main).launch {
            val dialogs = Dialogs()
            val dialogView = LayoutInflater.from(context).inflate(SharedR.layout.spinner_dialog, null, false)
            val dialog = dialogs.showCustom(context, dialogView)
            val file = GlobalScope.async {
                prepareFileAsync(context, invoice)
            }.await()
            // The authority must match a FileProvider declared for the app; getUriForFile throws
            // IllegalArgumentException when the file lies outside its configured paths, and then
            // the coroutine returns without sending anything.
            val contentUri = try {
                FileProvider.getUriForFile(context, "au.com.aldafen.invoicemaker", file)
            }catch (e: IllegalArgumentException) {
                return@launch
            }
            if(contentUri != null){
                dialog.cancel()
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION // temp permission for receiving app to read this file
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                shareIntent.type = "application/pdf"
                // resolveActivity returns null when no installed app accepts the send intent, and
                // then no activity is started.
                if (shareIntent.resolveActivity(context.packageManager) != null) {
                    startActivity(shareIntent)
                }
            }
        }
    }

    /**
     * Collects the company profile, quote defaults, the current user's logo (an empty string when
     * there is no user or no logo), address, the other-comments option and the settings, and
     * passes them all with false to createPDF on the IO dispatcher.
     */
    suspend fun prepareFileAsync(context: Context, invoice: NewInvoices): File {
        return withContext(Dispatchers.IO) {
            val pdfUtility = PDFUtility(context)
            val userProfile = SettingsManager.getInstance().getProfileCompany()
            val quoteDefaults = SettingsManager.getInstance().getQuoteDefaults()
            val logo = UserManager.currentUser?.logo?: ""
            val address = SettingsManager.getInstance().getAddress()
            val otherComment = SettingsManager.getInstance().getQuoteOtherCommentsOption()
            val options = SettingsManager.getInstance().settings

            return@withContext pdfUtility.createPDF(invoice, userProfile, quoteDefaults, logo, address, otherComment, options, false)
        }
    }


    /**
     * Builds a dialog from the shared options layout; each button does its action and then
     * dismisses it. The delete step is supplied by the caller so that it can act on the right
     * adaptor position.
     */
    private fun optionsAction(item: NewInvoices, context: Context, delete: () -> Unit){
        val dialogView = LayoutInflater.from(context).inflate(SharedR.layout.options_layout, null, false)
        val duplicateBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_duplicate_Btn)
        val cancelBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_cancel_Btn)
        val sendBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_send_Btn)
        val printBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_print_Btn)
        val deleteBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_delete_Btn)
        val archiveBtn = dialogView.findViewById<Button>(SharedR.id.options_dialog_archive_Btn)
        // Archiving is not offered for invoices.
        archiveBtn.visibility = View.GONE
        val dialog = MaterialAlertDialogBuilder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create()


        sendBtn.setOnClickListener {
            shareAction(dialogView.context, item)
            dialog.dismiss()
        }
        printBtn.setOnClickListener {
            printAction(dialogView.context, item)
            dialog.dismiss()
        }
        deleteBtn.setOnClickListener {
            delete()
            dialog.dismiss()
        }

        duplicateBtn.setOnClickListener {
            val user = UserManager.currentUser
            // Falls back to 1 when there is no current user or the chain yields null.
            val nextInvoiceNumber = user?.NextISerial?.tryInt() ?: 1

            // Serials above 5 need a subscription: a serial of "6" gives 6 > 5, so an unsubscribed
            // user is sent to SubscriptionActivity and no copy is made; a serial of 5 passes.
            if(nextInvoiceNumber > 5){
                if(!SettingsModel(mContext).subscribed){
                    SubscriptionActivity.start(mContext){}
                    dialog.dismiss()
                    return@setOnClickListener
                }
            }
            // The copy keeps the invoice's content; number and id are replaced below so that it is
            // saved as a new invoice.
            val newInvoice = item.copy()
            UserManager.currentUser?.let { currentUser ->
                newInvoice.number = SettingsModel(mContext).invoicePrefix + "0000" + currentUser.NextISerial
                // time.time is milliseconds, and dividing by 1000.0 gives seconds as a Double, so
                // 12345678 ms becomes "androidID_invoice_12345.678"; Double values of 10^7 and
                // above print in E notation, such as "1.2345678E7".
                newInvoice.id = "androidID_invoice_" + Calendar.getInstance().time.time / 1000.0
                // Runs only when there is a current user; otherwise the dialog just closes.
                NewInvoiceActivity.start(dialogView.context, true, false, newInvoice, profileItems, true)
            }
            dialog.dismiss()
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }


    /**
     * mContext is assigned here; the duplicate and add handlers read it, so they depend on this
     * method having run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profileItems = DatabaseHandler(view.context).queryProfileItems()
        mContext = view.context
        // Clears the first-run flag the first time this screen is shown.
        if(SettingsModel(mContext).firstTime){
            SettingsModel(mContext).firstTime = false
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        linearLayoutManager = LinearLayoutManager(view.context)
        recyclerView.layoutManager = linearLayoutManager
        databaseHandler = DatabaseHandler(view.context)
        initialList = InvoicesManager.instance.getInvoices()
        val groupedList = getGroupedList()
        // Set only here from the initial grouping; update() and search do not change it.
        DataTypes.listCount = groupedList.size

        val totals = when(filterOption){
            0 -> InvoicesManager.instance.totalsOpen
            2 -> InvoicesManager.instance.totalsPaid
            else -> InvoicesManager.instance.totalsUnpaid
        }


        adaptor = QuoteRecyclerAdaptor(view.context, totals, groupedList, itemType.Invoices)

        // Each swipe reads the row's position in the groupedList built above; rows whose id is
        // empty get no underlay buttons.
        val swipeHelper: SwipeHelper = object : SwipeHelper(view.context, recyclerView) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>) {
                val position = viewHolder.absoluteAdapterPosition
                if(groupedList[position].id != ""){
                    //Delete
                    underlayButtons.add(UnderlayButton(view.context.getString(SharedR.string.delete), 0, Color.parseColor("#FF3C30")
                    ) { _ -> adaptor.deleteItem(viewHolder.absoluteAdapterPosition) {
                        // After the adaptor deletes the row, update() regroups and refreshes the
                        // totals.
                        update()
                    } })
                    //Send
                    underlayButtons.add(UnderlayButton(view.context.getString(SharedR.string.ns_send), 0, Color.parseColor("#FF9502")
                    ) { _ ->
                        shareAction(view.context, groupedList[viewHolder.absoluteAdapterPosition])
                    })
                    //print
                    underlayButtons.add(UnderlayButton(view.context.getString(SharedR.string.ns_print), 0, Color.parseColor("#C7C7CB")
                    ) { _ ->
                        printAction(view.context, groupedList[viewHolder.absoluteAdapterPosition])
                    })
                }
            }
        }

        // A tap opens the chosen invoice for editing in NewInvoiceActivity.
        adaptor.setItemSelectAction { item ->
            NewInvoiceActivity.start(view.context, false, false, item, profileItems, true)
        }

        adaptor.setItemOptionsAction { item, itemIndex ->
            optionsAction(item, view.context){
                // The options callback gives the index as a number that is converted with toInt
                // before the delete.
                adaptor.deleteItem(itemIndex.toInt()) {
                    update()
                }
            }
        }
        recyclerView.adapter = adaptor

        // The three buttons act as one segmented control: the clicked one gets its filled drawable
        // and white text, the other two get the outline drawable and accent text, then
        // filterOption is set and the list refreshed.
        val filterDueBtn = view.findViewById<AppCompatButton>(R.id.invoice_overdue_filter)
        val filterOpenBtn = view.findViewById<AppCompatButton>(R.id.invoice_open_filter)
        val filterClosedBtn = view.findViewById<AppCompatButton>(R.id.invoice_paid_filter)
        filterDueBtn.setOnClickListener {
            filterDueBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.left_button_filled)
            filterDueBtn.setTextColor(view.context.getColor(R.color.white))
            filterOpenBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.middle_button)
            filterOpenBtn.setTextColor(view.context.getColor(R.color.accentColor))
            filterClosedBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.right_button)
            filterClosedBtn.setTextColor(view.context.getColor(R.color.accentColor))
            // This button picks option 0, which maps to getGroupedInvoicesOpen and totalsOpen.
            filterOption = 0
            update()
        }
        filterOpenBtn.setOnClickListener {
            filterDueBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.left_button)
            filterDueBtn.setTextColor(view.context.getColor(R.color.accentColor))
            filterOpenBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.middle_button_filled)
            filterOpenBtn.setTextColor(view.context.getColor(R.color.white))
            filterClosedBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.right_button)
            filterClosedBtn.setTextColor(view.context.getColor(R.color.accentColor))
            // Option 1 falls to the else branches, which give the due grouping and totalsUnpaid.
            filterOption = 1
            update()
        }
        filterClosedBtn.setOnClickListener {
            filterDueBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.left_button)
            filterDueBtn.setTextColor(view.context.getColor(R.color.accentColor))
            filterOpenBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.middle_button)
            filterOpenBtn.setTextColor(view.context.getColor(R.color.accentColor))
            filterClosedBtn.background = AppCompatResources.getDrawable(view.context, R.drawable.right_button_filled)
            filterClosedBtn.setTextColor(view.context.getColor(R.color.white))
            // Option 2 gives the paid grouping and totalsPaid.
            filterOption = 2
            update()
        }

        //search filter
        val searchEdit = view.findViewById<EditText>(R.id.paystubs_search_edit)
        // Queries are capped at 50 characters.
        searchEdit.setMaxLength(50)
        searchEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The keyboard is hidden only when the field loses focus.
                hideKeyboard(searchEdit)
                // Hide the virtual keyboard
            }
        }
        searchEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Case-insensitive substring match on the client's company. When the client or
                // company is null, the elvis keeps the invoice only for an empty query: "ab"
                // matches "Abc Pty" and drops invoices without a company, while "" keeps them all.
                val filtered = initialList.filter { it.client?.company?.lowercase()?.contains(s.toString().lowercase())?: (s.toString() == "") }
                // Grouping still follows the current filterOption, so search and filter combine.
                adaptor.setList(getGroupedList(filtered))
                adaptor.notifyDataSetChanged()
            }
        })

        val addNewInvoice = view.findViewById<View>(R.id.add_new_invoice)
        // Same free limit as duplicate: above serial 5 an unsubscribed user goes to
        // SubscriptionActivity instead of a new invoice.
        addNewInvoice.setOnClickListener {
            val user = UserManager.currentUser
            val nextInvoiceNumber = user?.NextISerial?.tryInt() ?: 1

            if(nextInvoiceNumber > 5){
                if(!SettingsModel(mContext).subscribed){
                    SubscriptionActivity.start(mContext){}
                    return@setOnClickListener
                }
            }

            val newInvoice = NewInvoices()
            // Starts NewInvoiceActivity with a blank invoice.
            NewInvoiceActivity.start(it.context, false, true, newInvoice, profileItems, true)
        }
        // Set before the load below so that its callback's update() is not skipped.
        initialized = true
        // The callback refreshes the list through update().
        InvoicesManager.instance.getInvoices(view.context){
            update()
        }
    }

    /**
     * The default argument reads the manager's current list; the search watcher passes its
     * filtered list instead.
     */
    private fun getGroupedList(list: List<NewInvoices> = InvoicesManager.instance.getInvoices()): java.util.ArrayList<NewInvoices> {
        return when(filterOption){
            0 -> InvoicesManager.instance.getGroupedInvoicesOpen(list)
            2 -> InvoicesManager.instance.getGroupedInvoicesPaid(list)
            else -> {InvoicesManager.instance.getGroupedInvoicesDue(list)}
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String, updateAll: () -> Unit) =
            InvoicesFragment().apply {
                // Stores param1 and param2 in the fragment's arguments under the keys "param1" and
                // "param2".
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
