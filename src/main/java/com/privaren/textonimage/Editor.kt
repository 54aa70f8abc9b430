/*
 * Shows an image passed in the launching intent as a background, lets the user lay text boxes over
 * it, style them, and export the result as a PNG. onCreate binds the views, posts the background
 * load and the font lists, and wires every button. Each text box is an AddText view added to
 * frameContent; tapping one stores it in selectedAddText, and refreshId points mTextView, cardView
 * and the handle fields at its children. The style buttons change editTextInput, and btnSaveText
 * copies the text and typeface into the selected box. saveForExport hides all handles, draws
 * frameContent into a bitmap and passes it to Export, which writes a private file and opens
 * ExportImage.
 */
package com.privaren.textonimage

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

class Editor : AppCompatActivity() {
    /**
     * Current alignment of the input and the selected text; the align button cycles it center,
     * start, end, then back to center.
     */
    private var alg = "center"
    /**
     * Next view id for a new text box, used and then incremented, so the first box gets 1000 and
     * the second 1001.
     */
    private var count = 1000
    /**
     * Both flags hold 0 or 1; the bold and italic listeners read them together to pick NORMAL,
     * BOLD, ITALIC or BOLD_ITALIC.
     */
    private var enableItalic = 0
    private var enableBold = 0
    /**
     * Stays null until setFont runs.
     */
    private var selectedFont: Typeface? = null
    private lateinit var editor: DrawerLayout
    private lateinit var imgUri: Uri
    private var arabicFonts = ArrayList<String>()
    private var englishFonts = ArrayList<String>()
    private lateinit var bContainer: LinearLayout
    private lateinit var frameContent: RelativeLayout
    private lateinit var background: ImageView
    private lateinit var btnAddText: ImageView
    private lateinit var wAddText: LinearLayout
    private lateinit var editTextInput: EditText
    private lateinit var btnSaveText: TextView
    private lateinit var align: ImageView
    private lateinit var btnColor: ImageView
    private lateinit var btnBold: ImageView
    private lateinit var btnItalic: ImageView
    private lateinit var fontsArabic: LinearLayout
    private lateinit var fontsEnglish: LinearLayout
    private lateinit var back: ImageView
    private lateinit var next: ImageView
    private lateinit var working: LinearLayout
    private lateinit var btnChangeBackground: ImageView
    /**
     * The text box most recently created or tapped; refreshId reads its children, and the style
     * and color actions apply only to it.
     */
    private lateinit var selectedAddText: View
    private lateinit var mTextView: TextView
    private lateinit var borders: ImageView
    private lateinit var scale: ImageButton
    private lateinit var rotate: ImageButton
    private lateinit var btnEditText: ImageButton
    private lateinit var close: ImageButton
    private lateinit var textController: RelativeLayout
    private lateinit var btnScaleStart: ImageButton
    private lateinit var btnScaleEnd: ImageButton
    private lateinit var cardView: CardView
    private var addTextController: AddText? = null
    /**
     * Registered as a field so it exists before the activity starts. A null Uri means the picker
     * was cancelled, and the background is left as it was.
     */
    private val changeImage = registerForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) {
            working.visibility = View.VISIBLE
            setBackground(it, background)
        }
    }

    @SuppressLint("ClickableViewAccessibility", "NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editor)
        supportActionBar!!.hide()
        editor = findViewById(R.id.editor)
        bContainer = findViewById(R.id.b_container)
        frameContent = findViewById(R.id.frameContent)
        background = findViewById(R.id.backgroundImage)
        btnAddText = findViewById(R.id.btn_add_text)
        wAddText = findViewById(R.id.w_add_text)
        editTextInput = findViewById(R.id.edit_text_input)
        btnSaveText = findViewById(R.id.btn_save_text)
        align = findViewById(R.id.align)
        btnColor = findViewById(R.id.btn_color)
        btnBold = findViewById(R.id.bold)
        btnItalic = findViewById(R.id.italic)
        fontsArabic = findViewById(R.id.fonts_arabic)
        fontsEnglish = findViewById(R.id.fonts_english)
        back = findViewById(R.id.back)
        next = findViewById(R.id.next)
        working = findViewById(R.id.working)
        btnChangeBackground = findViewById(R.id.btn_change_bk)
        // The activity needs this extra; without it the !! throws and onCreate fails.
        imgUri = intent.getParcelableExtra("imageSelectorUri")!!
        // Posted so it runs after onCreate returns and the content view is attached.
        editor.post {
            working.visibility = View.VISIBLE
            setBackground(imgUri, background)
            addFontsArrays()
        }
        // Writes mTextView too, so a text box must already have been selected through refreshId
        // before this button is used.
        align.setOnClickListener {
            when (alg) {
                "center" -> {
                    editTextInput.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    mTextView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    // Setting the same text again fires the TextWatcher, so setFontsList runs
                    // again.
                    editTextInput.setText(editTextInput.text)
                    align.setImageResource(R.drawable.ic_a_start)
                    alg = "start"
                }
                "start" -> {
                    editTextInput.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    mTextView.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    editTextInput.setText(editTextInput.text)
                    align.setImageResource(R.drawable.ic_a_end)
                    alg = "end"
                }
                "end"    -> {
                    editTextInput.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    mTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    editTextInput.setText(editTextInput.text)
                    align.setImageResource(R.drawable.ic_a_center)
                    alg = "center"
                }
            }
        }
        // Example: with italic on and bold off, a tap applies BOLD_ITALIC and sets enableBold to
        // 1; a second tap applies ITALIC and sets it back to 0.
        btnBold.setOnClickListener {
            if (enableBold == 0) {
                if (enableItalic == 1) {
                    // The font picked with setFont, or the default family while none is picked,
                    // is kept in the new style.
                    editTextInput.setTypeface(selectedFont, Typeface.BOLD_ITALIC)
                } else {
                    editTextInput.setTypeface(selectedFont, Typeface.BOLD)
                }
                enableBold = 1
            } else {
                if (enableItalic == 1) {
                    editTextInput.setTypeface(selectedFont, Typeface.ITALIC)
                } else {
                    editTextInput.setTypeface(selectedFont, Typeface.NORMAL)
                }
                enableBold = 0
            }
        }
        // Mirrors the bold listener with the roles swapped. Only the input gets the new style; the
        // selected text gets it when btnSaveText copies the typeface.
        btnItalic.setOnClickListener {
            if (enableItalic == 0) {
                if (enableBold == 1) {
                    editTextInput.setTypeface(selectedFont, Typeface.BOLD_ITALIC)
                } else {
                    editTextInput.setTypeface(selectedFont, Typeface.ITALIC)
                }
                enableItalic = 1
            } else {
                if (enableBold == 1) {
                    editTextInput.setTypeface(selectedFont, Typeface.BOLD)
                } else {
                    editTextInput.setTypeface(selectedFont, Typeface.NORMAL)
                }
                enableItalic = 0
            }
        }
        // After every edit the font row switches to match the script of what was typed.
        editTextInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                setFontsList()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        btnChangeBackground.setOnClickListener { changeImage.launch("image/*") }
        back.setOnClickListener { confirmExit() }
        next.setOnClickListener { saveForExport() }
        // Copies text and typeface into the selected box. Color needs no copy, since
        // setLayoutColor already sets it on both views.
        btnSaveText.setOnClickListener {
            hideKeyboard(this)
            mTextView.setText(editTextInput.text)
            wAddText.visibility = View.GONE
            mTextView.setTypeface(editTextInput.typeface)
        }
        // Tapping an empty part of the frame clears the handles from every text box.
        frameContent.setOnClickListener { hideBorders() }
        btnColor.setOnClickListener { pickColor("text") }
        findViewById<TextView>(R.id.btn_color_bk).setOnClickListener { pickColor("textBk") }
        // addText always returns true, so the new box is clicked at once: it becomes the
        // selection, its children are bound and its handles appear.
        btnAddText.setOnClickListener { if (addText()) addTextController!!.performClick() }
    }

    /**
     * inJustDecodeBounds fills only outWidth and outHeight, so no pixels are allocated. The
     * halving uses integer division: 1000 wide by 3000 tall gives 1500 > 1000, so 1; 1200 by 2000
     * gives 1000 < 1200, so 2; 1000 by 2000 gives exactly 1000, so 0, the same as square or wide
     * images.
     */
    private fun getImageDimension(uri: Uri): Int {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        val imageHeight = options.outHeight
        val imageWidth = options.outWidth
        return if (imageHeight > imageWidth && imageHeight / 2 > imageWidth) {
            // more than twice as tall as wide
            1
        } else if (imageHeight > imageWidth && imageHeight / 2 < imageWidth) {
            // taller than wide, but less than twice
            2
        } else {
            // any other shape
            0
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addText(): Boolean {
        addTextController = AddText(this)
        frameContent.addView(addTextController)
        addTextController!!.id = count++
        selectedAddText = addTextController!!
        addTextController!!.setOnClickListener {
            // Rebinding selectedAddText and then refreshId points mTextView, cardView and the
            // handle fields at the tapped controller, so later edits, colors and alignment apply
            // only to it.
            selectedAddText = it
            // hideBorders clears every box first, so showBorders leaves handles on the tapped one
            // only.
            refreshId()
            hideBorders()
            showBorders()
        }
        return true
    }

    /**
     * Looks up the selected box's children by id. Each call also rebinds the edit button, which
     * opens the input panel filled with that box's current text.
     */
    private fun refreshId() {
        mTextView = selectedAddText.findViewById(R.id.text_view)
        borders = selectedAddText.findViewById(R.id.borders)
        scale = selectedAddText.findViewById(R.id.scale)
        btnEditText = selectedAddText.findViewById(R.id.btn_edit_text)
        close = selectedAddText.findViewById(R.id.close)
        rotate = selectedAddText.findViewById(R.id.rotate)
        textController = selectedAddText.findViewById(R.id.text_controller)
        btnScaleStart = selectedAddText.findViewById(R.id.scale_start)
        btnScaleEnd = selectedAddText.findViewById(R.id.scale_end)
        cardView = selectedAddText.findViewById(R.id.card_View)
        btnEditText.setOnClickListener {
            wAddText.visibility = View.VISIBLE
            editTextInput.setText(mTextView.text.toString())
            setFontsList()
        }
    }

    /**
     * Children that are not AddText are skipped.
     */
    private fun hideBorders() {
        val viewsCount = frameContent.childCount
        if (viewsCount > 0) {
            for (i in 0 until viewsCount) {
                val child = frameContent.getChildAt(i)
                if (child is AddText) {
                    child.hideAll()
                }
            }
        }
    }

    /**
     * Touches only the handles bound by the last refreshId call.
     */
    private fun showBorders() {
        borders.visibility = View.VISIBLE
        scale.visibility = View.VISIBLE
        close.visibility = View.VISIBLE
        rotate.visibility = View.VISIBLE
        btnEditText.visibility = View.VISIBLE
        btnScaleStart.visibility = View.VISIBLE
        btnScaleEnd.visibility = View.VISIBLE
    }

    /**
     * target routes the chosen color: "text" sets the text color, "textBk" sets the box
     * background. Cancel just dismisses the dialog.
     */
    private fun pickColor(target: String) {
        ColorPickerDialog.Builder(this)
            .setTitle("ColorPicker Dialog")
            .setPreferenceName("MyColorPickerDialog")
            .setPositiveButton(getString(R.string.text_save),
                ColorEnvelopeListener { envelope, fromUser -> setLayoutColor(envelope, target) })
            .setNegativeButton(getString(R.string.cancel)
            ) { dialogInterface, i -> dialogInterface.dismiss() }
            .attachAlphaSlideBar(true)
            .attachBrightnessSlideBar(true)
            .setBottomSpace(12) // set a bottom space between the last slidebar and buttons.
            .show()
    }

    /**
     * Any other target is ignored. Both branches act on views bound to the selected box.
     */
    private fun setLayoutColor(envelope: ColorEnvelope?, target: String) {
        if (target == "text") {
            editTextInput.setTextColor(envelope!!.color)
            mTextView.setTextColor(envelope.color)
        } else if (target == "textBk") {
            cardView.setCardBackgroundColor(envelope!!.color)
        }
    }

    /**
     * Exactly one of the two font rows is visible after each call.
     */
    private fun setFontsList() {
        if (textContainsArabic()) {
            fontsArabic.visibility = View.VISIBLE
            fontsEnglish.visibility = View.GONE
        } else {
            fontsArabic.visibility = View.GONE
            fontsEnglish.visibility = View.VISIBLE
        }
    }

    /**
     * Each asset is stored as a path relative to the assets root, such as "fontsEN/Name.ttf",
     * which is the form Typeface.createFromAsset takes.
     */
    private fun addFontsArrays() {
        val fontsAr = assets.list("fontsAR")
        val fontsEn = assets.list("fontsEN")
        for (font in fontsAr!!) {
            arabicFonts.add("fontsAR/$font")
            addFontsLayoutAR("fontsAR/$font")
        }
        for (font in fontsEn!!) {
            englishFonts.add("fontsEN/$font")
            addFontsLayoutEN("fontsEN/$font")
        }
    }

    private fun addFontsLayoutAR(font: String) {
        val fontsText = TextView(this)
        val strSeparator = "/"
        // Example: "fontsAR/Title.ttf" becomes "fontsAR/Title" and then "Title". The cut is at the
        // first dot, so "A.B.ttf" shows as "A".
        fontsText.text = font.substringBefore(".").substringAfter(strSeparator)
        fontsText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        fontsText.setPadding(25, 5, 25, 5)
        fontsText.textSize = 18f
        fontsText.setTextColor(Color.WHITE)
        // Each entry is drawn in its own font, so the list previews the fonts.
        fontsText.typeface = Typeface.createFromAsset(
            resources.assets,
            font
        )
        fontsText.setOnClickListener {
            setFont(font)
        }
        fontsArabic.addView(fontsText)
    }

    private fun addFontsLayoutEN(font: String) {
        val fontsText = TextView(this)
        val strSeparator = "/"
        // Same label rule as the Arabic row.
        fontsText.text = font.substringBefore(".").substringAfter(strSeparator)
        fontsText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        fontsText.setPadding(25, 5, 25, 5)
        fontsText.textSize = 18f
        fontsText.setTextColor(Color.WHITE)
        fontsText.typeface = Typeface.createFromAsset(
            resources.assets,
            font
        )
        fontsText.setOnClickListener {
            setFont(font)
        }
        fontsEnglish.addView(fontsText)
    }

    /**
     * Sets the font on the input only. selectedFont keeps it so that later bold and italic taps
     * apply their style on top of this font.
     */
    private fun setFont(font: String) {
        val typeface = Typeface.createFromAsset(
            resources.assets,
            font
        )
        editTextInput.typeface = typeface
        selectedFont = typeface
    }

    /**
     * Returns true at the first character in the ARABIC Unicode block. Characters from other
     * blocks are not counted, and empty text returns false, which shows the English row.
     */
    private fun textContainsArabic(): Boolean {
        val text = editTextInput.text.toString()
        for (c in text.toCharArray()) {
            val block = Character.UnicodeBlock.of(c)
            if (block === Character.UnicodeBlock.ARABIC) {
                return true
            }
        }
        return false
    }

    @SuppressLint("StaticFieldLeak")
    inner class Export(private val context: Context) : AsyncTask<Bitmap, Int, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            working.visibility = View.VISIBLE
        }

        /**
         * The file name is fixed, so each export replaces the last one in the app's private
         * storage. Errors are caught and printed, and "ok" is returned either way, so the overlay
         * is always hidden.
         */
        override fun doInBackground(vararg bitmaps: Bitmap?): String? {
            try {
                val bmp: Bitmap = bitmaps[0]!!
                val out = this@Editor.openFileOutput("bitmap.png", Context.MODE_PRIVATE)
                // PNG is lossless, so the quality argument has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.close()
                // The bitmap was created by saveForExport and is not used again, so its pixels are
                // released here.
                bmp.recycle()
                val intent = Intent(context, ExportImage::class.java)
                intent.putExtra("image", "bitmap.png")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "ok"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == "ok") {
                working.visibility = View.GONE
            }
        }
    }

    /**
     * Handles are hidden first so they do not appear in the exported image. The frame must already
     * be laid out, since createBitmap throws on a width or height of 0.
     */
    private fun saveForExport() {
        hideBorders()
        // RGB_565 has no alpha channel and uses 2 bytes per pixel; a 1080 by 1350 frame takes
        // 2,916,000 bytes.
        val bitmap =
            Bitmap.createBitmap(
                frameContent.width,
                frameContent.height, Bitmap.Config.RGB_565
            )
        val c = Canvas(bitmap)

        frameContent.draw(c)
        Export(this).execute(bitmap)
    }

    /**
     * Tall images (class 1) get a wrap-content width, moderately tall ones (class 2) fill the
     * width with a wrap-content height, and all others fill the width. The existing params object
     * is changed in place before the image is set.
     */
    private fun setBackground(uri: Uri, bk: ImageView) {
        if (getImageDimension(uri) == 1) {
            val params = bk.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else if (getImageDimension(uri) == 2) {
            val params = bk.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val params = bk.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        bk.setImageURI(uri)
        // The callers show the working overlay before calling this, and it is hidden once the
        // image is set.
        working.visibility = View.GONE
    }

    /**
     * Back is routed to confirmExit, so it closes the text panel before asking to leave.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * An open text panel is closed with no dialog. Otherwise the dialog cannot be dismissed by
     * tapping outside it; "yes" finishes the activity and "stay" only closes the dialog.
     */
    private fun confirmExit() {
        if (wAddText.visibility == View.VISIBLE) {
            wAddText.visibility = View.GONE
        } else {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_exit))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.yes)
                ) { dialogInterface, i -> finish() }
                .setNegativeButton(getString(R.string.stay), null).show()
        }
    }

    /**
     * Called before the text panel is hidden so the soft keyboard goes away too.
     */
    private fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Fills a rounded rectangle, then draws the bitmap with SRC_IN, so its pixels are kept only
     * where that shape was drawn and the corners stay transparent. ARGB_8888 keeps that
     * transparency. pixels is the corner radius in pixels.
     */
    private fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width, bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val color = 0xff424242.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Shows the value's toString for a short time; a null argument shows "null".
     */
    private fun toaster(text: Any?) {
        Toast.makeText(this, text.toString(), Toast.LENGTH_SHORT).show()
    }
}
