package au.com.aldafen.sharedliberaray

import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun hideKeyboard(view: View) {
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun EditText.setMaxLength(length: Int) {
    filters = arrayOf(InputFilter.LengthFilter(length))
}

/** The text read with the SimpleDateFormat pattern in the device's time zone; throws ParseException when it doesn't match. */
fun stringToDate(text: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.ROOT).parse(text)!!

/** The text as an Int, or null when it is no integer. */
fun String.tryInt(): Int? = toIntOrNull()
