package cards.baranka.presentation.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.LinearLayout

import cards.baranka.R

class TrianglesView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val paint: Paint
    private val toDown: Boolean
    private var clipPath: Path

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.cassa_background)
        paint.style = Paint.Style.FILL_AND_STROKE

        // The toDown attribute defaults to true.
        toDown = context.obtainStyledAttributes(attrs, R.styleable.TrianglesView).getBoolean(R.styleable.TrianglesView_toDown, true)
        clipPath = Path()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // sqrt(h*h) equals h, so each step along the zigzag is as wide as the view is tall.
        val delta = Math.sqrt((h * h).toDouble()).toFloat()
        val width = w.toFloat()
        val height = h.toFloat()
        clipPath = Path()
        clipPath.fillType = Path.FillType.EVEN_ODD
        var drawDelta = !toDown
        // Example with w = 50 and h = 20: the points are (0,0), (20,20), (40,0), (60,20), then
        // back to (0,20), so the fill covers the area below the zigzag.
        if (toDown) {
            clipPath.moveTo(0f, 0f)
            var x = 0f
            while (x < width) {
                x += delta
                clipPath.lineTo(x, if (drawDelta) 0f else height)
                drawDelta = !drawDelta
            }
            // If the last point landed on the top edge, one more step reaches the bottom, so the
            // closing line runs along it.
            if (!drawDelta)
                clipPath.lineTo(x + delta, if (drawDelta) 0f else height)
            clipPath.lineTo(0f, height)

            clipPath.close()

        } else {
            clipPath.moveTo(0f, 0f)
            var x = 0f
            while (x < width) {
                x += delta
                clipPath.lineTo(x, if (drawDelta) height else 0f)
                drawDelta = !drawDelta
            }
            clipPath.lineTo(0f, 0f)

            clipPath.close()

        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPath(clipPath, paint)
    }

}
