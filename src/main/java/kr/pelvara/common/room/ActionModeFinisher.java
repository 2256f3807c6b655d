package kr.pelvara.common.room;

import d.e.a.a_2;
import d.e.b.g;
import d.j_2;

/**
 * Ends the action mode once all leave requests finish, which also clears the selection.
 */
final class ActionModeFinisher extends g implements a_2 {

    private final DeleteClickListener deleteClickListener;

    ActionModeFinisher(DeleteClickListener deleteClickListener) {
        super(0);
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public Object invoke() {
        deleteClickListener.mode.finish();
        return j_2.a;
    }
}
