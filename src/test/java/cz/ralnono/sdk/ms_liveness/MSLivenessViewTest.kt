/*
 * Robolectric tests that drive MSLivenessView end to end with FaceLivenessService as the backend
 * proxy. Each test starts the view and idles the main looper while the view's threads work. It
 * then checks the callback events, the WebView's last loaded page, the verifier's state and the
 * sessions recorded. setUp gives every test a live face, a four-byte image and no detector error;
 * a test changes these before calling start. The verifier comes from the ZenId singleton, so one
 * instance is shared by all tests and read through verifierState.
 */
package cz.ralnono.sdk.ms_liveness

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.azure.android.ai.vision.face.ui.FaceLivenessService
import com.azure.android.ai.vision.face.ui.LivenessError
import cz.ralnono.zenid.sdk.MsLivenessBackendProxy
import cz.ralnono.zenid.sdk.VisualizationSettings
import cz.ralnono.zenid.sdk.ZenId
import cz.ralnono.zenid.sdk.ZenIdException
import cz.ralnono.zenid.sdk.enums.VerifierState
import cz.ralnono.zenid.sdk.internal.verifier.MsLivenessVerifier
import cz.ralnono.zenid.sdk.models.UploadReadyData
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper while the view's threads work, until [done] holds or [seconds] pass. */
fun idleUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time because the view's background threads run in real time while
    // the main looper stays paused.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        // Advances the paused main looper by 20 ms so that posted and delayed main-thread work
        // runs; the sleep then gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
    // Checks once more after the loop, so a condition met right at the deadline still counts.
    return done()
}

@RunWith(RobolectricTestRunner::class)
class MSLivenessViewTest {
    /**
     * Callback calls in arrival order; several tests compare them as whole lists.
     */
    private val events = mutableListOf<String>()
    private var uploadReadyData: UploadReadyData? = null
    private lateinit var view: MSLivenessView
    /**
     * Takes the first child as the visualization WebView; its shadow records the last
     * loadDataWithBaseURL call.
     */
    private val web get() = shadowOf(view.getChildAt(0) as WebView)
    /**
     * Reads the state of the ZenId singleton's verifier, which is shared across tests.
     */
    private val verifierState get() = (ZenId.get().getVerifier(MsLivenessVerifier::class.java) as MsLivenessVerifier).stateContainer.state

    @Before
    fun setUp() {
        // FaceLivenessService is a process-wide object, so these are reset in case an earlier test
        // changed them.
        FaceLivenessService.image = "face".toByteArray()
        FaceLivenessService.live = true
        FaceLivenessService.error = null
        ZenId.get().msLivenessBackendProxy = FaceLivenessService
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        view = MSLivenessView(activity)
        activity.setContentView(view)
        // Runs the main-looper work queued by setup and setContentView before the callback is set.
        shadowOf(Looper.getMainLooper()).idle()
        view.callback = object : MSLivenessView.Callback {
            override fun onSetupInProgress(progress: Boolean) {
                events += "progress $progress"
            }

            override fun onResult(uploadReadyData: UploadReadyData) {
                events += "result ${uploadReadyData.state}"
                this@MSLivenessViewTest.uploadReadyData = uploadReadyData
            }

            override fun onError(exception: ZenIdException) {
                events += "error ${exception.message}"
            }

            override fun onBackPressed() {
                events += "back"
            }
        }
        // Default settings: English, text shown, no debug line; settingsReachTheWebPage overrides
        // them.
        view.enableDefaultVisualization(VisualizationSettings())
    }

    /** Compose finishes its disposal on the main looper; left queued, it stalls the next test. */
    @After
    fun detach() {
        (view.parent as? ViewGroup)?.removeView(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun await(event: String) {
        // Ignores idleUntil's result so that the assertion can report the events actually seen.
        idleUntil { event in events }
        assertTrue("no $event in $events", event in events)
    }

    @Test
    fun settingsReachTheWebPage() {
        // Czech, text hidden, debug on: the page must hold the Czech prompt, the hiding style and
        // the frame counter from getRenderCommands.
        view.enableDefaultVisualization(VisualizationSettings(VisualizationSettings.Language.Czech, false, true))
        view.start("settings")
        assertTrue(idleUntil { web.lastLoadDataWithBaseURL != null })
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page, "Připravte se" in page && ".text{display:none}" in page && "frame " in page)
    }

    @Test
    fun startShowsTheVisualizationThenTheDetectorWithANewSession() {
        view.start("fresh start")
        await("progress false")
        assertEquals(listOf("progress true", "progress false"), events.take(2))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<svg"))
        // Sessions persist across tests, so each test uses its own token to keep these counts per
        // test.
        assertEquals(1, FaceLivenessService.sessions.values.count { it.challengeToken == "fresh start" })
        // The second child turns visible and the visualization is hidden.
        assertTrue(idleUntil { view.getChildAt(1).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, view.getChildAt(0).visibility)
        await("result Success")
    }

    @Test
    fun liveFaceEndsInSuccessWithTheSessionImage() {
        // Passes its own MainScope, the same overload that restart uses below.
        view.start("success", MainScope())
        await("result Success")
        val response = uploadReadyData!!.response
        assertEquals("success", FaceLivenessService.sessions[response.sessionId]!!.challengeToken)
        // The Base64 of the four bytes set in setUp.
        assertEquals("ZmFjZQ==", response.data)
        assertEquals(VerifierState.Success, verifierState)
    }

    @Test
    fun spoofFaceIsShownAsFailureAndAskedForAgain() {
        FaceLivenessService.live = false
        view.start("failure")
        await("error spoofface")
        assertEquals(listOf("progress true", "progress false", "progress true", "error spoofface"), events)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("Liveness check failed: spoofface"))
        // After the failure the verifier shows another phase: showPhase resets frame to 0, and
        // processEmptyFrame counts back up to 30, which lands in GiveMe again.
        assertEquals(VerifierState.GiveMe, verifierState)
    }

    @Test
    fun restartAfterADetectorErrorRunsANewSession() {
        FaceLivenessService.error = LivenessError.FACE_NOT_DETECTED
        view.start("restart")
        await("error FACE_NOT_DETECTED")
        // Clears the error so the restarted session succeeds, and clears events so only the
        // restart's events are compared.
        FaceLivenessService.error = null
        events.clear()
        view.restart("restart", MainScope())
        await("result Success")
        assertEquals(listOf("progress false", "result Success"), events)
        // The failed start and the restart each created one session.
        assertEquals(2, FaceLivenessService.sessions.values.count { it.challengeToken == "restart" })
    }

    @Test
    fun userCancelIsABackPressAndSubmitsNothing() {
        // A user cancel is reported as a back press, and because nothing is submitted the verifier
        // stays in GiveMe.
        FaceLivenessService.error = LivenessError.USER_CANCELED_SESSION
        view.start("cancel")
        await("back")
        assertEquals(listOf("progress true", "progress false", "back"), events)
        assertEquals(VerifierState.GiveMe, verifierState)
    }

    @Test
    fun backendErrorsReachTheCallback() {
        // Without a proxy the error must arrive through the callback; the blank token then fails
        // the require in FaceLivenessService.createSession.
        ZenId.get().msLivenessBackendProxy = null
        view.start("no proxy")
        assertTrue(idleUntil { events.lastOrNull()?.startsWith("error MsLivenessBackendProxy not set") == true })
        ZenId.get().msLivenessBackendProxy = FaceLivenessService
        view.restart(" ")
        await("error Invalid challenge token")
    }

    @Test
    fun detachStopsRenderingAndPolling() {
        view.start("detach")
        assertTrue(idleUntil { web.lastLoadDataWithBaseURL != null })
        (view.parent as ViewGroup).removeView(view)
        // Removing the view must destroy its WebView.
        assertTrue(web.wasDestroyCalled())
        val page = web.lastLoadDataWithBaseURL
        // Idles two seconds on a condition that never holds, giving any stray rendering or polling
        // time to show up.
        idleUntil(2) { false }
        // The same object means no page was loaded after the view was detached.
        assertSame(page, web.lastLoadDataWithBaseURL)
        // Only the first setup event arrives; detaching before setup ends sends no further
        // callbacks.
        assertEquals(listOf("progress true"), events)
    }

    @Test
    fun detachDuringTheResultFetchEndsTheFlowQuietly() {
        val fetching = CountDownLatch(1)
        val detached = CountDownLatch(1)
        // Wraps the service so that getSessionResult signals a fetch has begun, then blocks until
        // the view is removed.
        ZenId.get().msLivenessBackendProxy = object : MsLivenessBackendProxy by FaceLivenessService {
            override fun getSessionResult(sessionId: String) =
                FaceLivenessService.getSessionResult(sessionId).also { fetching.countDown(); detached.await() }
        }
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches exceptions thrown on any thread, including the view's workers, so a crash after
        // detach fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, ex -> crash = ex }
        try {
            // Otherwise a spoof result would be submitted; ending in GiveMe shows the detached
            // flow submitted nothing.
            FaceLivenessService.live = false
            view.start("detach while fetching")
            assertTrue(idleUntil { fetching.count == 0L })
            (view.parent as ViewGroup).removeView(view)
            detached.countDown()
            idleUntil(2) { false }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
        assertEquals(VerifierState.GiveMe, verifierState)
    }
}
