/*
 * A screen that previews an image from the app's private storage and saves it to the shared
 * gallery as JPEG or PNG. onCreate decodes the file named by the "image" extra into the bitmap
 * field, which the Save task later reads off the main thread. Save shows the saving overlay,
 * writes through MediaStore from Android 10 or directly into external storage before that, then
 * hides the overlay and shows a toast. A banner ad is loaded into the layout's adView.
 */
package com.privaren.textonimage

import android.annotation.SuppressLint
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

class ExportImage : AppCompatActivity() {
    private lateinit var saving: LinearLayout
    private lateinit var preview: ImageView
    private lateinit var back: ImageView
    private lateinit var saveJpg: LinearLayout
    private lateinit var savePng: LinearLayout
    private lateinit var bitmap: Bitmap
    lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.export_image)

        supportActionBar!!.hide()

        saving = findViewById(R.id.saving)
        preview = findViewById(R.id.preview)
        back = findViewById(R.id.back)
        saveJpg = findViewById(R.id.save_jpg)
        savePng = findViewById(R.id.save_png)
        mAdView = findViewById(R.id.adView)

        val adView = AdView(this)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        val adRequest = AdRequest.Builder().build()
        // Loads the ad into the banner from the layout.
        mAdView.loadAd(adRequest)


        val image = intent.getStringExtra("image")
        try {
            // The extra is a file name in the app's private storage. On failure, the stack trace
            // is logged and the screen closes, as it has nothing to save.
            val fis: FileInputStream = this.openFileInput(image)
            bitmap = BitmapFactory.decodeStream(fis)
            preview.setImageBitmap(bitmap)
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
        saveJpg.setOnClickListener {
            // Each click starts a new Save; execute() runs doInBackground off the main thread. The
            // bitmap must already have been decoded.
            Save(this, "jpg").execute()
        }
        savePng.setOnClickListener {
            Save(this, "png").execute()
        }

        back.setOnClickListener {
            onBackPressed()
        }

    }
    private fun toaster(text: Any?) {
        // Any value is shown through toString(); for null that is the text "null".
        Toast.makeText(this, text.toString(), Toast.LENGTH_SHORT).show()
    }

    // Async Save
    @SuppressLint("StaticFieldLeak")
    inner class Save(private val mContext: Context, private val type: String) : AsyncTask<Bitmap?, Int?, Int?>() {
        override fun doInBackground(vararg params: Bitmap?): Int? {
            // The hour uses "HH", the 24-hour form, so the file name has 14 characters and
            // morning and evening saves differ.
            val timestamp: CharSequence = DateFormat.format("yyyyMMddHHmmss", Date())
            // Any type other than "jpg" is saved as PNG.
            val format = if (type == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = mContext.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp.toString())
                if (type == "jpg") {
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")

                } else if (type == "png") {
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Places the image under DCIM/TextOnImage/ in shared storage.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/TextOnImage/")
                }

                // insert creates the gallery entry and returns its URI. The !! throws if none is
                // returned.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                val outputStream = resolver.openOutputStream(uri!!)
                // Quality 100 keeps JPEG at full quality; PNG is lossless and ignores this value.
                bitmap.compress(format, 100, outputStream)
                outputStream!!.flush()
                outputStream.close()
            } else {
                // Before Android 10, images go into a TextOnImage folder at the root of external
                // storage. mkdir creates only this one level.
                val root = File(Environment.getExternalStorageDirectory().toString() + "/TextOnImage/")
                if (!root.exists()) {
                    root.mkdir() // this will create folder
                }
                // The file name is a 14-digit timestamp plus .jpg or .png. Two saves within the
                // same second get the same name, and the second overwrites the first.
                val file = File(root, "$timestamp.$type")

                val outputStream = FileOutputStream(file)
                bitmap.compress(format, 100, outputStream)

                outputStream.flush()
                outputStream.close()

                // Registers the written file with the gallery, without copying it.
                MediaScannerConnection.scanFile(mContext, arrayOf(file.absolutePath), null, null)
            }
            return 0
        }

        /**
         * Runs on the main thread before the background work and shows the saving overlay.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            saving.visibility = View.VISIBLE
        }

        override fun onProgressUpdate(vararg values: Int?) {
        }

        /**
         * Runs on the main thread after saving. It ignores the result, which is always 0, hides
         * the overlay and confirms the save with a toast.
         */
        override fun onPostExecute(result: Int?) {
            saving.visibility = View.GONE
            toaster(getString(R.string.alert_image_saved))
        }
    }
}
