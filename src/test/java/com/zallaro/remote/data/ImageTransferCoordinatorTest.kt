/*
 * Tests ImageTransferCoordinator, which fetches image previews and originals through
 * ConnectionImageTransferRpc and caches them under a temporary folder. linkedImages sends a WebP
 * and a PNG as attachments in a new session, loads that session into the repository and turns the
 * stored image parts into transfer sources in stored order. The first test fetches the WebP's
 * preview, then its original, then has a second coordinator on the same folder find both in its
 * index. The second test sees the PNG's preview request fail and the original load in its place.
 */
package com.zallaro.remote.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.stubs.ComputerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageTransferCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val computer = ComputerStandIn().start()
    private val cloud = cloudFor(computer)
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val repository = SessionRepository.get(db)
    /**
     * Deleted with everything in it after each test.
     */
    private val cacheRoot = Files.createTempDirectory("images").toFile()

    // A 4x2 VP8X WebP header: the stand-in serves it as its own preview.
    private val webp = "RIFF".toByteArray() + le(22, 4) + "WEBPVP8X".toByteArray() + le(10, 4) + ByteArray(4) + le(3, 3) + le(1, 3)
    /**
     * The bytes read back from the cache are compared with this array.
     */
    private val png = byteArrayOf(0x89.toByte()) + "PNG\r\n".toByteArray() + ByteArray(34) { it.toByte() }

    @After
    fun stop() {
        db.close()
        cloud.stop()
        computer.close()
        cacheRoot.deleteRecursively()
    }

    /**
     * Writes [value] lowest byte first into [bytes] bytes and drops the higher bits: le(22, 4)
     * gives 22, 0, 0, 0 and le(258, 2) gives 2, 1.
     */
    private fun le(value: Int, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }

    /** Signs in, links the computer, sends both images and loads the session; returns the image sources. */
    private suspend fun linkedImages(manager: ConnectionManager): List<ImageTransferSource> {
        // Both attachments go with the session's first message under client id c1.
        val created = manager.createSessionAndSubmit(
            computer.endpointId, null, null, "images", "c1", null, null, null, null, null, null,
            listOf(OutgoingAttachment("a", "a.webp", "image/webp", webp), OutgoingAttachment("b", "b.png", "image/png", png)),
        )
        // The replay puts the message with its image parts into the repository.
        manager.loadSessionReplay(computer.computerId, "", computer.endpointId, created.session.id, HistoryApplyMode.REPLACE_LATEST_WINDOW, null)
        val cacheId = remoteSessionCacheId(computer.computerId, "", computer.endpointId, created.session.id)
        // Waits for the first non-empty list and keeps its image parts in stored order; fileId!!
        // throws if a part has no file id.
        return repository.messages(cacheId).first { it.isNotEmpty() }.flatMap { it.parts() }.filterIsInstance<MessagePart.Image>().map {
            ImageTransferSource(cacheId, it.source.fileId!!, it.source.version, it.source.mediaType, it.source.size)
        }
    }


    @Test
    fun aPreviewThenItsOriginalStayInTheCache() = runBlocking<Unit> {
        val manager = linkedManager(context, cloud, computer, repository)
        // The first source is the WebP.
        val (image, _) = linkedImages(manager)
        // A separate job lets the test stop this coordinator's work before opening a second one.
        val lanes = SupervisorJob()
        val coordinator = ImageTransferCoordinator(cacheRoot, ConnectionImageTransferRpc(manager), CoroutineScope(lanes + Dispatchers.IO))
        coordinator.requestVisiblePreview(image)
        val preview = withTimeout(10_000) { coordinator.state(image).first { it.preview != null } }.preview!!
        // The preview's size matches the 4x2 header served for it.
        assertEquals(4 to 2, preview.width to preview.height)

        coordinator.addInteractiveOriginalConsumer(image)
        // Asking for the original makes the coordinator fetch it; the preview is kept unchanged.
        val shown = withTimeout(10_000) { coordinator.state(image).first { it.original != null } }
        assertEquals(preview, shown.preview)
        // The cached original holds exactly the bytes that were sent.
        assertArrayEquals(webp, shown.original!!.file.readBytes())

        // Once the first has stopped, a new coordinator on the same folder finds both in its index.
        lanes.cancelAndJoin()
        // Built with no scope and read at once through .value, so both files must come from the
        // index on disk.
        val reopened = ImageTransferCoordinator(cacheRoot, ConnectionImageTransferRpc(manager)).state(image).value
        assertEquals(preview.file, reopened.preview?.file)
        assertEquals(shown.original!!.file, reopened.original?.file)
    }

    @Test
    fun anImageWithoutPreviewFallsBackToItsOriginal() = runBlocking<Unit> {
        val manager = linkedManager(context, cloud, computer, repository)
        // The second source is the PNG.
        val (_, image) = linkedImages(manager)
        val coordinator = ImageTransferCoordinator(cacheRoot, ConnectionImageTransferRpc(manager))
        coordinator.requestVisiblePreview(image)
        val state = withTimeout(10_000) { coordinator.state(image).first { it.original != null } }
        assertNull(state.preview)
        // The preview request fails with this code and the original is fetched instead.
        assertEquals(-32014, state.previewState.failure?.code)
        assertArrayEquals(png, state.original!!.file.readBytes())
        // After that failure the coordinator reports no preview support for this image.
        assertFalse(coordinator.supportsPreview(image))
        // The index file is written to the cache folder.
        assertNotNull(File(cacheRoot, "index.properties").takeIf { it.isFile })
    }
}
