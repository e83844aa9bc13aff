/*
 * Holds one user's record as mapped by Firebase Realtime Database, with serial counters and counts
 * kept as strings starting at "1" or "0".
 */
package au.com.aldafen.estimatemaker.models

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Stored keys with no matching property are skipped, and defaulting every parameter gives the
 * no-argument constructor Firebase's mapper needs.
 */
@IgnoreExtraProperties
data class FBUser(var NextESerial:String = "1",
                  var NextQSerial: String ="1",
                  var logo:String = "",
                  var estimate_count:String ="0",
                  var quote_count:String = "0",
                  var uuid:String = "",
                  var NextISerial: String = "1")
