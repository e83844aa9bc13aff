/*
 * Edits one customer record that the companion object holds. The flow starts with start, which
 * stores the client, the new-or-existing flag and a callback, and then launches the activity.
 * initView fills the fields from that client and wires the address, footer and terms pickers,
 * which write their results straight back into it. saveAction copies the three text fields in,
 * then adds or updates the record through CustomersManager. After that it runs the callback and
 * closes. The two standalone address boxes are separate from the client and save every edit to
 * SettingsModel instead.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import au.com.aldafen.estimatemaker.controllers.CustomersManager
import au.com.aldafen.paystub.PickerDialog
import au.com.aldafen.sharedliberaray.Dialogs
import au.com.aldafen.sharedliberaray.SettingsModel
import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.setMaxLength

class NewContact : AppCompatActivity() {
    private lateinit var name: EditText
    private lateinit var email: EditText
    private lateinit var phone: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_contact)
        supportActionBar?.hide()
        window.statusBarColor = ContextCompat.getColor(this,R.color.gray_background)
        initView()
    }

    private fun initView(){
        val terms = getString(R.string.customer_days)
        // Labels are built in the same order as valuesList, so index i in the picker means
        // valuesList[i]. The last label, due on receipt, pairs with 0.
        val termsList = arrayOf("7 $terms","14 $terms", "21 $terms", "30 $terms", "45 $terms", "60 $terms", "120 $terms", "180 $terms", getString(R.string.customer_due_on_receipt))
        // For example, picking "30 days" returns index 3, and valuesList[3] gives terms = 30.
        val valuesList = arrayOf(7, 14, 21, 30, 45, 60, 120, 180, 0)
        val backBtn = findViewById<ImageButton>(R.id.new_contact_back_btn)
        backBtn.setOnClickListener {
            finish()
        }
        val doneBtn = findViewById<Button>(R.id.new_contact_done_btn)
        doneBtn.setOnClickListener {
            saveAction()
        }
        name = findViewById<EditText>(R.id.contact_name_edit)
        name.setMaxLength(40)
        // The name field shows and later saves the client's company, not a separate name.
        name.setText(contact.company)
        email = findViewById<EditText>(R.id.contact_email_edit)
        email.setMaxLength(40)
        email.setText(contact.email)
        phone = findViewById<EditText>(R.id.contact_phone_edit)
        phone.setMaxLength(12)
        phone.setText(contact.phone)



        val billingBtn = findViewById<LinearLayout>(R.id.ns_next_billing_address)
        billingBtn.setOnClickListener {
            // Sub-screens receive the two address lines joined by "!". When both lines are blank
            // the string is just "!".
            val addressString = contact.billingAddress.addressLine1 + "!" + contact.billingAddress.addressLine2
            BillingAddressActivity.start(this, addressString){
                // A result of exactly "!" means both lines came back blank, so the address resets
                // to a fresh AddressObj.
                if (it == "!") {
                    contact.billingAddress = AddressObj()
                } else {
                    // "1 Main St!Sydney" splits into ["1 Main St", "Sydney"]. If a line itself
                    // contains "!", it splits into more parts, and only the first two parts are
                    // kept.
                    val addressArr = it.split("!")
                    val addLine1 = if(addressArr.isNotEmpty()) addressArr[0] else ""
                    val addLine2 = if(addressArr.size>1) addressArr[1] else ""
                    contact.billingAddress = AddressObj(addressLine1 = addLine1, addressLine2 = addLine2)
                }
            }
        }
        val shippingBtn = findViewById<LinearLayout>(R.id.ns_next_shipping_address)
        shippingBtn.setOnClickListener {
            val addressString = contact.shippingAddress.addressLine1 + "!" + contact.shippingAddress.addressLine2
            ShippingAddressActivity.start(this, addressString, false){ it,free ->
                if(it == "!") {
                    contact.shippingAddress = AddressObj()
                } else {
                    val addressArr = it.split("!")
                    val addLine1 = if(addressArr.isNotEmpty()) addressArr[0] else ""
                    val addLine2 = if(addressArr.size>1) addressArr[1] else ""
                    contact.shippingAddress = AddressObj(addressLine1 = addLine1, addressLine2 = addLine2)
                }
            }
        }
        val footerBtn = findViewById<LinearLayout>(R.id.ns_next_footer_text)
        footerBtn.setOnClickListener {
            // The returned footer text replaces the client's note as is.
            FooterTextActivity.start(this, contact.note){ footerText->
                contact.note = footerText
            }
        }
        val customerTerms = findViewById<TextView>(R.id.customer_terms)
        // A null term is treated as 0 and shown as due on receipt, the same as an explicit 0.
        if(contact.terms?:0 == 0){
            customerTerms.text = getString(R.string.customer_due_on_receipt)
        }else{
            customerTerms.text = contact.terms.toString() + " " + getString(R.string.customer_days)
        }
        customerTerms.setOnClickListener {
            // indexOf gives -1 when the current term is not one of the listed values, for example
            // null or 90. That -1 is passed straight to PickerDialog.
            val index = valuesList.indexOf(contact.terms)
            val dialog = PickerDialog(index, termsList, getString(R.string.customer_terms))
            dialog.setCompletion{
                // The picker index selects from valuesList, whose order matches termsList. The
                // label is then rebuilt with the same 0 rule used above.
                contact.terms = valuesList[it]
                if(contact.terms?:0 == 0){
                    customerTerms.text = dialog.getString(R.string.customer_due_on_receipt)
                }else{
                    customerTerms.text = contact.terms.toString() + " " + dialog.getString(R.string.customer_days)
                }
            }
            dialog.show(supportFragmentManager, "MonthYearPickerDialog")
        }


        // This box and the shipping box below read from and write to SettingsModel, not the
        // client. Every text change saves the whole current text.
        val billingAddress = findViewById<EditText>(R.id.new_contact_billing_address)
        billingAddress.setText(SettingsModel(this).getBillingAddress())
        billingAddress.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                SettingsModel(this@NewContact).setBillingAddress(s.toString())
            }

        })
        val shippingAddress = findViewById<EditText>(R.id.new_contact_shipping_address)
        shippingAddress.setText(SettingsModel(this).getShippingAddress())
        shippingAddress.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                SettingsModel(this@NewContact).setShippingAddress(s.toString())
            }

        })
    }


    private fun saveAction(){
        // An empty name stops the save with an alert and keeps the screen open. Whitespace-only
        // text passes this check.
        if(name.text.toString() == ""){
            Dialogs().showAlertBtn(this, getString(R.string.alert_warning), getString(R.string.alert_no_client)
            )
            return
        }
        // Only these three fields are copied here. Addresses, note and terms were already written
        // into the client by the picker callbacks.
        contact.company = name.text.toString()
        contact.email = email.text.toString()
        contact.phone = phone.text.toString()
        // The start flag decides between adding a new record and updating an existing one. In both
        // cases the caller's completion runs before the screen closes.
        if(isNew){
            CustomersManager.getInstance().addItem(this, contact){
                completion()
                finish()
            }
        }else{
            CustomersManager.getInstance().updateItem(this, contact){
                completion()
                finish()
            }
        }
    }


    companion object{
        /**
         * The edited client, the flag and the callback are kept here rather than in the Intent, so
         * start must set them before the activity opens. Without that, the activity works on the
         * previous or default values.
         */
        private var contact = Client()
        var isNew = true
        private var completion: () -> Unit = {}
        fun start(context: Context, initContact: Client, initNew: Boolean, initCompletion: () -> Unit ) {
            contact = initContact
            isNew = initNew
            completion = initCompletion
            val intent = Intent(context, NewContact::class.java)
            context.startActivity(intent)
        }
    }
}
