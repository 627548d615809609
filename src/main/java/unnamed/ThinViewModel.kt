/*
 * Holds the root screen's configuration as a StateFlow that starts at Loading and is replaced by
 * each result of repository.load. Every loadConfig call runs one load; handleState then cancels
 * the previous follow-up job and, for Default results only, starts repository.retry.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ThinViewModel(private val repository: ConfigRepository) : ViewModel() {
    private val mutableState = MutableStateFlow<ConfigState>(ConfigState.Loading)
    val state = mutableState.asStateFlow()
    /**
     * Tracks only the follow-up retry job. Overlapping loadConfig calls are not cancelled, so the
     * last load to finish sets the state.
     */
    private var loadJob: Job? = null
    companion object {
        /**
         * Passed as changed flags by thinTrialGateBody; bit 8 selects instance comparison of the
         * view model.
         */
        const val CHANGED_FLAG = 8
    }
    /**
     * Runs in viewModelScope, which is cancelled when the view model is cleared. It sets Loading
     * before the fetch so the progress indicator shows during it.
     */
    fun loadConfig() {
        viewModelScope.launch {
            mutableState.value = ConfigState.Loading
            val w = repository.load(
                "YOUR_APP_ID",
                "https://api.builder.example",
                "https://builder.example/download?referrer=utm_source=builder.example&utm_medium=website&utm_campaign=thin_build"
            )
            mutableState.value = w
            handleState(w)
        }
    }
    fun handleState(w: ConfigState) {
        // Cancelling first keeps at most one retry coroutine running; a non-Default result only
        // cancels it.
        loadJob?.cancel()
        if (w is ConfigState.Default) {
            loadJob = viewModelScope.launch {
                repository.retry(w)
            }
        }
    }
}
