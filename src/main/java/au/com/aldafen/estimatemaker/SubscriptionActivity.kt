/*
 * Offers the store subscription: start stores a close callback, and each Subscribe tap builds a
 * fresh BillingClient, connects, looks up the one subscription product and launches the purchase
 * flow. A failed connection, a failed or empty lookup and a disconnect all end in unavailable,
 * which writes a message on the UI thread. Completed purchases reach onPurchasesUpdated, which
 * only asks PurchaseSharedServices to check again. The close callback runs once, from onDestroy,
 * when the screen is really finishing.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * Opened when a user without a subscription reaches the free limit; offers the subscription
 * through the store. Whether the user is subscribed is decided only by
 * PurchaseSharedServices.checkUserSubscription.
 */
class SubscriptionActivity : AppCompatActivity(), PurchasesUpdatedListener {

    companion object {
        // The subscription's product id in the store.
        const val SUBSCRIPTION_SKU = "estimate_maker_subscription"

        /**
         * Nullable so that it can be cleared after it has run once.
         */
        private var onClose: (() -> Unit)? = null

        /**
         * Opens the screen; onClose runs when it closes.
         */
        fun start(context: Context, onClose: () -> Unit) {
            // A later start replaces any callback that has not run yet.
            this.onClose = onClose
            context.startActivity(Intent(context, SubscriptionActivity::class.java))
        }
    }

    private var billingClient: BillingClient? = null
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        status = findViewById(R.id.subscription_status)
        findViewById<Button>(R.id.subscription_subscribe).setOnClickListener { subscribe() }
        findViewById<Button>(R.id.subscription_close).setOnClickListener { finish() }
    }

    private fun subscribe() {
        // A repeated tap ends the previous connection before replacing it, so at most one client
        // stays connected.
        billingClient?.endConnection()
        val client = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    unavailable()
                    return
                }
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(listOf(SUBSCRIPTION_SKU))
                    .setType(BillingClient.SkuType.SUBS)
                    .build()
                client.querySkuDetailsAsync(params) { detailsResult, details ->
                    val sku = details?.firstOrNull()
                    if (detailsResult.responseCode != BillingClient.BillingResponseCode.OK || sku == null) {
                        unavailable()
                    } else runOnUiThread {
                        client.launchBillingFlow(
                            this@SubscriptionActivity,
                            BillingFlowParams.newBuilder().setSkuDetails(sku).build()
                        )
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                unavailable()
            }
        })
    }

    /**
     * Each path can be reached from a billing callback, so the status text is set through
     * runOnUiThread.
     */
    private fun unavailable() = runOnUiThread { status.setText(R.string.subscription_unavailable) }

    /**
     * After a purchase the subscription check runs again; it alone sets the subscribed flag.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Cancelled or failed results, and an OK result with no purchases, are ignored.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            PurchaseSharedServices.shared.checkUserSubscription(applicationContext)
        }
    }

    override fun onDestroy() {
        // The connection is ended on every destroy, including one caused by a configuration
        // change.
        billingClient?.endConnection()
        super.onDestroy()
        // isFinishing is false when the activity is destroyed to be recreated, so the callback
        // waits for the real close and is cleared after it runs.
        if (isFinishing) {
            onClose?.invoke()
            onClose = null
        }
    }
}
