// Stand-in for Firebase's instance-id client, compiled with the app: Google's push service can't
// be had here. It holds no token, as the real client does until the push service hands it one.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    val token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId {
            return instance
        }
    }
}
