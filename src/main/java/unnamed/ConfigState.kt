package unnamed

import org.json.JSONObject

// What the configuration server answered for this app.
sealed class ConfigState {
    data object Loading : ConfigState()
    data object Retry : ConfigState()
    // request is the URL that was answered, asked again while this state stands
    class Default(val request: String, val answer: JSONObject) : ConfigState()
    data class Upgrade(val url: String) : ConfigState()
}
