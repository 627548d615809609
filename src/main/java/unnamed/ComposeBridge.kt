/*
 * Adapts library composables to calls that pass the composer, a change-flags int and, for
 * parameters with defaults, a default mask. Each adapter runs the library call through
 * invokeComposable with the caller's composer, so the call becomes part of the caller's
 * composition. Where a mask is taken, a set bit picks the library default and a clear bit uses the
 * passed value, which must then be non-null.
 */
package unnamed

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.scope.Scope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// The lowered forms (explicit composer, change and default masks) of the library calls that the
// lowered code makes, each forwarding to the library's own composable.

// Runs content with the caller's composer; only the force bit of the caller's flags applies to it.
@Suppress("UNCHECKED_CAST")
fun <T> invokeComposable(vp: Composer, i: Int, content: @Composable () -> T): T =
    (content as (Composer, Int) -> T)(vp, i and 1)

/**
 * The flags i are ignored; only the caller's composer, key, tracked flag and block reach the
 * runtime's composableLambda.
 */
fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, vp: Composer, i: Int): ComposableLambda =
    composableLambda(vp, key, tracked, block)

/**
 * content runs with the composer that is current inside the provider and flags 0, so it sees value
 * and the caller's flags do not force it to recompose.
 */
fun CompositionLocalProvider(value: ProvidedValue<*>, content: ComposableLambda, vp: Composer, i: Int) =
    invokeComposable(vp, i) { androidx.compose.runtime.CompositionLocalProvider(value) { content(currentComposer, 0) } }

fun DisposableEffect(key1: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult, vp: Composer, i: Int) =
    invokeComposable(vp, i) { androidx.compose.runtime.DisposableEffect(key1, effect) }

fun <T> collectAsStateWithLifecycle(
    flow: StateFlow<T>, owner: LifecycleOwner?, minActiveState: Lifecycle.State?, context: CoroutineContext?,
    vp: Composer, i: Int, i1: Int
): State<T> = invokeComposable(vp, i) {
    // Mask bits: 1 picks the screen's LocalLifecycleOwner, 2 picks STARTED and 4 picks an empty
    // context. For example, i1 = 6 collects with the given owner, while at least STARTED, in the
    // empty context. A clear bit with a null argument throws NullPointerException.
    flow.collectAsStateWithLifecycle(
        if (i1 and 1 != 0) LocalLifecycleOwner.current else owner!!,
        if (i1 and 2 != 0) Lifecycle.State.STARTED else minActiveState!!,
        if (i1 and 4 != 0) EmptyCoroutineContext else context!!
    )
}

fun currentKoinScope(vp: Composer, i: Int): Scope = invokeComposable(vp, i) { org.koin.compose.currentKoinScope() }

/**
 * The hash is read straight from the composer without opening a group, so i plays no part.
 */
fun currentCompositeKeyHash(vp: Composer, i: Int): Long = vp.compositeKeyHashCode

@OptIn(ExperimentalMaterial3Api::class)
fun CircularProgressIndicator(
    modifier: Modifier?, color: Long, strokeWidth: Float, trackColor: Long, strokeCap: Int, gapSize: Float,
    vp: Composer, i: Int, i1: Int
) = invokeComposable(vp, i) {
    // The same mask scheme covers six bits. i1 = 63 draws the library's indeterminate spinner with
    // all of its defaults, and i1 = 62 keeps only the passed modifier. Colours arrive as the Long
    // form of Color's packed value, and widths arrive as plain dp numbers.
    androidx.compose.material3.CircularProgressIndicator(
        if (i1 and 1 != 0) Modifier else modifier!!,
        if (i1 and 2 != 0) ProgressIndicatorDefaults.circularColor else Color(color.toULong()),
        if (i1 and 4 != 0) ProgressIndicatorDefaults.CircularStrokeWidth else strokeWidth.dp,
        if (i1 and 8 != 0) ProgressIndicatorDefaults.circularIndeterminateTrackColor else Color(trackColor.toULong()),
        if (i1 and 16 != 0) ProgressIndicatorDefaults.CircularIndeterminateStrokeCap else StrokeCap(strokeCap),
        if (i1 and 32 != 0) ProgressIndicatorDefaults.CircularIndicatorTrackGapSize else gapSize.dp
    )
}
