// Stand-in for the phone's SMS service, which Robolectric's host lacks and SmsManager.getDefault()
// needs to find the SMS SIM: installSmsService() registers one that answers 1 (SIM 1, the preferred
// SMS SIM) to calls for a number, false to yes-or-no calls and null to the rest. Compiled with the
// tests and the launcher; the sending itself is Robolectric's shadow SmsManager.
package ru.selrorio.sms.smsbanan

import android.os.Binder
import android.os.IBinder
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

fun installSmsService() {
    val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
        when (method.returnType) {
            IBinder::class.java -> Binder()
            Int::class.javaPrimitiveType -> 1
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    } as ISms
    ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
}
