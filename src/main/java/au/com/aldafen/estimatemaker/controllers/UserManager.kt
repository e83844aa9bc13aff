package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import au.com.aldafen.estimatemaker.models.FBUser

/**
 * The signed-in user's record (serials, logo) and the loading of everything stored under it.
 */
object UserManager {

    @JvmField var currentUser: FBUser? = null

    fun getCurrentUser(): FBUser? = currentUser

    /**
     * Keeps the logo on the current user and writes it to the user's record.
     */
    fun setLogo(logo: String) {
        val user = currentUser ?: return
        user.logo = logo
        FirebaseManager.updateUserValue(user.uuid, "logo", logo) {}
    }

    /**
     * A new account gets its user record and default settings, then is loaded like any sign-in.
     */
    fun signedUp(context: Context, uid: String, completion: () -> Unit) {
        val user = FBUser(uuid = uid)
        FirebaseManager.setUser(user) {
            currentUser = user
            SettingsManager.getInstance().initSettings {
                load(context, uid, completion)
            }
        }
    }

    /**
     * Points FirebaseManager at users/<uid>, reads the user record, then the settings and the
     * managers' documents, customers, items and folders; completion runs once all have come back.
     */
    fun load(context: Context, uid: String, completion: () -> Unit) {
        FirebaseManager.user_ref = uid
        FirebaseManager.getUser(uid, context) { user ->
            currentUser = user
            var pending = 6
            val done = { if (--pending == 0) completion() }
            SettingsManager.getInstance().settings = null
            SettingsManager.getInstance().getSettings { done() }
            QuotesManager.getInstance().load { done() }
            InvoicesManager.instance.getInvoices(context) { done() }
            CustomersManager.getInstance().load { done() }
            ItemsManager.getInstance().load { done() }
            FolderManager.getInstance().load { done() }
        }
    }
}
