package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Not a test: starts the app in its host. Robolectric launches MainActivity against the
// configuration server that -Dbuilder.api names and prints what the screen then shows; the README
// gives the command.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = start().get()
        val model = activity.model()
        waitFor { model.state.value != ConfigState.Loading }
        val web = shadowOf(activity.webView())
        val page = web.lastLoadDataWithBaseURL?.data?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()
        println("Configuration: ${model.state.value::class.simpleName}")
        println("Screen: WebView showing ${page ?: web.lastLoadedUrl}")
        finish()
    }
}
