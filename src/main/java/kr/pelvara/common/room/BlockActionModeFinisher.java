/*
 * Kotlin zero-argument callback handed to processNoAlert after a batch block; it finishes the
 * block listener's action mode, which clears the selection through onDestroyActionMode.
 */
package kr.pelvara.common.room;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BlockActionModeFinisher extends Lambda implements Function0 {

    private final BlockClickListener blockClickListener;

    BlockActionModeFinisher(BlockClickListener blockClickListener) {
        super(0);
        this.blockClickListener = blockClickListener;
    }

    @Override
    public Object invoke() {
        blockClickListener.mode.finish();
        return Unit.INSTANCE;
    }
}
