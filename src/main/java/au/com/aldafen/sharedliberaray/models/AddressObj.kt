package au.com.aldafen.sharedliberaray.models

/**
 * Two address lines. The lines are also settable through setAddressLine1/2, as a Java bean's are.
 */
data class AddressObj(var title: String? = null,
                      @set:JvmName("setLine1") var addressLine1: String = "",
                      @set:JvmName("setLine2") var addressLine2: String = "") {
    fun setAddressLine1(value: String) { addressLine1 = value }
    fun setAddressLine2(value: String) { addressLine2 = value }
}
