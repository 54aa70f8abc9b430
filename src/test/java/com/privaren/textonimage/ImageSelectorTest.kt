package com.privaren.textonimage

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageSelectorTest {
    @Test
    fun pickedPhotoOpensInEditor() {
        val selector = Robolectric.setupActivity(ImageSelector::class.java)
        val picker = shadowOf(selector).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        val uri = imageUri(400, 300)
        // The Uri carries a 400×300 PNG, and these sizes are read back from the Editor's
        // background.
        shadowOf(selector).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))

        val started = shadowOf(selector).nextStartedActivity
        assertEquals(Editor::class.java.name, started.component!!.className)
        assertTrue(selector.isFinishing)
        val editor = Robolectric.buildActivity(Editor::class.java, started).setup().get()
        // Idle lets the Editor load the picture before its drawable is read.
        idle()
        val background = editor.findViewById<ImageView>(R.id.backgroundImage).drawable
        assertEquals(400, background.intrinsicWidth)
        assertEquals(300, background.intrinsicHeight)
    }

    @Test
    fun cancelledPickStartsNothing() {
        val selector = Robolectric.setupActivity(ImageSelector::class.java)
        val picker = shadowOf(selector).nextStartedActivity
        // A cancel hands back no data; nothing starts and the selector still finishes.
        shadowOf(selector).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(selector).nextStartedActivity)
        assertTrue(selector.isFinishing)
    }
}
