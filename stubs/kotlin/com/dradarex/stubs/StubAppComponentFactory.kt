/*
 * THE HOST'S PART of the run: the app component factory that only the run's manifest names (see
 * tools/build-res.sh). It creates the app's own Application as usual and, at PRE_ON_CREATE, stores
 * the stub backend's URL as the app's debug base URL, before DradarexApplication.onCreate starts
 * its health check.
 */
package com.dradarex.stubs

import android.app.AppComponentFactory
import android.app.Application
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import com.dradarex.app.core.storage.SecurePreferences

class StubAppComponentFactory : AppComponentFactory() {
    override fun instantiateApplication(cl: ClassLoader, className: String): Application {
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(StoreBackendUrl)
        return super.instantiateApplication(cl, className)
    }

    private object StoreBackendUrl : ApplicationLifecycleCallback {
        override fun onApplicationLifecycleChanged(app: Application, stage: ApplicationStage) {
            if (stage == ApplicationStage.PRE_ON_CREATE) SecurePreferences(app).saveDebugBaseUrl(StubBackend.baseUrl)
        }
    }
}
