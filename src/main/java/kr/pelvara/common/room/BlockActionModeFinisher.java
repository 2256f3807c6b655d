package kr.pelvara.common.room;

import d.e.a.a_2;
import d.e.b.g;
import d.j_2;

/**
 * Ends the action mode once all block requests finish.
 */
final class BlockActionModeFinisher extends g implements a_2 {

    private final BlockClickListener blockClickListener;

    BlockActionModeFinisher(BlockClickListener blockClickListener) {
        super(0);
        this.blockClickListener = blockClickListener;
    }

    @Override
    public Object invoke() {
        blockClickListener.mode.finish();
        return j_2.a;
    }
}
