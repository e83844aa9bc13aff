package au.com.aldafen.paystub

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A single-choice list of items starting at index (none selected when -1); a tap hands the chosen
 * index to the setCompletion block and closes the dialog.
 */
class PickerDialog(private val index: Int, private val items: Array<String>, private val title: String) : DialogFragment() {
    private var completion: (Int) -> Unit = {}

    fun setCompletion(block: (Int) -> Unit) {
        completion = block
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setSingleChoiceItems(items, index) { _, which ->
                completion(which)
                dismiss()
            }
            .create()
    }
}
