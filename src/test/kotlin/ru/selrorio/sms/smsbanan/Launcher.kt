package ru.selrorio.sms.smsbanan

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.telephony.SmsManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.selrorio.sms.smsbanan.activities.ConnectionCodeActivity
import ru.selrorio.sms.smsbanan.activities.MainActivity
import ru.selrorio.sms.smsbanan.services.SmsCommandService

/**
 * Not a test: the README's start command runs it. It starts the app in Robolectric as the launcher
 * would, against the API at -Dapi_url, lets it run for -Dseconds (10), and prints the main screen.
 * -Dtoken=T types T into the main screen with "process outgoing" on and saves it, and -Dcode=C
 * sends C from the connection-code screen, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-phone")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        installSmsService()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The system's part: it starts the service that the activity asked for.
        val service = Robolectric.buildService(SmsCommandService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        System.getProperty("token")?.let {
            main.findViewById<EditText>(R.id.token).setText(it)
            main.findViewById<CheckBox>(R.id.process_outgoing_sms).isChecked = true
            click(main, "Сохранить")
        }
        System.getProperty("code")?.let {
            click(main, "Код подключения")
            val screen = Robolectric.buildActivity(ConnectionCodeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            screen.findViewById<EditText>(R.id.code).setText(it)
            click(screen, "Отправить")
        }
        repeat(4 * System.getProperty("seconds", "10").toInt()) {
            Thread.sleep(250)
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        }
        println("token: " + main.findViewById<EditText>(R.id.token).text)
        println("token status: " + main.findViewById<TextView>(R.id.token_info).text)
        println("device: " + main.findViewById<TextView>(R.id.device_name).text)
        shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams?.let {
            println("last SMS sent to ${it.destinationAddress}: ${it.parts.joinToString("")}")
        }
        service.destroy()
    }
}
