/*
 * Sends blocking GET requests to the server and parses each reply as JSON. Every call carries the
 * stored token, device id and model, both processing settings and the FCM token, followed by the
 * caller's parameters. Each reply updates the wrong-token flag in TokenStorage, and a failure is
 * written to ActionLog and comes back as null.
 */
package ru.selrorio.sms.smsbanan.objects

import android.content.Context
import android.provider.Settings
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

object ItsApi {
    // The system property api_url points the app at another server, such as the stand-in in stubs/.
    private val apiUrl get() = System.getProperty("api_url", "https://sms-gateway.example/sms_api/")

    /**
     * One shared builder; each buildClient call builds a new client from its settings.
     */
    private val clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()

    fun buildClient(): OkHttpClient {
        return clientBuilder.build()
    }

    /**
     * Uses the synchronous execute, so it must not run on the main thread.
     */
    fun callApi(context: Context, method: String, params: Map<String, Any>?): JsonElement? {
        val token = TokenStorage.getToken(context)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val deviceModel = "${android.os.Build.BRAND} ${android.os.Build.MODEL}"
        // These values and the settings JSON are inserted as they are; only the params entries are
        // URL-encoded.
        var getParams = "token=$token&android_id=$androidId&device_model=$deviceModel"
        getParams += """&settings={
            "process_outgoing": ${TokenStorage.getProcessOutgoingSms(context)},
            "process_incoming": ${TokenStorage.getProcessIncomingSms(context)}
        }""".trimIndent()
        // A null FCM token becomes the text "null" in the query.
        val fcmToken = FirebaseInstanceId.getInstance().token
        getParams += "&fcm_token=$fcmToken"
        if (params!=null) {
            for (param in params) {
                val pname = param.key
                // Values go through toString, so any type works; keys are not encoded.
                val pvalue = URLEncoder.encode(param.value.toString(), "utf-8")
                getParams += "&$pname=$pvalue"
            }
        }
        // e.g. method "send_log" gives apiUrl + "send_log/?token=...".
        val url = "$apiUrl$method/?$getParams"
        val request = Request.Builder()
            .url(url)
            .build()
        return try {
            val response = buildClient().newCall(request).execute()
            // Only status 403 sets the flag; any other status, 500 included, clears it.
            if (response.code()==403) {
                TokenStorage.setWrongToken(context, true)
            } else {
                TokenStorage.setWrongToken(context, false)
            }
            // The body is parsed whatever the status code.
            val respData = response.body()!!
            val responseStr = respData.string()
            JsonParser().parse(responseStr)
        } catch (e: Throwable) {
            // Logs with sending off, because sending would call callApi again and could repeat the
            // same failure.
            ActionLog.writeLog(context, "api call error! $method: ${e.message}", false)
            null
        }
    }
}
