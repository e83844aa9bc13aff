package au.com.aldafen.estimatemaker.controllers

import au.com.aldafen.sharedliberaray.models.FbFolder

/**
 * The user's folders of saved items (the "Folders" node); each keeps its key in dbKey.
 */
class FolderManager private constructor() {

    companion object {
        private val instance = FolderManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The live list, refilled in place by load. */
    val folders = ArrayList<FbFolder>()

    fun load(completion: () -> Unit) {
        FirebaseManager.getFolders { list ->
            folders.clear()
            folders.addAll(list ?: arrayListOf())
            completion()
        }
    }
}
