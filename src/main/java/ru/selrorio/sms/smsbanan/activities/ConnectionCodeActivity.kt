/*
 * Lets the user send a connection code to the server through ItsApi and shows the outcome.
 * onCreate binds the input field, which sendCode reads later. sendCode skips blank input, posts
 * the code as "send_connection_code" on a worker thread, and reads result.success from the JSON
 * reply. Any exception, including a missing field, leaves success false, so the user sees the
 * failure toast and an emptied field.
 */
package ru.selrorio.sms.smsbanan.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import ru.selrorio.sms.smsbanan.R
import ru.selrorio.sms.smsbanan.objects.ItsApi

class ConnectionCodeActivity : AppCompatActivity() {

    private var code: EditText? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection_code)
        code = findViewById(R.id.code)
    }

    fun sendCode(view: View) {
        val connectionCode = code!!.text.toString()

        // Input of only whitespace, such as "   ", also returns here without any network call.
        if (connectionCode.trim() == "") {
            return
        }

        // The API call runs off the UI thread; the result is shown back on the UI thread
        Thread(Runnable {
            // Stays false unless the whole reply parses; it is set on the worker thread and read
            // in the runOnUiThread block.
            var success = false

            try {
                val response = ItsApi.callApi(
                        this@ConnectionCodeActivity,
                        "send_connection_code",
                        mapOf(
                                "code" to connectionCode
                        )
                )

                // Expects a reply shaped like {"result": {"success": true}}; a null response or a
                // missing key throws and is caught below.
                val result = response!!.asJsonObject["result"]!!.asJsonObject

                success = result["success"]!!.asBoolean
            }
            catch (t: Throwable) {
                Log.e(this@ConnectionCodeActivity.javaClass.name, "failed to send connection code", t)
            }

            runOnUiThread {
                if (success) {
                    Toast.makeText(
                            this@ConnectionCodeActivity,
                            "Код отправлен. Подтвердите действие в приложении Битрикс24.",
                            Toast.LENGTH_LONG
                    ).show()

                    finish()
                }
                else {
                    Toast.makeText(this@ConnectionCodeActivity, "Неверный код", Toast.LENGTH_SHORT).show()

                    // After a failure the field is emptied so the user can type the code again.
                    code!!.setText("")
                }
            }
        }).start()
    }

    fun onClickClose(view: View) {
        finish()
    }
}
