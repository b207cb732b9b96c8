package ru.selrorio.sms.smsbanan

import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.selrorio.sms.smsbanan.activities.ConnectionCodeActivity
import ru.selrorio.sms.smsbanan.activities.MainActivity
import ru.selrorio.sms.smsbanan.objects.ActionLog
import ru.selrorio.sms.smsbanan.objects.ItsApi
import ru.selrorio.sms.smsbanan.objects.TokenStorage

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @After
    fun stopServer() {
        server.shutdown()
    }

    @Test
    fun tokenStatusShowsPortalOrWhatIsWrong() {
        // Every call with an unknown token is refused with 403, as the API does.
        server = apiServer { _, request ->
            when (request.requestUrl.queryParameter("token")) {
                "linked" -> json("""{"result": {"bx_registered": true, "bx_portal": "portal.example"}}""")
                "unlinked" -> json("""{"result": {"bx_registered": false}}""")
                "denied" -> json("""{"error": "Access denied"}""")
                "broken" -> json("<html>")
                else -> MockResponse().setResponseCode(403).setBody("""{"error": "Unknown token"}""")
            }
        }
        TokenStorage.setToken(app, "linked")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val info = activity.findViewById<TextView>(R.id.token_info)
        waitUntil { info.text == "portal.example" }
        assertEquals(Color.parseColor("#206320"), info.currentTextColor)

        val shown = listOf("unlinked" to "Токен не связан с порталом", "denied" to "Доступ запрещён!",
            "broken" to "Неверный токен!", "unknown" to "Неверный токен!", "" to "")
        for ((token, text) in shown) {
            activity.findViewById<EditText>(R.id.token).setText(token)
            click(activity, "Сохранить")
            waitUntil { info.text == text }
        }
        assertTrue(TokenStorage.isTokenWrong(app))
    }

    @Test
    fun connectionCodeIsSentAndAWrongOneIsCleared() {
        server = apiServer { _, request ->
            json("""{"result": {"success": ${request.requestUrl.queryParameter("code") == "1234"}}}""")
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, "Код подключения")
        val screen = Robolectric.buildActivity(ConnectionCodeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val code = screen.findViewById<EditText>(R.id.code)
        code.setText("  ")
        click(screen, "Отправить")
        code.setText("9999")
        click(screen, "Отправить")
        waitUntil { code.text.isEmpty() }
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast())

        code.setText("1234")
        click(screen, "Отправить")
        waitUntil { screen.isFinishing }
        // The blank code sent nothing.
        assertEquals("9999", server.take("send_connection_code").requestUrl.queryParameter("code"))
        assertEquals("1234", server.take("send_connection_code").requestUrl.queryParameter("code"))
    }

    @Test
    fun everyCallCarriesTheDeviceAndSettingsAnd403MarksTheTokenWrong() {
        server = apiServer { _, request ->
            if (request.requestUrl.queryParameter("token") == "bad") MockResponse().setResponseCode(403) else json("{}")
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        TokenStorage.setToken(app, "abc")
        TokenStorage.setProcessOutgoingSms(app, true)
        ItsApi.callApi(app, "send_sms_status", mapOf("id" to 7, "status" to "a&b c=d"))
        val url = server.take("send_sms_status").requestUrl
        assertEquals("abc", url.queryParameter("token"))
        assertEquals("a1b2c3", url.queryParameter("android_id"))
        assertEquals("${Build.BRAND} ${Build.MODEL}", url.queryParameter("device_model"))
        val settings = JsonParser.parseString(url.queryParameter("settings")).asJsonObject
        assertTrue(settings["process_outgoing"].asBoolean)
        assertFalse(settings["process_incoming"].asBoolean)
        assertEquals("null", url.queryParameter("fcm_token"))
        assertEquals("7", url.queryParameter("id"))
        assertEquals("a&b c=d", url.queryParameter("status"))

        TokenStorage.setToken(app, "bad")
        ItsApi.callApi(app, "get_commands", null)
        assertTrue(TokenStorage.isTokenWrong(app))
        TokenStorage.setToken(app, "abc")
        ItsApi.callApi(app, "get_commands", null)
        assertFalse(TokenStorage.isTokenWrong(app))
    }

    @Test
    fun eachLogRecordIsSent() {
        server = apiServer { _, _ -> json("""{"result": {"success": true}}""") }
        ActionLog.writeLog(app, "hello")
        assertTrue(server.take("send_log").requestUrl.queryParameter("message")!!.endsWith(": hello"))
    }
}
