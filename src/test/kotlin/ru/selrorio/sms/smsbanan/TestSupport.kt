package ru.selrorio.sms.smsbanan

import android.app.Activity
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** A test server that answers each API method with [answer]; the app is pointed at it. */
fun apiServer(answer: (method: String, request: RecordedRequest) -> MockResponse): MockWebServer {
    val server = MockWebServer()
    server.setDispatcher(object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request.requestUrl.pathSegments()[1], request)
    })
    server.start()
    System.setProperty("api_url", server.url("/sms_api/").toString())
    return server
}

fun json(body: String): MockResponse = MockResponse().setBody(body)

/** The next request for [method], passing over the others (such as send_log). */
fun MockWebServer.take(method: String): RecordedRequest {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        val request = takeRequest(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
        if (request.requestUrl.pathSegments()[1] == method) return request
    }
    throw AssertionError("no $method request")
}

/** Runs the main looper until [done] holds, while the app's own threads work. */
fun waitUntil(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** Clicks the button that shows [text], as a user would. */
fun click(activity: Activity, text: String) {
    val views = ArrayList<View>()
    activity.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
    views.first().performClick()
}
