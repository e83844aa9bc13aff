// Stand-in for Firebase written for this project (not the real SDK): the reified getValue of the ktx library.
package com.google.firebase.database.ktx

import com.google.firebase.database.DataSnapshot

inline fun <reified T> DataSnapshot.getValue(): T? = getValue(T::class.java)
