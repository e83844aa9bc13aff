/*
 * Holds only a company name, an empty string by default.
 */
package au.com.aldafen.sharedliberaray.models

data class FbComapnyDetails(var name: String = "")
