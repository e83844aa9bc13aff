package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * As BillingAddressActivity, plus a free-shipping flag handed back beside the "!"-joined address.
 */
class ShippingAddressActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        supportActionBar?.hide()
        val lines = address.split("!")
        val line1 = findViewById<EditText>(R.id.address_line1_edit)
        val line2 = findViewById<EditText>(R.id.address_line2_edit)
        line1.setText(lines[0])
        line2.setText(if (lines.size > 1) lines[1] else "")
        val freeCheck = findViewById<CheckBox>(R.id.address_free_check)
        freeCheck.visibility = View.VISIBLE
        freeCheck.isChecked = free
        findViewById<Button>(R.id.address_back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.address_done_btn).setOnClickListener {
            completion(line1.text.toString() + "!" + line2.text.toString(), freeCheck.isChecked)
            finish()
        }
    }

    companion object {
        private var address = ""
        private var free = false
        private var completion: (String, Boolean) -> Unit = { _, _ -> }
        fun start(context: Context, initAddress: String, initFree: Boolean, initCompletion: (String, Boolean) -> Unit) {
            address = initAddress
            free = initFree
            completion = initCompletion
            context.startActivity(Intent(context, ShippingAddressActivity::class.java))
        }
    }
}
