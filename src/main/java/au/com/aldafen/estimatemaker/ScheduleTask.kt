package au.com.aldafen.estimatemaker

import android.os.Handler
import android.os.Looper
import au.com.aldafen.sharedliberaray.models.NewInvoices
import java.util.TimerTask

/**
 * The task syncWithOld runs on a Timer's thread after saving the migrated documents: on the main
 * thread, it refreshes the list on screen (which the managers already hold), if the fragment is still shown.
 */
fun EstimateFragment.scheduleTask(list: List<NewInvoices>): TimerTask = object : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            if (isAdded) update()
        }
    }
}
