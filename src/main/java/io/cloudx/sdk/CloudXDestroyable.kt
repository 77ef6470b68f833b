package io.cloudx.sdk

/** Something the app releases when it no longer needs it. */
interface CloudXDestroyable {
    fun destroy()
}
