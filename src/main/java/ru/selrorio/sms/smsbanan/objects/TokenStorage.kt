/*
 * Reads and writes the app's settings in the default shared preferences: the token, SMS processing
 * switches, timeout, SIM choice, numbers to ignore and a flag for a rejected token. Each getter
 * supplies a default when the key is absent, and each setter saves with apply, which writes to
 * disk in the background. getTokenInfo asks the server about the token through ItsApi and marks
 * the token wrong if that fails.
 */
package ru.selrorio.sms.smsbanan.objects

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.JsonObject

object TokenStorage {
    /**
     * Preference key names; renaming one leaves values stored under the old name unread.
     */
    private var TOKEN_KEY = "token"
    private var PROCESS_OUTGOING_SMS_KEY = "process_outgoing_sms"
    private var PROCESS_INCOMING_SMS_KEY = "process_incoming_sms"
    /**
     * The timeout is kept as a string, with default "1".
     */
    private var SMS_TIMEOUT = "sms_timeout"
    private var SIM_SUB_ID = "sim_sub_id"
    private var INCOMING_SMS_IGNORE_NUMBERS = "incoming_sms_ignore_numbers"
    private var WRONG_TOKEN = "wrong_token"
    /**
     * Returned by getSimSubId when no SIM has been chosen.
     */
    private var DEFAULT_SIM_ID = "default"

    fun getToken(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Empty string until a token is saved.
        return prefs.getString(TOKEN_KEY, "")!!
    }

    fun setToken(context: Context, token: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putString(TOKEN_KEY, token).apply()
    }

    fun getSmsTimeout(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return prefs.getString(SMS_TIMEOUT, "1")!!
    }

    fun setSmsTimeout(context: Context, timeout: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putString(SMS_TIMEOUT, timeout).apply()
    }

    fun getProcessOutgoingSms(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Processing stays off until the user turns it on.
        return prefs.getBoolean(PROCESS_OUTGOING_SMS_KEY, false)
    }

    fun setProcessOutgoingSms(context: Context, setting: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putBoolean(PROCESS_OUTGOING_SMS_KEY, setting).apply()
    }

    fun getProcessIncomingSms(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return prefs.getBoolean(PROCESS_INCOMING_SMS_KEY, false)
    }

    fun setProcessIncomingSms(context: Context, setting: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putBoolean(PROCESS_INCOMING_SMS_KEY, setting).apply()
    }

    fun getIncomingSmsIgnoreNumbers(context: Context): Set<String> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // The set from getStringSet must not be modified; build a new set and pass it to
        // setIncomingSmsIgnoreNumbers.
        return prefs.getStringSet(INCOMING_SMS_IGNORE_NUMBERS, emptySet())!!
    }

    fun setIncomingSmsIgnoreNumbers(context: Context, numbersSet: Set<String>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putStringSet(INCOMING_SMS_IGNORE_NUMBERS, numbersSet).apply()
    }

    fun getSimSubId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return prefs.getString(SIM_SUB_ID, DEFAULT_SIM_ID)!!
    }

    fun setSimSubId(context: Context, setting: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putString(SIM_SUB_ID, setting).apply()
    }

    /**
     * callApi calls this after every reply, so it follows the latest response.
     */
    fun setWrongToken(context: Context, setting: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putBoolean(WRONG_TOKEN, setting).apply()
    }

    fun isTokenWrong(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return prefs.getBoolean(WRONG_TOKEN, false)
    }

    /**
     * Blocks on the network. A null reply fails the !! and non-object JSON fails asJsonObject;
     * both lead to the catch, which marks the token wrong, logs (which also sends the log line on
     * another thread) and returns null.
     */
    fun getTokenInfo(context: Context): JsonObject? {
        return try {
            val json = ItsApi.callApi(context, "get_token_info", null)!!
            json.asJsonObject
        } catch (e: Throwable) {
            TokenStorage.setWrongToken(context, true)
            ActionLog.writeLog(context, "unable to get token info")
            Log.e(javaClass.name, "unable to get token info", e)
            null
        }
    }
}
