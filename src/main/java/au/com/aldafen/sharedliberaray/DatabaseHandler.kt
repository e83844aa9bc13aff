/*
 * Reads the older app's SQLite database into DataTypes records. onCreate lays out the tables, and
 * each query method runs one SELECT through rows, which turns every cursor row into a record
 * through a small read block. readDocument fills the columns shared by estimates and invoices,
 * then runs four more queries for that document's lines, figures, details and images. The Cursor
 * helpers at the end look up columns by name, so the reads do not depend on column order.
 */
package au.com.aldafen.sharedliberaray

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList
import java.util.Date

/**
 * The older app's database. Estimates and invoices share one set of columns (an estimate's serial is a
 * number, an invoice's a text); their lines, figures, details and images name their document by
 * parent ("estimate" or "invoice") and parent_id. Dates are epoch milliseconds; addresses "line1!line2".
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "estimates.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Both document tables start with these columns, so readDocument can read an estimate row
        // and an invoice row the same way.
        val document = "id INTEGER PRIMARY KEY, date INTEGER NOT NULL DEFAULT 0, " +
                "signature_date INTEGER NOT NULL DEFAULT 0, customer_id INTEGER NOT NULL DEFAULT 0, " +
                "tax1 REAL NOT NULL DEFAULT 0, tax2 REAL NOT NULL DEFAULT 0, shipping REAL NOT NULL DEFAULT 0, " +
                "discount REAL NOT NULL DEFAULT 0, paid INTEGER NOT NULL DEFAULT 0, paid_amount REAL NOT NULL DEFAULT 0, " +
                "comments TEXT NOT NULL DEFAULT '', comments_title TEXT NOT NULL DEFAULT '', " +
                "signature_title TEXT NOT NULL DEFAULT '', signature BLOB"
        // Ends with ", " so each child table's own columns can follow it directly in the CREATE
        // statement.
        val child = "id INTEGER PRIMARY KEY, parent TEXT NOT NULL, parent_id INTEGER NOT NULL, "
        db.execSQL("CREATE TABLE estimates ($document, serial INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE invoices ($document, serial TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE lines (${child}code TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', " +
                "description TEXT NOT NULL DEFAULT '', rate REAL NOT NULL DEFAULT 0, quantity REAL NOT NULL DEFAULT 0, " +
                "taxable INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE figures (${child}type INTEGER NOT NULL, visible INTEGER NOT NULL DEFAULT 1, " +
                "title TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE details (${child}type INTEGER NOT NULL, title TEXT NOT NULL DEFAULT '', " +
                "text TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE images (${child}image BLOB NOT NULL)")
        db.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT NOT NULL DEFAULT '', " +
                "email TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '', terms INTEGER NOT NULL DEFAULT 0, " +
                "billing_address TEXT NOT NULL DEFAULT '', shipping_address TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE saved_items (id INTEGER PRIMARY KEY, title TEXT NOT NULL DEFAULT '', " +
                "description TEXT NOT NULL DEFAULT '', rate REAL NOT NULL DEFAULT 0, taxable INTEGER NOT NULL DEFAULT 0)")
        // type: DataTypes.ProfileEntryType's ordinal
        db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, type INTEGER NOT NULL, " +
                "text TEXT NOT NULL DEFAULT '', image BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** The id the next estimate row gets: one past the highest, 1 when there is none. */
    fun nextEstimateId(): Long {
        // The query always yields exactly one row, so moveToFirst cannot fail. With ids 1, 2 and 7
        // it returns 8, so gaps left by deleted rows are not filled.
        return readableDatabase.rawQuery("SELECT IFNULL(MAX(id), 0) + 1 FROM estimates", null).use {
            it.moveToFirst()
            it.getLong(0)
        }
    }

    fun queryEstimates(): ArrayList<DataTypes.Estimate> =
        rows("SELECT * FROM estimates ORDER BY id") {
            // The parent value passed here must match what the child rows store, or readDocument
            // finds no lines, figures, details or images for the estimate.
            DataTypes.Estimate().apply { readDocument(this, it, "estimate"); estimateSerial = it.int("serial") }
        }

    fun queryInvoice(): ArrayList<DataTypes.Invoice> =
        rows("SELECT * FROM invoices ORDER BY id") {
            // An invoice reads its serial as text, while an estimate reads its serial as an
            // integer.
            DataTypes.Invoice().apply { readDocument(this, it, "invoice"); serial = it.text("serial") }
        }

    fun queryInvoiceSavedItems(): ArrayList<DataTypes.InvoiceSavedItem> =
        rows("SELECT * FROM saved_items ORDER BY id") {
            DataTypes.InvoiceSavedItem().apply {
                title = it.text("title")
                description = it.text("description")
                rate = it.real("rate")
                // Booleans are stored as integers; any value other than 0 counts as taxable.
                taxable = it.int("taxable") != 0
            }
        }

    fun queryCustomerContacts(): ArrayList<DataTypes.CustomerContact> =
        rows("SELECT * FROM customers ORDER BY id") { customer(it) }

    /** The customer with this id, or null when there is none. */
    fun selectCustomerContact(id: Long): DataTypes.CustomerContact? =
        rows("SELECT * FROM customers WHERE id = ?", id.toString()) { customer(it) }.firstOrNull()

    fun queryProfileItems(): ArrayList<DataTypes.CompanyProfileLine> =
        rows("SELECT * FROM profile ORDER BY id") {
            DataTypes.CompanyProfileLine().apply {
                // The stored type is an ordinal of ProfileEntryType. For example, 2 reads as
                // EMAIL, while a value outside 0 to 6, such as 9 or -1, reads as OTHER instead of
                // throwing.
                type = DataTypes.ProfileEntryType.values().getOrElse(it.int("type")) { DataTypes.ProfileEntryType.OTHER }
                text = it.text("text")
                imageBytes = it.blob("image")
            }
        }

    /**
     * The name column becomes contactName. Both addresses are kept in their stored "line1!line2"
     * form, not split.
     */
    private fun customer(c: Cursor) = DataTypes.CustomerContact().apply {
        id = c.long("id")
        contactName = c.text("name")
        email = c.text("email")
        phone = c.text("phone")
        terms = c.int("terms")
        billingAddress = c.text("billing_address")
        shippingAddress = c.text("shipping_address")
    }

    /**
     * Copies the row's columns into d, then loads its children. Each child query matches both
     * parent and parent_id, because estimate and invoice ids are counted separately and can be
     * equal.
     */
    private fun readDocument(d: DataTypes.Document, c: Cursor, parent: String) {
        d.id = c.long("id")
        d.date = Date(c.long("date"))
        d.signatureDate = Date(c.long("signature_date"))
        d.customerId = c.long("customer_id")
        d.tax1 = c.real("tax1")
        d.tax2 = c.real("tax2")
        d.shipping = c.real("shipping")
        d.discount = c.real("discount")
        // Any value other than 0 counts as paid; paid_amount is read separately and is not checked
        // against it.
        d.paid = c.int("paid") != 0
        d.paidAmount = c.real("paid_amount")
        d.comments = c.text("comments")
        d.commentsTitle = c.text("comments_title")
        d.signatureTitle = c.text("signature_title")
        d.signatureBytes = c.blob("signature")
        // Starts with a space so it can be appended straight after a table name; ordering by id
        // keeps the children in the order they were inserted.
        val of = " WHERE parent = ? AND parent_id = ? ORDER BY id"
        val args = arrayOf(parent, d.id.toString())
        // The spread passes parent and the id as the two ? arguments, in that order.
        d.items = rows("SELECT * FROM lines$of", *args) {
            DataTypes.InvoiceItem().apply {
                code = it.text("code")
                title = it.text("title")
                description = it.text("description")
                rate = it.real("rate")
                qty = it.real("quantity")
                taxable = it.int("taxable") != 0
            }
        }
        d.figures = rows("SELECT * FROM figures$of", *args) {
            DataTypes.InvoiceFigure().apply { type = it.int("type"); visible = it.int("visible") != 0; title = it.text("title") }
        }
        d.details = rows("SELECT * FROM details$of", *args) {
            DataTypes.InvoiceDetail().apply { type = it.int("type"); title = it.text("title"); text = it.text("text") }
        }
        d.images = rows("SELECT * FROM images$of", *args) {
            DataTypes.InvoiceImage().apply { invoiceImageBitmap = it.blob("image") }
        }
    }

    /**
     * Runs sql with args bound to its ? placeholders, then calls read once per row. It returns an
     * empty list when nothing matches. use closes the cursor even if read throws.
     */
    private fun <T> rows(sql: String, vararg args: String, read: (Cursor) -> T): ArrayList<T> {
        val list = ArrayList<T>()
        // A new cursor starts before the first row, so moveToNext both advances to each row and
        // ends the loop.
        readableDatabase.rawQuery(sql, args).use { while (it.moveToNext()) list.add(read(it)) }
        return list
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the result,
     * for example after a query that selects too few columns.
     */
    private fun Cursor.text(column: String) = getString(getColumnIndexOrThrow(column))
    private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.real(column: String) = getDouble(getColumnIndexOrThrow(column))
    /**
     * The signature and profile image columns allow NULL; a missing image comes back as an empty
     * array, never null.
     */
    private fun Cursor.blob(column: String) = getBlob(getColumnIndexOrThrow(column)) ?: ByteArray(0)
}
