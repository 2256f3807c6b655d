/*
 * Bottom sheet that plays the audio file at audioPath, with a play/stop toggle, a running mm:ss
 * counter and a cancel button. audioState holds IdleState or PlayingState, and the record button
 * forwards each click to it. Each click exits the current state and constructs the next one, whose
 * constructor enters it. PlayingState owns the MediaPlayer and the one-second ticker and frees
 * both in exit(), which also runs when the sheet is dismissed.
 */
package kr.pelvara.common.audio;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.R;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

public final class AudioPlayDialog extends LayoutBottomSheetFragment {

    private AudioState audioState;
    private final String audioPath;
    private HashMap viewCache;

    public AudioPlayDialog(String audioPath) {
        super();

        this.audioPath = audioPath;
        setLayoutResId(R.layout.dialog_audio_play);
    }

    public abstract class AudioState {

        /**
         * enter() runs inside this constructor, before a subclass's field initializers, so a field
         * with an initializer such as elapsedSeconds = 1 is set after enter() returns; fields
         * filled in enter() must have none.
         */
        public AudioState() {
            enter();
        }

        public abstract void enter();

        public void onClick() {
            exit();
        }

        public void exit() {

        }
    }

    public final class IdleState extends AudioState {

        @Override
        public void enter() {
            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_play_arrow);
        }

        @Override
        public void onClick() {
            super.onClick();
            audioState = new PlayingState();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        audioState.exit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        audioState = new IdleState();
        audioState.enter();

        ((ImageButton)findCachedView(R.id.imageViewRecord)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                audioState.onClick();
            }
        });

        ((Button)findCachedView(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if(cache != null)
            cache.clear();
    }

    /**
     * Returns the cached view for an id, or else finds it under the root view and caches it. While
     * getView() is null, before the view exists or after it is destroyed, it returns null and
     * caches nothing.
     */
    @Override
    public View findCachedView(int viewId) {
        if(this.viewCache == null)
            this.viewCache = new HashMap();

        View cachedView = (View)this.viewCache.get(Integer.valueOf(viewId));
        if(cachedView == null) {
            View rootView = this.getView();
            if(rootView == null) {
                return null;
            }

            View foundView = rootView.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), foundView);
            return foundView;
        } else {
            return cachedView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached views keeps later lookups from returning views of a destroyed
        // hierarchy.
        this.clearViewCache();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        audioState.exit();
    }

    public final class PlayingState extends AudioState {

        private MediaPlayer mediaPlayer;
        private int elapsedSeconds = 1;
        private Disposable playbackTimer;

        @Override
        public void enter() {
            ((TextView)findCachedView(R.id.textViewDescription)).setText("00:00");

            // Emits 0 one second after subscription and repeats forever; observeOn moves each tick
            // to the main thread so the TextView can be updated. Being cold, it only starts
            // counting when subscribed in onPrepared, that is, when playback starts.
            final Observable<Integer> ticker =
                    Observable.just(Integer.valueOf(0))
                            .delay(1L, TimeUnit.SECONDS)
                            .repeat()
                            .observeOn(AndroidSchedulers.mainThread());

            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_stop);
            try {
                this.mediaPlayer = new MediaPlayer();
                // The player is assigned before setDataSource, so exit() has a player to release
                // even if this throws; an IOException is only logged and the state stays
                // PlayingState.
                this.mediaPlayer.setDataSource(audioPath);
                this.mediaPlayer.prepareAsync();
                this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer player) {
                        PlayingState.this.playbackTimer = ticker.subscribe(new Consumer<Integer>() {
                            public final void onTick(Integer it) {
                                // elapsedSeconds starts at 1, so the first tick shows 00:01; at 75
                                // it gives 1 min 15 s, formatted as 01:15.
                                int min = elapsedSeconds / 60;
                                int sec = elapsedSeconds % 60;

                                TextView view = (TextView)findCachedView(R.id.textViewDescription);

                                Object[] args = new Object[]{Integer.valueOf(min), Integer.valueOf(sec)};
                                String text = String.format("%02d:%02d", Arrays.copyOf(args, args.length));

                                view.setText(text);

                                elapsedSeconds++;
                            }

                            @Override
                            public void accept(Integer it) {
                                onTick(it);
                            }
                        });
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer player) {
                        // Reaching the end acts like a stop click: exit() frees the player and
                        // ticker, then IdleState restores the play icon.
                        onClick();
                    }
                });
            }

            catch (IOException e) {
                Log.e("AudioPlayDialog", "prepare() failed");
            }
        }

        @Override
        public void onClick() {
            super.onClick();
            audioState = new IdleState();
        }

        @Override
        public void exit() {
            super.exit();
            mediaPlayer.release();
            if(playbackTimer != null)
                playbackTimer.dispose();
        }

    }
}
