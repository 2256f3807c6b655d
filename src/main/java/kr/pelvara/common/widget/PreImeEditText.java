/*
 * Edit text that lets a listener take over key events before the input method handles them. When a
 * listener is set, it gets every pre-IME key event, whatever the key, and its return value decides
 * whether the event is consumed; otherwise the default handling runs.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PreImeEditText extends AppCompatEditText {
	private OnPreImeListener preImeListener;

	public PreImeEditText(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PreImeEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PreImeEditText(final Context context) {
		super(context);
	}

	public void setOnPreImeListener(final OnPreImeListener listener) {
		this.preImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		final OnPreImeListener listener = this.preImeListener;
		if (listener != null) {
			// The listener receives neither keyCode nor event, so it cannot tell one key or action
			// from another.
			return listener.onPreIme();
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
	}

	public interface OnPreImeListener {
		boolean onPreIme();
	}


}
