/*
 * Loads chat images for Coil from a per-session disk cache file, downloading the bytes through
 * ConnectionManager only when the cached file fails the expected-size check.
 */
package com.zallaro.remote.ui.components.chat

import android.content.Context
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import com.zallaro.remote.data.ConnectionManager
import okio.Path.Companion.toOkioPath

internal class RcpImageFetcher(
    private val data: RcpImageData,
    private val context: Context,
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        val file = RcpFileCache.file(context, data.sessionId, data.fileId, data.version)
        val cached = RcpFileCache.hasExpectedSize(file, data.expectedSize)
        // The decoder always reads from the cache file, so on a miss the downloaded bytes are
        // written there first.
        if (!cached) {
            val bytes = ConnectionManager.get(context).fetchFileBytes(data.sessionId, data.fileId)
            RcpFileCache.writeAtomically(file, bytes, data.expectedSize)
        }
        // A blank mediaType is passed as null; DISK marks a cache hit and NETWORK a fresh
        // download.
        return SourceResult(
            source = ImageSource(file.toOkioPath()),
            mimeType = data.mediaType.takeIf(String::isNotBlank),
            dataSource = if (cached) DataSource.DISK else DataSource.NETWORK,
        )
    }

    class Factory : Fetcher.Factory<RcpImageData> {
        /**
         * Keeps the application context, not an Activity.
         */
        override fun create(data: RcpImageData, options: Options, imageLoader: ImageLoader): Fetcher =
            RcpImageFetcher(data, options.context.applicationContext)
    }
}
