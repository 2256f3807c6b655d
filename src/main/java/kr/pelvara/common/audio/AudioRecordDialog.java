/*
 * Bottom sheet that records a voice clip from the microphone, lets the user play it back and
 * passes the file to onRecordListener on send. audioState moves through IdleState, RecordingState,
 * PlayedState and PlaybackState. Each click on the record button exits the current state and
 * constructs the next, whose constructor enters it and updates the text, icon and send button.
 * After a successful recording, clicks alternate between PlayedState and PlaybackState. recordFile
 * is shared by all states, and cancel and send dismiss the sheet, which exits the current state.
 */
package kr.pelvara.common.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.R;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

/**
 * @brief 음성 녹음 다이얼로그
 */
public final class AudioRecordDialog extends LayoutBottomSheetFragment {

    private AudioState audioState;
    private final Function1<File, Unit> onRecordListener;
    private File recordFile;
    private HashMap viewCache;

    public AudioRecordDialog(Function1<? super File, Unit> onRecordListener) {
        super();

        // The cast only narrows the wildcard: a function that accepts any supertype of File can be
        // invoked with a File.
        this.onRecordListener = (Function1<File, Unit>) onRecordListener;
        setLayoutResId(R.layout.dialog_audio_record);
    }

    public abstract class AudioState {

        /**
         * enter() runs inside this constructor, before subclass field initializers: elapsedSeconds
         * = 1 is assigned after enter() returns, while recording, timer and the player fields,
         * having no initializer, keep what enter() stored. audioState is reassigned only after
         * construction, so during enter() it still names the previous state.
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

    public final class RecordingState extends AudioState {

        private MediaRecorder mediaRecorder;
        private Disposable timer;
        /** True once the recorder started, so stopping it leaves a recording to play or send. */
        private boolean recording;
        private int elapsedSeconds = 1;

        @Override
        public void enter() {
            TextView textView = (TextView) findCachedView(R.id.textViewDescription);

            textView.setText("00:00");
            setSendButtonEnabled(false);
            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_stop);

            // Each new recording gets a fresh file and replaces recordFile, so Send delivers the
            // latest take.
            recordFile = MediaFileUtils.createVideoFile();

            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format, and the format before
            // the output file and encoder settings; all of these must come before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setOutputFile(recordFile.getPath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 128000 bit/s and 44100 samples per second.
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);

            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            }

            catch (Exception e) {
                Log.e("AudioRecordDialog", "prepare() failed");
                Context context = getContext();

                ContextExtensionsKt.showToast(context, R.string.failed_record, Toast.LENGTH_SHORT);
                // Leaves the state at once on failure; timer is still null here, so exit() skips
                // it. The sheet looks idle again and the next click tries to record once more.
                exit();
                // This IdleState is built only for the effects of its enter() on the text, icon
                // and send button. It is never stored, so audioState keeps this RecordingState
                // with recording still false.
                new IdleState();

                return;
            }
            recording = true;
            // A cold ticker that starts counting when subscribed here, right after recording
            // starts; observeOn puts each tick on the main thread for the TextView.
            timer =
                    Observable.just(Integer.valueOf(0))
                            .delay(1L, TimeUnit.SECONDS)
                            .repeat()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                public final void onTick(Integer it) {
                                    // elapsedSeconds starts at 1, so one second in the text reads
                                    // 00:01; at 61 it gives 1 min 1 s, shown as 01:01.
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
        }

        @Override
        public void onClick() {
            super.onClick();
            // If the recorder started, the next state is PlayedState with send enabled. If start()
            // had failed, recording is false and a new RecordingState tries again with a new file.
            audioState = recording ? new PlayedState() : new RecordingState();
        }

        @Override
        public void exit() {
            super.exit();
            if (timer != null) {
                timer.dispose();
            }
            // stop() throws if recording never started or captured no data, so failures are caught
            // and logged; the recorder is released either way.
            try {
                mediaRecorder.stop();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                mediaRecorder.release();
            }
        }
    }

    /**
     * Start state: prompt text, mic icon and send disabled; a click begins recording.
     */
    public final class IdleState extends AudioState {

        @Override
        public void enter() {
            TextView textView = (TextView) findCachedView(R.id.textViewDescription);
            textView.setText(getString(R.string.click_button));

            setSendButtonEnabled(false);
            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_mic);
        }

        @Override
        public void onClick() {
            super.onClick();
            audioState = new RecordingState();
        }

    }

    /**
     * Reached when a recording stops or playback ends; it shows the play icon and enables send,
     * and a click plays the recording.
     */
    public final class PlayedState extends AudioState {

        @Override
        public void enter() {
            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_play_arrow);
            setSendButtonEnabled(true);
        }

        @Override
        public void onClick() {
            super.onClick();
            audioState = new PlaybackState();
        }

    }

    public final class PlaybackState extends AudioState {

        private MediaPlayer mediaPlayer;
        private int elapsedSeconds = 1;
        private Disposable timer;

        @Override
        public void enter() {
            ((TextView)findCachedView(R.id.textViewDescription)).setText("00:00");
            setSendButtonEnabled(true);

            // The ticker is subscribed before the player is created, so the counter runs from
            // entering the state.
            timer =
                    Observable.just(Integer.valueOf(0))
                            .delay(1L, TimeUnit.SECONDS)
                            .repeat()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                public final void onTick(Integer it) {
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
            ((ImageButton)findCachedView(R.id.imageViewRecord)).setImageResource(R.drawable.ic_av_stop);
            try {
                // The player is created before setDataSource, so exit() still has one to release
                // if preparing fails; an IOException is only logged.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(recordFile.getPath());
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public final void onPrepared(MediaPlayer player) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer player) {
                        // End of playback acts as a stop click: exit() frees the player and
                        // ticker, and PlayedState follows.
                        onClick();
                    }
                });
            }

            catch (IOException e) {
                Log.e("AudioRecordDialog", "prepare() failed");
            }
        }

        @Override
        public void onClick() {
            super.onClick();
            audioState = new PlayedState();
        }

        @Override
        public void exit() {
            super.exit();
            mediaPlayer.release();

            if(timer != null) {
                timer.dispose();
            }
        }
    }

    @Override
    public void dismiss() {
        // Dismisses allowing state loss on the parent, then ends the current state.
        super.dismissAllowingStateLoss();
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

        ((Button)findCachedView(R.id.buttonSend)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // recordFile stays null until the first RecordingState, and the exists() check
                // skips a missing file; the sheet is dismissed whether or not the listener was
                // called.
                if (recordFile != null && recordFile.exists()) {
                    onRecordListener.invoke(recordFile);
                }
                dismissAllowingStateLoss();
            }

        });
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Returns the cached view for an id, or else finds it under the root view and caches it; while
     * getView() is null it returns null without caching. Callers cast and use the result without a
     * null check, so states must only run while the view exists.
     */
    @Override
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(viewId);
            viewCache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached views keeps later lookups from returning views of a destroyed
        // hierarchy.
        clearViewCache();
    }

    /**
     * Cancel and Send call dismissAllowingStateLoss rather than the overridden dismiss(), so for
     * them the current state's exit() runs here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        audioState.exit();
    }

    /**
     * Called from each state's enter(): off in IdleState and RecordingState, on in PlayedState and
     * PlaybackState.
     */
    private void setSendButtonEnabled(boolean enabled) {
        Button button = (Button)findCachedView(R.id.buttonSend);
        // Disabling keeps the button visible and, unlike turning off clicks, holds even after its
        // click listener is set; the grey text colour marks it as unavailable.
        button.setEnabled(enabled);
        button.setTextColor(enabled ? getResources().getColor(android.R.color.primary_text_light) : getResources().getColor(R.color.greyPrimary));
    }

}
