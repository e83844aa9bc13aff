/*
 * Holds one shared list of the user's clients and keeps it in step with the database. load
 * replaces the list's contents with what FirebaseManager returns. Each save writes the client
 * under its id and, once the write reports back, replaces the entry with that id or appends it.
 * addItem and updateItem both give a client without an id a random UUID before writing, and
 * addItems calls its completion once, after the last save reports back.
 */
package au.com.aldafen.estimatemaker.controllers

import android.content.Context
import au.com.aldafen.sharedliberaray.models.Client
import java.util.UUID

/**
 * The user's customers; a client's id is its database key.
 */
class CustomersManager private constructor() {

    companion object {
        private val instance = CustomersManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /** The live list, refilled in place by load. */
    val customers = ArrayList<Client>()

    fun load(completion: () -> Unit) {
        FirebaseManager.getCustomers { list ->
            customers.clear()
            customers.addAll(list ?: arrayListOf())
            completion()
        }
    }

    fun addItem(context: Context, client: Client, completion: () -> Unit) {
        if (client.id == "") client.id = UUID.randomUUID().toString()
        updateItem(context, client, completion)
    }

    fun updateItem(context: Context, client: Client, completion: () -> Unit) {
        if (client.id == "") return addItem(context, client, completion)
        FirebaseManager.addCustomer(FirebaseManager.user_ref, client.id, client) {
            val index = customers.indexOfFirst { it.id == client.id }
            if (index >= 0) customers[index] = client else customers.add(client)
            completion()
        }
    }

    fun addItems(context: Context, list: List<Client>, completion: () -> Unit) {
        // The count starts at the list's size, so an empty list completes at once without any
        // write.
        var pending = list.size
        if (pending == 0) return completion()
        list.forEach { addItem(context, it) { if (--pending == 0) completion() } }
    }
}
