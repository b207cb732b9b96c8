/*
 * Serves as the settings screen: it loads the stored token, SMS flags, SMS interval and SIM choice
 * from TokenStorage into the views, and writes them back when the user presses save. It starts
 * SmsCommandService and requests the phone-state and SMS permissions. It shows a SIM picker only
 * when more than one subscription is active. A self-rescheduling Handler refreshes the token
 * status every DELAY milliseconds on a worker thread and draws the result on the UI thread. The
 * flags settingsAreDirty and activityPaused switch that refresh off, and a broadcast receiver can
 * push a new token into the edit field.
 */
package ru.selrorio.sms.smsbanan.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.SubscriptionManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import ru.selrorio.sms.smsbanan.R
import ru.selrorio.sms.smsbanan.SimCard
import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.BroadcastActions
import ru.selrorio.sms.smsbanan.objects.TokenStorage
import ru.selrorio.sms.smsbanan.services.SmsCommandService

class MainActivity : AppCompatActivity() {
    private var tokenView: EditText? = null
    private var processOutgoingSmsView: CheckBox? = null
    private var processIncomingSmsView: CheckBox? = null
    /**
     * Status line for the saved token; updateTokenInfo fills it and the token watcher clears it.
     */
    internal var tokenInfoView: TextView? = null
    private var smsIntervalView: EditText? = null
    private var deviceName: TextView? = null
    /**
     * Set in onPause and cleared in onResume; while true, onDelay skips the refresh but keeps
     * rescheduling itself.
     */
    private var activityPaused = false
    /**
     * True from the first edit of the token field until the next save; while true, periodic
     * refreshes are skipped, so the cleared status line is not refilled with the status of the
     * still-stored old token.
     */
    private var settingsAreDirty = false




    /**
     * Polling period in milliseconds, so one refresh every 10 seconds.
     */
    private val DELAY: Long = 10000
    private val timer = Handler()
    /**
     * Set only by checkDualSimMode and stays false until READ_PHONE_STATE is granted;
     * onClickSaveToken stores the spinner's SIM id only when it is true.
     */
    private var dualSimMode = false

    /**
     * onRequestPermissionsResult checks only this request code; the separate SMS-only request uses
     * 0 and gets no follow-up.
     */
    private val PERMISSION_REQUEST_READ_PHONE_STATE_AND_SMS = 1
    /**
     * Sentinel stored as the SIM id to mean the system default SIM rather than a subscription id.
     */
    private val DEFAULT_SIM_ID = "default"
    private var simSubIdView: Spinner? = null
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private var newTokenReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val token = TokenStorage.getToken(this)
        tokenView = findViewById(R.id.token)
        tokenView!!.setText(token)
        val processOutgoingSms = TokenStorage.getProcessOutgoingSms(this)
        processOutgoingSmsView = findViewById(R.id.process_outgoing_sms)
        processOutgoingSmsView!!.isChecked = processOutgoingSms
        val processIncomingSms = TokenStorage.getProcessIncomingSms(this)
        processIncomingSmsView = findViewById(R.id.process_incoming_sms)
        processIncomingSmsView!!.isChecked = processIncomingSms
        val smsInterval = TokenStorage.getSmsTimeout(this)
        smsIntervalView = findViewById(R.id.sms_interval)
        smsIntervalView!!.setText(smsInterval)
        tokenInfoView = findViewById(R.id.token_info)

        tokenView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable) {
                settingsAreDirty = true
                // The status line described the previous token, so it is cleared as soon as the
                // text changes.
                tokenInfoView!!.setText("")
            }

        })

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val deviceModel =
            "${android.os.Build.BRAND} ${android.os.Build.MODEL} ($androidId)"
        deviceName = findViewById(R.id.device_name)
        deviceName!!.text = deviceModel




        // Runs the first refresh at once, because settingsAreDirty is still false here, and starts
        // the 10-second chain.
        onDelay()

        val intent = Intent(this, SmsCommandService::class.java)
        startService(intent)

        // В связи с необходимостью запрашивать права в runtime
        // проверяем "вручную" наличие у нас прав на читение информации о симкартах, чтение и отправку смс
        // и, либо запрашиваем их разрешения или предпринимаем дальнейшие шаги: проверка режима двух симок
        // и т.п.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Нету прав на чтение телефона
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ),
                    PERMISSION_REQUEST_READ_PHONE_STATE_AND_SMS
                )
        } else {
            // Если у приложения уже есть права на телефон
            checkDualSimMode()

            // Проверка на наличие прав на сообщения. Будем запрашивать 2 и сразу

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Нету прав на смски
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ),
                    0
                )
            }
        }



        newTokenReceiver = object : BroadcastReceiver(){
            override fun onReceive(ctx: Context?, intent: Intent?) {
                setNewToken(intent)
            }
        }
        registerReceiver(newTokenReceiver, IntentFilter(BroadcastActions.SET_NEW_TOKEN))
    }

    /**
     * READ_PHONE_STATE is the first entry of the combined request, so grantResults[0] decides
     * whether the SIM check deferred from onCreate runs now; the SMS results are not examined.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // После того, как пользователь дал разрешения, проверяем
        when (requestCode) {
            PERMISSION_REQUEST_READ_PHONE_STATE_AND_SMS -> {
                // проверка режима двух симок - если пользователь дал доступ к инфе о телефоне
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.checkDualSimMode()
                }
            } else -> {}
        }
    }

    /**
     * Must run only after READ_PHONE_STATE is granted, since it reads active subscriptions; any
     * failure falls back to single-SIM mode.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun checkDualSimMode () {
        val sm = (getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)

        val currentSimSubId = TokenStorage.getSimSubId(this)

        val simSubIdSettings = findViewById<LinearLayout>(R.id.sim_sub_id_settings)
        simSubIdView = findViewById<Spinner>(R.id.sim_sub_id_select)

        // Dual mode means at least two active subscriptions, not two physical slots.
        this.dualSimMode = sm.activeSubscriptionInfoCount > 1

        if (this.dualSimMode) {
            try {
                // There is one extra slot for the default entry; with two SIMs the items are the
                // default entry, "sim 1 (name)" and "sim 2 (name)", at indexes 0 to 2.
                val simCardsItems = arrayOfNulls<SimCard>(sm.activeSubscriptionInfoCount + 1)

                // first item = default SIM (system default sim_id)
                simCardsItems[0] = SimCard(this.DEFAULT_SIM_ID, "По умолчанию")


                // The list is indexed with i - 1 so that spinner item i maps to subscription i -
                // 1, keeping index 0 for the default entry.
                val subscriptionInfoList = sm.activeSubscriptionInfoList
                for (i in 1.. sm.activeSubscriptionInfoCount) {
                    val subscriptionInfo = subscriptionInfoList[i - 1]
                    simCardsItems[i] = SimCard(subscriptionInfo.subscriptionId.toString(), "sim $i (${subscriptionInfo.displayName})")
                }

                val simSubIdAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, simCardsItems)
                simSubIdView!!.adapter = simSubIdAdapter

                // When the stored id is the default, the spinner is left at item 0, which is the
                // default entry.
                if (currentSimSubId != this.DEFAULT_SIM_ID) {
                    simSubIdView!!.setSelection(simCardsItems.indexOf(simCardsItems.find { it!!.getId() == currentSimSubId }))
                }

                simSubIdSettings.visibility = View.VISIBLE
            }
            catch (e: Throwable) {
                // This is logged both to logcat and to the in-app ActionLog, then single-SIM
                // handling below hides the picker.
                Log.e(javaClass.name, "Failed to get sim info", e)

                ActionLog.writeLog(this, "Failed to get sim info: ${e.message}")

                this.dualSimMode = false
            }
        }

        if (! this.dualSimMode) {
            // Reached both with a single subscription and after a failure in the block above.
            simSubIdSettings.visibility = View.GONE

            if (currentSimSubId != this.DEFAULT_SIM_ID) {
                // Resets a subscription id stored earlier in dual mode back to the default, since
                // the picker that could change it is now hidden.
                TokenStorage.setSimSubId(this, this.DEFAULT_SIM_ID)
            }
        }
    }

    /**
     * Reschedules itself every time, whether or not it refreshed, so the chain runs for the
     * activity's whole life and stops only when onDestroy removes pending callbacks.
     */
    private fun onDelay() {
        // `or` evaluates both flags; a refresh happens only when the settings are unsaved-clean
        // and the screen is not paused.
        if (!(settingsAreDirty or activityPaused)) {
            updateTokenInfo()
        }
        timer.postDelayed({ onDelay() }, DELAY)
    }

    override fun onPause() {
        super.onPause()
        activityPaused = true
    }

    override fun onResume() {
        super.onResume()
        activityPaused = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending onDelay post so the chain does not outlive the activity.
        timer.removeCallbacksAndMessages(null)
        unregisterReceiver(newTokenReceiver)
    }

    /**
     * Save handler bound from the layout; it persists every field, then refreshes the status and
     * clears the dirty flag.
     */
    fun onClickSaveToken(view: View) {
        val newToken = tokenView!!.text.toString()
        TokenStorage.setToken(this, newToken)
        val processOutgoingSms = processOutgoingSmsView!!.isChecked
        TokenStorage.setProcessOutgoingSms(this, processOutgoingSms)
        val processIncomingSms = processIncomingSmsView!!.isChecked
        TokenStorage.setProcessIncomingSms(this, processIncomingSms)
        val smsInterval = smsIntervalView!!.text.toString()
        // The interval is stored as the raw text from the field, without parsing.
        TokenStorage.setSmsTimeout(this, smsInterval)

        if (this.dualSimMode) {
            // This cast assumes the spinner holds SimCard items, which holds only when
            // checkDualSimMode filled it, hence the dualSimMode guard.
            val simSubId = (simSubIdView!!.selectedItem as SimCard).getId()
            TokenStorage.setSimSubId(this, simSubId)
        }

        // The token value is written as *** so it never reaches the action log.
        ActionLog.writeLog(this, "settings saved: token - ***, process_outgoing - $processOutgoingSms, process_incoming - $processIncomingSms, sms_timeout - $smsInterval")

        updateTokenInfo()

        Toast.makeText(this, "настройки сохранены", Toast.LENGTH_LONG)
            .show()

        // Cleared last, so periodic refreshes resume with the newly saved token.
        settingsAreDirty = false
    }

    /**
     * Reads the saved token from TokenStorage, not the edit field, and runs getTokenInfo off the
     * main thread; with an empty token the call is still made but its result is ignored and the
     * status is cleared.
     */
    private fun updateTokenInfo () {
        if (TokenStorage.getToken(this) == "") {
            Thread(Runnable { TokenStorage.getTokenInfo(this@MainActivity) }).start()
            tokenInfoView!!.text = ""
        }
        else {
            Thread(Runnable {
                val tokenInfo = TokenStorage.getTokenInfo(this@MainActivity)
                // Starts as true and is cleared only by a recognised outcome, so a null response
                // or an unknown error shows "Неверный токен!".
                var wrongToken = true
                runOnUiThread {
                    if (tokenInfo != null) {
                        val error = tokenInfo.get("error")
                        val result = tokenInfo.get("result")
                        // With no "error" key, "result" is read as an object and its bx_registered
                        // flag picks between the portal name in green and a grey not-linked
                        // message.
                        if (error == null) {
                            wrongToken = false
                            if (result.asJsonObject.get("bx_registered").asBoolean) {
                                // "bx_registered" - token is linked to a portal
                                tokenInfoView!!.setTextColor(Color.parseColor("#206320"))
                                tokenInfoView!!.text = result.asJsonObject.get("bx_portal").asString
                            } else {
                                tokenInfoView!!.setTextColor(Color.DKGRAY)
                                tokenInfoView!!.text = "Токен не связан с порталом"
                            }
                        } else {
                            // Only the exact "Access denied" error gets its own message; any other
                            // error text falls through to the wrong-token message.
                            if (error.asString == "Access denied") {
                                wrongToken = false
                                tokenInfoView!!.setTextColor(Color.RED)
                                tokenInfoView!!.text = "Доступ запрещён!"
                            }
                        }
                    }
                    if (wrongToken) {
                        tokenInfoView!!.setTextColor(Color.RED)
                        tokenInfoView!!.text = "Неверный токен!"
                    }
                }
            }).start()
        }
    }

    fun onClickOpenLog(view: View) {
        val intent = Intent(this, LogActivity::class.java)
        startActivity(intent)
    }

    fun onClickOpenIgnoreList(view: View) {
        val intent = Intent(this, IgnoreListActivity::class.java)
        startActivity(intent)
    }

    // Перенаправляем на страницу ввода кода
    fun enterConnectionCode(view: View) {
        val intent = Intent(this, ConnectionCodeActivity::class.java)
        startActivity(intent)
    }

    fun setNewToken(intent: Intent?) {
        // A null intent or a missing "token" extra leaves the field unchanged.
        val newToken = intent?.extras?.getString("token")
        if (newToken != null) {
            // setText fires the watcher, which marks the settings dirty and clears the status; the
            // new token is persisted only when the user saves.
            tokenView?.setText(newToken)
        }
        // This still shows the status of the stored token, because updateTokenInfo reads
        // TokenStorage rather than the field.
        updateTokenInfo()
    }
}
