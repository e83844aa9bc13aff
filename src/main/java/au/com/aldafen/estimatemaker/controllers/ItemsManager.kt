/*
 * Keeps one shared list of the user's saved products: load replaces its contents with what
 * FirebaseManager.getItems returns, and addItems writes each new product under a fresh random key
 * and appends it once that write reports back.
 */
package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import au.com.aldafen.sharedliberaray.models.Product
import java.util.UUID

/**
 * The user's saved items.
 */
class ItemsManager private constructor() {

    companion object {
        private val instance = ItemsManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The live list, refilled in place by load. */
    val items = ArrayList<Product>()

    fun load(completion: () -> Unit) {
        FirebaseManager.getItems { list, _ ->
            items.clear()
            items.addAll(list ?: arrayListOf())
            completion()
        }
    }

    fun addItems(context: Context, list: List<Product>, completion: () -> Unit) {
        var pending = list.size
        // An empty list starts no writes, so there would be no callback to run completion; it runs
        // here at once.
        if (pending == 0) return completion()
        list.forEach { item ->
            val key = UUID.randomUUID().toString()
            FirebaseManager.addItem(FirebaseManager.user_ref, key, item) {
                items.add(item)
                // Completion runs once, after the last of the writes reports back, in whatever
                // order they finish.
                if (--pending == 0) completion()
            }
        }
    }
}
