package au.com.aldafen.sharedliberaray

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import au.com.aldafen.estimatemaker.EstimateFragment
import au.com.aldafen.sharedliberaray.models.NewInvoices

/**
 * Swiping a list row to the left slides it aside and reveals the buttons instantiateUnderlayButton
 * gives that row, drawn under it; a tap on one calls its onClick with the row's adapter position and
 * closes the row. Rows that get no buttons (header rows) do not swipe.
 */
open class SwipeHelper(private val context: Context, private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val buttonWidth = 80 * context.resources.displayMetrics.density
    private var swiped: RecyclerView.ViewHolder? = null
    private var buttons: List<UnderlayButton> = emptyList()
    private var rows: ArrayList<NewInvoices>? = null
    private var estimates: EstimateFragment? = null

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val holder = swiped ?: return false
            val view = holder.itemView
            val position = holder.absoluteAdapterPosition
            // The revealed strip right of the slid row, split evenly between the buttons.
            val left = view.right + view.translationX
            val index = ((e.x - left) / ((view.right - left) / buttons.size)).toInt()
            val button = buttons.getOrNull(index)?.takeIf { e.x >= left && e.y >= view.top && e.y <= view.bottom }
            if (button != null && position != RecyclerView.NO_POSITION) button.onClick(position)
            recover()
            return true
        }
    })

    init {
        // Taps on the revealed strip hit no row, so they reach the RecyclerView itself.
        recyclerView.setOnTouchListener { _, event -> tapDetector.onTouchEvent(event); false }
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    /**
     * The estimates list's form: its document rows (list is the adaptor's list, refilled in place)
     * get Delete, Send and Print.
     */
    constructor(recyclerView: RecyclerView, list: ArrayList<NewInvoices>, view: View, fragment: EstimateFragment, context: Context) :
            this(context, recyclerView) {
        rows = list
        estimates = fragment
    }

    open fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>) {
        val fragment = estimates ?: return
        val list = rows ?: return
        if ((list.getOrNull(viewHolder.absoluteAdapterPosition)?.id ?: "") == "") return
        underlayButtons.add(UnderlayButton(context.getString(R.string.delete), 0, Color.parseColor("#FF3C30")) {
            fragment.adaptor.deleteItem(it) { fragment.update() }
        })
        underlayButtons.add(UnderlayButton(context.getString(R.string.ns_send), 0, Color.parseColor("#FF9502")) {
            fragment.shareAction(context, list[it])
        })
        underlayButtons.add(UnderlayButton(context.getString(R.string.ns_print), 0, Color.parseColor("#C7C7CB")) {
            fragment.printAction(context, list[it])
        })
    }

    private fun buttonsOf(viewHolder: RecyclerView.ViewHolder) = mutableListOf<UnderlayButton>().also {
        if (viewHolder.absoluteAdapterPosition != RecyclerView.NO_POSITION) instantiateUnderlayButton(viewHolder, it)
    }

    /** Closes the open row: rebinding it puts it back in place. */
    private fun recover() {
        val holder = swiped ?: return
        swiped = null
        buttons = emptyList()
        if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) {
            recyclerView.adapter?.notifyItemChanged(holder.absoluteAdapterPosition)
        }
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        if (buttonsOf(viewHolder).isEmpty()) 0 else super.getSwipeDirs(recyclerView, viewHolder)

    // Half the buttons' width is enough to open a row.
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) =
        0.5f * buttonsOf(viewHolder).size * buttonWidth / viewHolder.itemView.width

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (swiped !== viewHolder) recover()
        swiped = viewHolder
        buttons = buttonsOf(viewHolder)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder === swiped) swiped = null
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var x = dX
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val shown = if (viewHolder === swiped) buttons else buttonsOf(viewHolder)
            // The row slides no further than its buttons' width.
            x = maxOf(dX, -shown.size * buttonWidth)
            val view = viewHolder.itemView
            val width = -x / shown.size
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
            paint.textAlign = Paint.Align.CENTER
            shown.forEachIndexed { i, button ->
                val left = view.right + x + i * width
                paint.color = button.color
                c.drawRect(left, view.top.toFloat(), left + width, view.bottom.toFloat(), paint)
                paint.color = Color.WHITE
                c.drawText(button.text, left + width / 2, (view.top + view.bottom) / 2f - (paint.descent() + paint.ascent()) / 2, paint)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive)
    }

    /**
     * A button under a swiped row; imageResId is 0 for a text-only button (the only kind drawn).
     */
    inner class UnderlayButton(val text: String, val imageResId: Int, val color: Int, val onClick: (Int) -> Unit)
}
