/*
 * Wraps Firebase Authentication and a Realtime Database "users" node so the app can sign users in
 * and store their records. Every database path starts at the database reference and is keyed by a
 * user id: some methods take it as a parameter, while the list readers, removals and folder writes
 * use user_ref, which callers must set first. Sign-up and sign-in report back through one callback
 * that carries either the current FirebaseUser or the error message. Reads fetch a node once and
 * turn its children into model objects, and invoices and quotes fall back to an older model when
 * the current one fails to deserialize. Writes report through completion callbacks, and most of
 * those callbacks run only on success.
 */
package au.com.aldafen.estimatemaker.controllers

import android.content.Context

import au.com.aldafen.estimatemaker.models.FBUser
import au.com.aldafen.sharedliberaray.models.AppSettingsModel
import au.com.aldafen.sharedliberaray.models.Client
import au.com.aldafen.sharedliberaray.models.FbComapnyDetails
import au.com.aldafen.sharedliberaray.models.FbFolder
import au.com.aldafen.sharedliberaray.models.NewInvoices
import au.com.aldafen.sharedliberaray.models.NewInvoices1
import au.com.aldafen.sharedliberaray.models.Product
import au.com.aldafen.sharedliberaray.models.User

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.getValue
import com.google.firebase.ktx.Firebase

object FirebaseManager {

    /**
     * The field initialisers and init() both fetch the database with the same URL, so calling
     * init() swaps in the same instance.
     */
    private var FDatabase: FirebaseDatabase = FirebaseDatabase.getInstance("https://your-project-id.firebaseio.com")
    /**
     * Root of every read and write in this object: all paths are built as database.child(userId)
     * and then go further down.
     */
    internal var database: DatabaseReference = FDatabase.reference.child("users")
    /**
     * Held so that init() can replace it. Every auth call in the object, including currentUser,
     * goes through this field.
     */
    private var auth: FirebaseAuth = Firebase.auth
    /**
     * Rebuilds the database and auth references. Either branch points database at the users node;
     * firstInit is only cleared by the first call.
     */
    fun init(){
        FDatabase = FirebaseDatabase.getInstance("https://your-project-id.firebaseio.com")
        database = if (firstInit) {
            firstInit = false
            FDatabase.reference.child("users")
        } else {
            FDatabase.reference.child("users")
        }
        auth = Firebase.auth
    }

    /**
     * Id of the active user's record under the users node. An empty string makes
     * getUser(completion), the list getters, removeElement and removeAccount skip the database.
     * adjustItemParent and saveAllFolders use it without that check.
     */
    var user_ref = ""
    /**
     * Read and cleared only by init().
     */
    var firstInit = true

    /**
     * Read through auth on each access, so it follows the auth instance that init() sets.
     */
    val currentUser
        get() = auth.currentUser

    fun resetPass(email: String) {
        // The returned task is not observed, so the caller gets no success or failure signal.
        auth.sendPasswordResetEmail(email)
    }

    /**
     * On success the callback gets auth.currentUser, which after a successful creation is the
     * newly created account. On failure it gets null plus the exception message, and that message
     * can itself be null.
     */
    fun signUp(email: String, password: String, completion: (FirebaseUser?, String?) -> Unit) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    completion.invoke(auth.currentUser, null)
                } else {
                    completion.invoke(null, task.exception?.message)
                }
            }
    }

    /**
     * Builds a Google credential from the ID token alone, passing null as the access token, then
     * uses the same callback contract as signUp.
     */
    fun signIn(token: String, completion: (FirebaseUser?, String?) -> Unit) {
        val credential = GoogleAuthProvider.getCredential(token, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    completion.invoke(auth.currentUser, null)
                } else {
                    completion.invoke(null, task.exception?.message)
                }
            }
    }

    fun signOut() {
        auth.signOut()
    }

    /**
     * Email and password sign-in, with the same (user, null) or (null, message) callback contract
     * as the other two.
     */
    fun signIn(email: String, password: String, completion: (FirebaseUser?, String?) -> Unit) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    completion.invoke(auth.currentUser, null)
                } else {
                    completion.invoke(null, task.exception?.message)
                }
            }

    }

    /**
     * The three writes run in order, and each starts only after the previous one succeeds.
     * setValue(user) replaces the whole node, so both counters must be written after it; written
     * first, they would be wiped. The completion runs after all three writes succeed, or right
     * away if the first write fails. If either counter write fails, it does not run.
     */
    fun setUser(user: FBUser, completion: () -> Unit) {
        database.child(user.uuid).setValue(user).addOnCompleteListener {
            if (it.isSuccessful) {
                database.child(user.uuid).child("NextQSerial").setValue("1")
                    .addOnCompleteListener { t ->
                        if (t.isSuccessful) {
                            database.child(user.uuid).child("NextISerial").setValue("1")
                                .addOnCompleteListener { tt ->
                                    if (tt.isSuccessful) {
                                        completion.invoke()
                                    }
                                }
                        }
                    }
            } else {
                completion.invoke()
            }
        }
    }

    /**
     * An empty uid skips the write. No task listener is attached, so the write's outcome is not
     * reported.
     */
    fun setUserProfile(uid: String, profile: FbComapnyDetails) {
        if (uid != "") {
            database.child(uid).child("companyInfo").setValue(profile)
        }
    }

    // region - User
    fun updateSubUsers(uid: String, completion: (List<String>?) -> Unit) {
        // subUsersID is stored as one dot-separated string. For example, "a1.b2..c3." splits into
        // "a1", "b2", "", "c3", "", and the filter drops the empties to leave three ids. A missing
        // node gives null, the same as a failed read.
        database.child(uid)
                .child("subUsersID")
                .get()
                .addOnSuccessListener {
                    val res = it.getValue<String>()?.split(".")?.filter { it.isNotEmpty() }
                    completion.invoke(res)
                }.addOnFailureListener {
                    completion.invoke(null)
                }
    }
    fun keepSynced(uid: String){
        // Asks the Firebase client to keep this user's whole subtree cached and refreshed locally.
        database.child(uid).keepSynced(true)
    }

    /**
     * Reads one child of the user node once, as a String. The context is only passed along to the
     * recursive calls. With an empty uid no read is made and the callback is never invoked.
     */
    fun getUser(uid: String, sub: String, context: Context? = null, completion: (String?) -> Unit) {
        if (uid != "") {
            database.child(uid).child(sub)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val value = snapshot.getValue(String::class.java)

                        // Missing serials fall back to the lower-camel-case keys
                        if (sub == "NextQSerial" && value == null) {
                            // The lower-camel key matches none of these branches. So a miss there
                            // reports null, and the recursion goes at most one level deep.
                            getUser(uid, "nextQSerial", context){
                                completion.invoke(it)
                            }
                        } else if (sub == "NextESerial" && value == null) {
                            getUser(uid, "nextESerial", context) {
                                completion.invoke(it)
                            }
                        } else if (sub == "NextISerial" && value == null) {
                            getUser(uid, "nextISerial", context) {
                                completion.invoke(it)
                            }
                        } else if (sub == "estimate_count" && value == null) {
                            // A missing count is written back as "0". The caller gets "0" at once,
                            // without waiting for that write to finish.
                            database.child(uid).child("estimate_count").setValue("0")
                            completion.invoke("0")
                        } else
                            completion.invoke(value)
                    }

                    // A cancelled read reports null, so callers cannot tell it apart from a
                    // missing value.
                    override fun onCancelled(error: DatabaseError) {
                        completion.invoke(null)
                    }
                })
        }
    }

    /**
     * Builds an FBUser from four reads chained one after another: NextESerial, logo,
     * estimate_count and NextISerial. The first null result ends the chain with null.
     * estimate_count is defaulted to "0" when missing, so it can be null only when the read is
     * cancelled.
     */
    fun getUser(uid: String, context: Context? = null, completion: (FBUser?) -> Unit) {
        getUser(uid, "NextESerial", context){ NextESerial ->
            if(NextESerial == null){
                completion(null)
                // Returns from the enclosing callback lambda only, which ends this step of the
                // chain.
                return@getUser
            }
            getUser(uid, "logo", context) { logo ->
                if(logo == null){
                    completion(null)
                    return@getUser
                }
                getUser(uid, "estimate_count", context){ quoteCount ->
                    if(quoteCount == null){
                        completion(null)
                        return@getUser
                    }
                    getUser(uid,"NextISerial",context) {NextISerial ->
                        if(NextISerial == null){
                            completion(null)
                            return@getUser
                        }
                        // NextESerial and the count each fill two constructor slots; uid and
                        // NextISerial fill one slot each.
                        completion(
                                FBUser(
                                        NextESerial,
                                        NextESerial,
                                        logo,
                                        quoteCount,
                                        quoteCount,
                                        uid,
                                        NextISerial
                                )
                        )
                    }
                }
            }
        }

    }

    /**
     * Deserializes the whole record at user_ref into a User. A missing node yields null.
     */
    fun getUser(completion: (User?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).get().addOnSuccessListener {
                completion.invoke(it.getValue<User>())
            }.addOnFailureListener {
                completion.invoke(null)
            }
        } else completion.invoke(null)
    }

    /**
     * setValue replaces any entry already stored at dbKey. On failure the message is only printed,
     * and the completion is not invoked.
     */
    fun addInvoice(uuid: String, dbKey: String, item: NewInvoices, completion: () -> Unit) {
        database.child(uuid).child(itemType.Invoices.type).child(dbKey).setValue(item)
            .addOnSuccessListener {
                completion.invoke()
            }.addOnFailureListener {
                    println(it.message)
            }
    }

    /**
     * Writes under the Quotes type, the same node that setQuotes and getReceipts use.
     */
    fun addReceipt(uuid: String, dbKey: String, item: NewInvoices, completion: () -> Unit) {
        database.child(uuid).child(itemType.Quotes.type).child(dbKey).setValue(item)
            .addOnSuccessListener {
                completion.invoke()
            }.addOnFailureListener {

                println(it.message)
            }
    }

    /**
     * Replaces the whole invoices node with the list. The Firebase client stores a List under the
     * index keys "0", "1" and so on, so keys written earlier by addInvoice are dropped.
     */
    fun setInvoices(uuid: String, item : List<NewInvoices>, completion: () -> Unit) {
        database.child(uuid).child(itemType.Invoices.type).setValue(item)
            .addOnSuccessListener {
                completion.invoke()
            }
    }

    /**
     * Replaces the whole quotes node in the same way, so keys written earlier by addReceipt are
     * dropped.
     */
    fun setQuotes(uuid: String, item : List<NewInvoices>, completion: () -> Unit) {
        database.child(uuid).child(itemType.Quotes.type).setValue(item)
            .addOnSuccessListener {
                completion.invoke()
            }
    }

    /**
     * Writes any key directly under the user node. The completion runs only on success.
     */
    fun updateUserValue(uuid: String, key: String, value: Any, completion: () -> Unit) {
        database.child(uuid).child(key).setValue(value).addOnSuccessListener {
            completion.invoke()
        }
    }

    // product related methods
    fun addItem(uuid: String, dbKey: String, item: Product, completion: () -> Unit) {
        // A failed write is only printed, and the completion is not invoked.
        database.child(uuid).child(itemType.Items.type).child(dbKey).setValue(item)
            .addOnSuccessListener {
                completion.invoke()
            }.addOnFailureListener {
                    print(it)
            }

    }

    fun addFolder(uuid: String, dbKey: String, item: FbFolder, completion: () -> Unit) {
        // Changes the caller's folder object, so the stored folder and the in-memory one both
        // carry the owner id.
        item.uid = uuid

        database.child(uuid).child(itemType.Folders.type).child(dbKey).setValue(item)
                .addOnSuccessListener {
                    completion.invoke()
                }
    }

    fun addCustomer(uuid: String, dbKey: String, customer: Client, completion: () -> Unit) {
        // Overwrites any customer already stored at dbKey. The completion runs only on success.
        database.child(uuid).child(itemType.Customers.type).child(dbKey).setValue(customer)
                .addOnSuccessListener {
                    completion.invoke()
                }
    }

    fun setItems(uuid: String, items: List<Product>, completion: () -> Unit) {
        // Replaces the whole items node, so index keys replace any earlier dbKey entries.
        database.child(uuid).child(itemType.Items.type).setValue(items)
            .addOnSuccessListener {
                completion.invoke()
            }
    }

    fun setCustomers(uuid: String, customers: List<Client>, completion: () -> Unit) {
        // Replaces the whole customers node in the same way.
        database.child(uuid).child(itemType.Customers.type).setValue(customers)
            .addOnSuccessListener { completion.invoke() }
    }


    fun adjustItemParent(dbKey: String, id: String) {

        // Moves an item into a folder by overwriting only its folderID field, so the item's other
        // fields stay as they are. No listener is attached, so the write's outcome is not
        // reported.
        database.child(user_ref)
                .child(itemType.Items.type)
                .child(dbKey)
                .child("folderID").setValue(id)

    }

    fun saveAllFolders(completion: () -> Unit) {

        // Writes the whole in-memory folder list held by FolderManager over the folders node,
        // replacing what was stored.
        database.child(user_ref)
                .child(itemType.Folders.type)
                .setValue(FolderManager.getInstance().folders).addOnSuccessListener {
                    completion.invoke()
                }

    }

    /**
     * With an empty user_ref nothing is removed, and the completion is never invoked.
     */
    fun removeElement(item: itemType, id: String, completion: () -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(item.type).child(id).removeValue()
                .addOnSuccessListener {
                    completion.invoke()
                }
        }
    }

    /**
     * Both deletions are started without waiting on each other; with an empty user_ref no record
     * is removed.
     */
    fun removeAccount() {

        // Deleting the auth account and removing the record run independently, so either one can
        // finish without the other.
        auth.currentUser?.delete()
        if (user_ref != "") database.child(user_ref).removeValue()

    }

    /**
     * Returns two parallel lists, where r[i] was read from the child stored under key k[i]. An
     * empty user_ref or a failed read gives (null, null). An existing node with no children gives
     * two empty lists.
     */
    fun getInvoices(completion: (ArrayList<NewInvoices>?, ArrayList<String>?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(itemType.Invoices.type).get().addOnSuccessListener {
                val r = arrayListOf<NewInvoices>()
                val k = arrayListOf<String>()
                it.children.forEach {
                    try {
                        val tmp = it.getValue<NewInvoices>()
                        if (tmp != null && it.key != null) {
                            k.add(it.key!!)
                            r.add(tmp)
                        }
                    }catch (e : DatabaseException){
                        // Fall back to the older model and build the number string from it
                        try{
                            // A child that fails both models is printed and skipped. A null from
                            // the older model skips the child quietly.
                            val tmp = it.getValue<NewInvoices1>() ?: return@forEach
                            // The older number gets a fixed prefix of "IN" plus four zeros,
                            // whatever its length. For example, number 42 becomes "IN000042".
                            val converted = NewInvoices(
                                    tmp.dueDate,
                                    tmp.paid,
                                    tmp.additem_details_settings,
                                    tmp.alignedToRightCompanyInfo,
                                    tmp.billingAddress,
                                    tmp.client,
                                    tmp.client_settings,
                                    tmp.date,
                                    tmp.details_settings,
                                    tmp.discount,
                                    tmp.figures_settings,
                                    tmp.finalNote,
                                    tmp.id,
                                    tmp.is_done,
                                    tmp.leftSignatureDate,
                                    tmp.leftSignatureFilePath,
                                    tmp.leftSignatureFrame,
                                    tmp.leftSignatureTitle,
                                    tmp.name,
                                    tmp.note,
                                    "IN0000${tmp.number}",
                                    tmp.otherCommentsText,
                                    tmp.otherCommentsTitle,
                                    tmp.photos,
                                    tmp.products,
                                    tmp.profile_settings,
                                    tmp.project,
                                    tmp.rightSignatureDate,
                                    tmp.rightSignatureFilePath,
                                    tmp.rightSignatureFrame,
                                    tmp.rightSignatureTitle,
                                    tmp.shippingAddress,
                                    tmp.shippingValue,
                                    tmp.tax1Name,
                                    tmp.tax1Percentage,
                                    tmp.tax2Name,
                                    tmp.tax2Percentage,
                                    tmp.terms,
                                    tmp.title,
                                )
                                    // The key is added together with its converted invoice, which
                                    // keeps k and r aligned.
                                    k.add(it.key!!)
                            r.add(converted)

                        }catch (e : DatabaseException){
                            println(e.localizedMessage)
                        }

                    }
                }
                completion.invoke(r, k)
            }.addOnFailureListener {
                completion.invoke(null, null)
            }
        } else {
            completion.invoke(null, null)
        }
    }

    /**
     * Works like getInvoices, but reads the Quotes node and builds legacy numbers with the "QU"
     * prefix.
     */
    fun getReceipts(completion: (ArrayList<NewInvoices>?, ArrayList<String>?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(itemType.Quotes.type).get().addOnSuccessListener {
                val r = arrayListOf<NewInvoices>()
                val k = arrayListOf<String>()
                it.children.forEach {
                    try {
                        val tmp = it.getValue<NewInvoices>()
                        if (tmp != null && it.key != null) {
                            k.add(it.key!!)
                            r.add(tmp)
                        }
                    }catch (e : DatabaseException){
                        // Fall back to the older model and build the number string from it
                        try{
                            val tmp = it.getValue<NewInvoices1>() ?: return@forEach
                            // Same conversion as for invoices with a different prefix. For
                            // example, number 5 becomes "QU00005".
                            val converted = NewInvoices(
                                            tmp.dueDate,
                                            tmp.paid,
                                            tmp.additem_details_settings,
                                            tmp.alignedToRightCompanyInfo,
                                            tmp.billingAddress,
                                            tmp.client,
                                            tmp.client_settings,
                                            tmp.date,
                                            tmp.details_settings,
                                            tmp.discount,
                                            tmp.figures_settings,
                                            tmp.finalNote,
                                            tmp.id,
                                            tmp.is_done,
                                            tmp.leftSignatureDate,
                                            tmp.leftSignatureFilePath,
                                            tmp.leftSignatureFrame,
                                            tmp.leftSignatureTitle,
                                            tmp.name,
                                            tmp.note,
                                            "QU0000${tmp.number}",
                                            tmp.otherCommentsText,
                                            tmp.otherCommentsTitle,
                                            tmp.photos,
                                            tmp.products,
                                            tmp.profile_settings,
                                            tmp.project,
                                            tmp.rightSignatureDate,
                                            tmp.rightSignatureFilePath,
                                            tmp.rightSignatureFrame,
                                            tmp.rightSignatureTitle,
                                            tmp.shippingAddress,
                                            tmp.shippingValue,
                                            tmp.tax1Name,
                                            tmp.tax1Percentage,
                                            tmp.tax2Name,
                                            tmp.tax2Percentage,
                                            tmp.terms,
                                            tmp.title
                                    )
                            k.add(it.key!!)
                            r.add(converted)


                        }catch (e : DatabaseException){
                            println(e.localizedMessage)
                        }
                    }
                }
                completion.invoke(r, k)
            }.addOnFailureListener {
                completion.invoke(null, null)
            }
        } else {
            completion.invoke(null, null)
        }
    }

    /**
     * Has no fallback to an older model. Null children are skipped, and keys and products stay
     * parallel as in getInvoices.
     */
    fun getItems(completion: (ArrayList<Product>?, ArrayList<String>?) -> Unit) {

        if (user_ref != "") {
            database.child(user_ref).child(itemType.Items.type).get().addOnSuccessListener {
                val r = arrayListOf<Product>()
                val k = arrayListOf<String>()
                it.children.forEach {
                    val tmp = it.getValue<Product>()
                    if (tmp != null && it.key != null) {
                        k.add(it.key!!)
                        r.add(tmp)
                    }
                }
                completion.invoke(r,k)
            }.addOnFailureListener {
                completion.invoke(null,null)
            }
        } else {
            completion.invoke(null,null)
        }
    }

    /**
     * Stores each child's key in the folder's dbKey instead of returning a separate key list.
     */
    fun getFolders(completion: (ArrayList<FbFolder>?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(itemType.Folders.type).get().addOnSuccessListener {
                val r = arrayListOf<FbFolder>()
                it.children.forEach {
                    val tmp = it.getValue<FbFolder>()
                    if (tmp != null && it.key != null) {
                        tmp.dbKey = it.key!!
                        r.add(tmp)
                    }
                }
                completion.invoke(r)
            }.addOnFailureListener {
                completion.invoke(null)
            }
        } else {
            completion.invoke(null)
        }
    }


    /**
     * A missing settings node yields null, the same as a failed read or an empty user_ref.
     */
    fun getSettings(completion: (AppSettingsModel?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(itemType.Settings.type).get().addOnSuccessListener {
                completion.invoke(it.getValue<AppSettingsModel>())
            }.addOnFailureListener {
                completion.invoke(null)
            }
        } else {
            completion.invoke(null)
        }

    }

    fun initSettings(uuid: String, completion: () -> Unit) {
        // Writes a default AppSettingsModel, replacing any settings already stored for this user.
        database.child(uuid).child(itemType.Settings.type).setValue(AppSettingsModel())
            .apply {
                this.addOnSuccessListener {
                    completion.invoke()
                }
            }
    }

    fun setSettings(uuid: String, value: AppSettingsModel, completion: () -> Unit) {
        // Replaces the whole settings node with value.
        database.child(uuid).child(itemType.Settings.type).setValue(value).apply {
            this.addOnSuccessListener {
                completion.invoke()
            }
        }
    }

    fun setSettings(uuid: String, title: String, value: Any, completion: () -> Unit) {
        // Writes only the named field, leaving the other stored settings untouched, unlike the
        // overload that replaces the whole node.
        database.child(uuid).child(itemType.Settings.type).child(title).setValue(value)
            .apply {
                this.addOnSuccessListener {
                    completion.invoke()
                }
            }
    }

    /**
     * Returns only the clients, without their keys. Children that deserialize to null are skipped.
     */
    fun getCustomers(completion: (ArrayList<Client>?) -> Unit) {
        if (user_ref != "") {
            database.child(user_ref).child(itemType.Customers.type).get()
                .addOnSuccessListener {
                    val r = arrayListOf<Client>()
                    it.children.forEach {
                        val tmp = it.getValue<Client>()
                        if (tmp != null) {
                            r.add(tmp)
                        }
                    }
                    completion.invoke(r)
                }.addOnFailureListener {
                    completion.invoke(null)
                }
        } else {
            completion.invoke(null)
        }

    }

    // endregion

}
