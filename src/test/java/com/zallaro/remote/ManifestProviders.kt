package com.zallaro.remote

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric

/** Whether this test process (the test class's sandbox, whose static state the tests share) has its providers. */
private var created = false

/**
 * Does the host's part at process start, which Robolectric leaves until an authority is first used:
 * creates every provider that the merged manifest declares for this package (the libraries' init
 * providers among them), before the first activity starts. As on a device, a higher initOrder goes
 * first, the rest in the manifest's order, and once a process: the libraries keep what their
 * providers set up, and some refuse a second start.
 */
fun createManifestProviders() {
    if (created) return
    created = true
    val context = ApplicationProvider.getApplicationContext<Context>()
    val providers = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
    providers.sortedByDescending { it.initOrder }.forEach { provider ->
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>)
    }
}
