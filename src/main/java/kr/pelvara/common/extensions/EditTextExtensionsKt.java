/*
 * Attaches a TextWatcher to an EditText that forwards only the after-change event, passing the
 * whole current text to a Kotlin callback as a String.
 */
package kr.pelvara.common.extensions;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EditTextExtensionsKt {
    public static final void addAfterTextChangedListener(EditText editText, Function1<? super String, Unit> afterTextChanged) {
        // Each call adds another watcher, and earlier ones stay attached, so two calls fire both
        // callbacks.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                afterTextChanged.invoke(String.valueOf(editable));
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
    }
}
