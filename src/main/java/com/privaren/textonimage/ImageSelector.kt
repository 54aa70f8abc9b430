package com.privaren.textonimage

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's start: asks for a photo with the system picker and opens it in the Editor, which reads
 * it from the extra "imageSelectorUri". A cancelled pick leaves the app.
 */
class ImageSelector : AppCompatActivity() {
    private val selectImage = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) {
            startActivity(Intent(this, Editor::class.java).putExtra("imageSelectorUri", it))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) selectImage.launch("image/*")
    }
}
