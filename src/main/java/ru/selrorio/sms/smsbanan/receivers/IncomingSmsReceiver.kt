package ru.selrorio.sms.smsbanan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.ItsApi
import ru.selrorio.sms.smsbanan.objects.TokenStorage

/**
 * Forwards an incoming SMS (its parts joined) to the API, when "process incoming" is on and the
 * sender is not on the ignore list.
 */
class IncomingSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val phone = messages[0].originatingAddress ?: ""
        if (!TokenStorage.getProcessIncomingSms(context) || phone in TokenStorage.getIncomingSmsIgnoreNumbers(context)) {
            return
        }
        val text = messages.joinToString("") { it.messageBody }
        // callApi blocks on the network, so it runs off the main thread.
        Thread(Runnable {
            ItsApi.callApi(context, "send_incoming_sms", mapOf("phone" to phone, "text" to text))
            ActionLog.writeLog(context, "IncomingSmsReceiver - sms from $phone forwarded")
        }).start()
    }
}
