/*
 * A text box overlay that the user can drag, rotate, resize and close. It inflates add_text into
 * itself and attaches a touch listener to the whole box for dragging, one to the rotate handle,
 * and one to each of the three scale handles. The pivot, base and margin fields are shared by all
 * handles. Each gesture writes them on ACTION_DOWN and reads them on ACTION_MOVE, so a move is
 * only correct after a down on the same handle. hideAll hides the border and handles, and any
 * touch on the box body shows them again.
 */
package com.privaren.textonimage

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * The box's parent must be a RelativeLayout, because the rotate handle casts its parent to one;
 * the close button only needs a ViewGroup.
 */
class AddText(context: Context) : RelativeLayout(context) {
    private val mInflater: LayoutInflater
    private val textView: TextView
    private val close: ImageButton
    /**
     * Looked up as nullable. If the layout has no view with this id, hideAll and showAll change
     * nothing, not even the other handles.
     */
    private val borders: ImageView?
    private val rotate: ImageButton
    private val scale: ImageButton
    private val btnEditText: ImageView
    private val btnScaleStart: ImageButton
    private val btnScaleEnd: ImageButton

    /**
     * Offset from the finger's raw screen position to the view's x and y, set on ACTION_DOWN so
     * the grabbed point stays under the finger while dragging.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * The box's rotation when a rotate gesture starts. Each move sets the rotation relative to
     * this value instead of adding up increments.
     */
    private var startDegree = 0f
    /**
     * Reused by every handle. Rotate stores the touch vector from the pivot here, with y pointing
     * up. The scale handles store the raw or negated touch point.
     */
    private var basex = 0
    private var basey = 0
    /**
     * The pivot in the parent's coordinates, fixed for the whole rotate gesture.
     */
    private var pivx = 0
    private var pivy = 0
    /**
     * The box's width and height on ACTION_DOWN. Every resize during the gesture adds to these,
     * not to the current size.
     */
    private var basew = 0
    private var baseh = 0
    private var margl = 0
    /**
     * Margins on ACTION_DOWN; each move shifts them by xDiff from these values.
     */
    private var margr = 0
    private var margt = 0
    private var freeze = false
    /**
     * Starts as 300 by 250 pixels. Each scale event reloads it from layoutParams and assigns it
     * back so the new size is laid out.
     */
    private var params: RelativeLayout.LayoutParams
    private var layBg: RelativeLayout? = null

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mInflater.inflate(R.layout.add_text, this, true)
        textView = findViewById(R.id.text_view)
        close = findViewById(R.id.close)
        borders = findViewById(R.id.borders)
        rotate = findViewById(R.id.rotate)
        scale = findViewById(R.id.scale)
        btnEditText = findViewById(R.id.btn_edit_text)
        btnScaleStart = findViewById(R.id.scale_start)
        btnScaleEnd = findViewById(R.id.scale_end)

        params = RelativeLayout.LayoutParams(300, 250)
        layoutParams = params

        close.setOnClickListener {
            // This clears this layout's children and detaches the layout from its parent.
            removeAllViews()
            (parent as ViewGroup).removeView(this)
        }

        basex = 0
        basey = 0
        pivx = 0
        pivy = 0

        // Dragging the whole view
        val thread = Thread {
            // run() executes the block on the calling thread, so this listener is set during
            // construction like the others. Touching the box outside its handles also shows the
            // border and handles again.
            this.setOnTouchListener { view, event ->
                showAll()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // For example, with view.x at 50 and the finger at raw x 120, dX is -70;
                        // when the finger moves to 150, the box moves to x 80.
                        dX = view.x - event.rawX
                        dY = view.y - event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A duration of 0 places the view at once instead of animating it.
                        view.animate()
                                .x(event.rawX + dX)
                                .y(event.rawY + dY)
                                .setDuration(0)
                                .start()
                    }
                }
                performClick()
                // Returning true consumes ACTION_DOWN, so the later ACTION_MOVE events are
                // delivered here.
                return@setOnTouchListener true
            }
        }
        thread.run()

        // ++ rotate ++
        rotate.setOnTouchListener { v, event ->
            val parentLayout = parent as RelativeLayout
            layBg = parentLayout
            val location = IntArray(2)
            // The parent's window position is subtracted from the raw touch point to get parent
            // coordinates.
            parentLayout.getLocationInWindow(location)
            // Touch point in the coordinates of the box's parent, which neither moves nor turns
            // with the box, matching those used for the pivot.
            val touchX = event.rawX.toInt() - location[0]
            val touchY = event.rawY.toInt() - location[1]
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    invalidate()
                    startDegree = rotation
                    // The pivot is the point View.rotation turns the box around, in the parent.
                    pivx = (x + pivotX).toInt()
                    pivy = (y + pivotY).toInt()
                    basex = touchX - pivx
                    // y is flipped so atan2 gives counterclockwise angles with y up.
                    basey = pivy - touchY
                }
                MotionEvent.ACTION_MOVE -> {
                    val currentY = pivy - touchY
                    val currentX = touchX - pivx
                    // Example: pivot (100,100), down at (200,100) gives base (100,0) and
                    // startAngle 0. Moving to (100,0) gives current (0,100) and currentAngle 90,
                    // so angleChange is -90. The rotation becomes startDegree - 90, and since
                    // View.rotation turns clockwise, the box turns counterclockwise after the
                    // finger.
                    val startAngle = Math.toDegrees(atan2(basey.toDouble(), basex.toDouble()))
                    val currentAngle = Math.toDegrees(atan2(currentY.toDouble(), currentX.toDouble()))
                    val angleChange = (startAngle - currentAngle).toInt()
                    // The change is truncated to whole degrees, and % 360 keeps the sign, so the
                    // result lies strictly between -360 and 360.
                    rotation = (startDegree + angleChange) % 360
                }
            }
            true
        }
        // -- rotate


        // ++ scale ++
        scale.setOnTouchListener label@{ v, event ->
            if (!freeze) {
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                val y = event.rawY.toInt()
                val x = event.rawX.toInt()
                params = layoutParams as RelativeLayout.LayoutParams
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        invalidate()
                        basex = x
                        basey = y
                        basew = width
                        baseh = height
                        margl = params.leftMargin
                        margr = params.rightMargin
                        margt = params.topMargin
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The drag direction in screen coordinates (y down, angles clockwise),
                        // moved into 0 to 360.
                        var theta = Math.toDegrees(atan2((y - basey).toDouble(), (x - basex).toDouble())).toFloat()
                        if (theta < 0) theta += 360f

                        // The drag length times the cosine of the drag angle less the box rotation
                        // gives the drag's component along the box's own x-axis. Example: rotation
                        // 0, drag 30 right and 40 down: length 50, theta about 53.13, cos 0.6, so
                        // xDiff is 30 and diff is 60.
                        val xDiff = (sqrt(((x - basex) * (x - basex) + (y - basey) * (y - basey)).toDouble()) * cos(Math.toRadians((theta - rotation).toDouble()))).toInt()
                        val diff = 2 * xDiff

                        // Width and height each change only while the new value is from 250 up to
                        // 599. Outside that range, the size set by the last accepted move stays.
                        // Both use the same diff, so this handle keeps the width-height difference
                        // it started with.
                        if (250 <= basew + diff && basew + diff < 600) {
                            params.width = basew + diff
                            // The right margin and, below, the top margin shift by xDiff from
                            // their values on ACTION_DOWN.
                            params.rightMargin = margr - xDiff
                        }
                        if (250 <= baseh + diff && baseh + diff < 600) {
                            params.height = baseh + diff
                            params.topMargin = margt - xDiff
                        }
                        layoutParams = params
                        performLongClick()
                    }
                }
                performClick()
                return@label true
            } else {
                // When freeze is true, the event is still consumed (freeze itself is returned),
                // but no resize happens.
                return@label freeze
            }
        }
        // -- scale --

        // ++ scale start ++
        btnScaleStart.setOnTouchListener label@{ v, event ->
            if (!freeze) {
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                val y = event.rawY.toInt()
                val x = event.rawX.toInt()
                params = layoutParams as RelativeLayout.LayoutParams
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        invalidate()
                        basex = x
                        basey = y
                        basew = width
                        baseh = height
                        margl = params.leftMargin
                        margr = params.rightMargin
                        margt = params.topMargin
                    }
                    MotionEvent.ACTION_MOVE -> {
                        var theta = Math.toDegrees(atan2((y - basey).toDouble(), (x - basex).toDouble())).toFloat()
                        if (theta < 0) theta += 360f

                        val xDiff = (sqrt(((x - basex) * (x - basex) + (y - basey) * (y - basey)).toDouble()) * cos(Math.toRadians((theta - rotation).toDouble()))).toInt()
                        val diff = 2 * xDiff

                        // This handle changes only the width, which may grow up to 999.
                        if (250 <= basew + diff && basew + diff < 1000) {
                            params.width = basew + diff
                            params.rightMargin = margr - xDiff
                        }
                        layoutParams = params
                        performLongClick()
                    }
                }
                performClick()
                return@label true
            } else {
                return@label freeze
            }
        }
        // -- scale start --

        // ++ scale end ++
        // Coordinates are mirrored so dragging towards the opposite side grows the view
        btnScaleEnd.setOnTouchListener label@{ v, event ->
            if (!freeze) {
                val loc = IntArray(2)
                v.getLocationOnScreen(loc)
                val y = event.rawY.toInt()
                val x = event.rawX.toInt()
                // For a drag 30 px to the left, mirroredX - basex is 30, so with rotation 0 xDiff
                // is 30 and the width grows by 60.
                val mirroredY = y * -1
                val mirroredX = x * -1
                params = layoutParams as RelativeLayout.LayoutParams
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        invalidate()
                        basex = mirroredX
                        basey = mirroredY
                        basew = width
                        baseh = height
                        margl = params.leftMargin
                        margr = params.rightMargin
                        margt = params.topMargin
                    }
                    MotionEvent.ACTION_MOVE -> {
                        var theta = Math.toDegrees(atan2((mirroredY - basey).toDouble(), (mirroredX - basex).toDouble())).toFloat()
                        if (theta < 0) theta += 360f

                        // Negating both deltas adds 180 to theta, which flips the cosine's sign.
                        // At any rotation, dragging against the box's x-axis therefore grows the
                        // width.
                        val xDiff = (sqrt(((mirroredX - basex) * (mirroredX - basex) + (mirroredY - basey) * (mirroredY - basey)).toDouble()) * cos(Math.toRadians((theta - rotation).toDouble()))).toInt()
                        val diff = 2 * xDiff

                        if (250 <= basew + diff && basew + diff < 1000) {
                            params.width = basew + diff
                            params.rightMargin = margr - xDiff
                        }
                        layoutParams = params
                        performLongClick()
                    }
                }
                performClick()
                return@label true
            } else {
                return@label freeze
            }
        }
        // -- scale end --
    }

    /**
     * Hides the border and every handle, leaving only the text.
     */
    fun hideAll() {
        if (borders != null) {
            borders.visibility = View.GONE
            scale.visibility = View.GONE
            close.visibility = View.GONE
            rotate.visibility = View.GONE
            btnEditText.visibility = View.GONE
            btnScaleStart.visibility = View.GONE
            btnScaleEnd.visibility = View.GONE
        }
    }

    /**
     * Reverses hideAll. The drag listener calls it on every touch, and it always returns true.
     */
    private fun showAll(): Boolean {
        if (borders != null) {
            borders.visibility = View.VISIBLE
            scale.visibility = View.VISIBLE
            close.visibility = View.VISIBLE
            rotate.visibility = View.VISIBLE
            btnEditText.visibility = View.VISIBLE
            btnScaleStart.visibility = View.VISIBLE
            btnScaleEnd.visibility = View.VISIBLE
        }
        return true
    }


}
