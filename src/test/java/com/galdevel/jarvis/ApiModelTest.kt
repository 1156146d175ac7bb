/*
 * Checks the helpers reached through the Api alias against plain values: the fields of the objects
 * they build, an empty builder, and how an OutcomeReceiver is handed a result and then an error.
 */
package com.galdevel.jarvis

import android.os.Bundle
import android.os.OutcomeReceiver
import com.google.android.gms.common.util.`zzc$$ExternalSyntheticApiModelOutline0` as Api
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelTest {
    @Test fun platformHelpers() {
        assertEquals("tipo", Api.m("tipo", "msg").type)
        assertEquals("msg", Api.m_3("tipo", "msg").message)
        val option = Api.m("id", "tipo", Bundle())
        assertEquals("id" to "tipo", option.id to option.type)
        assertEquals(0, Api.m().build().createEntries.size)

        val got = mutableListOf<Any?>()
        val receiver = object : OutcomeReceiver<Any?, Throwable> {
            override fun onResult(result: Any?) { got += "ok:$result" }
            override fun onError(error: Throwable) { got += "error:${error.message}" }
        }
        // The value must reach onResult and the exception onError, in call order, so got ends with
        // one ok entry followed by one error entry.
        Api.m(receiver, "listo" as Any)
        Api.m(receiver, IllegalStateException("falla"))
        assertEquals(listOf("ok:listo", "error:falla"), got)
    }
}
