/*
 * Runs ExampleActivity under Robolectric with a 1024-byte image, reads liveness and challenge
 * token from system properties, and idles until the activity sets finished.
 */
package cz.ralnono.sdk.ms_liveness.example

import android.content.Intent
import com.azure.android.ai.vision.face.ui.FaceLivenessService
import cz.ralnono.sdk.ms_liveness.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts ExampleActivity under Robolectric: `mvn -B -ntp test -Dtest=ExampleRun`, optionally with
 * -Dtoken=... and -Dlive=false.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        FaceLivenessService.image = ByteArray(1024) { it.toByte() }
        // Only "true" in any letter case parses as true; every other value means a spoof face.
        FaceLivenessService.live = System.getProperty("live", "true").toBoolean()
        val intent = Intent().putExtra("challengeToken", System.getProperty("token", "example-challenge"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // Waits up to idleUntil's default ten seconds; the activity prints the outcome.
        idleUntil { activity.finished }
    }
}
