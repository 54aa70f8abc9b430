/*
 * Robolectric tests for the export screen, which shows a PNG read from app storage by the name in
 * its "image" extra and saves it to the gallery. One test starts from the Editor's next button and
 * checks the hand-off: handles hidden, bitmap.png written, ExportImage started with that name. The
 * others build ExportImage from a file written here. They cover both save formats, a file that is
 * missing, and the back button and banner.
 */
package com.privaren.textonimage

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportImageTest {
    @Before
    fun runTasksInline() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    private fun openExport(): ExportImage {
        val app = RuntimeEnvironment.getApplication()
        // Mode 0 is private app storage, which is where the screen looks up the name given in its
        // extra.
        app.openFileOutput("bitmap.png", 0).use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val intent = Intent(app, ExportImage::class.java).putExtra("image", "bitmap.png")
        return Robolectric.buildActivity(ExportImage::class.java, intent).setup().get()
    }

    @Test
    fun nextExportsTheFrameToTheExportScreen() {
        val editor = openEditor(imageUri(400, 300))
        editor.findViewById<View>(R.id.btn_add_text).performClick()
        val frame = editor.findViewById<RelativeLayout>(R.id.frameContent)
        // The test takes the frame's second child as the box just added.
        val box = frame.getChildAt(1)
        editor.findViewById<View>(R.id.next).performClick()
        idle()
        // Export hides the borders so they stay out of the picture, and takes down the working
        // indicator when done.
        assertEquals(View.GONE, box.findViewById<View>(R.id.borders).visibility)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.working).visibility)
        assertTrue(editor.getFileStreamPath("bitmap.png").exists())

        val started = shadowOf(editor).nextStartedActivity
        assertEquals(ExportImage::class.java.name, started.component!!.className)
        assertEquals("bitmap.png", started.getStringExtra("image"))
        val export = Robolectric.buildActivity(ExportImage::class.java, started).setup().get()
        val shown = (export.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap
        // The preview bitmap matches the frame's size.
        assertEquals(frame.width to frame.height, shown.width to shown.height)
    }

    @Test
    fun savesToTheGalleryAsJpgAndPng() {
        val export = openExport()
        val saving = export.findViewById<View>(R.id.saving)
        val resolver = export.contentResolver
        val saved = listOf(R.id.save_jpg, R.id.save_png).map { button ->
            export.findViewById<View>(button).performClick()
            // The saving indicator shows while the work is queued and is gone once idle() has run
            // it.
            assertEquals(View.VISIBLE, saving.visibility)
            idle()
            assertEquals(View.GONE, saving.visibility)
            assertEquals(export.getString(R.string.alert_image_saved), ShadowToast.getTextOfLatestToast())
            val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
            resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
                // The newest row is taken as the image just inserted.
                it.moveToLast()
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
                // The first two bytes are the file signature, checked against the row's mime type
                // below.
                val head = resolver.openInputStream(uri)!!.use { stream -> stream.readNBytes(2) }
                assertTrue(it.getString(2).startsWith("DCIM/TextOnImage"))
                // Display names begin with fourteen digits.
                assertTrue(it.getString(3).matches(Regex("\\d{14}.*")))
                it.getString(1) to head.toList()
            }
        }
        assertEquals(listOf(
            "image/jpeg" to listOf(0xFF.toByte(), 0xD8.toByte()),
            "image/png" to listOf(0x89.toByte(), 'P'.code.toByte())
        ), saved)
    }

    @Test
    fun aPictureThatCannotBeOpenedClosesTheScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExportImage::class.java).putExtra("image", "none.png")
        // With no file behind the name, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ExportImage::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun backLeavesAndTheBannerLoads() {
        val export = openExport()
        // The banner's loadAd writes an info log under tag AdView, which is how the load is seen
        // here.
        assertTrue(ShadowLog.getLogsForTag("AdView").any { it.msg == "loadAd" })
        export.findViewById<View>(R.id.back).performClick()
        assertTrue(export.isFinishing)
    }
}
