package au.com.aldafen.sharedliberaray.models

/**
 * A customer. terms is the payment term in days (null or 0: due on receipt); id is its database key.
 */
data class Client(var billingAddress: AddressObj = AddressObj(),
                  var shippingAddress: AddressObj = AddressObj(),
                  var company: String = "",
                  var email: String = "",
                  var mobile: String = "",
                  var phone: String = "",
                  var terms: Int? = null,
                  var note: String = "",
                  var id: String = "")
