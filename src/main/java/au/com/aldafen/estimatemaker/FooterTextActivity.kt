/*
 * Lets the user edit one block of text: start stores the text and the completion in companion
 * fields before launching, onCreate copies the text into the field, and Done gives the edited text
 * to that completion before finishing.
 */
package au.com.aldafen.estimatemaker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Edits a client's footer text in one multi-line field; Done hands it back, Back drops it.
 */
class FooterTextActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_footer_text)
        supportActionBar?.hide()
        val textEdit = findViewById<EditText>(R.id.footer_text_edit)
        textEdit.setText(text)
        findViewById<Button>(R.id.footer_back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.footer_done_btn).setOnClickListener {
            completion(textEdit.text.toString())
            finish()
        }
    }

    companion object {
        private var text = ""
        private var completion: (String) -> Unit = {}
        /**
         * Each call replaces the text and completion left by the one before, so the screen always
         * works with the latest caller's values.
         */
        fun start(context: Context, initText: String, initCompletion: (String) -> Unit) {
            text = initText
            completion = initCompletion
            context.startActivity(Intent(context, FooterTextActivity::class.java))
        }
    }
}
