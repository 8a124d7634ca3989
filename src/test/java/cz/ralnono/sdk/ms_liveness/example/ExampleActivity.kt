package cz.ralnono.sdk.ms_liveness.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.view.doOnLayout
import com.azure.android.ai.vision.face.ui.FaceLivenessService
import cz.ralnono.sdk.ms_liveness.MSLivenessView
import cz.ralnono.zenid.sdk.LoggerCallback
import cz.ralnono.zenid.sdk.VisualizationSettings
import cz.ralnono.zenid.sdk.ZenId
import cz.ralnono.zenid.sdk.ZenIdException
import cz.ralnono.zenid.sdk.models.UploadReadyData

/**
 * A caller's host for MSLivenessView, with the stand-in backend from stubs/; it prints each event
 * and sets [finished] once the flow ends.
 */
class ExampleActivity : ComponentActivity() {
    var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZenId.get().msLivenessBackendProxy = FaceLivenessService
        ZenId.get().loggerCallback = LoggerCallback { tag, method, message -> println("log $tag.$method: $message") }
        val view = MSLivenessView(this)
        setContentView(view)
        view.callback = object : MSLivenessView.Callback {
            override fun onSetupInProgress(progress: Boolean) = println("setup in progress: $progress")

            override fun onResult(uploadReadyData: UploadReadyData) {
                val response = uploadReadyData.response
                println("result: ${uploadReadyData.state}, session ${response.sessionId}, image ${response.data?.length} Base64 characters")
                finished = true
            }

            override fun onError(exception: ZenIdException) {
                println("error: ${exception.message}")
                finished = true
            }

            override fun onBackPressed() {
                println("back pressed")
                finished = true
            }
        }
        view.enableDefaultVisualization(VisualizationSettings())
        // The visualization is drawn for the view's size, so the check starts once it has one.
        view.doOnLayout { view.start(intent.getStringExtra("challengeToken") ?: "example-challenge") }
    }
}
