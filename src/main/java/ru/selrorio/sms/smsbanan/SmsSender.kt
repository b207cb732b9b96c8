package ru.selrorio.sms.smsbanan

interface SmsSender {
    fun sendSms(sms: Sms, callback: SmsSendCallback)
}
