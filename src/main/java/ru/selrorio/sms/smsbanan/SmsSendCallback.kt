package ru.selrorio.sms.smsbanan

interface SmsSendCallback {
    fun onSmsSend(sms: Sms)
    fun onSmsDelivered(sms: Sms)
    fun onSmsFailed(sms: Sms)
}
