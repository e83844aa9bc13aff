package au.com.aldafen.sharedliberaray

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class Dialogs {

    /** Shows the view in a dialog that only code closes, and returns it. */
    fun showCustom(context: Context, view: View): AlertDialog {
        return MaterialAlertDialogBuilder(context)
            .setView(view)
            .setCancelable(false)
            .show()
    }

    /** Shows the title and message with an OK button. */
    fun showAlertBtn(context: Context, title: String, message: String) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
