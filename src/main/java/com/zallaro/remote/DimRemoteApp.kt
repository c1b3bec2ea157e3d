/*
 * Application class that installs logging, forwards whole-process foreground and background
 * transitions to the shared RemoteLifecycleCoordinator, and builds Coil's ImageLoader. onCreate
 * installs AppLogger before anything logs, registers the process observer, then signals launch.
 */
package com.zallaro.remote

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.ui.components.chat.RcpImageData
import com.zallaro.remote.ui.components.chat.RcpImageFetcher
import com.zallaro.remote.ui.components.chat.RcpImageKeyer

class DimRemoteApp : Application(), ImageLoaderFactory {

    /**
     * Resolved on first use with the application as context, at the latest when onCreate calls
     * onLaunch.
     */
    private val lifecycleCoordinator: RemoteLifecycleCoordinator by lazy {
        RemoteLifecycleCoordinator.get(this)
    }

    /**
     * ProcessLifecycleOwner reports onStart and onStop for the app as a whole, not for each
     * activity.
     */
    private val processObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            lifecycleCoordinator.onForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            lifecycleCoordinator.onBackground()
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.install(this)
        AppLogger.info("app", "application created")
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        lifecycleCoordinator.onLaunch()
    }

    /**
     * The memory cache is capped at 15% of the memory Coil treats as available, at most two
     * bitmaps decode at once, and crossfade is off.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizePercent(0.15)
                .build()
        }
        .bitmapFactoryMaxParallelism(2)
        .crossfade(false)
        .components {
            // Keyer and fetcher for RcpImageData sources.
            add(RcpImageKeyer, RcpImageData::class.java)
            add(RcpImageFetcher.Factory(), RcpImageData::class.java)
        }
        .build()
}
