package ru.selrorio.sms.smsbanan.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import ru.selrorio.sms.smsbanan.Sms
import ru.selrorio.sms.smsbanan.SmsSendCallback
import ru.selrorio.sms.smsbanan.SmsSender
import ru.selrorio.sms.smsbanan.SmsSenderImpl
import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.BroadcastActions
import ru.selrorio.sms.smsbanan.objects.ItsApi
import ru.selrorio.sms.smsbanan.objects.TokenStorage

/**
 * From onCreate until onDestroy one worker asks the API for commands, handles them in order and
 * waits the SMS interval (seconds) before the next request.
 */
class SmsCommandService : Service() {

    private var running = false
    private val sender: SmsSender = SmsSenderImpl(this)

    // Each status is reported to the API; the callbacks run on background threads.
    private val callback = object : SmsSendCallback {
        override fun onSmsSend(sms: Sms) {
            sendStatus(sms, "sent")
        }

        override fun onSmsDelivered(sms: Sms) {
            sendStatus(sms, "delivered")
        }

        override fun onSmsFailed(sms: Sms) {
            sendStatus(sms, "failed")
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        Thread(Runnable {
            while (running) {
                try {
                    processCommands()
                } catch (e: Throwable) {
                    ActionLog.writeLog(this, "SmsCommandService - commands error : ${e.message}")
                }
                Thread.sleep((TokenStorage.getSmsTimeout(this).toLongOrNull() ?: 1) * 1000)
            }
        }).start()
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun processCommands() {
        val response = ItsApi.callApi(this, "get_commands", null) ?: return
        for (item in response.asJsonObject["result"].asJsonArray) {
            val command = item.asJsonObject
            when (command["command"].asString) {
                "send_sms" -> {
                    val sms = Sms(command["id"].asString, command["phone"].asString, command["text"].asString)
                    ActionLog.writeLog(this, "SmsCommandService - send sms (${sms.id})")
                    sender.sendSms(sms, callback)
                }
                "set_token" -> {
                    val token = command["token"].asString
                    TokenStorage.setToken(this, token)
                    sendBroadcast(Intent(BroadcastActions.SET_NEW_TOKEN).putExtra("token", token))
                    ActionLog.writeLog(this, "SmsCommandService - new token set")
                }
            }
        }
    }

    private fun sendStatus(sms: Sms, status: String) {
        ItsApi.callApi(this, "send_sms_status", mapOf("id" to sms.id, "status" to status))
        ActionLog.writeLog(this, "SmsCommandService - sms status (${sms.id}) : $status")
    }
}
