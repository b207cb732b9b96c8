/*
 * Sends one SMS through the platform SmsManager, optionally for a configured SIM subscription, and
 * reports the outcome to an SmsSendCallback. sendSms splits the text, builds app-scoped sent and
 * delivered broadcasts tagged with the sms id, registers a receiver for each, then hands the
 * message to the platform and calls onSmsSend. Each receiver acts only on its own sms id,
 * unregisters itself and reports delivery or failure on a new thread. A failed sent report also
 * unregisters the delivery receiver. Errors while getting the manager, splitting the text or
 * building intents are only logged, and no callback is made.
 */
package ru.selrorio.sms.smsbanan

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager

import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.TokenStorage

class SmsSenderImpl (private val context: Context) :SmsSender {

    private val DELIVERED = "SMS_DELIVERED"
    private val SENT = "SMS_SENT"
    /**
     * Stored SIM value that keeps the default manager; any other value is parsed as a subscription
     * id, so "2" selects getSmsManagerForSubscriptionId(2).
     */
    private val DEFAULT_SIM_ID = "default"

    override fun sendSms(sms: Sms, callback: SmsSendCallback) {
        var smsManager: SmsManager
        try { smsManager = SmsManager.getDefault() } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - get manager error (${sms.id}) : ${e.message}")
            return
        }

        // Switch to the configured SIM unless the default one is selected
        try {
            // A value that is not a number makes toInt throw here, and the catch below keeps the
            // default manager.
            val subId = TokenStorage.getSimSubId(context)
            if(subId != DEFAULT_SIM_ID) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId.toInt())
            }
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - get sim subscription error (${sms.id}) : ${e.message} \ncontinue using default sms manager")
        }

        val parts: ArrayList<String>
        val deliveredPI: PendingIntent
        val deliveredReceiver: BroadcastReceiver
        try {
            // divideMessage returns one string per SMS part; a short text gives a single-element
            // list.
            parts = smsManager.divideMessage(sms.text)
            val deliveredIntent = Intent(DELIVERED)
            deliveredIntent.setPackage(context.packageName)
            deliveredIntent.putExtra("sms_id", sms.id)
            // sms.id is a string used as the request code, so it must parse as an Int, or the
            // catch below ends the send. FLAG_CANCEL_CURRENT replaces any earlier pending intent
            // with the same action and id.
            deliveredPI =
                PendingIntent.getBroadcast(context, sms.id.toInt(), deliveredIntent, PendingIntent.FLAG_CANCEL_CURRENT
            )

            // Every send registers on the same action, so the receiver compares the sms_id extra
            // and ignores reports meant for other messages.
            deliveredReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val thisReceiver = this
                    // The callback and log run on a new thread, not on the thread that delivered
                    // the broadcast.
                    Thread(Runnable {
                        if (intent.getStringExtra("sms_id") == sms.id) {
                            context.unregisterReceiver(thisReceiver)
                            if (resultCode == Activity.RESULT_OK) {
                                callback.onSmsDelivered(sms)
                                ActionLog.writeLog(context,"SmsSender - sms delivered (${sms.id}) : ${resultCode}} ${resultData}")
                            } else {
                                callback.onSmsFailed(sms)
                                ActionLog.writeLog(context,"SmsSender - sms delivery failed (${sms.id}) : ${resultCode}} ${resultData}")
                            }
                        }
                    }).start()
                }
            }
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - split sms error (${sms.id}) : ${e.message}")
            return
        }

        val sentPI: PendingIntent
        val sentReceiver: BroadcastReceiver
        try {
            val sentIntent = Intent(SENT)
            sentIntent.setPackage(context.packageName)
            sentIntent.putExtra("sms_id", sms.id)
            // This uses the same request code as deliveredPI, but the different action keeps the
            // two pending intents apart.
            sentPI = PendingIntent.getBroadcast(context, sms.id.toInt(), sentIntent, PendingIntent.FLAG_CANCEL_CURRENT
            )

            // A RESULT_OK sent report only logs. Success is reported later by the delivery
            // receiver.
            sentReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val thisReceiver = this
                    Thread(Runnable {
                        if (intent.getStringExtra("sms_id") == sms.id) {
                            context.unregisterReceiver(thisReceiver)
                            // Any non-OK code reports failure. No delivery report follows, so the
                            // delivery receiver is unregistered as well.
                            if (resultCode == Activity.RESULT_CANCELED) {
                                context.unregisterReceiver(deliveredReceiver)
                                callback.onSmsFailed(sms)
                                ActionLog.writeLog(context,"SmsSender - sms send failed (${sms.id}) : ${resultCode} ${resultData}")
                            } else if (resultCode != Activity.RESULT_OK) {
                                context.unregisterReceiver(deliveredReceiver)
                                callback.onSmsFailed(sms)
                                ActionLog.writeLog(context,"SmsSender - sms sent activity triggered (${sms.id}) : ${resultCode}} ${resultData}")
                            } else {
                                ActionLog.writeLog(context,"SmsSender - sms sent (${sms.id}) : ${resultCode} ${resultData}")
                            }
                        }
                    }).start()
                }
            }
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - create intent error (${sms.id}) : ${e.message} ")
            return
        }

        // Both receivers are registered before sending, so an early report is not missed. A
        // registration failure is logged, and the send still goes ahead.
        try{
            registerAppReceiver(sentReceiver, SENT)
            registerAppReceiver(deliveredReceiver, DELIVERED)
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - register receiver error (${sms.id}) : ${e.message} ")
        }


        try
        {
            // A null service-center address uses the default. Each intent list holds one entry,
            // however many parts the text has.
            smsManager.sendMultipartTextMessage( sms.phone, null , parts, arrayListOf(sentPI), arrayListOf(deliveredPI) )
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - send text message error (${sms.id}) : ${e.message} ")
            // No sent or delivery report follows a send that threw.
            callback.onSmsFailed(sms)
            context.unregisterReceiver(sentReceiver)
            context.unregisterReceiver(deliveredReceiver)
            return
        }

        try{
            // onSmsSend means the platform accepted the message, not that it arrived. Delivery or
            // failure comes later through the receivers.
            callback.onSmsSend(sms)
        } catch (e: Throwable) {
            ActionLog.writeLog(context,"SmsSender - on send callback error (${sms.id}) : ${e.message} ")
        }
    }

    /**
     * On API 33 and higher, RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Older
     * versions register without a flag, and the intents are addressed to this package by
     * setPackage.
     */
    private fun registerAppReceiver(receiver: BroadcastReceiver, action: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(action))
        }
    }

    /**
     * Standalone form of the sent receiver. A non-OK result reports failure and unregisters the
     * paired delivery receiver. An OK result does nothing.
     */
    private class SentReceiver(private val sms : Sms
                               , private val callback: SmsSendCallback
                               , private val deliveredReceiver: DeliveredReceiver
                               ) : BroadcastReceiver() {


        override fun onReceive(context: Context, intent: Intent) {
            val thisReceiver = this
            Thread(Runnable {
                if(intent.getStringExtra("sms_id") == sms.id) {
                    context.unregisterReceiver(thisReceiver)

                    when (resultCode) {
                        Activity.RESULT_OK -> {

                        }
                        else -> {
                            callback.onSmsFailed(sms)
                            context.unregisterReceiver(deliveredReceiver)
                        } } } }).start()
        }
    }

    /**
     * Standalone form of the delivery receiver. It matches by sms_id, unregisters itself, and maps
     * RESULT_OK to onSmsDelivered and any other code to onSmsFailed.
     */
    private class DeliveredReceiver(private val sms : Sms
                                    , private val callback: SmsSendCallback
    ) : BroadcastReceiver() {


        override fun onReceive(context: Context, intent: Intent) {
            val thisReceiver = this
            Thread(Runnable {
                if(intent.getStringExtra("sms_id") == sms.id) {
                    context.unregisterReceiver(thisReceiver)
                    when (resultCode) { Activity.RESULT_OK -> { callback.onSmsDelivered(sms) } else -> { callback.onSmsFailed(sms) } } } }).start()
        }
    }

}
