/*
 * Kotlin zero-argument callback handed to processNoAlert after a batch delete; it finishes the
 * delete listener's action mode, which clears the selection through onDestroyActionMode.
 */
package kr.pelvara.common.room;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ActionModeFinisher extends Lambda implements Function0 {

    private final DeleteClickListener deleteClickListener;

    ActionModeFinisher(DeleteClickListener deleteClickListener) {
        super(0);
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public Object invoke() {
        deleteClickListener.mode.finish();
        return Unit.INSTANCE;
    }
}
