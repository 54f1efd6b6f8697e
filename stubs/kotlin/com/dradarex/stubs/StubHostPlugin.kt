/*
 * THE HOST'S PART of the run (Robolectric stands in for the device), registered through
 * META-INF/services: before each app start it puts the device stand-ins in place (AndroidKeyStore
 * and the video decoder) and wipes the stub backend's and the app's process state, as a fresh
 * install would have it.
 */
package com.dradarex.stubs

import com.dradarex.app.core.network.ApiClient
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class StubHostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        FakeAndroidKeyStore.install()
        FakeAndroidKeyStore.clear()
        FakeVideoDecoder.install()
        StubBackend.reset()
        // A new process builds its API client anew, for the new Application.
        ApiClient::class.java.getDeclaredField("apiService").apply { isAccessible = true }.set(ApiClient, null)
    }
}
