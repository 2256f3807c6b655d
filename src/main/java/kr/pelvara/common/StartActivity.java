/*
 * Launch screen that hands off to ChattingActivity and finishes itself. When the "first.signin"
 * preference is already true it goes straight there. Otherwise it first runs the sign-in request
 * through RxExtensionsKt.process, and both the success and the failure callback open the chat
 * screen. Only success sets the preference, so a failed sign-in is tried again on the next launch.
 */
package kr.pelvara.common;

import android.content.Intent;
import android.os.Bundle;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

public final class StartActivity extends RxAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefUtils.getBoolean("first.signin", false)) {
            Intent intent = new Intent(this, ChattingActivity.class);
            startActivity(intent);

            finish();
        } else {
            RxExtensionsKt.process(ChattingApiProvider.getChattingApi().signIn(), this, new Function1<RanchatUserDto, Unit>() {
                public void onSuccess(RanchatUserDto it) {
                    Intent intent = new Intent(StartActivity.this, ChattingActivity.class);
                    startActivity(intent);
                    finish();

                    // The flag is written after finish(); finish() only schedules teardown, so
                    // this line still runs.
                    PrefUtils.putBoolean("first.signin", true);
                }

                @Override
                public Unit invoke(RanchatUserDto it) {
                    // Kotlin's Function1 needs invoke to return Unit, so the work lives in
                    // onSuccess and invoke returns Unit.INSTANCE.
                    onSuccess(it);
                    return Unit.INSTANCE;
                }
            }, new Function0<Unit>() {
                public void onFailure() {
                    Intent intent = new Intent(StartActivity.this, ChattingActivity.class);
                    startActivity(intent);

                    finish();
                }

                @Override
                public Unit invoke() {
                    onFailure();
                    return Unit.INSTANCE;
                }
            });
        }
    }
}
