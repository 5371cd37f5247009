package com.galrolia.trackpad.client.views.trackpad;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.galrolia.trackpad.client.Config;

/**
 * Background for the trackpad: a padded rounded rect, filled with the
 * centered wallpaper when available, otherwise with a plain color.
 */
public class BackgroundView extends View {

    public BackgroundView(Context context) {
        super(context);
        init();
    }
    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private float _padding;
    private float _radius;

    // if not using, will just draw a plain background
    private Bitmap _bitmap;
    private BitmapShader _shader;

    private Paint _paint; // bitmap shader or plain color

    private void init() {

        _paint = new Paint();

        // Will use the bitmap shader if using wallpaper AND was able to obtain a wallpaper bitmap
        WallpaperManager wm = WallpaperManager.getInstance(getContext());
        // Only a BitmapDrawable wallpaper can feed the shader; any other drawable falls back to
        // the plain color.
        if ( Config.useWallpaper() && wm != null && wm.getDrawable() instanceof BitmapDrawable  ) {
            _bitmap = ((BitmapDrawable) wm.getDrawable()).getBitmap();
            // CLAMP repeats the bitmap's edge pixels wherever the view extends past the wallpaper.
            _shader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            _paint.setAntiAlias(true);
            _paint.setShader(_shader);
        }
        else {
            int color = 0xff333333;
            _paint.setColor(color);
        }

        // Rounded to whole pixels: 12 dp at 1.5 px per dip gives 18 px.
        _padding = Math.round(12 * Config.pixelsPerDip());
        // The radius is a physical size, 2 mm at any density.
        _radius = 2 * Config.pixelsPerMm();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_bitmap != null) {
            // Center the bitmap shader on the view
            // TODO do not recreate matrix every onDraw?
            float translateX = (getWidth() - _bitmap.getWidth()) / 2f;
            float translateY = (getHeight() - _bitmap.getHeight()) / 2f;
            // A 1080 px wide view over a 2160 px bitmap gives translateX -540, cropping both sides
            // evenly.
            Matrix translationMatrix = new Matrix();
            translationMatrix.setTranslate(translateX, translateY);
            _shader.setLocalMatrix(translationMatrix);
        }

        // Inset by the padding on all four sides.
        RectF rectF = new RectF(_padding, _padding, getWidth()-_padding, getHeight()-_padding);
        canvas.drawRoundRect(rectF, _radius, _radius, _paint);
    }

}
