/*
 * Builds the root Compose tree for a web-wrapper screen whose content depends on the configuration
 * state of a ThinViewModel. thinRoot resolves the view model, from Koin when none is passed, and
 * remembers one SideEffectsHolder. It also calls loadConfig on every ON_RESUME of the current
 * lifecycle owner. It then nests composition-local providers: thinRoot supplies the string value,
 * thinRootContent starts the global side-effect listener and sets the flag, and thinRootBody
 * supplies the holder before thinTrialGate renders. thinTrialGate shows a progress indicator, a
 * configured web view, or one of two asset HTML pages whose retry callbacks reload the
 * configuration.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope
import org.koin.viewmodel.defaultExtras
import org.koin.viewmodel.resolveViewModel
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Restart entry for globalSideEffects; OR-ing 1 into the saved flags sets the force bit, so the
 * body runs again instead of being skipped.
 */
fun globalSideEffectsDefault(rn: SideEffectsHolder, i: Int, vp: Composer, i1: Int) {
    globalSideEffects(rn, vp, updateChangedFlags(i or 1))
}

/**
 * Restart entry for thinRoot; the default mask i1 is passed on unchanged, and r already holds the
 * view model resolved on the earlier run.
 */
fun thinRootDefault(s: String, r: ThinViewModel?, i: Int, i1: Int, vp: Composer, i2: Int) {
    thinRoot(s, r, vp, updateChangedFlags(i or 1), i1)
}

/**
 * Restart entry for thinTrialGate, forcing re-execution through the low flag bit.
 */
fun thinTrialGateDefault(r: ThinViewModel, i: Int, vp: Composer, i1: Int) {
    thinTrialGate(r, vp, updateChangedFlags(i or 1))
}

/**
 * Second layer of the tree: starts the event listener, then provides LocalSideEffectsFlag as true
 * around thinRootBody. The body is skipped when bits 0-1 of i equal 2, meaning the parameters are
 * unchanged and no restart is forced.
 */
fun thinRootContent(rn: SideEffectsHolder, r1: ThinViewModel, vp: Composer, i: Int) {
    if (vp.shouldExecute((i and 3) != 2, i and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-332324860, i, -1, "com.atriidev.clientthinapp.ThinRoot.<anonymous> (ThinRoot.kt:53)")
        }
        globalSideEffects(rn, vp, 6)
        CompositionLocalProvider(
            LocalSideEffectsFlag.provides(true),
            rememberComposableLambda(1658143940, true, { given0: Composer, given1: Int ->
                thinRootBody(rn, r1, given0, given1)
            }, vp, 54),
            vp,
            8 or 0x30
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp.skipToGroupEnd()
    }
}

/**
 * Listens to SideEffectBus.events for as long as this group stays composed and hands each event to
 * sideEffectsBody together with the holder. The coroutine scope is remembered once per group.
 */
fun globalSideEffects(v: SideEffectsHolder, vp: Composer, i1: Int) {
    val vp1 = vp.startRestartGroup(-1704615441)
    var changed = i1
    // Bits 1-2 at zero mean the caller gave no change information for v, so it is compared here: 4
    // marks it changed and 2 marks it the same.
    if ((i1 and 6) == 0) {
        changed = (if (vp1.changed(v)) 4 else 2) or i1
    }
    if (vp1.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-1704615441, changed, -1, "com.atriidev.clientthinapp.GlobalSideEffects (ThinRoot.kt:97)")
        }
        var o: Any? = vp1.rememberedValue()
        if (o == Composer.Empty) {
            o = createCompositionCoroutineScope(EmptyCoroutineContext, vp1)
            vp1.updateRememberedValue(o)
        }
        val u = o as CoroutineScope
        val zi = SideEffectBus.events
        // The handler is rebuilt when the remembered scope instance differs or when v's slot reads
        // exactly 4 (changed); otherwise the same lambda instance is passed on.
        val z1 = vp1.changedInstance(u) or ((changed and 0xe) == 4)
        var o1 = vp1.rememberedValue()
        if (z1 || o1 == Composer.Empty) {
            // each event is handled in its own coroutine of the composition scope
            val block: suspend (SideEffect) -> Unit = { t ->
                u.launch { sideEffectsBody(t, v) }
            }
            o1 = block
            vp1.updateRememberedValue(o1)
        }
        ObserveEvents(zi, null, null, o1 as suspend (SideEffect) -> Unit, vp1, 0, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp1.skipToGroupEnd()
    }
    val pc = vp1.endRestartGroup()
    if (pc != null) {
        pc.updateScope({ given0, given1 ->
            globalSideEffectsDefault(v, i1, given0, given1)
        })
    }
}

/**
 * Root composable: s1 is provided as LocalStringRes to everything below. Bit 2 of i1 marks r1 as
 * omitted, in which case it is resolved by Koin from the current ViewModelStoreOwner's store.
 */
fun thinRoot(s1: String, r1: ThinViewModel?, vp: Composer, i: Int, i1: Int) {
    var r2 = r1
    var i2 = i
    val vp1 = vp.startRestartGroup(478513988)
    if ((i and 6) == 0) {
        i2 = (if (vp1.changed(s1)) 4 else 2) or i
    }
    if ((i and 0x30) == 0) {
        // Bits 0x30 hold r1's change state: 32 means changed, 16 means the same. A defaulted r1
        // always counts as the same, and bit 0x40 switches the comparison to instance identity.
        // For example, i=0 and i1=2 give 16.
        i2 = i2 or (if ((i1 and 2) == 0 && (if ((i and 0x40) == 0) vp1.changed(r1) else vp1.changedInstance(r1))) 32 else 16)
    }
    // (i2 and 0x13) equals 18 only when s1 reads unchanged (2), r1 reads unchanged (16) and the
    // force bit is clear; only then is the body skipped.
    if (vp1.shouldExecute((i2 and 0x13) != 18, i2 and 1)) {
        vp1.startDefaults()
        // On a forced restart with valid defaults, the resolution step is skipped, and a defaulted
        // r keeps the instance captured by the restart lambda. Its change bits are cleared.
        if ((i and 1) != 0 && !vp1.defaultsInvalid) {
            vp1.skipToGroupEnd()
            if ((i1 and 2) != 0) {
                i2 = i2 and 0x70.inv()
            }
        }
        else {
            if ((i1 and 2) != 0) {
                // default view model resolved through Koin
                val om = invokeComposable(vp1, 0) { LocalViewModelStoreOwner.current }
                // error throws IllegalStateException, so composing without a store owner fails
                // before any content is built.
                if (om == null) {
                    error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                }
                val px = defaultExtras(om)
                val jc = currentKoinScope(vp1, 0)
                r2 = resolveViewModel(ThinViewModel::class, om.viewModelStore, null, px, null, jc, null)
                i2 = i2 and 0x70.inv()
            }
        }
        vp1.endDefaults()
        if (isTraceInProgress()) {
            traceEventStart(478513988, i2, -1, "com.atriidev.clientthinapp.ThinRoot (ThinRoot.kt:39)")
        }
        var o: Any? = vp1.rememberedValue()
        if (o == Composer.Empty) {
            o = SideEffectsHolder()
            vp1.updateRememberedValue(o)
        }
        val rn = o as SideEffectsHolder
        val ik = vp1.consume(LocalLifecycleOwner)
        // The binding lambda is rebuilt when the lifecycle owner or the view model differs. With
        // bits 0x70 cleared, 0 xor 0x30 = 48 > 32 forces changedInstance(r2). A value of 32 counts
        // as changed directly. A value of 16 gives 16 xor 48 = 32, which is not > 32, so it counts
        // as unchanged.
        val z = ((i2 and 0x70 xor 0x30) > 32 && vp1.changedInstance(r2) || (i2 and 0x30) == 32) or vp1.changedInstance(ik)
        var o1 = vp1.rememberedValue()
        if (z || o1 == Composer.Empty) {
            // If r2 is null at this point, the !! throws NullPointerException when the effect
            // runs.
            val r3 = r2
            o1 = { given0: DisposableEffectScope ->
                bindLifecycle(ik, r3!!, given0)
            }
            vp1.updateRememberedValue(o1)
        }
        // Keyed only on the lifecycle owner: a new owner disposes the old observer through
        // bindLifecycle's result before registering on the new one.
        DisposableEffect(ik, o1 as DisposableEffectScope.() -> DisposableEffectResult, vp1, 0)
        val r3 = r2
        CompositionLocalProvider(
            LocalStringRes.provides(s1),
            rememberComposableLambda(-332324860, true, { given0: Composer, given1: Int ->
                thinRootContent(rn, r3!!, given0, given1)
            }, vp1, 54),
            vp1,
            8 or 0x30
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp1.skipToGroupEnd()
    }
    val pc = vp1.endRestartGroup()
    if (pc != null) {
        // The restart lambda captures the resolved r2, so later restarts reuse the same view model
        // rather than resolving again.
        val r3 = r2
        pc.updateScope({ given0, given1 ->
            thinRootDefault(s1, r3, i, i1, given0, given1)
        })
    }
}

/**
 * Adds an observer that forwards every lifecycle event to onLifecycleEvent, and returns a result
 * whose dispose removes it again. A LifecycleRegistry replays events up to the current state to a
 * new observer, so an already resumed owner triggers an ON_RESUME load at once.
 */
fun bindLifecycle(owner: LifecycleOwner, r1: ThinViewModel, b1: DisposableEffectScope): DisposableEffectResult {
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(r1, source, event)
    }
    owner.lifecycle.addObserver(observer)
    return object : DisposableEffectResult {
        override fun dispose() {
            owner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Only ON_RESUME reacts: each resume reloads the configuration, which first puts the state back to
 * Loading.
 */
fun onLifecycleEvent(r: ThinViewModel, source: LifecycleOwner, event: Lifecycle.Event) {
    if (event == Lifecycle.Event.ON_RESUME) {
        r.loadConfig()
    }
}

/**
 * Third layer: makes the remembered holder available as LocalSideEffectsHolder to the gate and
 * everything it renders.
 */
fun thinRootBody(rn: SideEffectsHolder, r1: ThinViewModel, vp: Composer, i: Int) {
    if (vp.shouldExecute((i and 3) != 2, i and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1658143940, i, -1, "com.atriidev.clientthinapp.ThinRoot.<anonymous>.<anonymous> (ThinRoot.kt:55)")
        }
        CompositionLocalProvider(
            LocalSideEffectsHolder.provides(rn),
            rememberComposableLambda(-1650591356, true, { given0: Composer, given1: Int ->
                thinTrialGateBody(r1, given0, given1)
            }, vp, 54),
            vp,
            8 or 0x30
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp.skipToGroupEnd()
    }
}

fun thinTrialGateBody(r: ThinViewModel, vp: Composer, i: Int) {
    if (vp.shouldExecute((i and 3) != 2, i and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-1650591356, i, -1, "com.atriidev.clientthinapp.ThinRoot.<anonymous>.<anonymous>.<anonymous> (ThinRoot.kt:56)")
        }
        // CHANGED_FLAG is 8: bits 1-2 are zero, so thinTrialGate compares r itself, and bit 8
        // makes that comparison by instance identity.
        thinTrialGate(r, vp, ThinViewModel.CHANGED_FLAG)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp.skipToGroupEnd()
    }
}

/**
 * Chooses the screen from the collected ConfigState. Each branch opens its own replaceable group
 * key, so switching states replaces the subtree instead of reusing it.
 */
fun thinTrialGate(r1: ThinViewModel, vp: Composer, i: Int) {
    val vp1 = vp.startRestartGroup(1985574482)
    var i1: Int
    if ((i and 6) == 0) {
        i1 = (if (if ((i and 8) == 0) vp1.changed(r1) else vp1.changedInstance(r1)) 4 else 2) or i
    }
    else {
        i1 = i
    }
    if (vp1.shouldExecute((i1 and 3) != 2, i1 and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1985574482, i1, -1, "com.atriidev.clientthinapp.ThinTrialGate (ThinRoot.kt:65)")
        }
        // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
        // state changes made in the background appear when the screen returns.
        val st = collectAsStateWithLifecycle(r1.state, null, null, null, vp1, 0, 7)
        val context = vp1.consume(LocalContext)
        val w = readState(st)
        if (w == ConfigState.Loading) {
            // centred progress indicator while the configuration loads
            vp1.startReplaceableGroup(1171605268)
            // The Loading branch builds the layout node directly: a full-width box that centres
            // the indicator through the measure policy.
            val uu = Modifier.fillMaxWidth()
            val dt = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
            val hashCode = java.lang.Long.hashCode(currentCompositeKeyHash(vp1, 0))
            val hr = vp1.currentCompositionLocalMap
            val uu1 = vp1.materialize(uu)
            val ao = ComposeUiNode.Constructor
            // invalidApplier fails the composition when there is no UI applier to receive the
            // node.
            if (vp1.applier == null) {
                invalidApplier()
            }
            vp1.startReusableNode()
            // The first composition creates the node; later recompositions reuse the existing one
            // and only update its setters.
            if (vp1.inserting) {
                vp1.createNode(ao)
            }
            else {
                vp1.useNode()
            }
            val vp2 = Updater<ComposeUiNode>(vp1)
            vp2.set(dt, ComposeUiNode.SetMeasurePolicy)
            vp2.set(hr, ComposeUiNode.SetResolvedCompositionLocals)
            vp2.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
            vp2.init(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            vp2.set(uu1, ComposeUiNode.SetModifier)
            CircularProgressIndicator(null, 0L, 0.0f, 0L, 0, 0.0f, vp1, 0, 63)
            vp1.endNode()
            vp1.endReplaceableGroup()
        }
        else {
            if (w is ConfigState.Default) {
                vp1.startReplaceableGroup(1171611615)
                // The configuration comes from the embedded JSON literal, parsed each time this
                // branch composes.
                WebViewContent(
                    null,
                    WebConfig.parse("{\"settings\":{\"cache\":true,\"zoom\":true,\"desktopMode\":false,\"pull2Refresh\":true,\"animateKeyboard\":true},\"downloadsConfig\":{\"enabled\":true,\"allowedUrls\":[],\"disallowedUrls\":[]},\"permissions\":{\"permissions\":[\"VIDEO\",\"AUDIO\",\"LOCATION\",\"FULL_SCREEN\"],\"allowedDomains\":[],\"disallowedDomains\":[]},\"progressIndicator\":{\"enabled\":true,\"indefinite\":true,\"type\":\"LOADING\",\"position\":\"CENTER\"},\"noInternetScreen\":{\"type\":\"DEFAULT\",\"customHtml\":\"\"},\"internalUrls\":[{\"value\":\"https://site.example\",\"operator\":\"STARTS_WITH\"}],\"externalUrls\":[],\"disallowedUrls\":[],\"customCss\":{\"code\":\"\",\"rule\":\"ON_PAGE_START\",\"allowedUrls\":[],\"disallowedUrls\":[]},\"customJs\":{\"code\":\"\",\"rule\":\"ON_PAGE_FINISH\",\"allowedUrls\":[],\"disallowedUrls\":[]},\"url\":\"https://site.example/app/\"}"),
                    null,
                    vp1,
                    0,
                    5
                )
                vp1.endReplaceableGroup()
            }
            else {
                if (w is ConfigState.Upgrade) {
                    vp1.startReplaceableGroup(1171616454)
                    val s1 = run {
                        // Reads the asset as UTF-8 text on each composition of this branch. A
                        // missing asset makes open throw IOException, and finally closes the
                        // reader even if readText fails.
                        val stream = context.assets.open("upgrade.html")
                        val reader = InputStreamReader(stream, Charsets.UTF_8)
                        val reader1 = BufferedReader(reader, DEFAULT_BUFFER_SIZE)
                        try {
                            reader1.readText()
                        }
                        finally {
                            reader1.close()
                        }
                    }
                    val s2 = w.url
                    // The retry lambda is rebuilt when r1's slot reads 4, or when bit 8 is set and
                    // the instance differs. From thinTrialGateBody, i=8 gives i1=10 when
                    // unchanged: 10 and 14 is 10, not 4, so the lambda is kept.
                    val i3 = if ((i1 and 14) != 4 && ((i1 and 8) == 0 || !vp1.changedInstance(r1))) 0 else 1
                    var one: Any? = vp1.rememberedValue()
                    if (i3 != 0 || one == Composer.Empty) {
                        one = { onUpgradeRetry(r1) }
                        vp1.updateRememberedValue(one)
                    }
                    // The upgrade page gets the URL carried by the Upgrade state; its retry
                    // reloads the configuration.
                    WebViewWithRetry(s1, s2, one as () -> Unit, vp1, 0)
                    vp1.endReplaceableGroup()
                }
                else {
                    if (w == ConfigState.Retry) {
                        vp1.startReplaceableGroup(1171624521)
                        val s1 = run {
                            val stream = context.assets.open("retry.html")
                            val reader = InputStreamReader(stream, Charsets.UTF_8)
                            val reader1 = BufferedReader(reader, DEFAULT_BUFFER_SIZE)
                            try {
                                reader1.readText()
                            }
                            finally {
                                reader1.close()
                            }
                        }
                        val i3 = if ((i1 and 14) != 4 && ((i1 and 8) == 0 || !vp1.changedInstance(r1))) 0 else 1
                        var one: Any? = vp1.rememberedValue()
                        if (i3 != 0 || one == Composer.Empty) {
                            one = { onDownloadRetry(r1) }
                            vp1.updateRememberedValue(one)
                        }
                        // The Retry page uses a fixed download link; flags 48 set both bits of the
                        // second parameter's slot.
                        WebViewWithRetry(
                            s1,
                            "https://builder.example/download?referrer=" + "utm_source=builder.example&utm_medium=website&utm_campaign=thin_build",
                            one as () -> Unit,
                            vp1,
                            48
                        )
                        vp1.endReplaceableGroup()
                    }
                    else {
                        // Any other ConfigState closes an empty group and throws
                        // NoWhenBranchMatchedException.
                        vp1.startReplaceableGroup(1171603974)
                        vp1.endReplaceableGroup()
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    else {
        vp1.skipToGroupEnd()
    }
    val pc = vp1.endRestartGroup()
    if (pc != null) {
        // Restarts use the original flags i; the helper adds the force bit.
        pc.updateScope({ given0, given1 ->
            thinTrialGateDefault(r1, i, given0, given1)
        })
    }
}

fun readState(st: State<ConfigState>): ConfigState {
    return st.value
}

/**
 * Both retry callbacks reload the configuration, which shows the Loading state again until the
 * repository answers.
 */
fun onUpgradeRetry(r: ThinViewModel) {
    r.loadConfig()
}

fun onDownloadRetry(r: ThinViewModel) {
    r.loadConfig()
}
