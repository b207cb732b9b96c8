/*
 * Keeps an action log as one newline-separated string in the default shared preferences, newest
 * record last. writeLog trims the stored string, appends a timestamped record and may send that
 * record to the server through ItsApi. getLog returns the raw string, renderLog formats it for
 * display and clear empties it.
 */
package ru.selrorio.sms.smsbanan.objects

import android.content.Context
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.util.Log
import java.util.Date

object ActionLog {
    private var ACTION_LOG_KEY = "action_log"
    /**
     * Upper bound on stored lines; writeLog trims only once the split count passes it.
     */
    private var MAX_LINES = 1000
    private var DISPLAY_LINES = 50
    private var LINES_SEPARATOR = "\n"

    /**
     * Trims the stored log, then appends one timestamped record and, unless told not to, sends it
     * to the server on a background thread. Writes from several threads run one at a time, so
     * none overwrites another's record.
     */
    @Synchronized
    fun writeLog(context: Context, action: String, sendToServer: Boolean = true) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        var log = prefs.getString(ACTION_LOG_KEY, "")!!
        var logLines = log.split(LINES_SEPARATOR)
        // Stored text ends with a separator, so split gives one empty piece at the end; e.g. 1001
        // records give 1002 pieces, subList(2, 1001) keeps the 999 newest records, and the
        // appended separator restores the trailing newline.
        if (logLines.size>MAX_LINES) {
            logLines = logLines.subList(
                logLines.size - MAX_LINES,
                logLines.size - 1
            )
            log = logLines.joinToString(LINES_SEPARATOR) + LINES_SEPARATOR
        }
        // Local time to the second with no zone.
        val now = DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", Date())
        val record = "$now: $action"
        prefs.edit().putString(ACTION_LOG_KEY, log + record + LINES_SEPARATOR).apply()
        if (sendToServer) {
            // callApi blocks on the network, so it runs on its own thread instead of the caller's.
            Thread {
                try {
                    // Only the new record is sent, not the stored log.
                    ItsApi.callApi(context, "send_log", mapOf("message" to record))
                } catch (e: Throwable) {
                    // A failed send is only logged; the record stays stored locally.
                    Log.w(javaClass.name, "unable to send log", e)
                }
            }.start()
        }
    }

    fun getLog(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return prefs.getString(ACTION_LOG_KEY, "")!!
    }

    fun clear(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        prefs.edit().putString(ACTION_LOG_KEY, "").apply()
    }

    /**
     * Returns the recent records newest first, with a blank line between them. With at most 50
     * pieces the empty trailing piece comes first, so the text begins with two separators; with 60
     * records, 61 pieces give subList(11, 60), which is 49 records with the empty piece dropped.
     */
    fun renderLog(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        var log = prefs.getString(ACTION_LOG_KEY, "")!!
        var logLines = log.split(LINES_SEPARATOR)
        if (logLines.size>DISPLAY_LINES) {
            logLines = logLines.subList(
                logLines.size - DISPLAY_LINES,
                logLines.size - 1
            )
        }
        return logLines.reversed().joinToString(LINES_SEPARATOR + LINES_SEPARATOR)
    }
}
