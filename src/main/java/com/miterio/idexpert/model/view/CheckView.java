/*
 * Draws an animated check mark or cross inside a ring, all stroked with one round-capped paint.
 * onLayout turns the padded bounds into anchor points and the check's leg lengths. animateCheckIn
 * or animateCancel then starts a mark animator, the ring animator and a delayed scale pulse; their
 * update listeners rebuild checkPath, cancelPath or circlePath from the animated fraction and
 * invalidate. onDraw strokes all three paths, but only while running is set, which the animate
 * calls set and hideCheck clears. Points are filled only by onLayout, so an animation started
 * before layout draws from zeroed coordinates.
 */
package com.miterio.idexpert.model.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miterio.idexpert.R;

public class CheckView extends View {
    /**
     * Stroke width in pixels, used both for the paint and to inset the ring; the checkStrokeWidth
     * attribute can replace it.
     */
    private float strokeWidth = 8;
    private int color = 0xFF1AAB00;

    private Path checkPath, cancelPath, circlePath;

    private RectF bounds, circleBounds;

    /**
     * One PathMeasure shared by all path builders, rebound with setPath before each use.
     */
    private PathMeasure pathMeasure;

    private PointF checkStart, checkCorner, checkEnd;
    private PointF cancelStart, cancelCorner, cancelSecondStart, cancelSecondEnd;

    private PointF circleStart;

    /**
     * Shared x,y output of getPosTan, reused by every path builder.
     */
    private float[] position;

    private ValueAnimator checkAnimator, cancelAnimator, circleAnimator, scaleAnimator;

    private Interpolator interpolator;

    private Paint paint;

    /**
     * Lengths of the check's two legs, set in onLayout; their ratio also decides when the cross
     * animation switches steps.
     */
    private float firstSegmentLength, secondSegmentLength;

    /**
     * Gates onDraw: nothing is drawn until an animate call sets it.
     */
    private boolean running = false;

    public CheckView(Context context) {
        super(context);
        initView(context, null);
    }

    public CheckView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Must run before createPaint below, so the paint takes the attribute values rather than
        // the field defaults.
        readAttributes(context, attrs);

        checkPath = new Path();
        cancelPath = new Path();
        circlePath = new Path();

        bounds = new RectF();
        circleBounds = new RectF();

        pathMeasure = new PathMeasure();

        position = new float[2];

        checkStart = new PointF();
        checkCorner = new PointF();
        checkEnd = new PointF();

        cancelStart = new PointF();
        cancelSecondStart = new PointF();
        cancelCorner = new PointF();
        cancelSecondEnd = new PointF();

        circleStart = new PointF();

        checkAnimator = ValueAnimator.ofFloat(0f, 1f);

        cancelAnimator = ValueAnimator.ofFloat(0f, 1f);
        circleAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs 1 to 0.8 and back to 1, a shrink-and-return pulse.
        scaleAnimator = ValueAnimator.ofFloat(1f, 0.8f, 1f);

        interpolator = createInterpolator();

        paint = createPaint(color, strokeWidth);
    }

    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        // With no attributes the field defaults stay as they are.
        if (attrs == null) return;

        // Attributes are resolved against the theme with no default style; the finally block
        // recycles the array even if a lookup throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckView, 0, 0);

        try {
            // The defaults match the field initial values, so an unset attribute changes nothing.
            strokeWidth = typedArray.getDimension(R.styleable.CheckView_checkStrokeWidth, 8);
            color = typedArray.getColor(R.styleable.CheckView_checkColor, 0xFF1AAB00);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Changes only the paint, not the color field, and does not invalidate, so the new color shows
     * at the next redraw.
     */
    public void setCheckColor(int color) {
        paint.setColor(color);
    }

    public void animateCheckIn() {
        running = true;

        // Listeners are removed before being added, so repeated calls do not stack several
        // listeners on one animator.
        checkAnimator.removeAllUpdateListeners();
        checkAnimator.setDuration(300).setInterpolator(interpolator);
        checkAnimator.addUpdateListener(checkListener);

        circleAnimator.removeAllUpdateListeners();
        circleAnimator.setDuration(300).setInterpolator(interpolator);
        circleAnimator.addUpdateListener(circleListener);

        scaleAnimator.removeAllUpdateListeners();
        // A 280 ms delay against the 300 ms stroke starts the pulse as the stroke finishes, ending
        // at about 530 ms.
        scaleAnimator.setDuration(250).setStartDelay(280);
        scaleAnimator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        scaleAnimator.addUpdateListener(scaleListener);

        // Started back to back with the same duration and interpolator, so mark and ring grow
        // together.
        checkAnimator.start();
        circleAnimator.start();
        scaleAnimator.start();
    }

    /**
     * Same schedule as animateCheckIn but drives cancelPath; checkPath is not touched, so a check
     * drawn earlier stays unless hideCheck ran first.
     */
    public void animateCancel() {
        running = true;

        cancelAnimator.removeAllUpdateListeners();
        cancelAnimator.setDuration(300).setInterpolator(interpolator);
        cancelAnimator.addUpdateListener(cancelListener);

        circleAnimator.removeAllUpdateListeners();
        circleAnimator.setDuration(300).setInterpolator(interpolator);
        circleAnimator.addUpdateListener(circleListener);

        scaleAnimator.removeAllUpdateListeners();
        scaleAnimator.setDuration(250).setStartDelay(280);
        scaleAnimator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        scaleAnimator.addUpdateListener(scaleListener);

        cancelAnimator.start();
        circleAnimator.start();
        scaleAnimator.start();
    }

    public void hideCheck() {
        // Stops drawing and clears both marks, so the next animation draws only its own.
        running = false;
        checkPath.reset();
        cancelPath.reset();

        invalidate();
    }

    private Paint createPaint(int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        return paint;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = Math.abs(x1 - x2);
        float dy = Math.abs(y1 - y2);

        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * On API 21 and later, a cubic Bézier whose control points keep the fraction low for most of
     * the run and then rise steeply; older devices use AccelerateInterpolator, which also starts
     * slowly.
     */
    private Interpolator createInterpolator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(0.755f, 0.050f, 0.855f, 0.060f);
        } else {
            return new AccelerateInterpolator();
        }
    }

    /**
     * Full start, corner, end path; setCheckPathPercentage also measures the first leg on it.
     */
    private void resetCheckPath() {
        checkPath.reset();

        checkPath.moveTo(checkStart.x, checkStart.y);
        checkPath.lineTo(checkCorner.x, checkCorner.y);
        checkPath.lineTo(checkEnd.x, checkEnd.y);
    }

    private void resetCancelPath() {
        cancelPath.reset();

        cancelPath.moveTo(cancelStart.x, cancelStart.y);
        cancelPath.lineTo(cancelCorner.x, cancelCorner.y);
    }

    private void setCheckPathPercentage(float percentage) {
        resetCheckPath();

        // Share of the total length on the first leg: with 100 by 100 bounds the legs are about
        // 23.8 and 48.4 pixels, a share of about 0.33. Before layout both lengths are 0, the share
        // is NaN, every comparison below fails and the path stays as reset.
        float firstSegmentProportion = (firstSegmentLength / (firstSegmentLength + secondSegmentLength));

        // Past the share the first leg is drawn whole and the second partly; at fraction 0.5 the
        // end point lies 72.2 * (0.5 - 0.33) ≈ 12.3 pixels past the corner.
        if (percentage > firstSegmentProportion) {
            checkPath.reset();
            checkPath.moveTo(checkCorner.x, checkCorner.y);
            checkPath.lineTo(checkEnd.x, checkEnd.y);

            // Distance already covered past the corner, measured on the second segment
            pathMeasure.setPath(checkPath, false);
            pathMeasure.getPosTan((firstSegmentLength + secondSegmentLength) * (percentage - firstSegmentProportion), position, null);

            checkPath.reset();

            checkPath.moveTo(checkStart.x, checkStart.y);
            checkPath.lineTo(checkCorner.x, checkCorner.y);
            checkPath.lineTo(position[0], position[1]);
        } else if (percentage < firstSegmentProportion) {
            // Rescales the fraction to the first leg alone: 0.2 / 0.33 ≈ 0.61, so the end point
            // lies about 14.5 pixels from checkStart.
            float firstSegmentPercentage = percentage / firstSegmentProportion;

            // checkPath still holds the full path here, and a distance no greater than
            // firstSegmentLength lands on its first leg.
            pathMeasure.setPath(checkPath, false);
            pathMeasure.getPosTan(firstSegmentLength * firstSegmentPercentage, position, null);

            checkPath.reset();
            checkPath.moveTo(checkStart.x, checkStart.y);
            checkPath.lineTo(position[0], position[1]);
        } else if (percentage == firstSegmentProportion) {
            checkPath.lineTo(checkCorner.x, checkCorner.y);
        }
    }

    /**
     * Uses the check's leg share as its switch point, so the cross appears in two steps with no
     * partial stroke: up to the share only the first diagonal from resetCancelPath is present, in
     * full; past it both diagonals are drawn whole.
     */
    private void setCancelPathPercentage(float percentage) {
        resetCancelPath();

        float firstSegmentProportion = (firstSegmentLength / (firstSegmentLength + secondSegmentLength));

        if (percentage > firstSegmentProportion) {
            float firstSegmentPercentage = percentage / firstSegmentProportion;
            pathMeasure.setPath(cancelPath, false);
            pathMeasure.getPosTan(firstSegmentLength * firstSegmentPercentage, position, null);

            // Both strokes of the cross
            cancelPath.reset();
            cancelPath.moveTo(cancelStart.x, cancelStart.y);
            cancelPath.lineTo(cancelCorner.x, cancelCorner.y);

            cancelPath.moveTo(cancelSecondStart.x, cancelSecondStart.y);
            cancelPath.lineTo(cancelSecondEnd.x, cancelSecondEnd.y);
        }
    }

    /**
     * The sweep grows from 0 to 359 degrees, starting at 0 degrees where circleStart lies and
     * running clockwise on screen; at fraction 0.5 it covers 179.5 degrees, the lower half.
     */
    private void setCirclePathPercentage(float percentage) {
        circlePath.reset();
        circlePath.moveTo(circleStart.x, circleStart.y);
        circlePath.addArc(circleBounds, 0, 360);

        pathMeasure.setPath(circlePath, false);
        pathMeasure.getPosTan(pathMeasure.getLength() * percentage, position, null);

        circlePath.reset();
        circlePath.moveTo(circleStart.x, circleStart.y);
        // The arc starts exactly at circleStart, so arcTo adds no connecting line from the moveTo
        // point.
        circlePath.arcTo(circleBounds, 0, 359 * percentage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!running) {
            return;
        }

        // All three paths share one paint; a path not yet animated is empty and draws nothing.
        canvas.drawPath(checkPath, paint);
        canvas.drawPath(cancelPath, paint);
        canvas.drawPath(circlePath, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is recomputed only when position or size changed; otherwise the fields keep
        // their last values.
        if (changed) {
            // Inner rectangle is the measured size minus padding; every point below is a fraction
            // of it.
            bounds.left = getPaddingLeft();
            bounds.top = getPaddingTop();
            bounds.right = getMeasuredWidth() - getPaddingRight();
            bounds.bottom = getMeasuredHeight() - getPaddingBottom();

            // For 100 by 100 with no padding: start (25, 50), corner (42.6, 66), end (75, 30); y
            // grows downward, so the end is the high tip.
            checkStart.x = bounds.left + (bounds.width() / 4f);
            checkStart.y = bounds.top + (bounds.height() / 2f);
            checkCorner.x = bounds.left + (bounds.width() * 0.426f);
            checkCorner.y = bounds.top + (bounds.height() * 0.66f);
            checkEnd.x = bounds.left + (bounds.width() * 0.75f);
            checkEnd.y = bounds.top + (bounds.height() * 0.30f);

            // The cross spans the middle third: for 90 by 90, diagonals (30, 30) to (60, 60) and
            // (60, 30) to (30, 60).
            cancelStart.x = bounds.left + (bounds.width() / 3f);
            cancelStart.y = bounds.top + (bounds.height() / 3f);
            cancelCorner.x = bounds.left + ((bounds.width() * 2) / 3f);
            cancelCorner.y = bounds.top + ((bounds.height() * 2) / 3f);
            cancelSecondStart.x = bounds.left + ((bounds.width() * 2) / 3f);
            cancelSecondStart.y = bounds.top + (bounds.height() / 3f);
            cancelSecondEnd.x = bounds.left + (bounds.width() / 3f);
            cancelSecondEnd.y = bounds.top + ((bounds.height() * 2) / 3f);

            firstSegmentLength = distance(checkStart.x, checkStart.y, checkCorner.x, checkCorner.y);
            secondSegmentLength = distance(checkCorner.x, checkCorner.y, checkEnd.x, checkEnd.y);

            // Inset by half the stroke so the ring's outer edge stays inside the padded bounds
            // instead of being clipped.
            circleBounds.left = bounds.left + strokeWidth / 2;
            circleBounds.top = bounds.top + strokeWidth / 2;
            circleBounds.right = bounds.right - strokeWidth / 2;
            circleBounds.bottom = bounds.bottom - strokeWidth / 2;

            // Right middle of the ring, which is where 0-degree arcs begin.
            circleStart.x = circleBounds.right;
            circleStart.y = circleBounds.centerY();
        }
    }

    /**
     * Each mark listener turns the interpolated fraction into a path and requests a redraw, once
     * per animation frame.
     */
    private final ValueAnimator.AnimatorUpdateListener checkListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            float percentage = animation.getAnimatedFraction();

            setCheckPathPercentage(percentage);

            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener cancelListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            float percentage = animation.getAnimatedFraction();

            setCancelPathPercentage(percentage);

            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener circleListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            float percentage = animation.getAnimatedFraction();

            setCirclePathPercentage(percentage);

            invalidate();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener scaleListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
            // Reads the animated value, not the fraction, because this animator runs 1, 0.8, 1;
            // scaling is about the view's pivot, by default its centre.
            float scale = (Float) animation.getAnimatedValue();

            setScaleX(scale);
            setScaleY(scale);

            invalidate();
        }
    };
}
