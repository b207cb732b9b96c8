/*
 * Holds a single broadcast action name as a shared constant.
 */
package ru.selrorio.sms.smsbanan.objects

object BroadcastActions {
    val SET_NEW_TOKEN = "ru.selrorio.sms.smsbanan.set_new_token_broadcast"
}
