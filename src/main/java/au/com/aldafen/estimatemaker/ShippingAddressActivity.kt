/*
 * Reuses the parent's screen and its Done and Back flow but reads its own companion state.
 * initialAddress and done are overridden to use this class's address and two-value completion.
 * After the parent's onCreate has found freeCheck, onCreate shows it and sets it from the stored
 * flag.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * As BillingAddressActivity, plus a free-shipping flag handed back beside the "!"-joined address.
 */
class ShippingAddressActivity : BillingAddressActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        freeCheck.visibility = View.VISIBLE
        freeCheck.isChecked = free
    }

    override fun initialAddress() = address

    /**
     * The box's state at the moment Done is tapped is returned beside the address.
     */
    override fun done(result: String) = completion(result, freeCheck.isChecked)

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
