/*
 * Draws a thin progress ring in the largest square that fits the view, centred horizontally. When
 * showDot is set it adds a dot at the top and a thick round-capped arc for progress out of
 * maxProgress, running counter-clockwise from the top. The only constructor takes the showDot flag
 * instead of attributes, so the view is built in code. setProgress redraws at once, while
 * setProgressNotInUiThread posts the redraw.
 */
package com.miterio.idexpert.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressCircleView extends View{
    private int maxProgress = 100;
    private int progress = 32;
    private int insetDp = 13;

    float centerOffset = 0.0f;
    RectF arcBounds = new RectF();
    Paint paint = new Paint();

    boolean showDot;

    public ProgressCircleView(Context context, boolean showDot) {
        super(context);
        this.showDot = showDot;
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 13 dp at density 2.625 is
        // 34.125, which gives 34.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Keep the circle square and horizontally centred
        centerOffset = width/2;
        if(width != height) {
            int vmin = Math.min(width, height);
            width = vmin;
            height = vmin;
        }
        // Subtracting half the side leaves the square's left margin: a 300 by 200 view gives 150 -
        // 100 = 50, so the square spans x 50 to 250; a view taller than wide gets 0, with the
        // square at the top.
        centerOffset -= (height / 2);

        // The shared paint is set up again on every draw, because the showDot branch leaves it at
        // a 30-pixel width.
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(39, 120, 185));

        // 85% of the 13 dp inset: at density 2, 26 * 0.85 = 22.1, truncated to 22 pixels.
        int insetPx = (int) (dpToPx(insetDp)*0.85f);
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);

        arcBounds.left = insetPx + centerOffset;
        arcBounds.top = insetPx;
        arcBounds.right = width - insetPx + centerOffset;
        arcBounds.bottom = height - insetPx;
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        if(showDot) {
            Paint p = new Paint();
            p.setColor(Color.rgb(39, 120, 185));
            // Dot of radius 35 centred 35 pixels down, touching the top edge where the arc starts.
            canvas.drawCircle(width / 2 + centerOffset, 35, 35, p);

            paint.setStrokeWidth(30.0f);
            paint.setColor(Color.rgb(39, 120, 185));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            arcBounds.left = insetPx + centerOffset;
            arcBounds.top = insetPx;
            arcBounds.right = width - insetPx + centerOffset;
            arcBounds.bottom = height - insetPx;
            // Starts at 270 degrees, the top; a negative sweep runs counter-clockwise, so the
            // default 32 of 100 sweeps -115.2 degrees.
            canvas.drawArc(arcBounds, 270, (float) progress / maxProgress * -360, false, paint);
        }
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * postInvalidate queues the redraw on the UI thread, so this can be called from a worker
     * thread.
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
