package au.com.aldafen.estimatemaker.controllers

/**
 * The kinds of records kept under users/<uid>; type is the name of their database node.
 */
enum class itemType(val type: String) {
    Quotes("Quotes"),
    Invoices("Invoices"),
    Items("Items"),
    Folders("Folders"),
    Customers("Customers"),
    Settings("Settings")
}
