/*
 * Drives MainActivity under Robolectric against TestServer, whose status each test sets before
 * starting. It checks what the screen shows for each configuration state, the retry loop and the
 * posted messages. Tests start through start() and wait with waitFor, which runs the main looper
 * while the server answers on its own thread. The After step closes the activity before stopping
 * Koin, so the next test's Application can start Koin again.
 */
package unnamed

import android.content.Intent
import android.webkit.WebSettings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val download = "https://builder.example/download?referrer=utm_source=builder.example&utm_medium=website&utm_campaign=thin_build"

    @Before
    fun point() {
        // Points ConfigRepository at TestServer. silentServer changes this property, so it is set
        // again before each test.
        System.setProperty("builder.api", TestServer.url)
    }

    @After
    fun stop() {
        finish()
        stopKoin()
    }

    // Starts MainActivity with the server answering status and waits for the answer.
    private fun startAnswered(status: String): ActivityController<MainActivity> {
        TestServer.status = status
        return start().also { controller -> waitFor { controller.get().model().state.value != ConfigState.Loading } }
    }

    @Test
    fun startResolvesViewModelThroughKoinAndKeepsIt() {
        val controller = startAnswered("upgrade")
        val model = controller.get().model()
        // Waits until a frame has drawn the screen, so the recreation comes after a full first
        // composition.
        controller.get().webView()
        controller.recreate()
        // The view model lives in the activity's view-model store, which outlasts recreation, so
        // Koin hands back the same instance.
        assertSame(model, controller.get().model())
    }

    @Test
    fun everyResumeLoadsAgain() {
        val controller = startAnswered("upgrade")
        TestServer.status = "error"
        // The test expects pausing and resuming to fetch again, so the new error answer turns the
        // state to Retry.
        controller.pause().resume()
        waitFor { controller.get().model().state.value == ConfigState.Retry }
    }

    @Test
    fun loadingShowsCentredIndeterminateProgress() {
        // a server that never answers keeps the state at Loading
        silentServer().use {
            // frames wait for the clock, so the spinner's endless animation lets the looper go idle
            ShadowChoreographer.setPaused(true)
            val activity = start().get()
            idleFor(100)
            val nodes = activity.nodes()
            val progress = nodes.single { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
            // Centred means the spinner's centre x lies within 1 px of the root node's centre x.
            assertEquals(nodes.first().boundsInRoot.center.x, progress.boundsInRoot.center.x, 1f)
        }
    }

    @Test
    fun defaultShowsWebContentAndAsksAgainUntilTheTrialEnds() {
        val activity = startAnswered("active").get()
        val web = activity.webView()
        assertEquals("https://site.example/app/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.supportZoom())
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
        // a failed request waits for the next turn; a refusal shows that the trial has ended
        TestServer.status = "error"
        val before = TestServer.requests
        // Each turn advances simulated time by one interval so that retry's delay ends, then
        // checks the server's request counter.
        waitFor { idleFor(ConfigRepository.RETRY_INTERVAL); TestServer.requests > before }
        TestServer.status = "upgrade"
        waitFor { idleFor(ConfigRepository.RETRY_INTERVAL); "The trial of this app has ended" in activity.texts() }
    }

    // The page shows text; its link views url and its retry loads again.
    private fun assertPage(status: String, text: String, url: String) {
        val activity = startAnswered(status).get()
        val web = activity.webView()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(text))
        val client = shadowOf(web).webViewClient
        client.shouldOverrideUrlLoading(web, "open:")
        val intent = shadowOf(activity).nextStartedActivity
        // The started intent must view the download URL, whatever the clicked link itself holds.
        assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        val before = TestServer.requests
        client.shouldOverrideUrlLoading(web, "retry:")
        waitFor { TestServer.requests == before + 1 }
    }

    @Test
    fun upgradeShowsUpgradePage() {
        assertPage("upgrade", "The trial of this app has ended", download)
    }

    @Test
    fun retryShowsRetryPage() {
        assertPage("error", "The configuration could not be loaded", download)
    }

    @Test
    fun postedMessagesShowOneAfterAnother() {
        val activity = startAnswered("upgrade").get()
        SideEffectBus.post(SideEffect.ShowMessage("first"))
        SideEffectBus.post(SideEffect.ShowMessage("second"))
        waitFor { "first" in activity.texts() }
        // Waiting for second only after first has shown checks the order, because the second waits
        // while the first snackbar is up.
        waitFor { "second" in activity.texts() }
    }
}
