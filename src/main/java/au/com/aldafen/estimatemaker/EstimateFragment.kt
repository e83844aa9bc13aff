/*
 * Shows the user's quotes in a grouped RecyclerView and handles the actions on them: search by
 * client company, open, add, duplicate, share, print and delete. When the view is created, it
 * first moves legacy customers, company profile, saved items, estimates and invoices from the
 * local DatabaseHandler store into the manager singletons. Each of those steps is guarded by its
 * own done flag in SettingsModel. After setup, update reloads the list from QuotesManager on each
 * resume and may start a chain of dialogs asking for an in-app rating. mContext, adaptor and
 * profileItems are set in onViewCreated, so the other methods depend on it having run first.
 */
package au.com.aldafen.estimatemaker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.controllers.CustomersManager
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.ItemsManager
import au.com.aldafen.estimatemaker.controllers.QuoteRecyclerAdaptor
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.estimatemaker.controllers.itemType
import au.com.aldafen.sharedliberaray.DataTypes
import au.com.aldafen.sharedliberaray.DatabaseHandler
import au.com.aldafen.sharedliberaray.DbBitmapUtility
import au.com.aldafen.sharedliberaray.R as SharedR
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.SwipeHelper
import au.com.aldafen.sharedliberaray.hideKeyboard
import au.com.aldafen.sharedliberaray.setMaxLength
import au.com.aldafen.sharedliberaray.stringToDate
import au.com.aldafen.sharedliberaray.tryInt
import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.AppSettingsModel
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.FiguresSetting
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.Product
import au.com.aldafen.sharedliberaray.models.Project
import au.com.aldafen.sharedliberaray.models.TaxSettingsModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.database.DatabaseException
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment for the quotes screen. The rows come from QuotesManager, and the search filters
 * initialList, the last list loaded.
 */
class EstimateFragment : Fragment() {

    /**
     * Set to true only as the last step of onViewCreated. Until then update returns early, because
     * it touches the lateinit adaptor and mContext.
     */
    var initialized = false

    companion object {
        /**
         * Builds the fragment with param1 and param2 stored in its arguments bundle under those
         * same keys.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            EstimateFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    private var databaseHandler: DatabaseHandler? = null
    /**
     * Created in initReviews. askForReview uses it only once reviewInfo is set, and that happens
     * inside the request listener started from the same method.
     */
    lateinit var manager: ReviewManager
    private lateinit var mContext: Context
    /**
     * Stays null until the rating-flow request succeeds. askForReview treats null as unable to ask
     * and records the version straight away.
     */
    var reviewInfo: ReviewInfo? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Legacy company profile rows read from DatabaseHandler in onViewCreated and passed unchanged
     * to every NewInvoiceActivity launch from this screen.
     */
    private lateinit var profileItems: ArrayList<DataTypes.CompanyProfileLine>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    /**
     * Requests the rating flow asynchronously. The result arrives later on the listener, so a
     * prompt answered before it completes falls back to the null branch in askForReview.
     */
    private fun initReviews() {
        manager = ReviewManagerFactory.create(mContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                reviewInfo = request.result
            }
        }
    }

    /**
     * Opens an email app chooser addressed to the support recipient, with an empty subject and
     * body.
     */
    private fun customerSupport() {
        val recipientList = "support@mail.example"

        val subject = ""
        val body = ""

        // Each part is percent-encoded with Uri.encode before being joined, so spaces or
        // ampersands in a subject or body cannot break the mailto query.
        val mailToURI =
            ("mailto:" + Uri.encode(recipientList)
                    + "?subject=" + Uri.encode(subject)
                    + "&body=" + Uri.encode(body))

        Uri.parse("mailto:$recipientList").buildUpon()
            .appendQueryParameter("subject", subject)
            .appendQueryParameter("body", body)
            .build()

        // ACTION_SENDTO with a mailto data URI limits the chooser to apps that handle email
        // addresses.
        val intent = Intent(Intent.ACTION_SENDTO).apply {

            data = Uri.parse(mailToURI)

        }

        // createChooser shows the matching apps under the title Contact Us, even when the user has
        // set a default mail app.
        startActivity(Intent.createChooser(intent, "Contact Us"))

    }

    private fun askForReview() {

        // If reviewInfo is set but the fragment has no activity, activity?.let skips the launch
        // and no version is recorded, so the prompt can appear again on a later update.
        if (reviewInfo != null){

            // reviewInfo is checked for null above. The version is recorded when the flow
            // completes, whatever the outcome, or at once when no review could be requested.
            activity?.let { manager.launchReviewFlow(activity as Activity, reviewInfo!!)
                .addOnFailureListener { }
                .addOnCompleteListener { _ ->

                    SettingsModel(mContext).setLastReviewVersion(SettingsModel(mContext).getVersionName())
                } }

        } else SettingsModel(mContext).setLastReviewVersion(SettingsModel(mContext).getVersionName())
    }

    /**
     * Shows a two-button dialog with the given text. The chosen lambda runs first and the dialog
     * is dismissed after it, so a lambda that opens another dialog shows it before this one
     * closes.
     */
    private fun reviewMessage(
        message: String,
        yesAction: () -> Unit,
        noAction: () -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val dialogView: View =
            inflater.inflate(SharedR.layout.dialog_layout_options, null, false)
        val yesBtn = dialogView.findViewById<Button>(SharedR.id.dialog_yes)
        val noBtn = dialogView.findViewById<Button>(SharedR.id.dialog_no)
        val messageView = dialogView.findViewById<TextView>(SharedR.id.dialog_message)
        messageView.text = message
        // setCancelable(false) blocks back presses and outside taps, so the dialog closes only
        // through yes or no, and each of those runs its action.
        val builder = MaterialAlertDialogBuilder(mContext)
            .setView(dialogView)
            .setCancelable(false)
        val dialog: AlertDialog = builder.create()
        yesBtn.setOnClickListener {
            yesAction()
            dialog.dismiss()
        }
        noBtn.setOnClickListener {
            noAction()
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * Shows a single-button dialog whose close button runs closeAction before dismissing. checkIAR
     * uses it so that the version is recorded only once the user closes it.
     */
    private fun closeMessage(
        closeAction: () -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val dialogView: View =
            inflater.inflate(SharedR.layout.dialog_layout_single, null, false)
        val closeBtn = dialogView.findViewById<Button>(SharedR.id.dialog_close)

        val builder = MaterialAlertDialogBuilder(mContext)
            .setView(dialogView)
            .setCancelable(false)
        val dialog: AlertDialog = builder.create()
        closeBtn.setOnClickListener {
            closeAction()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun checkIAR() {
        //only if more than 3 quotes created
        // The review prompt needs the next estimate id above 3. It is shown once per app version
        // name, because the version is recorded at the end of each branch of the prompts.
        if (DatabaseHandler(mContext).nextEstimateId() > 3){
            //only if current version != last ask version
            val lastReviewVersion = SettingsModel(mContext).getLastReviewVersion()
            if (lastReviewVersion != SettingsModel(mContext).getVersionName()) {
                // First step. The yes and no answers to the first message each open a further
                // two-button dialog, so every path ends in askForReview, customerSupport or
                // closeMessage.
                reviewMessage(
                    getString(SharedR.string.review_message1),
                    {
                        // Positive branch. Accepting leads to askForReview, which records the
                        // version itself; declining shows closeMessage, which records it when
                        // closed.
                        reviewMessage(
                            getString(SharedR.string.review_message2),
                            { askForReview() },
                            { closeMessage { SettingsModel(mContext).setLastReviewVersion(
                                SettingsModel(
                                    mContext
                                ).getVersionName()) } }
                        )
                    },
                    {
                        // Negative branch. Accepting opens the support email and records the
                        // version at once; declining records it through closeMessage.
                        reviewMessage(
                            getString(SharedR.string.review_message3),
                            { customerSupport(); SettingsModel(mContext).setLastReviewVersion(SettingsModel(mContext).getVersionName()) },
                            { closeMessage { SettingsModel(mContext).setLastReviewVersion(
                                SettingsModel(
                                    mContext
                                ).getVersionName()) } }
                        )
                    }
                )
            }
        }
    }

    /**
     * Created in onViewCreated. update and the search watcher replace its list and call
     * notifyDataSetChanged, so every row is redrawn rather than single changes being animated.
     */
    lateinit var adaptor: QuoteRecyclerAdaptor

    /**
     * Reloads the grouped quotes and totals from QuotesManager into the adaptor, then checks
     * whether to show the rating prompt. It returns at once if onViewCreated has not finished,
     * since adaptor would not be initialised yet.
     */
    internal fun update(){
        if (!initialized) return

        // initialList now holds the grouped list, so later searches filter this list and group it
        // again.
        initialList = QuotesManager.getInstance().getGroupedInvoices()

        adaptor.setList(initialList)
        adaptor.setTotals(QuotesManager.getInstance().getQTotals())
        adaptor.notifyDataSetChanged()

        // Runs on every update, including each resume. The prompt can therefore appear whenever
        // the screen returns while the stored version differs from the current one and the next
        // estimate id is above 3.
        checkIAR()
    }

    /**
     * onResume follows onViewCreated, so the list is refreshed each time the fragment resumes, for
     * example after NewInvoiceActivity or SubscriptionActivity closes.
     */
    override fun onResume() {
        super.onResume()

        update()
    }

    /**
     * Starts printActionCoroutine on a new main-dispatcher scope, so the button listener that
     * calls this returns immediately. This fragment is passed along with the quote.
     */
    internal fun printAction(context: Context, item: NewInvoices) {
        CoroutineScope(Dispatchers.Main).launch {
            printActionCoroutine(context, this@EstimateFragment, item)
        }
    }

    /**
     * Same pattern as printAction, for sharing: the listener returns at once and
     * shareActionCoroutine runs on the main dispatcher with this fragment passed in.
     */
    internal fun shareAction(context: Context, item: NewInvoices) {
        CoroutineScope(Dispatchers.Main).launch {
            shareActionCoroutine(context, this@EstimateFragment, item)
        }
    }

    /**
     * Suspends the caller while prepareFileAsyncCoroutine runs on the IO dispatcher, then resumes
     * with the File it returns. Callers must be inside a coroutine.
     */
    internal suspend fun prepareFileAsync(context: Context, item: NewInvoices): File {
        return withContext(Dispatchers.IO) {
            prepareFileAsyncCoroutine(context, item)
        }
    }

    /**
     * Builds the per-quote options dialog, in which each visible button dismisses the dialog after
     * its action. The caller supplies delete, so the adaptor can remove the row at its own
     * position.
     */
    private fun optionsAction(item: NewInvoices, context: Context, delete: () -> Unit) {
        val itemView = LayoutInflater.from(context).inflate(SharedR.layout.options_layout, null, false)
        val duplicateBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_duplicate_Btn)
        val cancelBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_cancel_Btn)
        val sendBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_send_Btn)
        val printBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_print_Btn)
        val deleteBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_delete_Btn)
        val archiveBtn = itemView.findViewById<Button>(SharedR.id.options_dialog_archive_Btn)

        // Archive is hidden on this screen, and no listener is attached to it.
        archiveBtn.visibility = View.GONE

        val builder = MaterialAlertDialogBuilder(context)
            .setView(itemView)
            .setCancelable(false)
        val dialog: AlertDialog = builder.create()

        // itemView was inflated from the passed context, so sharing and printing run with that
        // same context.
        sendBtn.setOnClickListener {
            shareAction(itemView.context, item)
            dialog.dismiss()
        }

        printBtn.setOnClickListener {
            printAction(itemView.context, item)
            dialog.dismiss()
        }

        // Calls the caller's delete lambda. From onViewCreated, that removes the row through the
        // adaptor and runs update once the deletion callback fires.
        deleteBtn.setOnClickListener {
            delete()
            dialog.dismiss()
        }

        duplicateBtn.setOnClickListener {

            // Reads the current user's next estimate serial. A missing user or serial counts as 1,
            // so the gate below lets the duplicate through.
            val count = UserManager.getCurrentUser()?.NextESerial?.tryInt() ?: 1
            // Unsubscribed users are sent to the subscription screen once the serial passes 5. For
            // example, a serial of 6 opens SubscriptionActivity instead of duplicating, while a
            // serial of 5 still duplicates.
            if (count > 5 && !SettingsModel(mContext).getSubscribed() ){
                SubscriptionActivity.start(mContext) {}
                dialog.dismiss()
            }
            else {

                // The copy gets a new number and id below, so it does not reuse the original's.
                val duplicatedItem = item.copy()

                UserManager.getCurrentUser()?.apply {
                    // The number joins the estimate prefix, the literal 0000 and the user's
                    // NextESerial, so prefix Q with serial 12 reads Q000012. The block runs only
                    // when a current user exists; without one, nothing is opened, but the dialog
                    // is still dismissed.
                    duplicatedItem.setNumber("${SettingsModel(mContext).getEstimatePrefix()}0000$NextESerial")
                    // The id suffix is the current time in seconds as a Double. For example,
                    // 1700000000123 ms becomes 1.700000000123E9, appended to the fixed text.
                    duplicatedItem.setId("androidID_estimate_" + Calendar.getInstance().time.time / 1000.0)
                    // This launch passes true, false. Opening a row passes false, false and adding
                    // passes false, true; NewInvoiceActivity decides what the flags mean.
                    NewInvoiceActivity.start(
                        itemView.context,
                        true,
                        false,
                        duplicatedItem,
                        profileItems,
                    )
                }

                dialog.dismiss()
            }
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Only inflates the layout; all view wiring happens in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_estimate, container, false)
    }

    /**
     * Copies the currency symbol and the decimal and thousands symbols from SettingsManager into
     * SettingsModel. The currency goes in front only when the placement is 0.
     */
    private fun updateDefaults() {
        SettingsModel(mContext).setCurrency(SettingsManager.getInstance().getCurrencySymbol())
        SettingsModel(mContext).setCurrencyFront(SettingsManager.getInstance().getCurrencyPlacement() == 0)
        // The placement index is shifted by one and 4 wraps to 0. So 0 stores 1, 2 stores 3, and 3
        // stores 0.
        var rounding = SettingsManager.getInstance().getDecimalPlacement() + 1
        if (rounding == 4) rounding = 0
        SettingsModel(mContext).setDecimalPlacement(rounding)
        SettingsModel(mContext).setDecimalSymbol(SettingsManager.getInstance().getDecimalSymbol())
        SettingsModel(mContext).setThousandSymbol(SettingsManager.getInstance().getThousandSymbol())
    }


    /**
     * Moves legacy local data into the manager singletons in five independent blocks: customers,
     * company profile, saved items, estimates and invoices. Each block is skipped once its
     * SettingsModel flag is set, so calling this on every view creation repeats only unfinished
     * blocks. Four flags are set inside save callbacks, and the profile flag is set directly. The
     * method ends by re-applying the decimal settings.
     */
    private fun syncWithOld(){

        val dbh = DatabaseHandler(mContext)

        // All four legacy tables are read up front on the calling thread, even when every block
        // below is already done.
        val estimates = dbh.queryEstimates()
        val invoices = dbh.queryInvoice()
        val invoiceSavedItems = dbh.queryInvoiceSavedItems()
        val customerContacts = dbh.queryCustomerContacts()

        //customers
        if (!SettingsModel(mContext).getSyncCustomersDone()){
            // Each legacy contact becomes a Client. The contact name and email fill the two
            // positional fields after the addresses, and phone goes to mobile here but to phone in
            // the estimate and invoice blocks.
            val customers = arrayListOf<Client>()
            for(cc in customerContacts){

                // Legacy addresses are text joined by '!'. The first two pieces become the address
                // lines, a missing piece becomes empty, and any further pieces are dropped: 'A!B'
                // gives A and B, while 'A' gives A and ''.
                val billingAddress = cc.billingAddress.split("!")
                val shippingAddress = cc.shippingAddress.split("!")

                customers.add(
                    Client(
                        AddressObj(
                            null,
                            billingAddress.getOrElse(0) { "" },
                            billingAddress.getOrElse(1) { "" }
                        ),
                        AddressObj(
                            null,
                            shippingAddress.getOrElse(0) { "" },
                            shippingAddress.getOrElse(1) { "" }
                        ),
                        cc.contactName,
                        cc.email,
                        mobile = cc.phone,
                        terms = cc.terms
                    )
                )
            }

            // With no legacy contacts the flag is never set, so this block runs again each time
            // but does no work.
            if (customers.size > 0){
                // The done flag is written only inside the save callback, so if the callback does
                // not run, the block runs again next time.
                CustomersManager.getInstance().addItems(mContext, customers) {

                    SettingsModel(mContext).setSyncCustomersDone(true)
                }
            }
        }

        //profile company
        if (!SettingsModel(mContext).getSyncProfileDone()){

            // This local list shadows the profileItems field but reads the same table.
            val profileItems = dbh.queryProfileItems()
            val company = SettingsManager.getInstance().getProfileCompany()
            val address = SettingsManager.getInstance().getAddress()
            // One FiguresSetting is added per profile row, in row order, so the profile settings
            // keep the legacy ordering.
            val figuresSettings = arrayListOf<FiguresSetting>()

            for( i in profileItems){
                when (i.type){

                    DataTypes.ProfileEntryType.LOGO -> {

                        // An empty or undecodable logo is skipped, but a FiguresSetting is still
                        // added for the row. A bitmap that cannot be encoded stores an empty logo
                        // string.
                        if (i.imageBytes.isNotEmpty()) {

                            val logoBitmap: Bitmap? = DbBitmapUtility.tryGetImage(i.imageBytes)

                            if (logoBitmap != null) {
                                val imageFile = DbBitmapUtility.encodeImage(logoBitmap) ?: ""
                                UserManager.setLogo(imageFile)
                            }
                        }
                        figuresSettings.add(FiguresSetting())
                    }
                    DataTypes.ProfileEntryType.NAME -> {
                        company.setName(i.text)
                        figuresSettings.add(FiguresSetting(1))
                    }
                    DataTypes.ProfileEntryType.EMAIL -> {
                        company.setEmail(i.text)
                        figuresSettings.add(FiguresSetting(2))
                    }
                    DataTypes.ProfileEntryType.ADDRESS1 -> {
                        address.setAddressLine1(i.text)
                        figuresSettings.add(FiguresSetting(3))
                    }
                    DataTypes.ProfileEntryType.ADDRESS2 -> {
                        address.setAddressLine2(i.text)
                        figuresSettings.add(FiguresSetting(4))
                    }
                    DataTypes.ProfileEntryType.PHONE -> {
                        company.setMobile(i.text)
                        figuresSettings.add(FiguresSetting(5))
                    }
                    else -> {
                        // Any other row type becomes a FiguresSetting with id 6 and visible false,
                        // carrying the row's text as both title and text.
                        figuresSettings.add(
                            FiguresSetting(
                                6,
                                false,
                                i.text,
                                i.text
                            )
                        )
                    }
                }
            }

            // Settings are rebuilt only when there was at least one profile row. With none, the
            // flag stays unset and the block repeats.
            if (figuresSettings.size > 0) {

                val taxSettingsModel = TaxSettingsModel()
                taxSettingsModel.setTaxAbreviation1(SettingsModel(mContext).getTax1Abbreviation())
                taxSettingsModel.setTaxAbreviation2(SettingsModel(mContext).getTax2Abbreviation())
                taxSettingsModel.setTaxRate1(SettingsModel(mContext).getTax1Rate())
                taxSettingsModel.setTaxRate2(SettingsModel(mContext).getTax2Rate())
                // Legacy tax type 0 maps to No Tax and 1 to Single Tax. Any other value, including
                // a negative one, maps to Compound Tax.
                when (SettingsModel(mContext).getTaxType()) {
                    0 -> taxSettingsModel.setTaxType("No Tax")
                    1 -> taxSettingsModel.setTaxType("Single Tax")
                    else -> taxSettingsModel.setTaxType("Compound Tax")
                }

                // A fresh AppSettingsModel replaces the settings SettingsManager held. company and
                // address were fetched before this, so their edits survive by being set back onto
                // the new model.
                SettingsManager.getInstance().settings = AppSettingsModel()
                SettingsManager.getInstance().settings?.setSettings(taxSettingsModel)
                company.setProfile_settings(figuresSettings.toList())
                SettingsManager.getInstance().settings?.setCompany(company)
                SettingsManager.getInstance().settings?.setAddress(address)
                SettingsManager.getInstance().settings
                    ?.setCurrency_symbol(SettingsModel(mContext).getCurrency())
                // The placement is read back from the settings just after the currency symbol is
                // set on them.
                SettingsModel(mContext).setCurrencyFront(SettingsManager.getInstance().getCurrencyPlacement() == 0)

                // The done flag is set before the save below starts, so this block is not repeated
                // even if that save does not finish.
                SettingsModel(mContext).setSyncProfileDone(true)

                // The estimate wording map is overwritten key by key with the legacy column titles
                // before being stored on the new settings.
                val languageDefaults = SettingsManager.getInstance().getQuoteDefaults()

                languageDefaults.getEstimate()["Amount"] = SettingsModel(mContext).getAmountTitle()
                languageDefaults.getEstimate()["Item"] = SettingsModel(mContext).getItemTitle()
                languageDefaults.getEstimate()["Quote No"] = SettingsModel(mContext).getEstimateNoTitle()
                languageDefaults.getEstimate()["Quote date"] = SettingsModel(mContext).getEstimateDateTitle()
                languageDefaults.getEstimate()["Rate"] = SettingsModel(mContext).getRateTitle()
                languageDefaults.getEstimate()["Subtotal"] = SettingsModel(mContext).getSubtotalTitle()
                languageDefaults.getEstimate()["Total"] = SettingsModel(mContext).getTotalTitle()
                languageDefaults.getEstimate()["Shipping"] = SettingsModel(mContext).getShippingTitle()
                languageDefaults.getEstimate()["Discount"] = SettingsModel(mContext).getDiscountTitle()
                languageDefaults.getEstimate()["Code"] = SettingsModel(mContext).getCodeTitle()


                SettingsManager.getInstance().settings?.setLanguage(languageDefaults)

                // Pushes the assembled settings with an empty completion callback.
                SettingsManager.getInstance().setSettings { }

            }
        }
        //items
        if (!SettingsModel(mContext).getSyncItemsDone()){

            // Saved legacy items become Products with title, description, rate as a Float price
            // and the taxable flag; other Product fields keep their defaults.
            val items = arrayListOf<Product>()
            for(i in invoiceSavedItems){
                items.add(
                    Product(
                        title = i.title,
                        description = i.description,
                        price = i.rate.toFloat(),
                        taxable = i.taxable
                    )
                )
            }
            if (items.size > 0)
                ItemsManager.getInstance().addItems(mContext, items) {
                    SettingsModel(mContext).setSyncItemsDone(true)
                }
        }

        //estimates
        if (!SettingsModel(mContext).getSyncListDone()){
            //prepare

            val newList = arrayListOf<NewInvoices>()
            // Builds one NewInvoices per legacy estimate. The legacy record holds tax as amounts,
            // while the new model takes percentages, so each rate is derived from the taxable
            // base.
            for (i in estimates) {
                val newInvoices = NewInvoices()
                // Only taxable lines count toward the base, each as rate times quantity.
                var total = 0f
                for (ii in i.items){
                    if(ii.taxable) total += ((ii.rate * ii.qty).toFloat())
                }

                // The percentage is the tax amount over the taxable base, times 100, so tax1 of 15
                // on a base of 150 gives 10. With no taxable lines the base is 0, and both rates
                // are set to 0 so that no division by zero happens.
                if (total > 0f) {
                    newInvoices.setTax1Percentage(i.tax1.toFloat() * 100 / total)
                    newInvoices.setTax2Percentage(i.tax2.toFloat() * 100 / total)
                }
                else{
                    newInvoices.setTax1Percentage(0f)
                    newInvoices.setTax2Percentage(0f)

                }

                // Tax names default to the app abbreviations. Below, they are replaced by the
                // titles of legacy figure rows of type 6 and 7.
                newInvoices.setTax1Name(SettingsModel(mContext).getTax1Abbreviation())

                newInvoices.setTax2Name(SettingsModel(mContext).getTax2Abbreviation())

                // Legacy times are divided by 1000 before storing, and both signature dates take
                // the same legacy value.
                newInvoices.setDate((i.date.time) / 1000)
                newInvoices.setProject(Project())
                newInvoices.setLeftSignatureDate((i.signatureDate.time) / 1000)
                newInvoices.setRightSignatureDate((i.signatureDate.time) / 1000)
                // Without a matching contact, the estimate keeps the client that NewInvoices()
                // starts with.
                val cc = dbh.selectCustomerContact(i.customerId)
                if (cc != null) {
                    val billingAddress = cc.billingAddress.split("!")
                    val shippingAddress = cc.shippingAddress.split("!")

                    newInvoices.setClient(
                        Client(
                            AddressObj(
                                null,
                                billingAddress.getOrElse(0) { "" },
                                billingAddress.getOrElse(1) { "" }
                            ),
                            AddressObj(
                                null,
                                shippingAddress.getOrElse(0) { "" },
                                shippingAddress.getOrElse(1) { "" }
                            ),
                            cc.contactName,
                            cc.email,
                            phone = cc.phone,
                            terms = cc.terms
                        )
                    )
                }
                val figuresSettings = arrayListOf<FiguresSetting>()
                // Details start with a default-id entry and id 1, and the kept legacy detail rows
                // are appended after them.
                val detailsSettings = arrayListOf(FiguresSetting(), FiguresSetting(1))

                // Each legacy figure keeps its visibility and has its type remapped by
                // convertType. The titles of types 6 and 7 become the tax names.
                for (ii in i.figures){
                    figuresSettings.add(
                        FiguresSetting(
                            convertType(ii.type),
                            ii.visible
                        )
                    )
                    if(ii.type == 6){
                        newInvoices.setTax1Name(ii.title)
                    }
                    else if(ii.type == 7){
                        newInvoices.setTax2Name(ii.title)
                    }


                }
                newInvoices.setShippingValue(i.shipping.toFloat())
                newInvoices.setDiscount(i.discount.toFloat())
                // For a paid estimate, the stored paid amount is raised to at least the computed
                // total; an unpaid one keeps the legacy paid amount.
                if (i.paid) {

                    var subtotal = 0f
                    var tax = 0f
                    for (j in i.items) {
                        subtotal += ((j.rate * j.qty).toFloat())
                        if(j.taxable) tax += ((j.rate * j.qty).toFloat())
                    }
                    // The total is subtotal plus shipping plus both taxes on the taxable part,
                    // minus discount. Subtotal 200, taxable 150 at 10 and 0 percent, shipping 20
                    // and discount 5 give 200 + 20 + 15 - 5 = 230, so a paidAmount of 100 is
                    // stored as 230.
                    val total = subtotal + i.shipping + tax * newInvoices.getTax1Percentage()/100 + tax * newInvoices.getTax2Percentage()/100 - i.discount
                    newInvoices.setPaid(if (i.paidAmount < total) total.toFloat() else i.paidAmount.toFloat())

                } else {
                    newInvoices.setPaid(i.paidAmount.toFloat())
                }

                newInvoices.setFigures_settings(figuresSettings.toList())

                for (ii in i.details){

                    // Legacy detail types 12 and 14 are dropped. Every other detail is kept with
                    // its title and text, with visible false.
                    if (ii.type == 12 || ii.type == 14) continue

                    detailsSettings.add(FiguresSetting(ii.type, false, ii.title, ii.text))

                }

                val images = arrayListOf<String>()

                // Images that fail to decode are skipped, and encodings that come back empty are
                // removed just below, so photos holds only non-empty strings.
                for (j in i.images){
                    val image = DbBitmapUtility.tryGetImage(j.invoiceImageBitmap)
                    if (image != null) {
                        val imageFile = DbBitmapUtility.encodeImage(image) ?: ""
                        images.add(imageFile)
                    }
                }

                newInvoices.setPhotos(images.also {
                    it.removeAll { st -> st.isEmpty() }
                })

                newInvoices.setDetails_settings(detailsSettings.toList())
                newInvoices.setFinalNote(SettingsManager.getInstance().getQuoteFinalPage())

                // The title comes from the Estimate entry of the invoice defaults, falling back to
                // the quote_title string.
                newInvoices.setTitle(SettingsManager.getInstance().getInvoiceDefaults().getEstimate()["Estimate"] ?: getString(SharedR.string.quote_title))

                // Uses the same number format as duplication: the prefix, 0000, then the legacy
                // estimate serial.
                newInvoices.setNumber("${SettingsModel(mContext).getEstimatePrefix()}0000${i.estimateSerial}")

                newInvoices.setOtherCommentsText(i.comments)
                newInvoices.setOtherCommentsTitle(i.commentsTitle)
                newInvoices.setLeftSignatureTitle(i.signatureTitle)
                newInvoices.setRightSignatureTitle(i.signatureTitle)

                // Only a non-empty signature is converted. It fills the right signature only, and
                // a failed encoding stores an empty path.
                if (i.signatureBytes.isNotEmpty()) {
                    val image = DbBitmapUtility.getImage(i.signatureBytes)
                    newInvoices.setRightSignatureFilePath(DbBitmapUtility.encodeImage(image) ?: "")
                }

                val items = arrayListOf<Product>()

                // Line items carry code, title, description, rate as price, quantity and the
                // taxable flag, with the numbers converted to Float.
                for (j in i.items){
                    items.add(Product(j.code, title = j.title, description = j.description, price = j.rate.toFloat(), quantity = j.qty.toFloat(), taxable = j.taxable))
                }

                newInvoices.setProducts(items.toList())

                newList.add(newInvoices)

            }

            //save
            if (newList.size > 0){
                try {
                    // A successful save sets the done flag and schedules scheduleTask(newList) on
                    // a new Timer 3000 ms later. A DatabaseException thrown by addItems is caught
                    // and leaves the flag unset, so the block runs again next time.
                    QuotesManager.getInstance().addItems(mContext, newList.toList()){
                        SettingsModel(mContext).setSyncListDone(true)

                        Timer().schedule(scheduleTask(newList), 3000)
                    }
                }
                catch (e: DatabaseException){

                }
            }
        }

        //invoices
        if (!SettingsModel(mContext).getSyncInvoiceListDone()){
            //prepare

            val newList = arrayListOf<NewInvoices>()
            // Invoices follow the estimate steps with these differences: details start with three
            // seeded entries, detail types 1, 12, 13 and 14 are left out, type 13 becomes the due
            // date, and the number is the legacy serial unchanged.
            for (i in invoices) {
                val newInvoices = NewInvoices()
                var total = 0f
                for (ii in i.items){
                    if(ii.taxable) total += ((ii.rate * ii.qty).toFloat())
                }

                if (total > 0f) {
                    newInvoices.setTax1Percentage(i.tax1.toFloat() * 100 / total)
                    newInvoices.setTax2Percentage(i.tax2.toFloat() * 100 / total)
                }
                else{
                    newInvoices.setTax1Percentage(0f)
                    newInvoices.setTax2Percentage(0f)

                }

                newInvoices.setTax1Name(SettingsModel(mContext).getTax1Abbreviation())

                newInvoices.setTax2Name(SettingsModel(mContext).getTax2Abbreviation())

                newInvoices.setDate((i.date.time) / 1000)
                newInvoices.setProject(Project())
                newInvoices.setLeftSignatureDate((i.signatureDate.time) / 1000)
                newInvoices.setRightSignatureDate((i.signatureDate.time) / 1000)
                val cc = dbh.selectCustomerContact(i.customerId)
                if (cc != null){
                    val billingAddress = cc.billingAddress.split("!")
                    val shippingAddress = cc.shippingAddress.split("!")

                    newInvoices.setClient(Client(
                        AddressObj(null, billingAddress.getOrElse(0){""}, billingAddress.getOrElse(1){""}),
                        AddressObj(null, shippingAddress.getOrElse(0){""}, shippingAddress.getOrElse(1){""}),
                        cc.contactName,
                        cc.email,
                        phone = cc.phone,
                        terms = cc.terms
                    ))
                }

                val figuresSettings = arrayListOf<FiguresSetting>()
                val detailsSettings = arrayListOf(FiguresSetting(), FiguresSetting(1), FiguresSetting(2))

                for (ii in i.figures){
                    figuresSettings.add(
                        FiguresSetting(
                            convertType(ii.type),
                            ii.visible
                        )
                    )

                    if(ii.type == 6){
                        newInvoices.setTax1Name(ii.title)
                    }
                    else if(ii.type == 7){
                        newInvoices.setTax2Name(ii.title)
                    }


                }
                newInvoices.setShippingValue(i.shipping.toFloat())
                newInvoices.setDiscount(i.discount.toFloat())
                if (i.paid){

                    var subtotal = 0f
                    var tax = 0f
                    for (j in i.items){
                        subtotal += ((j.rate * j.qty).toFloat())
                        if(j.taxable) tax += ((j.rate * j.qty).toFloat())
                    }
                    val total = subtotal + i.shipping + tax * newInvoices.getTax1Percentage()/100 + tax * newInvoices.getTax2Percentage()/100 - i.discount
                    newInvoices.setPaid(if (i.paidAmount < total) total.toFloat() else i.paidAmount.toFloat())


                }
                else {
                    newInvoices.setPaid(i.paidAmount.toFloat())
                }

                newInvoices.setFigures_settings(figuresSettings.toList())

            // Types 1, 12, 13 and 14 are kept out of the details list; type 13 feeds the due date
            // instead.
            for (ii in i.details){

                    if (ii.type != 1 && ii.type != 12 && ii.type != 13 && ii.type != 14) {
                        detailsSettings.add(FiguresSetting(ii.type, false, ii.title, ii.text))
                    }

                    if (ii.type == 13){
                        // The type 13 text is parsed with the dd-MM-yyyy pattern and divided by
                        // 1000, like the other dates.
                        newInvoices.setDueDate(stringToDate(ii.text, "dd-MM-yyyy").time / 1000)
                    }

                }

                val images = arrayListOf<String>()

                for (j in i.images){
                    val image = DbBitmapUtility.tryGetImage(j.invoiceImageBitmap)
                    if (image != null) {
                        val imageFile = DbBitmapUtility.encodeImage(image) ?: ""
                        images.add(imageFile)
                    }
                }

                newInvoices.setPhotos(images.also {
                    it.removeAll { st -> st.isEmpty() }
                })

                newInvoices.setDetails_settings(detailsSettings.toList())
                newInvoices.setFinalNote(SettingsManager.getInstance().getQuoteFinalPage())

                // The title comes from the Invoice entry of the invoice defaults, falling back to
                // invoice_title.
                newInvoices.setTitle(SettingsManager.getInstance().getInvoiceDefaults().getInvoice()["Invoice"] ?: getString(SharedR.string.invoice_title))

                newInvoices.setNumber(i.serial)

                newInvoices.setOtherCommentsText(i.comments)
                newInvoices.setOtherCommentsTitle(i.commentsTitle)
                newInvoices.setLeftSignatureTitle(i.signatureTitle)
                newInvoices.setRightSignatureTitle(i.signatureTitle)

                if (i.signatureBytes.isNotEmpty()) {
                    val image = DbBitmapUtility.getImage(i.signatureBytes)
                    newInvoices.setRightSignatureFilePath(DbBitmapUtility.encodeImage(image) ?: "")
                }

                val items = arrayListOf<Product>()

                for (j in i.items){
                    items.add(Product(j.code, title = j.title, description = j.description, price = j.rate.toFloat(), quantity = j.qty.toFloat(), taxable = j.taxable))
                }

                newInvoices.setProducts(items.toList())


                newList.add(newInvoices)

            }

            if (newList.size > 0){
                try {
                    // Same save pattern as estimates, but through InvoicesManager and with its own
                    // done flag.
                    InvoicesManager.getInstance().addItems(mContext, newList.toList()){
                        SettingsModel(mContext).setSyncInvoiceListDone(true)

                        Timer().schedule(scheduleTask(newList), 3000)
                    }
                }
                catch (e: DatabaseException){

                }

            }
        }

        // Re-applies the decimal mapping from updateDefaults after the blocks above have run;
        // onViewCreated then calls updateDefaults, which applies it once more.
        var rounding = SettingsManager.getInstance().getDecimalPlacement() + 1
        if (rounding == 4) rounding = 0
        SettingsModel(mContext).setDecimalPlacement(rounding)
        SettingsModel(mContext).setDecimalSymbol(SettingsManager.getInstance().getDecimalSymbol())
        SettingsModel(mContext).setThousandSymbol(SettingsManager.getInstance().getThousandSymbol())

    }

    /**
     * The last list loaded for display. The search watcher filters this list by client company, so
     * a search sees only what the last load or update put here.
     */
    internal var initialList = ArrayList<NewInvoices>()

    /**
     * Sets up the screen in a fixed order: subscription check, profile rows, context, legacy data
     * move, defaults, rating request, settings fetch, list and adaptor, search, add button, then
     * initialized. mContext must be assigned before syncWithOld, because that method and later
     * helpers read it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //purchase checks
        PurchaseSharedServices.shared.checkUserSubscription(view.context)

        // Read with view.context, because mContext is not assigned until the next line.
        profileItems = DatabaseHandler(view.context).queryProfileItems()

        mContext = view.context

        syncWithOld()

        //updates old defaults
        updateDefaults()


        // The first-time flag is cleared on the first view creation; nothing else here reads it.
        if (SettingsModel(mContext).getFirstTime()) {
            SettingsModel(mContext).setFirstTime(false)
        }
        initReviews()

        // Requests the shared settings with an empty callback; the list below is built without
        // waiting for it.
        SettingsManager.getInstance().getSettings() {}

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        linearLayoutManager = LinearLayoutManager(view.context)
        recyclerView.layoutManager = linearLayoutManager
        // Starts from the ungrouped quotes; getGroupedList turns them into the list the adaptor
        // shows.
        initialList = QuotesManager.getInstance().getQuotes()


        val groupedList = getGroupedList(initialList)
        // The grouped list size is stored in DataTypes before the adaptor is created.
        DataTypes.setListCount(groupedList.size)


        adaptor = QuoteRecyclerAdaptor(
            view.context,
            QuotesManager.getInstance().getQTotals(),
            groupedList,
            itemType.Quotes
        )


        // SwipeHelper receives this first grouped list and the fragment. Later updates give new
        // lists to the adaptor, but not to the helper.
        SwipeHelper(recyclerView, groupedList, view, this, view.context)

        // Tapping a row opens NewInvoiceActivity with both flags false and the tapped quote.
        adaptor.setItemSelectAction {
            NewInvoiceActivity.start(
                view.context,
                false,
                false,
                it,
                profileItems
            )
        }

        adaptor.setItemOptionsAction { item, position ->
            optionsAction(item, view.context) {
                // position is converted with toInt for the adaptor. update runs after the deletion
                // callback to reload the list and totals.
                adaptor.deleteItem(position.toInt()) {
                    update()
                }
            }
        }

        recyclerView.adapter = adaptor

        val searchEdit = view.findViewById<EditText>(R.id.paystubs_search_edit)
        searchEdit.setMaxLength(50)

        // Hides the keyboard when the search field loses focus.
        searchEdit.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(searchEdit)
            }
        }
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank text matches every quote. Otherwise a quote matches when its client's
                // company contains the text, compared in lowercase with Locale.ROOT; quotes with
                // no client or company are excluded. The result is grouped again before the
                // adaptor shows it.
                val filtered = initialList.filter {
                    if (s.toString() == "") true else (it.getClient()?.company?.lowercase(Locale.ROOT)
                        ?.contains(s.toString().lowercase(Locale.ROOT)) == true)
                }
                adaptor.setList(getGroupedList(filtered))
                adaptor.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        val add = view.findViewById<View>(R.id.add_paystub)
        add.setOnClickListener {
            // Same serial gate as duplication: above 5 without a subscription opens
            // SubscriptionActivity. Otherwise a blank NewInvoices is opened with the second flag
            // true.
            val count = UserManager.getCurrentUser()?.NextESerial?.tryInt() ?: 1
            if (count > 5 && !SettingsModel(mContext).getSubscribed() ){
                SubscriptionActivity.start(mContext){}
            }
            else {
                NewInvoiceActivity.start(
                    it.context,
                    false,
                    true,
                    NewInvoices(),
                    profileItems
                )
            }
        }
        // Only from here can update run, which matters because onResume follows and calls it.
        initialized = true
    }

    /**
     * Delegates grouping to QuotesManager for any given list, so search results are grouped the
     * same way as the full list.
     */
    private fun getGroupedList(list: List<NewInvoices>): ArrayList<NewInvoices> {
        return QuotesManager.getInstance().getGroupedInvoices(list)
    }

    // Maps a legacy figure type to its new figure id
    private fun convertType(i: Int): Int {
        // Types 2, 3, 6 and 7 move to 4, 5, 2 and 3, and any other value passes through unchanged.
        // So type 6 becomes 2, while type 1 stays 1.
        return when(i){
            2 -> 4
            3 -> 5
            6 -> 2
            7 -> 3
            else -> i
        }
    }
}
