/*
 * Carries one-off UI events from anywhere in the app to the screen. post puts them on a shared
 * flow, ObserveEvents collects that flow while the screen is started, and sideEffectsBody shows
 * each message in the snackbar of the SideEffectsHolder provided to the composition.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

sealed interface SideEffect {
    data class ShowMessage(val text: String) : SideEffect
}

// App-wide events; globalSideEffects hands each to sideEffectsBody.
object SideEffectBus {
    /**
     * With no replay, events posted while nobody collects are not kept. The 16 extra slots let
     * post succeed while a collector is busy; once they are full, tryEmit fails and the event is
     * dropped.
     */
    private val mutableEvents = MutableSharedFlow<SideEffect>(extraBufferCapacity = 16)
    val events = mutableEvents.asSharedFlow()
    fun post(effect: SideEffect) {
        mutableEvents.tryEmit(effect)
    }
}

class SideEffectsHolder {
    val snackbarHostState = SnackbarHostState()
}

val LocalSideEffectsHolder = staticCompositionLocalOf<SideEffectsHolder> { error("No SideEffectsHolder provided") }
val LocalStringRes = staticCompositionLocalOf { "" }
val LocalSideEffectsFlag = staticCompositionLocalOf { false }

// Suspends while the message shows.
suspend fun sideEffectsBody(t: SideEffect, v: SideEffectsHolder) {
    when (t) {
        is SideEffect.ShowMessage -> v.snackbarHostState.showSnackbar(t.text)
    }
}

// Collects flow while the lifecycle is at least STARTED; bits 1 and 2 of i1 mean the keys were not
// passed.
fun <T> ObserveEvents(flow: Flow<T>, key1: Any?, key2: Any?, onEvent: suspend (T) -> Unit, vp: Composer, i: Int, i1: Int) =
    invokeComposable(vp, i) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        LaunchedEffect(flow, lifecycle, if (i1 and 2 != 0) null else key1, if (i1 and 4 != 0) null else key2) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // onEvent suspends for each event, so the next message waits until the current
                // snackbar is dismissed.
                flow.collect { onEvent(it) }
            }
        }
    }
