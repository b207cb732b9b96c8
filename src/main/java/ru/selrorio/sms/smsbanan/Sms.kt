package ru.selrorio.sms.smsbanan

/**
 * One SMS handed out by the portal; the id is a numeric string.
 */
class Sms(val id: String, val phone: String, val text: String)
