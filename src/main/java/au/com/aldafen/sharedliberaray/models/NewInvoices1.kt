/*
 * Holds one estimate or invoice in the shape whose number is a Long rather than text. Every field
 * has a default, so the class can be built with no arguments and filled one property at a time, as
 * a database mapper does. FirebaseManagerTest reads such records back converted: 12 stored under
 * invoices comes back as "IN000012".
 */
package au.com.aldafen.sharedliberaray.models

/**
 * The older document model: the same fields as NewInvoices, but a numeric number.
 */
class NewInvoices1 {
    var dueDate: Long = 0
    var paid: Float = 0f
    var additem_details_settings: List<FiguresSetting> = listOf()
    var alignedToRightCompanyInfo: Boolean = false
    var billingAddress: AddressObj? = null
    var client: Client? = null
    var client_settings: List<FiguresSetting> = listOf()
    var date: Long = 0
    var details_settings: List<FiguresSetting> = listOf()
    var discount: Float = 0f
    var figures_settings: List<FiguresSetting> = listOf()
    var finalNote: String = ""
    var id: String = ""
    /**
     * Kotlin names the getter of a property that starts with "is" followed by a non-lowercase
     * character is_done(). These JVM names give getIs_done and setIs_done instead, which
     * bean-style mappers read as the key is_done.
     */
    @get:JvmName("getIs_done") @set:JvmName("setIs_done")
    var is_done: Boolean = false
    var leftSignatureDate: Long = 0
    var leftSignatureFilePath: String = ""
    var leftSignatureFrame: String = ""
    var leftSignatureTitle: String = ""
    var name: String = ""
    var note: String = ""
    var number: Long = 0
    var otherCommentsText: String = ""
    var otherCommentsTitle: String = ""
    var photos: List<String> = listOf()
    var products: List<Product> = listOf()
    var profile_settings: List<FiguresSetting> = listOf()
    var project: Project = Project()
    var rightSignatureDate: Long = 0
    var rightSignatureFilePath: String = ""
    var rightSignatureFrame: String = ""
    var rightSignatureTitle: String = ""
    var shippingAddress: AddressObj? = null
    var shippingValue: Float = 0f
    var tax1Name: String = ""
    var tax1Percentage: Float = 0f
    var tax2Name: String = ""
    var tax2Percentage: Float = 0f
    var terms: Int = 0
    var title: String = ""
}
