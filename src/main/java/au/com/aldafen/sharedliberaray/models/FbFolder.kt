package au.com.aldafen.sharedliberaray.models

/**
 * A folder of saved items; uid is its owner, dbKey its node key.
 */
data class FbFolder(var uid: String = "", var dbKey: String = "")
