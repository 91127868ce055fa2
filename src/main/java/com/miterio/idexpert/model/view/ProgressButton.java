/*
 * Draws a circular progress dial behind a button label: a white disc with a soft shadow, a thin
 * full ring, a small dot at the top and a thick arc whose sweep is progress divided by max. The
 * button's own drawing comes next, with the progress number on top. All geometry comes from the
 * view's width, so the dial is laid out as if the button were square. setProgress and setMax only
 * store values; the dial changes at the next redraw.
 */
package com.miterio.idexpert.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ProgressButton extends AppCompatButton {
    private int progress = 0;
    private int max = 30;
    private int color = Color.rgb(39, 120, 185);
    private final int backgroundColor = Color.rgb(255, 255, 255);
    private final int shadowColor = Color.rgb(204, 204, 204);


    private RectF arcBounds = new RectF();

    public ProgressButton(Context context) {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted back to front: the dial first, the button label from super.onDraw
        // over it, and the number last.
        updateBounds();
        drawShadowCircle(canvas);
        drawTrackArc(canvas);
        drawCenterCircle(canvas);
        drawProgressArc(canvas);
        super.onDraw(canvas);
        drawProgressText(canvas);
    }

    /**
     * Fixed 40-pixel inset; bottom is taken from the width so the oval stays a circle, sitting at
     * the top of a taller button.
     */
    private void updateBounds(){
        arcBounds.left = 40;
        arcBounds.top = 40;
        arcBounds.right = this.getWidth() - 40;
        arcBounds.bottom = this.getWidth() - 40;
    }

    private void drawCenterCircle(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        // A dot of radius 35 centred 35 pixels down touches the top edge, where the progress arc
        // begins.
        float cx = this.getWidth() / 2;
        canvas.drawCircle(cx, 35, 35, p);
    }

    private void drawProgressText(Canvas canvas) {
        float progressTextSize = (float) (this.getTextSize()* 0.3);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(progressTextSize);

        // Shifting half the text size left of centre roughly centres a short number; the baseline
        // sits at four fifths of the width.
        int x = (int) (getWidth() / 2 - progressTextSize / 2);
        int y = this.getWidth()*4/5;

        String progressString = String.valueOf(progress);
        canvas.drawText(progressString, x, y , p);
    }

    private void drawProgressArc(Canvas canvas) {
        Paint p = createStrokePaint(30);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Starts at 270 degrees, the top; a negative sweep runs counter-clockwise, so 15 of 30
        // gives -180, the left half. The cast keeps integer division from yielding 0 below max.
        canvas.drawArc(arcBounds, 270, (float) progress /max *-360,false, p);
    }

    private void drawTrackArc(Canvas canvas) {
        Paint p = createStrokePaint(5);
        canvas.drawArc(arcBounds, 0, 360, false, p);
    }

    private void drawShadowCircle(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(backgroundColor);
        // Blur radius 16 with the shadow 1 pixel down, giving a soft edge around the disc.
        p.setShadowLayer(16, 0, 1, shadowColor);
        // Radius is 83% of half the width: a 200-pixel-wide button gets 83.
        int radius = (int) (getWidth() /2 * 0.83);
        float centerOffset = getWidth() / 2;

        canvas.drawCircle(centerOffset, centerOffset, radius, p);
    }

    private Paint createStrokePaint(int strokeWidth){
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }
}
