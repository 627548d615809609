package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Asks the configuration server whether this trial build may run. The system property
// builder.api, when set, replaces the API's base URL.
class ConfigRepository {
    companion object {
        const val RETRY_INTERVAL = 60_000L
    }

    suspend fun load(appId: String, apiUrl: String, downloadUrl: String): ConfigState {
        val request = (System.getProperty("builder.api") ?: apiUrl) + "/apps/" + appId
        val answer = fetch(request)
        return when (answer?.optString("status")) {
            "active" -> ConfigState.Default(request, answer)
            "upgrade" -> ConfigState.Upgrade(downloadUrl)
            else -> ConfigState.Retry
        }
    }

    // Asks again at a fixed interval until the server ends the trial; a failed request waits for
    // the next turn.
    suspend fun retry(state: ConfigState.Default) {
        while (true) {
            delay(RETRY_INTERVAL)
            if (fetch(state.request)?.optString("status") == "upgrade") {
                SideEffectBus.post(SideEffect.ShowMessage("The trial of this app has ended"))
                return
            }
        }
    }

    // The answer's JSON, or null for an HTTP error or a failed connection.
    private suspend fun fetch(request: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(request).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode == 200) JSONObject(connection.inputStream.reader().readText()) else null
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
