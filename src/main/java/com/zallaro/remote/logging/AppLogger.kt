/*
 * Sends each log call to logcat and, once install has created it, to one shared AppLogStore under
 * the app's files directory, with exports kept in the cache directory. Install also sets a default
 * uncaught-exception handler that records crashes in that store. Until install runs, events reach
 * logcat only.
 */
package com.zallaro.remote.logging

import android.content.Context
import android.util.Log
import java.io.File

/** Small process-wide logging facade. */
object AppLogger {
    private const val Tag = "DimRemote"

    @Volatile
    private var store: AppLogStore? = null

    @Volatile
    private var crashHandlerInstalled = false

    /** Installs local storage and the uncaught-exception handler exactly once. */
    fun install(context: Context) {
        // Lock-free fast path on the two volatile flags; the synchronized block checks each one
        // again, so concurrent first calls create a single store and a single handler.
        if (store != null && crashHandlerInstalled) {
            return
        }
        synchronized(this) {
            if (store == null) {
                val appContext = context.applicationContext
                store = AppLogStore(
                    logDir = File(appContext.filesDir, "logs"),
                    exportDir = File(appContext.cacheDir, "log-exports"),
                )
            }
            if (!crashHandlerInstalled) {
                installCrashHandler()
            }
            // Logged only by calls that got past the fast path.
            info("app", "logger installed", mapOf("crashCapture" to "jvm_uncaught"))
        }
    }

    fun debug(
        category: String,
        message: String,
        metadata: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        log(AppLogLevel.DEBUG, category, message, metadata, throwable)
    }

    fun info(
        category: String,
        message: String,
        metadata: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        log(AppLogLevel.INFO, category, message, metadata, throwable)
    }

    fun warn(
        category: String,
        message: String,
        metadata: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        log(AppLogLevel.WARN, category, message, metadata, throwable)
    }

    fun error(
        category: String,
        message: String,
        metadata: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        log(AppLogLevel.ERROR, category, message, metadata, throwable)
    }

    fun export(context: Context): File {
        install(context)
        // The store is never set back to null, so this check passes once install has returned.
        val appStore = requireNotNull(store) { "logger is not installed" }
        return appStore.export(appVersion = "0.1.15", buildNumber = "16")
    }

    fun clear(context: Context) {
        install(context)
        val appStore = requireNotNull(store) { "logger is not installed" }
        appStore.clear()
        // Written after clearing, so the fresh log starts with this entry.
        info(category = "settings", message = "logs cleared")
    }

    private fun log(
        level: AppLogLevel,
        category: String,
        message: String,
        metadata: Map<String, String>,
        throwable: Throwable?,
    ) {
        // Logcat gets only the redacted message and the exception's class name; metadata goes only
        // to the store, which does its own redaction.
        val systemMessage = "[$category] ${AppLogRedactor.redact(message)}" +
            throwable?.let { " throwable=${it::class.java.simpleName}" }.orEmpty()
        try {
            when (level) {
                AppLogLevel.DEBUG -> Log.d(Tag, systemMessage)
                AppLogLevel.INFO -> Log.i(Tag, systemMessage)
                AppLogLevel.WARN -> Log.w(Tag, systemMessage)
                AppLogLevel.ERROR -> Log.e(Tag, systemMessage)
            }
        } catch (e: RuntimeException) {
            // Logcat may be unavailable (e.g. in local unit tests).
        }
        // The store receives the message unredacted and redacts it when it builds the line.
        store?.append(level, category, message, metadata, throwable)
    }

    /** Chains to any previously installed default handler. */
    private fun installCrashHandler() {
        // Read once here, so the new handler forwards to whatever handler was the default when
        // install ran.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // runCatching keeps a failed write from stopping the hand-off to the previous
                // handler.
                store?.appendUncaughtException(thread, throwable)
            }
            previous?.uncaughtException(thread, throwable)
        }
        crashHandlerInstalled = true
    }
}
