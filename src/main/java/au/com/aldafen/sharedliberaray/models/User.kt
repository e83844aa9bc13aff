package au.com.aldafen.sharedliberaray.models

import com.google.firebase.database.IgnoreExtraProperties

/**
 * The user node as a whole; the documents and settings under it are left out.
 */
@IgnoreExtraProperties
data class User(var uuid: String = "", var logo: String = "", var subUsersID: String = "")
