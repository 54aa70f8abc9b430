package com.privaren.textonimage

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** A content Uri, as the system picker hands out, whose stream is a PNG of the given size. */
fun imageUri(width: Int, height: Int): Uri {
    val png = ByteArrayOutputStream()
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png)
    val uri = Uri.parse("content://picker/image/${width}x$height")
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    shadowOf(resolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
    return uri
}

/** Runs what the main thread has queued, animation frames included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Opens the Editor as the start opens it. */
fun openEditor(uri: Uri): Editor {
    val intent = Intent(RuntimeEnvironment.getApplication(), Editor::class.java)
    val editor = Robolectric.buildActivity(Editor::class.java, intent.putExtra("imageSelectorUri", uri))
        .setup().get()
    idle()
    return editor
}
