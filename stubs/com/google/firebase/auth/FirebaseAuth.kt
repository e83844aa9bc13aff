// Stand-in for Firebase written for this project (not the real SDK): Firebase Auth with its accounts in memory
// (email/password accounts and Google ID tokens); each call completes on the main looper like the real client's.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.onMain
import java.util.UUID

class FirebaseAuth internal constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val byEmail = HashMap<String, Account>()
    private val byGoogleToken = HashMap<String, FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMain {
        when {
            !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> fail("The email address is badly formatted.")
            email in byEmail -> fail("The email address is already in use by another account.")
            password.length < 6 -> fail("The given password is invalid. [ Password should be at least 6 characters ]")
        }
        val account = Account(FirebaseUser(newUid(), email, this), password)
        byEmail[email] = account
        signIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMain {
        val account = byEmail[email] ?: fail(NO_USER)
        if (account.password != password) fail("The password is invalid or the user does not have a password.")
        signIn(account.user)
    }

    /**
     * Any non-null ID token string signs in, and each distinct token gets its own lasting user;
     * the real Firebase Auth verifies the Google token instead.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = onMain {
        val token = credential.idToken ?: fail("The supplied auth credential is malformed or has expired.")
        signIn(byGoogleToken.getOrPut(token) { FirebaseUser(newUid(), null, this) })
    }

    /**
     * This stub only fails for an unregistered email and sends no mail, while the real method
     * sends a reset email.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> = onMain {
        if (email !in byEmail) fail(NO_USER)
        null
    }

    fun signOut() {
        currentUser = null
    }

    internal fun delete(user: FirebaseUser) {
        byEmail.values.removeAll { it.user === user }
        byGoogleToken.values.remove(user)
        if (currentUser === user) signOut()
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        return AuthResult(user)
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    private fun fail(message: String): Nothing = throw Exception(message)

    private companion object {
        const val NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted."
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, private val auth: FirebaseAuth) {
    fun delete(): Task<Void> = onMain {
        auth.delete(this)
        null
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
