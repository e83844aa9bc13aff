/*
 * Shows a two-field address editor whose input and result pass through companion fields that start
 * sets before launching. onCreate splits the stored address on "!" into the two fields. Done joins
 * them back with "!", hands the result to done and finishes, while Back only finishes. A subclass
 * overrides initialAddress and done to read its own companion state and return extra values, and
 * it can use freeCheck, which this class only looks up.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Edits two address lines that arrive and leave joined by "!" ("line1!line2"; both empty gives "!").
 * Like NewContact, the address and completion travel through the companion object.
 */
open class BillingAddressActivity : AppCompatActivity() {
    /**
     * Found in every instance, but only subclasses change or read it, after super.onCreate has
     * assigned it.
     */
    protected lateinit var freeCheck: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        supportActionBar?.hide()
        val lines = initialAddress().split("!")
        val line1 = findViewById<EditText>(R.id.address_line1_edit)
        val line2 = findViewById<EditText>(R.id.address_line2_edit)
        line1.setText(lines[0])
        line2.setText(if (lines.size > 1) lines[1] else "")
        freeCheck = findViewById(R.id.address_free_check)
        findViewById<Button>(R.id.address_back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.address_done_btn).setOnClickListener {
            done(line1.text.toString() + "!" + line2.text.toString())
            finish()
        }
    }

    protected open fun initialAddress() = address

    /**
     * Open so that a subclass can pass back more than the joined address.
     */
    protected open fun done(result: String) = completion(result)

    companion object {
        private var address = ""
        private var completion: (String) -> Unit = {}
        fun start(context: Context, initAddress: String, initCompletion: (String) -> Unit) {
            address = initAddress
            completion = initCompletion
            context.startActivity(Intent(context, BillingAddressActivity::class.java))
        }
    }
}
