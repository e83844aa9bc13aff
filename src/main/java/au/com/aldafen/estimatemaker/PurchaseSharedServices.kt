/*
 * Checks the Play Billing subscription and records the result as a subscribed flag in
 * SettingsModel. checkUserSubscription reuses a ready client, or builds and connects a new one and
 * verifies only after a successful setup. verifySubs then sets the flag from the current
 * subscription purchases.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import au.com.aldafen.sharedliberaray.SettingsModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class PurchaseSharedServices : PurchasesUpdatedListener {

    companion object{
        /**
         * One shared instance, so the billing client persists between checks.
         */
        var shared = PurchaseSharedServices()
    }

    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
    }

    private var billingClient: BillingClient? = null
    fun checkUserSubscription(context: Context){
        // A missing or unready client is replaced and reconnected. If setup fails, nothing is
        // queried and the stored flag keeps its old value.
        if(billingClient?.isReady != true){
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this).build()
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK ) {
                        verifySubs(context)
                    }
                }
                override fun onBillingServiceDisconnected() {
                }
            })
        }else{
            verifySubs(context)
        }
    }
    private fun verifySubs(context: Context){
        // The flag is cleared before the list is scanned, so an empty list leaves it false. Any
        // single purchase in the PURCHASED state sets it true, whether or not that purchase is
        // acknowledged.
        billingClient!!.queryPurchasesAsync("subs") { p0, list ->
            SettingsModel(context).setSubscribed(false)

            if(list.isNotEmpty()){
                for(x in list){
                    //purchased
                    if(x.purchaseState == Purchase.PurchaseState.PURCHASED){
                        val ack = x.isAcknowledged
                        System.out.print(ack)
                        SettingsModel(context).setSubscribed(true)
                    }
                }
            }
        }
    }
}
