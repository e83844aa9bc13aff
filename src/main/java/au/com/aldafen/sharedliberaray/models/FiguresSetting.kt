package au.com.aldafen.sharedliberaray.models

/**
 * One entry of a document's or profile's figures and details: its type id, whether it shows, a title and a value.
 */
data class FiguresSetting(var type: Int = 0,
                          var visible: Boolean = true,
                          var title: String = "",
                          var value: String = "")
