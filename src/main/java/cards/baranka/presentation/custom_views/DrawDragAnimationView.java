/*
 * Draws a blue gradient header that shrinks as the user scrolls: a fixed 70dp band at the top, a
 * rectangle down to 85% of the remaining height, and a curved bulge below it. setScrolled stores
 * the scroll offset and invalidates. onDraw subtracts that offset from the cached height and,
 * while space remains, posts redrawTask so the view keeps redrawing on later frames.
 */
package cards.baranka.presentation.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DrawDragAnimationView extends View{

    Paint paint;

    Path path;

    private Context context;

    /**
     * Taken from the canvas clip on the first draw and reused afterwards, so later draws keep that
     * first size.
     */
    private Rect bounds;

    private int curScroll = 0;

    Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public DrawDragAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3f);
        path = new Path();


    }

    public float dpToPx(float dp) {
        // densityDpi/160 gives the scale factor: at 480 dpi, 70 dp becomes 70 * 3 = 210 px.
        return (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bounds == null) {
            bounds = new Rect();
            canvas.getClipBounds(bounds);
        }

        // The top band has a fixed height and ignores the scroll.
        int blueFilledHeight = (int)dpToPx(70);

        // Площадь рисования
        int availableHeight = bounds.height()-curScroll;

        // Градиент
        paint.setShader(new LinearGradient(
                0,
                0,
                bounds.width(),
                bounds.height(),
                Color.rgb(46,133,201),
                Color.rgb(0,164,212),
                Shader.TileMode.MIRROR
        ));



        // Синий прямоугольник вверху
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,bounds.width(), blueFilledHeight, paint);


        // Returning here skips post(redrawTask), so redrawing stops until something else
        // invalidates the view, as setScrolled does.
        if(availableHeight<0){
            return;
        }

        // Прямоугольник
        canvas.drawRect(
                0,
                blueFilledHeight,
                bounds.width(),
                availableHeight*0.85f,
                paint
        );


        // Выпуклость на переходе
        path.reset();

        // Starts 1 px above the rectangle's bottom edge so the curve overlaps it with no gap.
        path.moveTo(0,availableHeight*0.85f-1);

        // Example: height 1000 and scroll 200 give availableHeight 800. The rectangle ends at 680
        // and the control point sits at 920, so the curve's lowest point is about 799.5, right at
        // availableHeight.
        path.quadTo(
                bounds.centerX(),
                availableHeight*1.15f,
                bounds.width(),
                availableHeight*0.85f-1
        );

        canvas.drawPath(path, paint);


        // Posting invalidate after each draw schedules another frame, so drawing repeats while
        // availableHeight is non-negative.
        post(redrawTask);
    }

    public void setScrolled(int scrolled){
        this.curScroll = scrolled;
        invalidate();
    }
}
