package au.com.aldafen.estimatemaker

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import au.com.aldafen.estimatemaker.controllers.FirebaseManager
import au.com.aldafen.estimatemaker.controllers.UserManager

/**
 * Launcher: sends a signed-out user to the sign-in screen; otherwise loads the user's data and
 * shows the estimates list, with buttons to switch between estimates and invoices.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FirebaseManager.currentUser
        if (user == null) {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.main_estimates).setOnClickListener {
            show(EstimateFragment.newInstance("", ""), R.string.start_estimates)
        }
        findViewById<Button>(R.id.main_invoices).setOnClickListener {
            show(InvoicesFragment.newInstance("", "") { }, R.string.start_invoices)
        }
        UserManager.load(this, user.uid) {
            show(EstimateFragment.newInstance("", ""), R.string.start_estimates)
        }
    }

    private fun show(fragment: Fragment, title: Int) {
        // The load may come back after this screen has gone.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        setTitle(title)
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }
}
