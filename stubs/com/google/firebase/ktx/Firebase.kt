// Stand-in for Firebase written for this project (not the real SDK): the receiver of the ktx extensions.
package com.google.firebase.ktx

object Firebase
