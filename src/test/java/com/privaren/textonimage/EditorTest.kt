/*
 * Robolectric tests drive the Editor screen through its own views, from a 400×300 picture opened
 * as the start screen opens it. Small helpers add a text box, open the edit panel, fake touches
 * and drags, check the box handles and pick colours. Most tests add a box, act on it or on the
 * panel, and read the results back from the box's views, its layout params or the panel's input.
 * The other tests cover the font lists, replacing the background and the back button's order of
 * panel, then confirm dialog.
 */
package com.privaren.textonimage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.skydoves.colorpickerview.ColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyTypeface

/**
 * The box and background sizes asserted below are measured on this 1200dp square screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1200dp")
class EditorTest {
    /**
     * A fresh Editor and its views are found again before each test, so no state carries from one
     * test to the next.
     */
    private lateinit var editor: Editor
    private lateinit var frame: RelativeLayout
    private lateinit var panel: View
    private lateinit var input: EditText

    @Before
    fun open() {
        editor = openEditor(imageUri(400, 300))
        frame = editor.findViewById(R.id.frameContent)
        panel = editor.findViewById(R.id.w_add_text)
        input = editor.findViewById(R.id.edit_text_input)
    }

    private fun click(id: Int) = editor.findViewById<View>(id).performClick()

    private fun addText(): AddText {
        click(R.id.btn_add_text)
        idle()
        // The newest box is the frame's last child, which is why the add button is clicked and the
        // looper idled first.
        return frame.getChildAt(frame.childCount - 1) as AddText
    }

    private fun openPanel(box: AddText) = box.findViewById<View>(R.id.btn_edit_text).performClick()

    private fun touch(view: View, action: Int, x: Int, y: Int) {
        val time = SystemClock.uptimeMillis()
        // Down time and event time are the same and meta state is 0; the coordinates are used as
        // given.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x.toFloat(), y.toFloat(), 0))
    }

    private fun drag(view: View, dx: Int, dy: Int) {
        // Every drag starts at (100, 100), so only dx and dy count; the box moves by the finger's
        // delta, as the 50 and 60 asserted after a drag show.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100)
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy)
        // Idling lets layout run, so width and height reflect the new layout params.
        idle()
    }

    /**
     * single() throws unless all seven handles share one visibility, so this is true when all are
     * shown, false when all are hidden, and fails the test on a mix.
     */
    private fun handlesShown(box: AddText) = listOf(
        R.id.borders, R.id.rotate, R.id.scale, R.id.close, R.id.btn_edit_text, R.id.scale_start, R.id.scale_end
    ).map { box.findViewById<View>(it).visibility == View.VISIBLE }.distinct().single()

    /** Saves the picker's colour: red with none saved yet, else the one the picker saved last. */
    private fun pickColor(button: Int) {
        click(button)
        // Reads the dialog the colour button just opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<ColorPickerView>(com.skydoves.colorpickerview.R.id.colorPickerView)!!
            .setInitialColor(Color.RED)
        // The idle lets the picker deliver the colour before the positive button saves it.
        idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Robolectric's default typeface has no styles, so TextView fakes bold and italic on its paint. */
    private fun shownStyle(view: TextView) = (view.typeface?.style ?: 0) or
        (if (view.paint.isFakeBoldText) Typeface.BOLD else 0) or (if (view.paint.textSkewX != 0f) Typeface.ITALIC else 0)

    @Test
    fun addTextAndWriteIt() {
        val box = addText()
        // A new box starts with its handles shown.
        assertTrue(handlesShown(box))
        openPanel(box)
        assertEquals(View.VISIBLE, panel.visibility)
        input.setText("Hello")
        // A font is picked so the input has a typeface to hand on; assertSame checks that the box
        // gets the same Typeface object.
        editor.findViewById<LinearLayout>(R.id.fonts_english).getChildAt(0).performClick()
        val keyboard = editor.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(input, 0)
        click(R.id.btn_save_text)
        // Saving hides the soft keyboard, copies text and typeface into the box and closes the
        // panel.
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        val text = box.findViewById<TextView>(R.id.text_view)
        assertEquals("Hello", text.text.toString())
        assertSame(input.typeface, text.typeface)
        assertEquals(View.GONE, panel.visibility)
        // Clearing the input before reopening proves that the panel reloads its text from the box.
        input.setText("")
        openPanel(box)
        assertEquals("Hello", input.text.toString())
    }

    @Test
    fun boldItalicAndAlignStyleTheText() {
        val box = addText()
        openPanel(box)
        val styles = listOf(R.id.bold, R.id.italic, R.id.bold, R.id.italic).map {
            click(it)
            shownStyle(input)
        }
        assertEquals(listOf(Typeface.BOLD, Typeface.BOLD_ITALIC, Typeface.ITALIC, Typeface.NORMAL), styles)

        val align = editor.findViewById<ImageView>(R.id.align)
        val text = box.findViewById<TextView>(R.id.text_view)
        // Each click moves the alignment on one step: start, end, center. The box text follows the
        // input, and the button's icon follows the step.
        val steps = (1..3).map {
            click(R.id.align)
            idle()
            assertEquals(input.textAlignment, text.textAlignment)
            input.textAlignment to shadowOf(align.drawable).createdFromResId
        }
        assertEquals(listOf(
            View.TEXT_ALIGNMENT_TEXT_START to R.drawable.ic_a_start,
            View.TEXT_ALIGNMENT_TEXT_END to R.drawable.ic_a_end,
            View.TEXT_ALIGNMENT_CENTER to R.drawable.ic_a_center
        ), steps)
    }

    @Test
    fun colourTheTextAndTheBoxBackground() {
        val box = addText()
        openPanel(box)
        pickColor(R.id.btn_color)
        assertEquals(Color.RED, input.currentTextColor)
        assertEquals(Color.RED, box.findViewById<TextView>(R.id.text_view).currentTextColor)
        val card = box.findViewById<CardView>(R.id.card_View)
        // The card starts transparent; the text colour and the background colour come from
        // separate buttons.
        assertEquals(Color.TRANSPARENT, card.cardBackgroundColor.defaultColor)
        pickColor(R.id.btn_color_bk)
        assertEquals(Color.RED, card.cardBackgroundColor.defaultColor)
    }

    @Test
    fun fontListFollowsTheScriptAndSetsTheFont() {
        val arabic = editor.findViewById<LinearLayout>(R.id.fonts_arabic)
        val english = editor.findViewById<LinearLayout>(R.id.fonts_english)
        // Each script list holds two fonts, and typing decides which list is shown: Arabic text
        // shows the Arabic list, Latin text the English one.
        assertEquals(2, arabic.childCount)
        assertEquals(2, english.childCount)
        input.setText("مرحبا")
        assertEquals(View.VISIBLE, arabic.visibility)
        assertEquals(View.GONE, english.visibility)
        input.setText("Hello")
        assertEquals(View.GONE, arabic.visibility)
        assertEquals(View.VISIBLE, english.visibility)

        val font = english.getChildAt(1) as TextView
        font.performClick()
        fun family() = Shadow.extract<ShadowLegacyTypeface>(input.typeface).fontDescription.familyName
        // The font item's text names its asset file under fontsEN/, and adding bold keeps that
        // family.
        assertEquals("fontsEN/${font.text}.ttf", family())
        click(R.id.bold)
        assertEquals("fontsEN/${font.text}.ttf" to Typeface.BOLD, family() to shownStyle(input))
    }

    @Test
    fun handlesMoveTurnScaleStretchAndClose() {
        val box = addText()
        drag(box, 50, 60)
        assertEquals(50f, box.x)
        assertEquals(60f, box.y)

        val rotate = box.findViewById<View>(R.id.rotate)
        val location = IntArray(2)
        // Rotation touches are given in window coordinates: the frame's window offset plus the box
        // position plus its pivot.
        frame.getLocationInWindow(location)
        val turns = (1..2).map {
            val pivotX = location[0] + (box.x + box.pivotX).toInt()
            val pivotY = location[1] + (box.y + box.pivotY).toInt()
            // Going down 100 px right of the pivot and moving to 100 px below it is a quarter
            // turn, so two gestures give 90 and then 180, each added to the last.
            touch(rotate, MotionEvent.ACTION_DOWN, pivotX + 100, pivotY)
            touch(rotate, MotionEvent.ACTION_MOVE, pivotX, pivotY + 100)
            box.rotation
        }
        assertEquals(listOf(90f, 180f), turns)
        // Rotation is reset so the stretch drags below work along the box's own axes.
        box.rotation = 0f

        drag(box.findViewById(R.id.scale), 30, 0)
        // These are the asserted sizes: a 30 px scale drag gives 360×310, then a 20 px drag on the
        // start handle and a −20 px drag on the end handle each add 40 to the width.
        assertEquals(360 to 310, box.width to box.height)
        drag(box.findViewById(R.id.scale_start), 20, 0)
        assertEquals(400 to 310, box.width to box.height)
        drag(box.findViewById(R.id.scale_end), -20, 0)
        assertEquals(440 to 310, box.width to box.height)

        box.findViewById<View>(R.id.close).performClick()
        // Close empties the box and takes it out of the frame.
        assertEquals(0, box.childCount)
        assertEquals(-1, frame.indexOfChild(box))
    }

    @Test
    fun scaleHandlesKeepTheirLimits() {
        val box = addText()
        val scale = box.findViewById<View>(R.id.scale)
        // This test reads layout params with no idle, because they change on each move before any
        // layout.
        touch(scale, MotionEvent.ACTION_DOWN, 100, 100)
        touch(scale, MotionEvent.ACTION_MOVE, 100 + 149, 100)
        // The limits as asserted: moving 149 px gives 598×548, and at 150 the width stays 598
        // while the height reaches 550. Moving back to −25 shrinks the width to 250, and −26 goes
        // no further.
        assertEquals(598 to 548, box.layoutParams.width to box.layoutParams.height)
        touch(scale, MotionEvent.ACTION_MOVE, 100 + 150, 100)
        assertEquals(598 to 550, box.layoutParams.width to box.layoutParams.height)
        touch(scale, MotionEvent.ACTION_MOVE, 100 - 25, 100)
        assertEquals(250 to 550, box.layoutParams.width to box.layoutParams.height)
        touch(scale, MotionEvent.ACTION_MOVE, 100 - 26, 100)
        assertEquals(250 to 550, box.layoutParams.width to box.layoutParams.height)

        val stretch = box.findViewById<View>(R.id.scale_start)
        // Idles so the handle is laid out after the scale moves.
        idle()
        touch(stretch, MotionEvent.ACTION_DOWN, 100, 100)
        // A 374 px stretch brings the width to 998, and a 375 px one leaves it there.
        touch(stretch, MotionEvent.ACTION_MOVE, 100 + 374, 100)
        assertEquals(998, box.layoutParams.width)
        touch(stretch, MotionEvent.ACTION_MOVE, 100 + 375, 100)
        assertEquals(998, box.layoutParams.width)
    }

    @Test
    fun tappingSelectsOneBoxAndTheFrameHidesAllHandles() {
        val first = addText()
        val second = addText()
        // A down and up on the first box selects it, and the second box hides its handles.
        touch(first, MotionEvent.ACTION_DOWN, 10, 10)
        touch(first, MotionEvent.ACTION_UP, 10, 10)
        assertTrue(handlesShown(first))
        assertFalse(handlesShown(second))
        openPanel(first)
        input.setText("First")
        click(R.id.btn_save_text)
        // The saved text goes only to the selected box.
        assertEquals("First", first.findViewById<TextView>(R.id.text_view).text.toString())
        assertEquals("", second.findViewById<TextView>(R.id.text_view).text.toString())

        // A click on the frame hides the handles of every box.
        frame.performClick()
        assertFalse(handlesShown(first))
        assertFalse(handlesShown(second))
    }

    @Test
    fun backgroundIsSizedByItsShape() {
        val background = editor.findViewById<ImageView>(R.id.backgroundImage)
        fun change(width: Int, height: Int): ViewGroup.LayoutParams {
            click(R.id.btn_change_bk)
            val picker = shadowOf(editor).nextStartedActivity
            assertEquals("image/*", picker.type)
            shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, Intent().setData(imageUri(width, height)))
            assertEquals(width, background.drawable.intrinsicWidth)
            return background.layoutParams
        }
        // As asserted: 100×300 keeps a WRAP_CONTENT width, 200×300 gives MATCH_PARENT by
        // WRAP_CONTENT, and 300×200 gives a MATCH_PARENT width.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, change(100, 300).width)
        val tall = change(200, 300)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.WRAP_CONTENT, tall.width to tall.height)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, change(300, 200).width)
    }

    @Test
    fun leavingClosesThePanelFirstThenAsks() {
        openPanel(addText())
        // The dialog count is kept so the test can show that the first back opens no dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        click(R.id.back)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        // With the panel closed, back asks to confirm; the negative button keeps the screen open.
        click(R.id.back)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(editor.isFinishing)

        // The system back asks the same question, and its positive button finishes the screen.
        editor.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(editor.isFinishing)
    }
}
