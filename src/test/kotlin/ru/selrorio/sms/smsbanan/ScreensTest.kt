package ru.selrorio.sms.smsbanan

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import ru.selrorio.sms.smsbanan.activities.IgnoreListActivity
import ru.selrorio.sms.smsbanan.activities.LogActivity
import ru.selrorio.sms.smsbanan.activities.MainActivity
import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.BroadcastActions
import ru.selrorio.sms.smsbanan.objects.TokenStorage
import ru.selrorio.sms.smsbanan.services.SmsCommandService

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainScreenShowsStoredSettingsStartsServiceAndAsksPermissions() {
        TokenStorage.setToken(app, "abc")
        TokenStorage.setProcessIncomingSms(app, true)
        TokenStorage.setSmsTimeout(app, "5")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("abc", activity.findViewById<EditText>(R.id.token).text.toString())
        assertEquals(false, activity.findViewById<CheckBox>(R.id.process_outgoing_sms).isChecked)
        assertEquals(true, activity.findViewById<CheckBox>(R.id.process_incoming_sms).isChecked)
        assertEquals("5", activity.findViewById<EditText>(R.id.sms_interval).text.toString())
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        assertEquals("${Build.BRAND} ${Build.MODEL} ($androidId)", activity.findViewById<TextView>(R.id.device_name).text)
        assertEquals(SmsCommandService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), asked)
    }

    @Test
    fun saveStoresSettingsAndLogsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.token).setText("new-token")
        activity.findViewById<CheckBox>(R.id.process_outgoing_sms).isChecked = true
        activity.findViewById<EditText>(R.id.sms_interval).setText("7")
        click(activity, "Сохранить")

        assertEquals("new-token", TokenStorage.getToken(app))
        assertTrue(TokenStorage.getProcessOutgoingSms(app))
        assertEquals(false, TokenStorage.getProcessIncomingSms(app))
        assertEquals("7", TokenStorage.getSmsTimeout(app))
        assertTrue(ActionLog.getLog(app).contains("settings saved"))
        assertEquals("настройки сохранены", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twoSimsOfferTheirChoiceAndSmsGoesThroughTheChosenOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setDisplayName("MTS").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(4).setDisplayName("Beeline").buildSubscriptionInfo())
        TokenStorage.setSimSubId(app, "4")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sim_sub_id_settings).visibility)
        val spinner = activity.findViewById<Spinner>(R.id.sim_sub_id_select)
        assertEquals(listOf("По умолчанию", "sim 1 (MTS)", "sim 2 (Beeline)"), (0 until 3).map { spinner.adapter.getItem(it).toString() })
        assertEquals(2, spinner.selectedItemPosition)
        spinner.setSelection(1)
        click(activity, "Сохранить")
        assertEquals("3", TokenStorage.getSimSubId(app))

        SmsSenderImpl(app).sendSms(Sms("5", "+79990001122", "hi"), object : SmsSendCallback {
            override fun onSmsSend(sms: Sms) {}
            override fun onSmsDelivered(sms: Sms) {}
            override fun onSmsFailed(sms: Sms) {}
        })
        assertEquals("+79990001122", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentMultipartTextMessageParams.destinationAddress)

        subscriptions.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        val oneSim = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, oneSim.findViewById<View>(R.id.sim_sub_id_settings).visibility)
        assertEquals("default", TokenStorage.getSimSubId(app))
    }

    @Test
    fun ignoreListAddsDeletesAndSavesNumbers() {
        TokenStorage.setIncomingSmsIgnoreNumbers(app, setOf("100"))
        val activity = Robolectric.buildActivity(IgnoreListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.lvMain)
        activity.findViewById<EditText>(R.id.phoneInput).setText(" 200 ")
        click(activity, "Добавить")
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("100", "200"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.list_item_string).text })

        list.getChildAt(0).findViewById<Button>(R.id.delete_btn).performClick()
        click(activity, "Сохранить")
        assertEquals(setOf("200"), TokenStorage.getIncomingSmsIgnoreNumbers(app))
        click(activity, "Закрыть")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logScreenShowsNewestFirstCopiesAndClears() {
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        click(activity, "Копировать")
        assertEquals("лог пуст", ShadowToast.getTextOfLatestToast())

        ActionLog.writeLog(app, "first", false)
        ActionLog.writeLog(app, "second", false)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        val shown = activity.findViewById<TextView>(R.id.log).text.toString()
        assertTrue(shown, shown.indexOf(": second") in 0 until shown.indexOf(": first"))

        click(activity, "Копировать")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(ActionLog.getLog(app), clipboard.primaryClip!!.getItemAt(0).text)
        click(activity, "Очистить")
        assertEquals("", ActionLog.getLog(app))
    }

    @Test
    fun closedScreensStopUpdating() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val log = Robolectric.buildActivity(LogActivity::class.java).setup()
        main.pause().stop().destroy()
        log.pause().stop().destroy()
        val logShown = log.get().findViewById<TextView>(R.id.log).text.toString()

        ActionLog.writeLog(app, "after close", false)
        app.sendBroadcast(Intent(BroadcastActions.SET_NEW_TOKEN).putExtra("token", "late"))
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(10))
        assertEquals(logShown, log.get().findViewById<TextView>(R.id.log).text.toString())
        assertEquals("", main.get().findViewById<EditText>(R.id.token).text.toString())
        assertEquals("nothing left to run", Duration.ZERO, shadowOf(app.mainLooper).nextScheduledTaskTime)
    }

    @Test
    fun actionLogKeepsTheLast1000Records() {
        repeat(1005) { ActionLog.writeLog(app, "record $it", false) }
        val records = ActionLog.getLog(app).trimEnd('\n').split("\n")
        assertEquals(1000, records.size)
        assertTrue(records.first().endsWith(": record 5"))
        assertTrue(records.last().endsWith(": record 1004"))
    }
}
