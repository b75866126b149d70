/*
 * Round-trips a file through the app's share provider under Robolectric. Bytes are written to
 * share/ under the cache directory, and FileProvider maps the file to a content URI. The
 * ContentResolver must then report the same name and size and stream back the same bytes.
 */
package unnamed

import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShareFileProviderTest {
    @Test
    fun fileUnderTheShareRootIsServedByItsContentUri() {
        val app = RuntimeEnvironment.getApplication()
        val bytes = "statement 2024".toByteArray()
        val file = File(app.cacheDir, "share/statement 1.pdf")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)

        val uri = FileProvider.getUriForFile(app, "ru.zaldatia.privatebusiness.share", file)
        // The space in the name must come out as %20, and the URI path holds no share/ part, so
        // the configured root named shared must resolve to that share directory.
        assertEquals("content://ru.zaldatia.privatebusiness.share/shared/statement%201.pdf", uri.toString())

        app.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("statement 1.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(bytes.size.toLong(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
}
