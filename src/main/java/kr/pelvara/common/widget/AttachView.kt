/*
 * A drop-down attach panel for a chat screen. Its height switches between 0 and a computed
 * expanded height, and it offers audio recording, album pick, photo and video capture, a timed
 * image, and face or voice calls. The host sets the attach icon, the edit text and the presenter,
 * then calls setMinScreenHeight, which adds the inflated content once and wires every button in
 * setupLayout. Each action first passes checkPermissions. Media results return through the host
 * activity's onActivityResult with request codes 0, 2, 3 and 4.
 */
package kr.pelvara.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.PointProperty
import kr.pelvara.common.R
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.dialog.PermissionDialogFragment
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.MediaFileUtils
import kr.pelvara.common.extensions.PrefUtils
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.twilio.TwilioFacetalkDialog
import kr.pelvara.common.twilio.VoiceTalkDialogFragment

/**
 * The host Context must be an Activity, and for permission and call dialogs an
 * RxAppCompatActivity, because the code casts to both without checks.
 */
class AttachView : LinearLayout {

    /**
     * True while the panel is shown at expandedHeight; expand and collapse use it to return early
     * on repeated calls.
     */
    private var expanded = false;
    /**
     * Stays 0 until setupLayout runs, and expand treats 0 as "not ready" and shows the keyboard
     * instead.
     */
    private var expandedHeight = 0;
    /**
     * 0 means setMinScreenHeight has never run, which is the only case in which root gets added.
     */
    private var minScreenHeight = 0;

    /**
     * Inflated in onFinishInflate without a parent and attached to this view only by the first
     * setMinScreenHeight call.
     */
    private lateinit var root: View;

    /**
     * Both are dereferenced with !! in expand and collapse, so setAttachImageView must be called
     * before the panel is toggled.
     */
    private var editText:EditText? = null;
    private var attachImageView:ImageView? = null;
    /**
     * Must be set before the audio or call buttons are tapped, since those handlers read it.
     */
    private lateinit var presenter: ChattingPresenter
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    /**
     * Returns true only when every listed permission is granted. At the first denied one it shows
     * a dialog for the whole list and returns false, so the caller's click handler exits without
     * acting.
     */
    private fun checkPermissions(vararg permissions: String):Boolean{
        for(permission in permissions){
            if(ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) == PackageManager.PERMISSION_DENIED){
                var permissionDialog = PermissionDialogFragment();
                // The dialog receives all requested permissions, not just the denied one.
                // Confirming requests them all again with request code 0.
                permissionDialog.setPermissions(permissions.toList());
                permissionDialog.setOnConfirmListener {
                    ActivityCompat.requestPermissions(
                        permissionDialog.context as RxAppCompatActivity,
                        permissions, 0
                    );
                }

                (context as RxAppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .add(permissionDialog, "permissionRequestDialog")
                    .commit();

                return false
            }
        }

        return true
    }

    /**
     * Example: a screen height of 2000 px, a minHeight of 800 and 80 dp equal to 240 px give
     * expandedHeight 960. Each of the two floors then gets 480 px.
     */
    private fun setupLayout(minHeight:Int){
        minScreenHeight = minHeight;
        expandedHeight = ViewUtils.getScreenHeight() - minHeight - ViewUtils.dpToPx(80f).toInt();

        val layoutAgreement = findViewById<LinearLayout>(R.id.layoutAgreement);
        // The user-content agreement banner stays visible until buttonAgree stores true under this
        // key.
        layoutAgreement.visibility = if(PrefUtils.getBoolean("agreement.ugc", false)){
            View.GONE;
        }else{
            View.VISIBLE;
        };

        val layout1 = findViewById<RelativeLayout>(R.id.layout1Floor);
        layout1.layoutParams.height = (expandedHeight / 2);

        val layout2 = findViewById<RelativeLayout>(R.id.layout2Floor);
        layout2.layoutParams.height = (expandedHeight / 2);

        // Needed so the new floor heights set on layoutParams take effect.
        requestLayout();


        // setOnClickListener replaces any earlier listener, so calling setupLayout again rewires
        // the buttons without stacking handlers.
        findViewById<LinearLayout>(R.id.layoutAudioFile).setOnClickListener {
            if(!checkPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                return@setOnClickListener;
            }
            presenter.showAudioRecorder();
        }

        findViewById<LinearLayout>(R.id.layoutTakePhotoAlbum).setOnClickListener {
            if(!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                return@setOnClickListener;
            }
            // Request code 0 marks an album pick for the host activity's result handling.
            val intent = Intent(context, MediaPickActivity::class.java);
            (context as Activity).startActivityForResult(intent, 0);
        }

        findViewById<LinearLayout>(R.id.layoutTakePhotoCapture).setOnClickListener {
            if(!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)){
                return@setOnClickListener;
            }

            // The camera writes into this temp file through a FileProvider URI built from the
            // authority string. Request code 2 marks a photo capture.
            val file = MediaFileUtils.createTempImageFile();
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authority), file));
            (context as Activity).startActivityForResult(intent, 2);
        }

        findViewById<LinearLayout>(R.id.layoutVideoFile).setOnClickListener {
            if(!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)){
                return@setOnClickListener;
            }
            // The video directory is emptied before a new target file is created in it.
            MediaFileUtils.clearVideoDir();

            val file = MediaFileUtils.createVideoFileInVideoDir();
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authority), file));
            // A quality value of 0 asks the camera app for low-quality video. Request code 3 marks
            // a video capture.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            (context as Activity).startActivityForResult(intent, 3);
        }

        findViewById<LinearLayout>(R.id.layoutImageTimeoutFile).setOnClickListener {
            if(!checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)){
                return@setOnClickListener;
            }

            // The timed image is captured like a normal photo, but only after this confirm dialog,
            // and with request code 4 so the host can tell the two apart.
            AlertDialog.Builder(context)
                .setTitle(R.string.timeout_image_message)
                .setMessage(R.string.timeout_image_message_description)
                .setPositiveButton(R.string.capture) { _, _ ->
                    val file = MediaFileUtils.createTempImageFile();
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            context,
                            context.getString(R.string.authority),
                            file
                        )
                    );
                    (context as Activity).startActivityForResult(
                        intent,
                        4
                    );
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        findViewById<LinearLayout>(R.id.layoutCall).setOnClickListener {
            // Index 0 is face talk and index 1 is voice talk. The last lambda returns each item
            // unchanged as its label.
            var callDialog = ListDialogFragment(
                listOf(
                    AppContext.getString(R.string.facetalk),
                    AppContext.getString(R.string.voicetalk)
                ), null, null, { _, which ->
                    when (which) {
                        0 -> {
                            //페이스톡
                            if (!checkPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) {
                                return@ListDialogFragment;
                            }

                            val dialog = TwilioFacetalkDialog().apply {
                                setChattingPresenter(this@AttachView.presenter)
                                setReceiver(false);
                            };

                            // The chain fetches the user, stores it on the dialog, then switches
                            // via flatMap to the point property and stores the face-talk price.
                            // The third argument adds the dialog to the fragment manager.
                            RxExtensionsKt.processWithProgress(ChattingApiProvider
                                .getChattingApi().getRanchatUser()
                                .doOnNext(Consumer { userDto: RanchatUserDto ->
                                    dialog.setUserDto(userDto);
                                })
                                .flatMap(Function { _: RanchatUserDto ->
                                    ChattingApiProvider.getChattingApi().getPointProperty();
                                })
                                .doOnNext(Consumer { property: PointProperty ->
                                    dialog.setRequiredPoint(property.faceTalkPrice);
                                }),
                                context,
                                {
                                    (context as RxAppCompatActivity).supportFragmentManager
                                        .beginTransaction()
                                        .add(dialog, "twilioFacetalkDescriptionDialog")
                                        .commit();
                                }, null)
                        }
                        1 -> {
                            //보이스톡
                            if (!checkPermissions(Manifest.permission.RECORD_AUDIO)) {
                                return@ListDialogFragment;
                            }

                            // Same flow as face talk, but it uses voiceTalkPrice and its own
                            // fragment tag.
                            val dialog = VoiceTalkDialogFragment().apply {
                                setChattingPresenter(this@AttachView.presenter)
                                setReceiver(false);
                            };

                            RxExtensionsKt.processWithProgress(ChattingApiProvider
                                .getChattingApi().getRanchatUser()
                                .doOnNext(Consumer { userDto: RanchatUserDto ->
                                    dialog.setUserDto(userDto);
                                })
                                .flatMap(Function { _: RanchatUserDto ->
                                    ChattingApiProvider.getChattingApi().getPointProperty();
                                })
                                .doOnNext(Consumer { property: PointProperty ->
                                    dialog.setRequiredPoint(property.voiceTalkPrice);
                                }),
                                context,
                                {
                                    (context as RxAppCompatActivity).supportFragmentManager
                                        .beginTransaction()
                                        .add(dialog, "twilioVoiceTalkDescriptionDialog")
                                        .commit();
                                }, null)
                        }
                    }
                }, { item ->
                    item
                })

            (context as RxAppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(callDialog, "CallTypeSelectDialog")
                .commit();
        }

        // Hides the banner now and persists the flag so later setupLayout calls keep it hidden.
        findViewById<Button>(R.id.buttonAgree).setOnClickListener {
            val layoutAgreement = findViewById<LinearLayout>(R.id.layoutAgreement);
            layoutAgreement.visibility = View.GONE;
            PrefUtils.putBoolean("agreement.ugc", true);
        }
    }

    /**
     * When expanded, collapse(false) sets the height to 0 without requesting layout. The keyboard
     * is then shown under the ADJUST_RESIZE mode that collapse has just restored.
     */
    fun toggle(){
        if(expanded){
            collapse(false);
            ViewUtils.showKeyboard(editText);
        }else{
            expand();
        }
    }

    /**
     * No-op when already collapsed. It restores ADJUST_RESIZE so the keyboard again resizes the
     * window, and it plays the rotate_finish animation on the attach icon.
     */
    fun collapse(requestLayout:Boolean=true){
        if(!expanded){
            return;
        }
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        layoutParams.height = 0;
        expanded = false;

        if(requestLayout) {
            requestLayout()
        }

        attachImageView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_finish));
    }

    /**
     * No-op when already expanded. It falls back to showing the keyboard while expandedHeight is
     * still 0, that is, before setMinScreenHeight.
     */
    fun expand(){
        if(expanded){
            return;
        }

        if(expandedHeight == 0){
            ViewUtils.showKeyboard(editText);
            return;
        }

        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        layoutParams.height = expandedHeight;
        expanded = true;
        ViewUtils.hideKeyboard(context);
        requestLayout();
        attachImageView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_start));
    }

    /**
     * Back button 처리
     */
    fun handleBackPress():Boolean{
        // Returns true when the press was consumed by collapsing the panel, and false otherwise,
        // so the caller can handle it.
        return if(expanded){
            collapse();
            true
        }else{
            false
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        root = LayoutInflater.from(context).inflate(R.layout.layout_attach_view, null);
    }

    public fun setAttachImageView(attachImageView: ImageView){
        this.attachImageView = attachImageView;
    }

    public fun setEditText(editText: EditText){
        this.editText = editText;
    }

    /**
     * On the first call minScreenHeight is 0, so root is added and the layout computed. A later
     * call with a smaller height, for example 700 after 800, only recomputes the sizes. Equal or
     * larger heights are ignored.
     */
    fun setMinScreenHeight(minHeight: Int) {
        if(minHeight < minScreenHeight){
            setupLayout(minHeight);
        }else{
            if(minScreenHeight != 0){
                return;
            }

            addView(root);
            setupLayout(minHeight);
        }
    }

    fun setPresenter(presenter: ChattingPresenter) {
        this.presenter = presenter;
    }
}
