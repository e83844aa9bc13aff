package au.com.aldafen.estimatemaker

import android.os.Handler
import android.os.Looper
import au.com.aldafen.estimatemaker.controllers.QuotesManager
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.util.TimerTask

/**
 * The task syncWithOld runs on a Timer's thread after saving the migrated documents: on the main
 * thread, it refreshes the list on screen and its totals (which the managers already hold), if the
 * fragment is still shown, as update does but without asking the review question again.
 */
fun EstimateFragment.scheduleTask(list: List<NewInvoices>): TimerTask = object : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            if (isAdded && initialized) {
                initialList = QuotesManager.getInstance().getGroupedInvoices()
                adaptor.setList(initialList)
                adaptor.setTotals(QuotesManager.getInstance().getQTotals())
                adaptor.notifyDataSetChanged()
            }
        }
    }
}
