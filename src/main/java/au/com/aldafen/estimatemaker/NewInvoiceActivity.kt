/*
 * Runs an editor on a copy of the document passed to start, and for a new document first fills in
 * its number, id, title and date from the prefixes, the user's next serial and the defaults.
 * initView binds each field to doc through text watchers, so doc follows each edit. showLines
 * redraws the line rows and the total after any change to the lines or a tax rate. saveAction
 * picks InvoicesManager or QuotesManager by isInvoice and addItem or updateItem by isNew and
 * isDuplicate, and finishes only inside the manager's completion.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import au.com.aldafen.estimatemaker.controllers.InvoicesManager
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.estimatemaker.controllers.total
import au.com.aldafen.sharedliberaray.DataTypes
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.Product
import java.util.Calendar

/**
 * Edits an estimate, or an invoice when isInvoice, on a copy of the document it is given: Save stores
 * it (added when new or a duplicate, updated otherwise), Back drops the changes. Like NewContact, the
 * arguments travel through the companion object.
 */
class NewInvoiceActivity : AppCompatActivity() {
    /**
     * Set in onCreate before initView, which every other method depends on.
     */
    private lateinit var doc: NewInvoices
    private lateinit var clientText: TextView
    private lateinit var linesLayout: LinearLayout
    private lateinit var totalText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_invoice)
        supportActionBar?.hide()
        // Edits go to this copy, so item stays as the caller gave it unless Save passes the copy
        // to a manager.
        doc = item.copy()
        // Only a new document gets a generated number, id, title and date; otherwise the values
        // copied from item stay.
        if (isNew) {
            val settingsModel = SettingsModel(this)
            // Seconds since the epoch as a Double, as the Duplicate action builds ids.
            val seconds = Calendar.getInstance().time.time / 1000.0
            if (isInvoice) {
                // The "0000" is fixed text, not padding. Example: prefix "E-" with NextISerial "7"
                // gives "E-00007", and with serial "12" gives "E-000012". With no current user,
                // the serial is "1".
                doc.number = settingsModel.getInvoicePrefix() + "0000" + (UserManager.currentUser?.NextISerial ?: "1")
                doc.id = "androidID_invoice_$seconds"
                doc.title = SettingsManager.getInstance().getInvoiceDefaults().getInvoice()["Invoice"] ?: ""
            } else {
                doc.number = settingsModel.getEstimatePrefix() + "0000" + (UserManager.currentUser?.NextESerial ?: "1")
                doc.id = "androidID_estimate_$seconds"
                doc.title = SettingsManager.getInstance().getQuoteDefaults().getEstimate()["Estimate"] ?: ""
            }
            // Whole seconds through Long division, unlike the Double seconds in the id.
            doc.date = Calendar.getInstance().time.time / 1000
        }
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.new_invoice_title).text = doc.title
        findViewById<Button>(R.id.new_invoice_back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.new_invoice_save_btn).setOnClickListener {
            saveAction()
        }
        val number = findViewById<EditText>(R.id.new_invoice_number)
        number.setText(doc.number)
        // The listener is added after setText, so filling the field does not fire it.
        number.addTextChangedListener(watcher { doc.number = it })

        clientText = findViewById(R.id.new_invoice_client)
        showClient()
        clientText.setOnClickListener {
            // A copy, so that leaving this screen unsaved leaves the document's client as it was.
            val client = doc.client?.copy() ?: Client()
            // The third argument is true when the client has no id yet, which includes a document
            // without a client.
            NewContact.start(this, client, client.id == "") {
                doc.client = client
                showClient()
            }
        }

        linesLayout = findViewById(R.id.new_invoice_lines)
        totalText = findViewById(R.id.new_invoice_total)
        findViewById<Button>(R.id.new_invoice_add_line).setOnClickListener {
            lineDialog(-1)
        }

        val tax1 = findViewById<EditText>(R.id.new_invoice_tax1)
        tax1.setText(doc.tax1Percentage.toString())
        tax1.addTextChangedListener(watcher {
            // Empty or unreadable text counts as 0, while the field keeps what was typed. Example:
            // "7.5" gives 7.5f, and "" gives 0f.
            doc.tax1Percentage = it.toFloatOrNull() ?: 0f
            showLines()
        })
        val tax2 = findViewById<EditText>(R.id.new_invoice_tax2)
        tax2.setText(doc.tax2Percentage.toString())
        tax2.addTextChangedListener(watcher {
            doc.tax2Percentage = it.toFloatOrNull() ?: 0f
            showLines()
        })
        val paid = findViewById<EditText>(R.id.new_invoice_paid)
        // Estimates hide the paid row and leave doc.paid as copied.
        if (isInvoice) {
            paid.setText(doc.paid.toString())
            paid.addTextChangedListener(watcher { doc.paid = it.toFloatOrNull() ?: 0f })
        } else {
            findViewById<View>(R.id.new_invoice_paid_row).visibility = View.GONE
        }
        showLines()
    }

    /**
     * Only afterTextChanged passes the whole new text on; the other two callbacks do nothing.
     */
    private fun watcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            changed(s.toString())
        }
    }

    private fun showClient() {
        val company = doc.client?.company ?: ""
        // With no client or an empty company, the prompt to add a client is shown instead.
        clientText.text = if (company == "") getString(R.string.editor_add_client) else company
    }

    /** Rebuilds the line rows (a tap edits that line) and the total below them. */
    private fun showLines() {
        val settingsModel = SettingsModel(this)
        // Every row is dropped and rebuilt, so row indexes always match positions in doc.products.
        linesLayout.removeAllViews()
        doc.products.forEachIndexed { index, product ->
            val row = layoutInflater.inflate(R.layout.row_invoice_line, linesLayout, false) as TextView
            row.text = getString(R.string.editor_line_row, product.title, product.quantity.toString(),
                settingsModel.formatCurrency(product.price.toDouble()))
            row.setOnClickListener {
                lineDialog(index)
            }
            linesLayout.addView(row)
        }
        // doc.total() is recomputed each time, so the shown total reflects the current lines and
        // both tax rates.
        totalText.text = getString(R.string.editor_total, settingsModel.formatCurrency(doc.total().toDouble()))
    }

    /** Adds a line (index -1) or edits or removes the line at index. */
    private fun lineDialog(index: Int) {
        // For index -1, a fresh Product fills the dialog with its defaults.
        val product = if (index < 0) Product() else doc.products[index]
        val view = layoutInflater.inflate(R.layout.dialog_invoice_line, null)
        val title = view.findViewById<EditText>(R.id.line_title_edit)
        val quantity = view.findViewById<EditText>(R.id.line_quantity_edit)
        val price = view.findViewById<EditText>(R.id.line_price_edit)
        val taxable = view.findViewById<CheckBox>(R.id.line_taxable_check)
        title.setText(product.title)
        quantity.setText(product.quantity.toString())
        price.setText(product.price.toString())
        taxable.isChecked = product.taxable
        val builder = AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton(R.string.editor_done) { _, _ ->
                // The document's line list is a copy of the original's, but its Products are shared:
                // an edited line is a new Product.
                val line = product.copy(title = title.text.toString(),
                    quantity = quantity.text.toString().toFloatOrNull() ?: 0f,
                    price = price.text.toString().toFloatOrNull() ?: 0f,
                    taxable = taxable.isChecked)
                // index is the one captured when the dialog opened; the rows are rebuilt after
                // each change, so it still points at that line.
                if (index < 0) doc.products.add(line) else doc.products[index] = line
                showLines()
            }
            .setNegativeButton(R.string.editor_cancel, null)
        // Only an existing line offers Remove.
        if (index >= 0) {
            builder.setNeutralButton(R.string.editor_remove) { _, _ ->
                doc.products.removeAt(index)
                showLines()
            }
        }
        builder.show()
    }

    private fun saveAction() {
        if (isInvoice) {
            // Terms are days; dates are epoch seconds.
            doc.terms = doc.client?.terms ?: 0
            // Example: a date of 1_000_000 with terms of 30 gives 1_000_000 + 30 * 86_400 =
            // 3_592_000. No client means terms 0, so the due date equals the date.
            doc.dueDate = doc.date + doc.terms * 86400L
            // addItem also advances the user's next invoice or estimate serial, while updateItem
            // does not.
            if (isNew || isDuplicate) {
                InvoicesManager.instance.addItem(this, doc) { finish() }
            } else {
                InvoicesManager.instance.updateItem(this, doc) { finish() }
            }
        } else {
            if (isNew || isDuplicate) {
                QuotesManager.getInstance().addItem(this, doc) { finish() }
            } else {
                QuotesManager.getInstance().updateItem(this, doc) { finish() }
            }
        }
    }

    companion object {
        /**
         * Companion state shared by every instance, so only the last start call's values reach
         * onCreate.
         */
        private var isDuplicate = false
        private var isNew = true
        private var item = NewInvoices()
        // Kept for the profile lines the caller read from the old database; this screen does not show them.
        private var profileItems = arrayListOf<DataTypes.CompanyProfileLine>()
        private var isInvoice = false
        /**
         * initInvoice defaults to false, so a caller that omits it opens the estimate editor.
         */
        fun start(context: Context, initDuplicate: Boolean, initNew: Boolean, initItem: NewInvoices,
                  initProfileItems: ArrayList<DataTypes.CompanyProfileLine>, initInvoice: Boolean = false) {
            isDuplicate = initDuplicate
            isNew = initNew
            item = initItem
            profileItems = initProfileItems
            isInvoice = initInvoice
            context.startActivity(Intent(context, NewInvoiceActivity::class.java))
        }
    }
}
