// Stand-in for Firebase written for this project (not the real SDK): the Realtime Database as a tree of values
// in memory, one per url. Writes apply at once; their Tasks, get() and single-value events complete on the main
// looper like the real client's.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.onMain

class FirebaseDatabase private constructor() {
    // null, or a leaf (String, Boolean, Long, Double), or a Map<String, Any> of child nodes (never empty);
    // never changed in place, so a snapshot keeps what it was given
    internal var root: Any? = null

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) { FirebaseDatabase() }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> {
        db.root = put(db.root, path, Mapper.toTree(value))
        return onMain { null }
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = onMain { snapshot() }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot()) }
    }

    fun keepSynced(keepSynced: Boolean) {}

    private fun snapshot() = DataSnapshot(path.lastOrNull(), path.fold(db.root) { node, key -> (node as? Map<*, *>)?.get(key) })

    // a copy of node with value at path (null removes it; a node left without children goes too)
    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = HashMap((node as? Map<String, Any>).orEmpty())
        val child = put(children[path[0]], path.drop(1), value)
        if (child == null) children.remove(path[0]) else children[path[0]] = child
        return children.ifEmpty { null }
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = Mapper.children(value).map { DataSnapshot(it.key, it.value) }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = Mapper.read(value, valueType) as T?
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String)

class DatabaseException(message: String) : RuntimeException(message)

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
