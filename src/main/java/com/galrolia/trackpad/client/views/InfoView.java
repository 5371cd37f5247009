/*
 * Compound view that shows an optional icon and optional text, fading each in over 500 ms when set
 * and hiding it when absent. update stores an event type, and a click anywhere on the view posts
 * it to the default EventBus so a subscriber learns which item was tapped. init inflates the
 * layout and looks up both child views, so each constructor runs it before update can be used.
 */
package com.galrolia.trackpad.client.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrolia.trackpad.client.R;

import de.greenrobot.event.EventBus;

/**
 * Widget that looks like this:
 * <pre>
 *   ------------------
 *   | img     AaBb   |
 *   ------------------
 * </pre>
 */
public class InfoView extends LinearLayout {

    public enum EventType {
        DESKTOP_APP,
    }

    public InfoView(Context context) {
        super(context);
        init();
    }

    public InfoView(Context context, AttributeSet att) {
        super(context, att);
        init();
    }

    /**
     * @param imageId R.drawable id, or 0 for no image
     * @param textOrResId R.string id, or 0 for no text
     */
    public void update(int imageId, int textOrResId, EventType type) {
        // Any id of 0 or below yields null text, which hides the text view; otherwise the string
        // resource is resolved.
        String text = textOrResId > 0 ? getResources().getString(textOrResId) : null;
        update(imageId, text, type);
    }

    public void update(int imageId, String text, EventType type) {

        // Stored first so the click listener always posts the type from the latest update; a null
        // type makes clicks do nothing.
        _type = type;

        // image
        if (imageId == 0) {  // 0 means no image
            _infoIcon.setVisibility(View.GONE);
        }
        else {
            Drawable drawable = getResources().getDrawable(imageId);
            _infoIcon.setImageDrawable(drawable);
            _infoIcon.setVisibility(View.VISIBLE);
            // Alpha runs from 0 to 1 on an accelerating curve, so the icon starts faint and
            // brightens faster toward the end.
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator());
            _infoIcon.startAnimation(animation);
        }

        // title text
        if (text != null) {
            _infoText.setText(text);
            _infoText.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator());
            _infoText.startAnimation(animation);
        }
        else {
            _infoText.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    // posted on view click
    private EventType _type;
    private ImageView _infoIcon;
    private TextView _infoText;

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view with it as root puts the layout's children directly inside this
        // LinearLayout, so the ids below are found on it.
        inflater.inflate(R.layout.view_info, this);

        _infoIcon = (ImageView) findViewById(R.id.landing_info_imageview);
        _infoText = (TextView) findViewById(R.id.landing_info_textview);

        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Before the first update _type is still null, so early clicks post nothing.
                if (_type != null) {
                    EventBus.getDefault().post(_type);
                }
            }
        });
    }

}
