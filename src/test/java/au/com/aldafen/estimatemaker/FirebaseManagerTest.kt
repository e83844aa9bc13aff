/*
 * Exercises FirebaseManager's sign-in, user record, document, item, folder, customer and settings
 * calls. Each call reports through a completion callback. The helpers run the call, idle the main
 * looper and require the completion to have run exactly once, so a call that never answers or
 * answers twice fails. Calls that take a uid write under it, while calls without one, such as
 * getInvoices, getItems and getSettings, read under fm.user_ref, which freshUid() sets; a test
 * must set it before such a read.
 */
package au.com.aldafen.estimatemaker

import au.com.aldafen.estimatemaker.controllers.FirebaseManager as fm
import au.com.aldafen.estimatemaker.controllers.FolderManager
import au.com.aldafen.estimatemaker.controllers.SettingsManager
import au.com.aldafen.estimatemaker.controllers.UserManager
import au.com.aldafen.estimatemaker.controllers.itemType
import au.com.aldafen.estimatemaker.models.FBUser
import au.com.aldafen.sharedliberaray.models.AppSettingsModel
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.FbFolder
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.NewInvoices1
import au.com.aldafen.sharedliberaray.models.Product
import au.com.aldafen.sharedliberaray.models.User
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** FirebaseManager's calls over the in-memory Firebase stand-in; each test works under its own fresh uid. */
@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {
    /** Runs call, lets the main looper finish, and returns what its completion got (it must run once). */
    private fun <T> res(call: ((T) -> Unit) -> Unit): T {
        val got = ArrayList<T>()
        // Every value the completion delivers is collected, so single() can tell no answer from
        // two.
        call { got += it }
        idle()
        return got.single()
    }

    /**
     * Turns the two-argument auth callback into one Pair, so signUp and signIn results can go
     * through res().
     */
    private fun auth(call: ((FirebaseUser?, String?) -> Unit) -> Unit) = res { done -> call { u, e -> done(u to e) } }
    private fun done(call: (() -> Unit) -> Unit) = res<Unit> { done -> call { done(Unit) } }
    private fun failed(result: Pair<FirebaseUser?, String?>) = assertTrue(result.first == null && result.second != null)
    /**
     * A random uid keeps data from other tests out, and setting user_ref makes the calls without a
     * uid read under it.
     */
    private fun freshUid() = UUID.randomUUID().toString().also { fm.user_ref = it }

    @Test
    fun signUpSignInSignOutAndGoogle() {
        val email = "${UUID.randomUUID()}@mail.com"
        // A five-character password is refused, while the seven-character "secret1" below is
        // accepted.
        failed(auth { fm.signUp(email, "12345", it) }) // password too short
        val (user, error) = auth { fm.signUp(email, "secret1", it) }
        assertNull(error)
        // The user passed to the callback is the very object currentUser then returns.
        assertSame(user, fm.currentUser)
        failed(auth { fm.signUp(email, "secret1", it) }) // email taken
        fm.signOut()
        assertNull(fm.currentUser)
        failed(auth { fm.signIn(email, "wrong12", it) })
        assertEquals(user!!.uid, auth { fm.signIn(email, "secret1", it) }.first!!.uid)
        // The one-argument signIn takes an id token. The same token signs into the same uid twice,
        // and that uid differs from the email account's.
        val google = auth { fm.signIn("id-token-$email", it) }.first!!
        assertEquals(google.uid, auth { fm.signIn("id-token-$email", it) }.first!!.uid)
        assertNotEquals(user.uid, google.uid)
        // resetPass takes no callback, so there is nothing to wait for but idle(); the test only
        // needs it not to throw.
        fm.resetPass("nobody-$email") // a failed reset is ignored
        idle()
    }

    @Test
    fun setUserBuildsFBUserFromFourReads() {
        val uid = freshUid()
        done { fm.setUser(FBUser(logo = "x", uuid = uid), it) }
        // Only logo and uuid were set; the other fields read back as the strings shown.
        assertEquals(FBUser("1", "1", "x", "0", "0", uid, "1"), res { fm.getUser(uid, null, it) })
        done { fm.updateUserValue(uid, "subUsersID", "a.b.", it) }
        // The dot-separated "a.b." splits into "a" and "b", and the empty piece after the last dot
        // is dropped.
        assertEquals(listOf("a", "b"), res { fm.updateSubUsers(uid, it) })
        assertEquals(User(uid, "x", "a.b."), res<User?> { fm.getUser(it) })
        // a user record without a logo gives no FBUser
        val noLogo = freshUid()
        done { fm.updateUserValue(noLogo, "NextESerial", "4", it) }
        // A record holding only a serial and no logo reads back as null rather than as an FBUser.
        assertNull(res<FBUser?> { fm.getUser(noLogo, null, it) })
    }

    @Test
    fun serialsFallBackToLowerCamelKeys() {
        val uid = freshUid()
        done { fm.updateUserValue(uid, "nextQSerial", "7", it) }
        // Asking for "NextQSerial" finds the value stored under the lower-camel key "nextQSerial".
        assertEquals("7", res<String?> { fm.getUser(uid, "NextQSerial", null, it) })
        assertNull(res<String?> { fm.getUser(uid, "NextISerial", null, it) })
        // A missing "estimate_count" reads as "0", whereas a missing "NextISerial" reads as null.
        assertEquals("0", res<String?> { fm.getUser(uid, "estimate_count", null, it) })
    }

    @Test
    fun documentsOfTheOlderModelAreConverted() {
        val uid = freshUid()
        val old = { n: Long -> NewInvoices1().apply { number = n; name = "old" } }
        // Writes two raw records straight into the invoices node: "b" in the older model with
        // number 12, and "c" whose number is a Boolean.
        done { fm.updateUserValue(uid, itemType.Invoices.type, mapOf("b" to old(12), "c" to mapOf("number" to true)), it) }
        done { fm.addInvoice(uid, "a", NewInvoices().apply { number = "IN5" }, it) }
        val (invoices, keys) = res { fm.getInvoices { r, k -> it(r to k) } }
        // The new record keeps its text number, while the older record's 12 comes back as
        // "IN000012".
        assertEquals(listOf("IN5", "IN000012"), invoices!!.map { it.number })
        assertEquals(listOf("a", "b"), keys) // "c" fits neither model and is skipped
        assertEquals("old", invoices[1].name)
        done { fm.updateUserValue(uid, itemType.Quotes.type, mapOf("b" to old(7)), it) }
        // addReceipt writes to the node getReceipts reads, the quotes node where the older record
        // with number 7 went; that record comes back as "QU00007".
        done { fm.addReceipt(uid, "a", NewInvoices().apply { number = "QU1" }, it) }
        assertEquals(listOf("QU1", "QU00007"), res { fm.getReceipts { r, _ -> it(r) } }!!.map { it.number })
        done { fm.setQuotes(uid, listOf(NewInvoices()), it) }
        // setQuotes writes a list, which replaces the node and leaves one record under the key
        // "0".
        assertEquals(listOf("0"), res { fm.getReceipts { _, k -> it(k) } })
    }

    @Test
    fun itemsFoldersAndCustomersReadBack() {
        val uid = freshUid()
        done { fm.addItem(uid, "i1", Product(title = "Nut", price = 2.5f), it) }
        // adjustItemParent has no callback; it sets the item's folderID under user_ref, as the
        // read below shows.
        fm.adjustItemParent("i1", "f1")
        assertEquals(listOf(Product(title = "Nut", price = 2.5f, folderID = "f1")) to listOf("i1"),
            res { fm.getItems { r, k -> it(r to k) } })
        done { fm.setItems(uid, listOf(Product(title = "A"), Product(title = "B")), it) }
        assertEquals(listOf("0", "1"), res { fm.getItems { _, k -> it(k) } })
        done { fm.addFolder(uid, "f1", FbFolder(), it) }
        // The folder was stored empty, yet it reads back with the uid and its key "f1" filled in.
        assertEquals(listOf(FbFolder(uid, "f1")), res { fm.getFolders(it) })
        // FolderManager is loaded first because saveAllFolders writes the list it holds.
        done { FolderManager.getInstance().load(it) }
        done { fm.saveAllFolders(it) } // the list replaces the node: keys become indexes
        assertEquals(listOf(FbFolder(uid, "0")), res { fm.getFolders(it) })
        done { fm.addCustomer(uid, "c1", Client(company = "Acme", terms = 14), it) }
        assertEquals(listOf(Client(company = "Acme", terms = 14)), res { fm.getCustomers(it) })
        // removeElement picks the node from the itemType and deletes the key within it.
        done { fm.removeElement(itemType.Customers, "c1", it) }
        assertEquals(listOf<Client>(), res { fm.getCustomers(it) })
        fm.user_ref = ""
        // With an empty user_ref the read returns null instead of an empty list.
        assertNull(res { fm.getItems { r, _ -> it(r) } })
    }

    @Test
    fun settingsWriteAndReadBack() {
        val uid = freshUid()
        // Before initSettings there is no settings record, so the read gives null.
        assertNull(res { fm.getSettings(it) })
        done { fm.initSettings(uid, it) }
        done { fm.setSettings(uid, "currency_symbol", "€", it) }
        val stored = res { fm.getSettings(it) }!!
        // Setting one key leaves the others as initSettings wrote them, here decimal_placement 1.
        assertEquals("€" to 1, stored.currency_symbol to stored.decimal_placement)
        done { fm.setSettings(uid, AppSettingsModel().apply { settings.taxRate1 = 10f }, it) }
        // Writing a whole model replaces the record: taxRate1 is 10 and the currency symbol is
        // back to the model's "$".
        assertEquals(10f to "$", res { fm.getSettings(it) }!!.let { it.settings.taxRate1 to it.currency_symbol })
        UserManager.currentUser = FBUser(uuid = uid)
        val sm = SettingsManager.getInstance().apply { settings = null }
        done { sm.getSettings(it) }
        // The second call answers from the settings already loaded, without reading again.
        done { sm.getSettings(it) } // loaded already: answers at once
        sm.setInvoiceOtherCommentsOption(true)
        sm.settings = null // loaded again, as at the next sign-in
        done { sm.getSettings(it) }
        // The option survives a fresh load, so setInvoiceOtherCommentsOption wrote it to the
        // database and not just to memory.
        assertTrue(sm.getInvoiceOtherCommentsOption())
    }

    @Test
    fun removeAccountDeletesUserAndRecord() {
        val email = "${UUID.randomUUID()}@mail.com"
        fm.user_ref = auth { fm.signUp(email, "secret1", it) }.first!!.uid
        done { fm.setUser(FBUser(logo = "x", uuid = fm.user_ref), it) }
        // removeAccount also takes no callback; idle() lets the deletion finish.
        fm.removeAccount()
        idle()
        assertNull(fm.currentUser)
        assertNull(res { fm.getUser(it) })
        failed(auth { fm.signIn(email, "secret1", it) })
        val kept = freshUid()
        done { fm.setUser(FBUser(logo = "x", uuid = kept), it) }
        fm.user_ref = ""
        // The record stored for kept above must survive this call.
        fm.removeAccount() // without a user_ref no record is removed
        fm.user_ref = kept
        assertEquals("x", res<User?> { fm.getUser(it) }!!.logo)
    }
}
