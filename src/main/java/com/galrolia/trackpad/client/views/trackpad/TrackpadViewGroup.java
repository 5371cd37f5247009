/*
 * Draws on-screen touch feedback as a stack of translucent white rings and a caret, layered as
 * child images of a FrameLayout. The images are built once, at construction, as bitmaps sized from
 * the screen density, and all start invisible. A caller passes one drawing command at a time to
 * setDrawCommand, which keeps it in _command. A later doDraw call reads that command, shows,
 * hides, moves or fades the matching images, then clears _command so each command is applied once.
 * Positions are set as translations that centre an image on the point the command carries.
 */
package com.galrolia.trackpad.client.views.trackpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.shared.L;

import midatia.util.GrUtil;

/**
 * Implements ITrackpadDrawer only by changing the visibility, translation and fade of child views
 * it owns; it overrides no drawing method of its own.
 */
public class TrackpadViewGroup extends FrameLayout implements ITrackpadDrawer { 

    /**
     * Both constructors build every child image right away, so the group can take commands as soon
     * as it exists; this two-argument form is the one Android uses when inflating from layout XML.
     */
    public TrackpadViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TrackpadViewGroup(Context context) {
        super(context);
        initViews();
    }

    private void initViews() { 
        
        // One alpha is chosen for all images: 0.5 when Config.useWallpaper() returns true, else
        // 0.25.
        float imageAlpha;
        if (Config.useWallpaper() == true) 
            imageAlpha = 0.5f;
        else 
            imageAlpha = 0.25f;
        
        // Create images of given dimensions 
        int side; // in pixels
        // The editor preview gets a fixed side instead of calling Config; on a device the side is
        // 16 millimetres in pixels, e.g. 160 when Config.pixelsPerMm() returns 10.
        if (isInEditMode() == true) 
            side = 100; // fixed value for the layout editor
        else 
            side = (int) (16 * Config.pixelsPerMm());
        
        // Each image gets layout params equal to its bitmap's intrinsic size so the FrameLayout
        // keeps it at bitmap size; children added later draw above earlier ones, which puts the
        // caret on top.
        _touchDownImage = ImageMaker.makeTouchDownImage(getContext(), side, imageAlpha, true);
        FrameLayout.LayoutParams lpTouchDown = new FrameLayout.LayoutParams(
                _touchDownImage.getDrawable().getIntrinsicWidth(), 
                _touchDownImage.getDrawable().getIntrinsicHeight());
        addView(_touchDownImage, lpTouchDown);
        
        _moveImage1 = ImageMaker.makeMoveImage(getContext(), side, imageAlpha, true);
        FrameLayout.LayoutParams lpMove = new FrameLayout.LayoutParams(
                _moveImage1.getDrawable().getIntrinsicWidth(), 
                _moveImage1.getDrawable().getIntrinsicHeight());
        addView(_moveImage1, lpMove);
        // The second move ring is built at the same size, so it shares lpMove.
        _moveImage2 = ImageMaker.makeMoveImage(getContext(), side, imageAlpha, false);
        addView(_moveImage2, lpMove);
        
        _clickImage = ImageMaker.makeClickImage(getContext(), side, imageAlpha, true);
        FrameLayout.LayoutParams lpClick = new FrameLayout.LayoutParams(
                _clickImage.getDrawable().getIntrinsicWidth(), 
                _clickImage.getDrawable().getIntrinsicHeight());
        addView(_clickImage, lpClick);
        
        _rightClickImage1 = ImageMaker.makeClickImage(getContext(), side, imageAlpha, false);
        FrameLayout.LayoutParams lpRightClick = new FrameLayout.LayoutParams(
                _rightClickImage1.getDrawable().getIntrinsicWidth(), 
                _rightClickImage1.getDrawable().getIntrinsicHeight());
        addView(_rightClickImage1, lpRightClick);
        // The second right-click ring is built at the same size, so it shares lpRightClick.
        _rightClickImage2 = ImageMaker.makeClickImage(getContext(), side, imageAlpha, false);
        addView(_rightClickImage2, lpRightClick);

        _dragImage = ImageMaker.makeDragImage(getContext(), side, imageAlpha);
        FrameLayout.LayoutParams lpDrag = new FrameLayout.LayoutParams(
                _dragImage.getDrawable().getIntrinsicWidth(), 
                _dragImage.getDrawable().getIntrinsicHeight());
        addView(_dragImage, lpDrag);
        
        // The caret is built at half the side, e.g. 80 for a side of 160.
        _caretImage = ImageMaker.makeCaretImage(getContext(), side / 2, imageAlpha, false);
        FrameLayout.LayoutParams lpCaret = new FrameLayout.LayoutParams(
                _caretImage.getDrawable().getIntrinsicWidth(), 
                _caretImage.getDrawable().getIntrinsicHeight());
        addView(_caretImage, lpCaret);
        // note bitmaps to toggle between
        _caretUpBitmap = ((BitmapDrawable)(_caretImage.getDrawable())).getBitmap();
        // This second caret view is built only for its other-orientation bitmap and is never
        // added; its view alpha is dropped with it, while the bitmap is later shown through
        // _caretImage, whose own view alpha still applies.
        ImageView tmp = ImageMaker.makeCaretImage(getContext(), side / 2, imageAlpha, true);
        _caretDownBitmap = ((BitmapDrawable)(tmp.getDrawable())).getBitmap();
    }


    // ----------------------------------------------------------------------------------------
    
    @Override
    /**
     * If touch visuals are disabled, does nothing.
     */
    public void setDrawCommand(Command command) {
        
        // With visuals off nothing is ever stored, so doDraw finds _command null and leaves every
        // image as it is.
        if (Config.useTouchVisuals() == false)
            return;
        
        // _command holds one pending command, and a newer one replaces any undrawn one, except
        // that a pending CLICK is kept and the new command dropped, so the click survives until
        // doDraw applies it.
        if (_command != null && _command.type == Command.Type.CLICK) {
            // if last click not drawn yet, skip this one
            L.i("skipping - a click is already pending");
            return;
        }
        
        _command = command;
    }
    
    /**
     * Applies the pending command and then clears it, so calling again without a new
     * setDrawCommand does nothing; because it changes views, Android requires it to run on the UI
     * thread.
     */
    @Override
    public void doDraw() {

        if (_command != null) {
        
            switch (_command.type) {
    
            case DOWN:
                _touchDownImage.setVisibility(View.VISIBLE);
                // Translation sets the top-left corner, so half the width is subtracted to centre
                // the image on (a, b): for a 160-pixel image and a = 400 the translation is 400 -
                // 80 = 320.
                ViewHelper.setTranslationX(_touchDownImage, _command.a - (_moveImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_touchDownImage, _command.b - (_moveImage1.getHeight() * 0.5f));
                break;
    
            // A move hides the touch-down and drag rings and shows the first move ring at (a, b).
            case MOVE_START:
                // Visibility is compared first so setVisibility is called only when it would
                // change.
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                if (_dragImage.getVisibility() != View.INVISIBLE)
                    _dragImage.setVisibility(View.INVISIBLE);
                
                _moveImage1.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_moveImage1, _command.a - (_moveImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage1, _command.b - (_moveImage1.getHeight() * 0.5f));
                break;
                
            case MOVE:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                if (_dragImage.getVisibility() != View.INVISIBLE)
                    _dragImage.setVisibility(View.INVISIBLE);
                // MOVE also makes the ring visible, so a MOVE that arrives without a MOVE_START
                // still draws it.
                if (_moveImage1.getVisibility() != View.VISIBLE)
                    _moveImage1.setVisibility(View.VISIBLE);
                    
                ViewHelper.setTranslationX(_moveImage1, _command.a - (_moveImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage1, _command.b - (_moveImage1.getHeight() * 0.5f));
                break;

            case MOVE_END:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                _moveImage1.setVisibility(View.INVISIBLE);
                break;
                
            // Starting a drag hides the touch-down ring and any click ring, then shows the drag
            // ring at (a, b).
            case DRAG_START:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                _clickImage.setVisibility(View.INVISIBLE);
                
                _dragImage.setVisibility(View.VISIBLE);
                // The drag ring is centred with its own width because its bitmap is wider than the
                // move rings.
                ViewHelper.setTranslationX(_dragImage, _command.a - (_dragImage.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_dragImage, _command.b - (_dragImage.getHeight() * 0.5f));
                break;

            // DRAG_MOVE only moves the drag ring; it relies on DRAG_START having made it visible.
            case DRAG_MOVE:
                ViewHelper.setTranslationX(_dragImage, _command.a - (_dragImage.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_dragImage, _command.b - (_dragImage.getHeight() * 0.5f));
                break;
                
            case DRAG_END:
                _dragImage.setVisibility(View.INVISIBLE);
                break;

            case WAIT_CLICK:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                break;
                
            // A click hides the touch-down and drag rings, shows the click image at (a, b) and
            // fades it out.
            case CLICK:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                if (_dragImage.getVisibility() != View.INVISIBLE)
                    _dragImage.setVisibility(View.INVISIBLE);
                    
                _clickImage.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_clickImage, _command.a - (_clickImage.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_clickImage, _command.b - (_clickImage.getHeight() * 0.5f));
                // Fades the view alpha from full to zero over 500 ms, multiplied with the bitmap's
                // own alpha; without the end listener the view, still VISIBLE, would show again
                // once the animation stopped, since it does not keep its final state.
                Animation clickAnim = new AlphaAnimation(1, 0);
                clickAnim.setDuration(500);
                clickAnim.setInterpolator(new LinearInterpolator());
                clickAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        _clickImage.setVisibility(View.INVISIBLE);
                    }
                });
                // Clearing first drops a fade still running from an earlier click, so the new fade
                // starts from full alpha.
                _clickImage.clearAnimation();
                _clickImage.startAnimation(clickAnim);
                break;
            
            // A right click hides the first move ring and fades one ring at (a, b) and another at
            // (c, d), each with its own animation object and listener.
            case RIGHT_CLICK:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                if (_dragImage.getVisibility() != View.INVISIBLE)
                    _dragImage.setVisibility(View.INVISIBLE);

                _moveImage1.setVisibility(View.INVISIBLE);
                
                _rightClickImage1.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_rightClickImage1, _command.a - (_rightClickImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_rightClickImage1, _command.b - (_rightClickImage1.getHeight() * 0.5f));
                Animation rightClickAnim1 = new AlphaAnimation(1, 0);
                rightClickAnim1.setDuration(500);
                rightClickAnim1.setInterpolator(new LinearInterpolator());
                rightClickAnim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        _rightClickImage1.setVisibility(View.INVISIBLE);
                    }
                });
                _rightClickImage1.clearAnimation();
                _rightClickImage1.startAnimation(rightClickAnim1);
                
                _rightClickImage2.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_rightClickImage2, _command.c - (_rightClickImage2.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_rightClickImage2, _command.d - (_rightClickImage2.getHeight() * 0.5f));
                Animation rightClickAnim2 = new AlphaAnimation(1, 0);
                rightClickAnim2.setDuration(500);
                rightClickAnim2.setInterpolator(new LinearInterpolator());
                rightClickAnim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        _rightClickImage2.setVisibility(View.INVISIBLE);
                    }
                });
                _rightClickImage2.clearAnimation();
                _rightClickImage2.startAnimation(rightClickAnim2);
                
                break;

            
            // Scrolling uses both move rings, one at (a, b) and one at (c, d); the caret stays
            // hidden until the first SCROLL_TICK.
            case SCROLL_START:
                if (_touchDownImage.getVisibility() != View.INVISIBLE)
                    _touchDownImage.setVisibility(View.INVISIBLE);
                
                _moveImage1.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_moveImage1, _command.a - (_moveImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage1, _command.b - (_moveImage1.getHeight() * 0.5f));

                _moveImage2.setVisibility(View.VISIBLE);
                ViewHelper.setTranslationX(_moveImage2, _command.c - (_moveImage2.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage2, _command.d - (_moveImage2.getHeight() * 0.5f));
                
                // initialize caret flip-state variables here, too
                _isScrollTickUp = _wasScrollTickUp = true;
                // Every scroll starts with the caret on its up bitmap.
                _caretImage.setImageBitmap(_caretUpBitmap);
                
                break;
                
            // A tick shows the caret and picks its bitmap from the sign of e: negative selects
            // _caretUpBitmap, zero or positive selects _caretDownBitmap, and the previous choice
            // is kept in _wasScrollTickUp.
            case SCROLL_TICK:
                if (_caretImage.getVisibility() != View.VISIBLE)
                    _caretImage.setVisibility(View.VISIBLE);
                
                // flip caret if needed
                _wasScrollTickUp = _isScrollTickUp;
                _isScrollTickUp = _command.e < 0;
                
                _caretImage.setImageBitmap(_isScrollTickUp ? _caretUpBitmap : _caretDownBitmap);
                
            // Repositions both rings and centres the caret on their midpoint: with a = 100, c =
            // 300, b = d = 200 and a 107-pixel-wide caret, the caret's x translation is 200 - 53.5
            // = 146.5.
            case SCROLL_MOVE: // intentional fall-through from SCROLL_TICK
                
    
                ViewHelper.setTranslationX(_moveImage1, _command.a - (_moveImage1.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage1, _command.b - (_moveImage1.getHeight() * 0.5f));

                ViewHelper.setTranslationX(_moveImage2, _command.c - (_moveImage2.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_moveImage2, _command.d - (_moveImage2.getHeight() * 0.5f));                
                
                ViewHelper.setTranslationX(_caretImage, ((_command.a + _command.c) * 0.5f) - (_caretImage.getWidth() * 0.5f));
                ViewHelper.setTranslationY(_caretImage, ((_command.b + _command.d) * 0.5f) - (_caretImage.getHeight() * 0.5f));
                break;
    
    
            // Ending a scroll hides the caret and both move rings.
            case SCROLL_END:
                _caretImage.setVisibility(View.INVISIBLE);
                _moveImage1.setVisibility(View.INVISIBLE);
                _moveImage2.setVisibility(View.INVISIBLE);
                break;
                
            // Stops any running click and right-click fades and hides every image except the drag
            // ring.
            case CANCEL:
                _clickImage.clearAnimation();
                _clickImage.setVisibility(View.INVISIBLE);
                _rightClickImage1.clearAnimation();
                _rightClickImage1.setVisibility(View.INVISIBLE);
                _rightClickImage2.clearAnimation();
                _rightClickImage2.setVisibility(View.INVISIBLE);
                _touchDownImage.setVisibility(View.INVISIBLE);
                _caretImage.setVisibility(View.INVISIBLE);
                _moveImage1.setVisibility(View.INVISIBLE);
                _moveImage2.setVisibility(View.INVISIBLE);
    
            }
            
            // Cleared after every type, including one with no case, so the same command is never
            // applied twice and setDrawCommand will take a new one after a CLICK.
            _command = null;
            
        }

    }


    // ---------------------------------------------------------------------------------------

    private static class ImageMaker {

        /**
         * Draws two concentric faint rings.
         * 
         * @param side
         *            Length in pixels of the image's square boundaries.
         * @param alpha
         *            0-1
         * @param firstNotSecond
         *            Unused.
         */
        public static ImageView makeTouchDownImage(Context context, int side, float alpha, boolean firstNotSecond) {
            // Every image is an ImageView holding a freshly drawn ARGB_8888 bitmap in white;
            // strokes are centred on their circle, so a radius of half the side minus half the
            // stroke puts a ring's outer edge on the bitmap border.
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // The alpha goes in the top byte of a white colour; this ring is half as opaque as the
            // others, e.g. alpha 0.25 gives 255 * 0.25 * 0.5 = 31.875, cut to 31, so 0x1FFFFFFF.
            int a = (int) (255f * alpha * 0.5);
            int col = 0x00FFFFFF + (a << 24);
            paint.setColor(col);
            // A thin stroke of 1.5 times Config.pixelsPerDip(), unlike the other rings, whose
            // stroke scales with side.
            float stroke_w = Config.pixelsPerDip() * 1.5f;
            paint.setStrokeWidth(stroke_w);
            
            // larger circle
            float move_stroke_w = (float) side * 0.2f;
            float r = (side * 0.5f) - (0.5f * stroke_w);
            canvas.drawCircle(side * 0.5f, side * 0.5f, r, paint);
            // inner circle
            r = (side * 0.5f) - (1.0f * move_stroke_w);
            canvas.drawCircle(side * 0.5f, side * 0.5f, r, paint);
    
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            // Images start hidden; only doDraw makes them visible.
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        
        /**
         * Draws one thick ring: stroke 0.2 side and radius side/2 minus half the stroke, so for
         * side 160 the ring covers radii 48 to 80 and its outer edge meets the bitmap edge.
         */
        public static ImageView makeMoveImage(Context context, int side, float alpha, boolean firstNotSecond) {
            // side is the diameter of the ring on screen

            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // Full given alpha here: 0.25 gives (int) 63.75 = 63, so the colour is 0x3FFFFFFF.
            int col = 0x00FFFFFF + ((int) (255f * alpha) << 24);
            paint.setColor(col);
            float stroke_w = side * 0.2f;
            float r = (side * 0.5f) - (stroke_w * 0.5f);
            paint.setStrokeWidth(stroke_w);

            canvas.drawCircle(side * 0.5f, side * 0.5f, r, paint);

            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            view.setVisibility(View.INVISIBLE);
            return view;
        }


        /**
         * Draws an antialiased ring of the given side length with a filled circle inside it.
         */
        public static ImageView makeClickImage(Context context, int side, float alpha, boolean firstNotSecond) {
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Same ring as makeMoveImage plus a filled disc of radius r minus one stroke: side 160
            // gives r = 64 and a disc of radius 32, leaving a clear band from 32 to 48 inside the
            // ring.
            float stroke_w = side * 0.2f;
            float r = (side * 0.5f) - (0.5f * stroke_w);
            
            int col = 0x00FFFFFF + ((int) (255f * alpha) << 24);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(col);
            paint.setStrokeWidth(stroke_w);
    
            canvas.drawCircle(side * 0.5f, side * 0.5f, r, paint);
            
                // fill center
                Paint fillPaint = new Paint();
                // A separate Paint keeps Paint's default FILL style, so the centre is a solid disc
                // rather than another ring.
                fillPaint.setAntiAlias(true);
                fillPaint.setColor(col);
                float r2 = r - (1.0f * stroke_w);
                canvas.drawCircle(side * 0.5f, side * 0.5f, r2, fillPaint);
                
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        
        
        /**
         * The inner ring matches the move ring; a thin outer ring with a third of its stroke goes
         * around it, and the bitmap grows by four outer strokes to hold it. For side 160: inner
         * stroke 32, outer stroke 10.56, full width 202.24, bitmap 203 pixels square; the outer
         * ring's inner edge sits at 90.56, one outer stroke beyond the inner ring's edge at 80.
         */
        public static ImageView makeDragImage(Context context, int side, float alpha) {
            float inner_stroke_w = side * 0.2f;
            float outer_stroke_w = inner_stroke_w * 0.33f;
            float full_w = side + (4 * outer_stroke_w);
            float inner_stroke_r = (side * 0.5f) - (0.5f * inner_stroke_w);
            float outer_stroke_r = (full_w * 0.5f) - (0.5f * outer_stroke_w);
            
            int col = 0x00FFFFFF + ((int) (255f * alpha) << 24);
            // The bitmap size is rounded up with Math.ceil so the fractional full width still
            // fits.
            Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(full_w), (int)Math.ceil(full_w), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            Paint paint = new Paint();
            paint.setColor(col);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            paint.setStrokeWidth(inner_stroke_w);
            canvas.drawCircle(full_w * 0.5f, full_w * 0.5f, inner_stroke_r, paint);

            paint.setStrokeWidth(outer_stroke_w);
            canvas.drawCircle(full_w * 0.5f, full_w * 0.5f, outer_stroke_r, paint);
            
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        
            
        /**
         * Draws a chevron of two round-capped strokes meeting at the top middle. For side 80: sw =
         * 26.4, bitmap 107 x 67, and the lines run from (13.2, 53.2) up to (53.2, 13.2) and from
         * there down to (93.2, 53.2), both at 45 degrees; the sw5 inset keeps the round caps, of
         * radius sw5, inside the bitmap.
         */
        public static ImageView makeCaretImage(Context context, int side, float alpha, boolean isDownNotUp) {
            float sw = side * 0.33f; // stroke-width and gap size
            float sw5 = sw * 0.5f;
            float full_w = side + sw;
            float full_h = (side * 0.5f) + sw;

            Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(full_w), (int)Math.ceil(full_h), 
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            // opaque white; alpha is applied to the view instead
            int col = 0x00FFFFFF + ((int) (255f * 1) << 24);
            
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(sw);
            paint.setColor(col);
            canvas.drawLine(sw5, full_h - sw5, 0.5f * full_w, sw5, paint);
            // full_h - sw5 equals 0.5 * full_w, since both are side/2 + sw/2, so the second line
            // starts exactly where the first one ends.
            canvas.drawLine(full_h - sw5, sw5, full_w - sw5, full_h - sw5, paint);
            
            // When isDownNotUp is true the drawn bitmap is replaced by the result of GrUtil.flip;
            // initViews keeps both variants for SCROLL_TICK to swap between.
            if (isDownNotUp == true)
                bitmap = GrUtil.flip(bitmap);
            
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            // Because the transparency lives on the view, swapping bitmaps on _caretImage keeps
            // the same alpha.
            ViewHelper.setAlpha(view, alpha);
            view.setVisibility(View.INVISIBLE);
            
            return view;
        }     
    }

    // --------------------------------------------------------------------------------
    
    private ImageView _touchDownImage;
    /**
     * _moveImage1 is the only ring for moves and the first of two rings while scrolling;
     * _moveImage2 is used only while scrolling.
     */
    private ImageView _moveImage1;
    private ImageView _moveImage2;
    private ImageView _clickImage;
    private ImageView _rightClickImage1; // there are two circles so that each of them can have own animation
    private ImageView _rightClickImage2;
    private ImageView _dragImage;
    private ImageView _caretImage;
    /**
     * Reset on SCROLL_START and updated on each SCROLL_TICK; _isScrollTickUp decides which caret
     * bitmap is shown.
     */
    private boolean _isScrollTickUp, _wasScrollTickUp;
    private Bitmap _caretUpBitmap, _caretDownBitmap; // for swapping between
    /**
     * The single command waiting for doDraw; null means nothing is pending.
     */
    private Command _command;

}
