package ru.selrorio.sms.smsbanan

/**
 * A spinner item: the subscription id to store, shown by its name.
 */
class SimCard(private val id: String, private val name: String) {
    fun getId(): String {
        return id
    }

    override fun toString(): String {
        return name
    }
}
