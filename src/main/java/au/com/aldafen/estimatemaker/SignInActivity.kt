/*
 * Reads an email and a password and passes them to FirebaseManager. Sign-in opens the lists at
 * once, while sign-up first hands the new uid to UserManager.signedUp and opens the lists from its
 * completion. Password reset needs only the email. Each action checks its input first and writes
 * any problem into the message line. Success starts MainActivity and finishes this screen, so Back
 * does not return to it.
 */
package au.com.aldafen.estimatemaker

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.UserManager

/**
 * Email and password sign-in, sign-up and password reset. On success the lists open.
 */
class SignInActivity : AppCompatActivity() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        email = findViewById(R.id.sign_in_email)
        password = findViewById(R.id.sign_in_password)
        message = findViewById(R.id.sign_in_message)

        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            if (filled()) FirebaseManager.signIn(email(), password.text.toString()) { user, error ->
                if (user != null) openLists() else failed(error)
            }
        }
        findViewById<Button>(R.id.sign_up_button).setOnClickListener {
            // openLists runs only after signedUp reports back, not straight from the sign-up
            // result.
            if (filled()) FirebaseManager.signUp(email(), password.text.toString()) { user, error ->
                if (user != null) UserManager.signedUp(this, user.uid) { openLists() } else failed(error)
            }
        }
        findViewById<Button>(R.id.sign_in_forgot).setOnClickListener {
            if (email().isEmpty()) {
                message.setText(R.string.sign_in_empty_email)
            } else {
                FirebaseManager.resetPass(email())
                // resetPass takes no callback, so this message is shown as soon as the request is
                // made.
                message.text = getString(R.string.sign_in_reset_sent, email())
            }
        }
    }

    /**
     * Trimmed, so spaces around the email neither fail the empty check nor reach Firebase; the
     * password is passed as typed.
     */
    private fun email() = email.text.toString().trim()

    private fun filled(): Boolean {
        if (email().isEmpty() || password.text.isEmpty()) {
            message.setText(R.string.sign_in_empty)
            return false
        }
        return true
    }

    private fun failed(error: String?) {
        // A null error falls back to the generic failure text.
        message.text = error ?: getString(R.string.sign_in_failed)
    }

    private fun openLists() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
