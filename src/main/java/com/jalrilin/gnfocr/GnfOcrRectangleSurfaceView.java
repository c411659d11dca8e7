/*
 * Transparent overlay surface drawn above the camera view. It dims the whole area except a rounded
 * window in the middle, and can outline a rectangle. Every paint locks the holder's canvas,
 * redraws the dimmed frame from scratch and posts it, so each new rectangle replaces the previous
 * one. The clearing methods wipe the surface entirely.
 */
package com.jalrilin.gnfocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GnfOcrRectangleSurfaceView extends SurfaceView {
    private SurfaceHolder mHolder;
    private Paint paint;

    public GnfOcrRectangleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Placing the surface on top with a transparent pixel format lets whatever is beneath show
        // through cleared areas.
        setZOrderOnTop(true);
        setAlpha(0.0f);

        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        // Orange, 4-pixel stroked outline, used only for rectangles.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FFA500"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);

    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        Canvas holderCanvas = mHolder.lockCanvas();

        drawFrame(holderCanvas);

        if (holderCanvas != null) {
            mHolder.unlockCanvasAndPost(holderCanvas);
        }
    }

    public void drawRectangle(float originX, float originY, float rectangleWidth, float rectangleHeight) {
        invalidate();

        // The surface may not exist yet or any more, so drawing is skipped rather than locking an
        // invalid surface.
        if (!mHolder.getSurface().isValid()) {
            return;
        }

        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            drawFrame(canvas);

            // Width and height are added to the origin, so (10, 20, 100, 50) outlines from (10,
            // 20) to (110, 70).
            canvas.drawRect(originX, originY, originX + rectangleWidth, originY + rectangleHeight, paint);

            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mHolder.unlockCanvasAndPost(canvas);
        }
        return super.onSaveInstanceState();
    }

    // Dims the whole surface and cuts a transparent rounded window in the middle
    private void drawFrame(Canvas canvas) {
        if (canvas != null) {
            // The window spans 20% to 80% of the width and 34% to 66% of the height; on a 500x1000
            // view it covers x 100–400 and y 340–660.
            float borderTopPosition = 0.34f * getHeight();
            float borderSidePosition = 0.2f * getWidth();

            Paint rectPaint = new Paint();
            rectPaint.setAntiAlias(true);
            rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            RectF rectF = new RectF(borderSidePosition, borderTopPosition, getWidth() - borderSidePosition, getHeight() * 0.66f);

            // Clearing first stops the translucent grey from stacking across redraws; the CLEAR
            // paint then erases the rounded window.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawColor(Color.argb(190, 100, 100, 100));
            canvas.drawRoundRect(rectF, 16, 16, rectPaint);
        }
    }

    public void removeCameraFrame() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
