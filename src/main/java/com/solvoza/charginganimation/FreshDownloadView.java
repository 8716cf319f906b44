package com.solvoza.charginganimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/*
 * Shows the progress of FullscreenPreviewActivity's download as a ring in the circular colour,
 * with an arc over it for the part done and the percentage in its middle. Nothing is drawn but the
 * ring until startDownload is called; reset returns it to that state.
 */
public class FreshDownloadView extends View {

    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();
    private boolean downloading = false;
    private int progress = 0;

    public FreshDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setAlpha(80);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        setCircularColor(Color.GRAY);
    }

    public void setCircularColor(int color) {
        ringPaint.setColor(color);
        ringPaint.setAlpha(80);
        arcPaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void startDownload() {
        downloading = true;
        progress = 0;
        invalidate();
    }

    public void updateProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void reset() {
        downloading = false;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        if (downloading) {
            canvas.drawArc(bounds, -90, 360f * progress / 100, false, arcPaint);
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
