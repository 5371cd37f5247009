/*
 * Keeps an int preference within min and max and edits it in a dialog whose seek bar runs from 0
 * to max minus min, so every bar position is offset by min. setProgress clamps, persists and
 * notifies. The dialog writes back only when it is closed with OK and the change listener accepts
 * the value. The label shows the value times the multiplier, rounded to two decimals.
 */
package midatia.appropriated;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrolia.trackpad.client.R;

/**
 * A preference that stores an int between min and android:max, chosen with a seek bar in a
 * dialog. The dialog shows the value times multiplier, followed by progressTextSuffix.
 */
public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference);
		// With no attributes set, the range is 0 to 100 and the multiplier is 1.
		_maxProgress = a.getInt(R.styleable.SeekBarDialogPreference_android_max, 100);
		_minProgress = a.getInt(R.styleable.SeekBarDialogPreference_min, 0);
		_multiplier = a.getFloat(R.styleable.SeekBarDialogPreference_multiplier, 1f);
		_suffix = a.getString(R.styleable.SeekBarDialogPreference_progressTextSuffix);
		a.recycle();
		setDialogLayoutResource(R.layout.preference_dialog_seekbar);
	}

	public int getMinProgress() { return _minProgress; }
	public int getMaxProgress() { return _maxProgress; }
	public int getProgress() { return _progress; }

	/** Sets and stores the value, kept within min and max. */
	public void setProgress(int progress) {
		// Example: with min 5 and max 50, setProgress(70) stores 50 and setProgress(2) stores 5.
		_progress = Math.max(_minProgress, Math.min(_maxProgress, progress));
		persistInt(_progress);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default value that is missing from the XML falls back to min.
		return a.getInt(index, _minProgress);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		_progress = restorePersistedValue ? getPersistedInt(_progress) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		TextView message = (TextView) view.findViewById(R.id.text_dialog_message);
		message.setText(getDialogMessage());
		_progressText = (TextView) view.findViewById(R.id.text_progress);
		_seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		_seekBar.setMax(_maxProgress - _minProgress);
		// Example: min 5, max 50 and value 20 give a bar from 0 to 45, placed at 15.
		_seekBar.setProgress(_progress - _minProgress);
		_seekBar.setOnSeekBarChangeListener(this);
		showProgress(_progress);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		int value = _seekBar.getProgress() + _minProgress;
		// Cancel discards the bar's position, and the listener can veto the new value before it is
		// stored.
		if (positiveResult && callChangeListener(value)) {
			setProgress(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showProgress(progress + _minProgress);
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}

	private void showProgress(int value) {
		// Rounds to two decimals: a value of 1 with multiplier 0.333 gives 33.3, which rounds to
		// 33 and shows as "0.33".
		String text = String.valueOf(Math.round(value * _multiplier * 100) / 100f);
		_progressText.setText(_suffix == null ? text : text + _suffix);
	}

	private int _minProgress;
	private int _maxProgress;
	private float _multiplier;
	private String _suffix;
	private int _progress;
	private SeekBar _seekBar;
	private TextView _progressText;
}
