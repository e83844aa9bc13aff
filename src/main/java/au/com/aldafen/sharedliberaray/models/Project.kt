/*
 * A document's project, holding only a name, empty by default.
 */
package au.com.aldafen.sharedliberaray.models

data class Project(var name: String = "")
