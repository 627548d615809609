/*
 * Starts Koin with the app process, registering one shared ConfigRepository and a factory that
 * builds ThinViewModel from it. The activity then shows thinRoot under the app's name.
 */
package unnamed

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

class ThinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Koin starts once per process, so tests call stopKoin before the next Application starts.
        startKoin {
            modules(module {
                single { ConfigRepository() }
                viewModel { ThinViewModel(get()) }
            })
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No view model is passed: thinRoot resolves it through Koin from this activity's store.
        setContent { thinRoot(getString(R.string.app_name), null, currentComposer, 0, 2) }
    }
}
