/*
 * Shows the device wallpaper, centred, inside a rounded rect and draws command marks over it that
 * fade away. The wallpaper is first copied into an offscreen bitmap. Each doDraw call then blends
 * the wallpaper back over that bitmap at low alpha and adds a black circle for a pending MOVE
 * command, so older circles fade over successive frames. onDraw shows the bitmap through a
 * BitmapShader. initParts must run first, which onSizeChanged ensures; until then doDraw returns
 * without drawing.
 */
package com.galrolia.trackpad.client.views.trackpad;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.shared.L;

public class TrackpadView extends View implements ITrackpadDrawer {

    public TrackpadView(Context context) {
        super(context);
        init();
    }

    public TrackpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    // ---------------------------------------

    private void init() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
        _wallpaperBitmap = ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();

        _operationPaint = new Paint();
        _operationPaint.setColor( Color.BLACK );
        _alphaPaint = new Paint();
        // Alpha 24 of 255 means each doDraw pass moves every pixel about 9% toward the wallpaper,
        // so a circle fades gradually rather than vanishing.
        _alphaPaint.setAlpha(24);

        _radius = 2f * Config.pixelsPerMm();

        // Initialize now if the width is already available
        if ((getWidth() != 0) ) {
            initParts();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        L.i("TrackpadView.onSizeChanged() "+w+" "+h+" sanity "+getWidth()+" "+getHeight());
        super.onSizeChanged(w, h, oldw, oldh);
        initParts();
    }

    /**
     * (Re)creates the size-dependent drawing parts
     */
    private void initParts() {

        // wallpaper / drawing related
        int offsetX = (int) ( (getWidth() - _wallpaperBitmap.getWidth()) / -2f );
        // Offsets centre the view on the wallpaper: a 1000-pixel-wide view over a 1400-pixel
        // wallpaper gives (1000 - 1400) / -2 = 200, so the source strip runs from x 200 to 1200.
        int offsetY = (int) ( (getHeight() - _wallpaperBitmap.getHeight()) / -2f );
        _wallpaperSourceRect = new Rect(
                offsetX,
                offsetY,
                getWidth() + offsetX,
                getHeight() + offsetY
        );
        _wallpaperDestRect = new Rect(0, 0, getWidth(), getHeight());

        if (_drawBitmap != null) {
            // The bitmap is replaced with one of the new size. The canvas, shader and paint below
            // are rebuilt because they all point at it.
            _drawBitmap.recycle();
        }
        _drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        _drawCanvas = new Canvas();
        _drawCanvas.setBitmap(_drawBitmap);
        _drawShader = new BitmapShader(_drawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        _drawPaint = new Paint();
        _drawPaint.setShader(_drawShader);

        // init draw canvas with the wallpaper bitmap at full opacity
        _alphaPaint.setAlpha(255);
        _drawCanvas.drawBitmap(_wallpaperBitmap, _wallpaperSourceRect, _wallpaperDestRect, _alphaPaint);
        // Restores the fading alpha that doDraw depends on.
        _alphaPaint.setAlpha(24);
    }


    @Override
    public void setDrawCommand(Command command ) {

        // A pending CLICK command is kept until it has been drawn;
        // new commands arriving meanwhile are dropped.
        if ((_command != null) && (_command.type == Command.Type.CLICK)) {
            L.i("skipping - a click is already pending");
        }
        else {
            this._command = command;
        }
    }


    @Override
    public void doDraw() {

        // No size has arrived yet, so there is no bitmap to draw into.
        if (_drawBitmap == null) {
            return;
        }

        // Start with wallpaper bitmap
        _drawCanvas.drawBitmap(_wallpaperBitmap, _wallpaperSourceRect, _wallpaperDestRect, _alphaPaint);

        if (_command != null) {
            switch (_command.type) {
                // MOVE puts a 25-pixel circle at (a, b). Every other type draws nothing but is
                // still consumed below, which also releases a pending CLICK.
                case MOVE:
                    // draw circle
                    _drawCanvas.drawCircle(_command.a, _command.b, 25, _operationPaint);
                    break;
                default:
                    break;
            }
            // Clearing the command lets setDrawCommand accept the next one.
            _command = null;
        }

        // reset canvas
        _drawCanvas = new Canvas(_drawBitmap);

        // Schedules onDraw so the updated bitmap appears.
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // The bitmap matches the view size, so the shader maps it one to one, with corners rounded
        // by a 2 mm radius.
        canvas.drawRoundRect(rect, _radius, _radius, _drawPaint);
    }

    private float _radius;
    private Paint _alphaPaint;
    private Bitmap _wallpaperBitmap;
    private Rect _wallpaperSourceRect;
    private Rect _wallpaperDestRect;
    private Bitmap _drawBitmap;
    private Canvas _drawCanvas;
    private BitmapShader _drawShader;
    private Paint _drawPaint;
    private Paint _operationPaint;
    /**
     * The one pending command, written by setDrawCommand and consumed by doDraw.
     */
    private Command _command;
}
