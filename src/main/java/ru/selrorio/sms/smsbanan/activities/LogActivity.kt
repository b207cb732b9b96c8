/*
 * Shows the action log and redraws it every second, with buttons to copy it, clear it and close
 * the screen. onCreate binds the TextView and starts the refresh loop. onDelay redraws and then
 * posts itself again on the Handler, and onDestroy removes all pending callbacks so the loop stops
 * with the activity. Copying uses the raw text from ActionLog.getLog, while the screen shows
 * renderLog.
 */
package ru.selrorio.sms.smsbanan.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import ru.selrorio.sms.smsbanan.R
import ru.selrorio.sms.smsbanan.objects.ActionLog

class LogActivity : AppCompatActivity() {

    private var log: TextView? = null
    private val delay: Long = 1000
    /**
     * A Handler built with no argument uses the looper of the thread that creates it; here that is
     * the main thread, during activity construction.
     */
    private val timer = Handler()

    // Re-renders the log and schedules the next refresh after `delay` ms
    private fun onDelay() {
        log!!.text = ActionLog.renderLog(this@LogActivity)
        timer.postDelayed({ onDelay() }, delay)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_log)

        log = findViewById(R.id.log)

        // The first draw happens at once, not after a one-second wait.
        onDelay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every callback and message, which ends the onDelay chain.
        timer.removeCallbacksAndMessages(null)
    }

    fun onClickCopyLog(view: View) {
        val logText = ActionLog.getLog(this)

        // An empty log leaves the clipboard unchanged.
        if (logText.length > 0) {
            val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("action_log", logText)
            clipboard.primaryClip = clip

            Toast.makeText(this, "лог скопирован в буфер обмена", Toast.LENGTH_SHORT).show()
        }
        else {
            Toast.makeText(this, "лог пуст", Toast.LENGTH_SHORT).show()
        }
    }

    fun onClickClearLog(view: View) {
        // No redraw is needed here; the next tick, within a second, shows the cleared log.
        ActionLog.clear(this)
        Toast.makeText(this, "лог очищен", Toast.LENGTH_SHORT).show()
    }

    fun onClickCloseLog(view: View) {
        finish()
    }
}
