/*
 * Checks ThinViewModel's load cycle and ConfigRepository's mapping of answers to states against
 * TestServer. The main looper advances simulated time to end the retry delays.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThinViewModelTest {
    @Before
    fun point() {
        System.setProperty("builder.api", TestServer.url)
    }

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun eachLoadResetsToLoadingAndOnlyTheLastDefaultAsksAgain() {
        TestServer.status = "active"
        val model = ThinViewModel(ConfigRepository())
        model.loadConfig()
        waitFor { model.state.value is ConfigState.Default }
        // a second Default cancels the first one's job, so one request comes per turn
        model.handleState(model.state.value)
        val before = TestServer.requests
        idleFor(ConfigRepository.RETRY_INTERVAL)
        waitFor { TestServer.requests > before }
        // The pause gives a second, duplicate request time to reach the server before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(before + 1, TestServer.requests)
        // a new load shows Loading until a server that never answers goes away; Retry ends the job
        silentServer().use {
            model.loadConfig()
            // The test expects loadConfig to set Loading at once, so the state is read while the
            // silent server is still holding the request.
            assertEquals(ConfigState.Loading, model.state.value)
        }
        waitFor { model.state.value == ConfigState.Retry }
        // Two whole intervals with no new request show that no retry loop survives Retry.
        idleFor(2 * ConfigRepository.RETRY_INTERVAL)
        Thread.sleep(300)
        assertEquals(before + 1, TestServer.requests)
    }

    @Test
    fun loadMapsTheAnswerToAState() {
        val repository = ConfigRepository()
        fun load() = runBlocking { repository.load("app", "https://api.builder.example", "download") }
        TestServer.status = "active"
        // The property replaces the apiUrl argument, so the request is built from TestServer's
        // address.
        assertEquals(TestServer.url + "/apps/app", (load() as ConfigState.Default).request)
        TestServer.status = "upgrade"
        assertEquals(ConfigState.Upgrade("download"), load())
        TestServer.status = "error"
        assertEquals(ConfigState.Retry, load())
        TestServer.status = "unknown"
        assertEquals(ConfigState.Retry, load())
        // Nothing listens on port 1, so the connection fails, fetch returns null and load gives
        // Retry.
        System.setProperty("builder.api", "http://127.0.0.1:1")
        assertEquals(ConfigState.Retry, load())
    }
}
