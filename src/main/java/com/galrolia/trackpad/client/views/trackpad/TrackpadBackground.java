package com.galrolia.trackpad.client.views.trackpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galrolia.trackpad.client.Config;

/**
 * Draws a background for the trackpad.
 * Shows the wallpaper if so indicated, or a gray rounded rect.
 */
public class TrackpadBackground extends View {

    public TrackpadBackground(Context context) {
        super(context);
        init();
    }

    public TrackpadBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public boolean showsWallpaper() { return _showsWallpaper; }

    /**
     * A null argument throws NullPointerException when it is unboxed into the boolean field.
     */
    public void showsWallpaper(Boolean showsWallpaper) {
        _showsWallpaper = showsWallpaper;
        // Redraws so the next onDraw uses the new mode.
        invalidate();
    }


    // ---------------------------------------

    private void init() {
        setEnabled(false);
        _blackPaint = new Paint();
        _blackPaint.setColor(Color.BLACK);
        _grayPaint = new Paint();
        _grayPaint.setColor(Color.DKGRAY);
        _eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _eraserPaint.setColor(Color.BLACK);
        // DST_OUT uses only the paint's alpha, not its color. Fully opaque black removes what is
        // under the shape entirely, leaving it transparent.
        _eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // For example, 12 dips at 2 px per dip gives an inset of 24 px.
        _innerPadding = Math.round(12f * Config.pixelsPerDip()); // dips to pixels
        _radius = 2f * Config.pixelsPerMm();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // First, draw a black rectangle the size of the view.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, _blackPaint);

        // Next, draw an inset rounded rectangle.
        // When showing the wallpaper, _eraserPaint removes (un-draws) that rounded-rect portion
        // of the black rectangle, giving the appearance that the wallpaper is being seen
        // under a rounded-rect window. Otherwise the rounded rect is drawn in gray.
        RectF innerRect = new RectF(_innerPadding, _innerPadding,
                getWidth() - _innerPadding, getHeight() - _innerPadding);
        // The eraser cuts a rounded hole in the black fill. Gray paints over it instead.
        Paint paint =  _showsWallpaper ? _eraserPaint : _grayPaint;
        canvas.drawRoundRect(innerRect, _radius, _radius, paint);
    }


    // ---------------------------------------

    private Paint _blackPaint;
    private Paint _grayPaint;
    private Paint _eraserPaint;
    private float _innerPadding;
    private float _radius;
    private boolean _showsWallpaper;
}
