package ru.selrorio.sms.smsbanan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.widget.EditText
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.selrorio.sms.smsbanan.activities.MainActivity
import ru.selrorio.sms.smsbanan.objects.TokenStorage
import ru.selrorio.sms.smsbanan.services.SmsCommandService

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    /** Hands out [commands] once, then none. */
    private fun serveCommands(commands: String) {
        val queue = ConcurrentLinkedQueue(listOf(commands))
        server = apiServer { method, _ ->
            json(if (method == "get_commands") """{"result": [${queue.poll() ?: ""}]}""" else """{"result": {"success": true}}""")
        }
    }

    private fun status(): String {
        val url = server.take("send_sms_status").requestUrl
        return "${url.queryParameter("id")} ${url.queryParameter("status")}"
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    @Test
    fun serviceSendsThePortalsSmsAndReportsTheirStatus() {
        serveCommands("""{"command": "send_sms", "id": "17", "phone": "+79990001122", "text": "first"},
            {"command": "send_sms", "id": "18", "phone": "+79990003344", "text": "second"}""")
        installSmsService()
        val service = Robolectric.buildService(SmsCommandService::class.java).create()
        assertEquals(listOf("17 sent", "18 sent"), listOf(status(), status()))
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("+79990003344", sent.destinationAddress)
        assertEquals(listOf("second"), sent.parts)

        // What the radio reports: 18 delivered, and 17 not sent.
        app.sendOrderedBroadcast(shadowOf(sent.deliveryIntents[0]).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        val notSent = Intent("SMS_SENT").setPackage(app.packageName).putExtra("sms_id", "17")
        app.sendOrderedBroadcast(notSent, null, null, null, Activity.RESULT_CANCELED, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("18 delivered", "17 failed"), setOf(status(), status()))
        server.take("get_commands")
        service.destroy()
    }

    @Test
    fun failedSendsAreReportedAndReleaseTheirReceivers() {
        serveCommands("")
        installSmsService()
        val events = Collections.synchronizedList(ArrayList<String>())
        val callback = object : SmsSendCallback {
            override fun onSmsSend(sms: Sms) { events.add("${sms.id} sent") }
            override fun onSmsDelivered(sms: Sms) { events.add("${sms.id} delivered") }
            override fun onSmsFailed(sms: Sms) { events.add("${sms.id} failed") }
        }
        val sender = SmsSenderImpl(app)
        sender.sendSms(Sms("1", "+79990001122", "first"), callback)
        val firstSent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.sentIntents[0]
        sender.sendSms(Sms("2", "+79990003344", "second"), callback)
        // The radio was off for the first, which is reported after the second was handed on.
        firstSent.send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null)
        // An empty number is refused by the SMS manager.
        sender.sendSms(Sms("3", "", "third"), callback)
        waitUntil { events.size == 4 }
        assertEquals(setOf("1 sent", "2 sent", "1 failed", "3 failed"), events.toSet())
        val left = shadowOf(app).registeredReceivers.map { it.intentFilter.getAction(0) }.filter { it.startsWith("SMS_") }
        assertEquals(listOf("SMS_SENT", "SMS_DELIVERED"), left)
    }

    @Test
    fun setTokenCommandIsStoredAndShownOnTheMainScreen() {
        serveCommands("""{"command": "set_token", "token": "fresh"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(SmsCommandService::class.java, shadowOf(app).nextStartedService).create()
        waitUntil { main.findViewById<EditText>(R.id.token).text.toString() == "fresh" }
        assertEquals("fresh", TokenStorage.getToken(app))
        service.destroy()
    }

    @Test
    fun incomingSmsIsForwardedUnlessIgnoredOrTurnedOff() {
        serveCommands("")
        // An SMS-DELIVER from +31641600986: "How are you?"
        val pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val receive = {
            app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        receive()
        TokenStorage.setProcessIncomingSms(app, true)
        TokenStorage.setIncomingSmsIgnoreNumbers(app, setOf("+31641600986"))
        receive()
        generateSequence { server.takeRequest(500, TimeUnit.MILLISECONDS) }
            .forEach { assertNotEquals("send_incoming_sms", it.requestUrl.pathSegments()[1]) }

        TokenStorage.setIncomingSmsIgnoreNumbers(app, setOf("+70000000000"))
        receive()
        val url = server.take("send_incoming_sms").requestUrl
        assertEquals("+31641600986", url.queryParameter("phone"))
        assertEquals("How are you?", url.queryParameter("text"))
    }
}
