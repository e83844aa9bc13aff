package au.com.aldafen.sharedliberaray.models

/**
 * A document line or a saved item; folderID names the FbFolder a saved item sits in.
 */
data class Product(var code: String = "",
                   var title: String = "",
                   var description: String = "",
                   var price: Float = 0f,
                   var quantity: Float = 1f,
                   var taxable: Boolean = false,
                   var folderID: String = "")
