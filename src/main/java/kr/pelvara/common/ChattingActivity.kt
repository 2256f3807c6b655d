/*
 * Runs the random one-to-one chat screen. Push broadcasts go through pushReceiver to
 * ChattingPresenter, which calls back into this activity through ChattingListener to add messages,
 * switch between waiting, chatting and disconnected layouts, and show or hide the typing footer.
 * The other party's token, id, nickname, client type and gender live in AppSettings;
 * onSaveInstanceState copies them and the message list into the Bundle, and onCreate puts them
 * back. In onCreate, adapter and presenter must exist before setupInputBar hands the presenter to
 * the attach view and before any state event reaches the adapter.
 */
package kr.pelvara.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.wang.avi.AVLoadingIndicatorView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.entity.message.AutoGreetingMessageCache
import kr.pelvara.common.extensions.FriendRequestHelper
import kr.pelvara.common.extensions.MediaFileUtils
import kr.pelvara.common.extensions.PrefUtils
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.extensions.ContextExtensionsKt.getColor
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.extensions.showKeyboard
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.DrawerView
import kr.pelvara.common.widget.PointTransferDialog
import kr.pelvara.common.widget.PreImeEditText
import kr.pelvara.common.widget.WarningDialog

class ChattingActivity : RxAppCompatActivity(), ChattingListener {
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingPresenter
    /**
     * A footer row inflated once in onCreate and added to the chat list on the first
     * showTypingIndicator; indicatorView, textViewStrangerName and imageViewProfile are its
     * children.
     */
    private lateinit var typingView: View
    private lateinit var indicatorView: AVLoadingIndicatorView
    private lateinit var textViewStrangerName: TextView
    private lateinit var imageViewProfile: CircleImageView
    /**
     * Each item is delayed on its own, not debounced, so an indicator shown at 0 ms and again at
     * 2000 ms gets hide calls at 3000 ms and at 5000 ms.
     */
    private val typingSubject: PublishSubject<Any> = PublishSubject.create()

    /**
     * Passes the broadcast's action string and the whole intent to the presenter, which decides
     * what each FcmType does.
     */
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.onFcmReceived(intent.action!!, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        // Added on a fresh start only; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            val dialog = WarningDialog()
            supportFragmentManager.beginTransaction().add(dialog, "WarningDialog").commit()
        }
        // Hides the keyboard when the drawer opens.
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(
            object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerOpened(drawerView: View) {
                    ViewUtils.hideKeyboard(this@ChattingActivity)
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                override fun onDrawerClosed(drawerView: View) {}
            })
        // Subscribes to the FcmType names plus the literal "UNKNOWN"; the receiver is removed
        // again in onDestroy.
        LocalBroadcastManager.getInstance(this@ChattingActivity)
            .registerReceiver(pushReceiver, IntentFilter().apply {
                addAction(FcmType.CONNECT.name)
                addAction(FcmType.MESSAGE.name)
                addAction(FcmType.IMAGE_MESSAGE.name)
                addAction(FcmType.AUDIO_MESSAGE.name)
                addAction(FcmType.VIDEO_MESSAGE.name)
                addAction(FcmType.FACETALK_MESSAGE.name)
                addAction(FcmType.VOICETALK_MESSAGE.name)
                addAction(FcmType.DISCONNECT.name)
                addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
                addAction(FcmType.NOTICE.name)
                addAction("UNKNOWN")
                addAction(FcmType.TYPING.name)
                addAction(FcmType.READ_MESSAGE.name)
                addAction(FcmType.ROOM_ALLOW.name)
            })
        adapter = MessageAdapter(this)
        findViewById<ListView>(R.id.listViewChat).adapter = adapter
        presenter = ChattingPresenter(this)
        // notify the other side while the user is typing
        RxTextView.textChanges(findViewById(R.id.editTextMessage))
            .debounce(2500, TimeUnit.MILLISECONDS)
            .subscribe {
                // An emptied field, such as the "" set by clearInput or onChattingEvent, sends no
                // typing notice.
                if (it.isNotEmpty()) {
                    ChattingSender.INSTANCE.sendTyping(this)
                }
            }
        // hide the typing indicator some time after the last typing event
        typingSubject.delay(3000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                hideTypingIndicator()
            }
        // Needs presenter, assigned above, because setupInputBar passes it to the attach view.
        setupInputBar()
        if (savedInstanceState == null) {
            // A fresh start shows only the rechat layout; the user has to start a chat.
            onChattingEvent(ChattingState.DISCONNECT)
        } else {
            // Switches to CHATTING first, then falls back to DISCONNECT when the list or the token
            // is missing; the later call sets all three layouts again, so it wins.
            onChattingEvent(ChattingState.CHATTING)
            // Keys must match those written in onSaveInstanceState.
            val messages = savedInstanceState.getParcelableArrayList<Message>("MessageList")
            val otherToken = savedInstanceState.getString("OtherToken")
            if (messages.isNullOrEmpty() || otherToken.isNullOrBlank()) {
                onChattingEvent(ChattingState.DISCONNECT)
            } else {
                // Rebuilds the previous links of restored messages, each pointing at the one before
                // it. Index 0 has no predecessor and keeps whatever it already had.
                messages.forEachIndexed { index, message ->
                    if (index != 0) {
                        message.previous = messages[index - 1]
                    }
                }
                adapter.setItems(messages)
            }
            // Runs whether or not the restore succeeded, so a null or blank token is written back
            // into AppSettings as well.
            AppSettings.setFallbackOtherToken(otherToken)
            // onSaveInstanceState stores a missing id as -1, which comes back as no id.
            AppSettings.setFallbackOtherUserId(savedInstanceState.getLong("OtherUserId", -1L).takeIf { it != -1L })
            AppSettings.setFallbackOtherNickname(savedInstanceState.getString("OtherNickname"))
            AppSettings.setFallbackOtherClientType(savedInstanceState.getString("ClientType"))
            AppSettings.setFallbackOtherGender(savedInstanceState.getString("OtherGender"))
            findViewById<DrawerView>(R.id.drawer).loadUserProfile()
        }
        // Inflated without a parent, so the layout's root layout_ attributes are not applied until
        // ListView adds it as a footer.
        typingView =
            LayoutInflater.from(this).inflate(R.layout.layout_message_other_typing, null)
        indicatorView =
            typingView.findViewById(R.id.textViewMessageOtherTyping)
        textViewStrangerName = typingView.findViewById(R.id.textViewStrangerName)
        imageViewProfile = typingView.findViewById(R.id.imageViewProfile)
        indicatorView.show()
        findViewById<ImageView>(R.id.imageViewHamburger)
            .setOnClickListener { toggleDrawer() }
        findViewById<ImageView>(R.id.imageViewActionBarTitle)
            .setOnClickListener { toggleDrawer() }
        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            // Sends the raw field text; the presenter decides what to do with empty text.
            presenter.sendText(findViewById<PreImeEditText>(R.id.editTextMessage).text.toString())
        }

        // Three outcomes: with a non-blank token the user confirms before a silent disconnect and
        // restart; without one, and with do.not.ask.gender unset or false, the restart happens at
        // once; otherwise the tap does nothing.
        findViewById<ImageView>(R.id.imageViewRechatting).setOnClickListener {
            if (AppSettings.getOtherToken().isNullOrBlank().not()) {
                // still connected to a stranger: confirm before restarting
                AlertDialog.Builder(this)
                    .setTitle(R.string.chatting_restart)
                    .setMessage(R.string.rechat_dialog_description)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        presenter.disconnectSilently {
                            // Reuses the rechat button's click handler so both paths end in
                            // presenter.startChatting().
                            findViewById<Button>(R.id.buttonReChatting).callOnClick()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else if (!PrefUtils.getBoolean("do.not.ask.gender", false)) {
                presenter.disconnectSilently {
                    findViewById<Button>(R.id.buttonReChatting).callOnClick()
                }
            }
        }

        findViewById<Button>(R.id.buttonReChatting).setOnClickListener {
            // The single place that starts a new match; the rechat icon reaches it through
            // callOnClick.
            presenter.startChatting()
        }

        findViewById<ImageView>(R.id.imageViewFileAttach).setOnClickListener {
            findViewById<AttachView>(R.id.attachView).toggle()
        }
        findViewById<PreImeEditText>(R.id.editTextMessage).setOnClickListener {
            // Tapping the input closes the attach panel, using collapse's false variant.
            findViewById<AttachView>(R.id.attachView).collapse(false)
        }
        findViewById<ImageView>(R.id.imageViewNaviMore).setOnClickListener {
            val popup = PopupMenu(
                this,
                findViewById<ImageView>(R.id.imageViewNaviMore)
            )
            popup.inflate(R.menu.menu_chat_activity)
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_add_room -> {
                        // Called even when AppSettings has no other user id; FriendRequestHelper
                        // receives the null.
                        FriendRequestHelper.requestAddFriend(this, AppSettings.getOtherUserId())
                    }
                    R.id.action_report -> {
                        // Reporting needs at least one message in the list, so an empty chat
                        // ignores the item.
                        if (adapter.items.isNotEmpty()) {
                            presenter.reportUser()
                        }
                    }
                    R.id.action_transfer_point -> {
                        // Without a known user id the transfer item does nothing.
                        AppSettings.getOtherUserId()?.let { userId ->
                            val dialog = PointTransferDialog()
                            dialog.setOtherNickName(AppSettings.getOtherNickname())
                            dialog.setUserId(userId)
                            supportFragmentManager.beginTransaction()
                                .add(dialog, "PointTransferDialog").commit()
                        }
                    }
                }
                // Every item, including unmatched ids, is reported as handled.
                true
            }
            popup.show()
        }
    }

    override fun showKeyboard() {
        val edit = findViewById<PreImeEditText>(R.id.editTextMessage)
        edit.showKeyboard()
    }

    /**
     * Walks backward from the newest message and stops at the first one already read, so only the
     * unread tail is changed. Example: flags [true, true, false, false] set index 3, then index 2,
     * then stop at index 1. On an empty list the loop never runs, but the list is still refreshed.
     */
    override fun markMessagesRead() {
        // mark messages as read from the newest one back to the last already read
        adapter.items.run {
            var index = size
            while (--index >= 0) {
                val message = getOrNull(index) ?: continue
                if (message.read) {
                    break
                }
                message.read = true
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this@ChattingActivity)
            .unregisterReceiver(pushReceiver)
        // Temp media files are cleared when the chat screen finishes; a screen destroyed to be
        // recreated keeps them for the camera or video result that its new instance receives.
        if (isFinishing) {
            // Runs after unregistering the receiver.
            MediaFileUtils.clearAll()
        }
    }

    override fun onPause() {
        super.onPause()
        // Dropping focus before hiding the keyboard keeps the field from reopening it when the
        // screen returns.
        findViewById<PreImeEditText>(R.id.editTextMessage).clearFocus()
        ViewUtils.hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()
        // Only a null token counts as no partner here; an empty token still focuses the field,
        // while the back and rechat handlers treat empty or blank as no partner.
        if (AppSettings.getOtherToken() != null) {
            findViewById<PreImeEditText>(R.id.editTextMessage).requestFocus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(
            "MessageList",
            adapter.items as ArrayList<out Parcelable>
        )
        outState.putString("OtherToken", AppSettings.getOtherToken())
        // A null user id is stored as -1, since a Bundle long can't be null; onCreate turns -1
        // back into null.
        outState.putLong("OtherUserId", AppSettings.getOtherUserId() ?: -1L)
        outState.putString("OtherNickname", AppSettings.getOtherNickname())
        outState.putString("ClientType", AppSettings.getOtherClientType())
        outState.putString("OtherGender", AppSettings.getOtherGender())
    }

    /**
     * The random chat has no room: a push is for this screen exactly when it has no room id.
     */
    override fun isCurrentRoom(roomId: Long?): Boolean {
        return roomId == null
    }

    /**
     * Example for the listener below: a bottom that goes from 1800 to 1000 passes 1000 to
     * setMinScreenHeight, while 1000 back to 1800 is ignored because the bar moved down. A zero on
     * either side, as on the first layout, is skipped.
     */
    private fun setupInputBar() {
        // the input bar moved up (keyboard shown): remember the reduced screen height
        findViewById<RelativeLayout>(R.id.layoutInputBar).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                findViewById<AttachView>(R.id.attachView).setMinScreenHeight(bottom)
            }
        }
        // Gives the attach view the presenter, the input field and the attach icon it works with.
        findViewById<AttachView>(R.id.attachView).setPresenter(presenter)
        findViewById<AttachView>(R.id.attachView).setEditText(
            findViewById(R.id.editTextMessage)
        )
        findViewById<AttachView>(R.id.attachView)
            .setAttachImageView(findViewById(R.id.imageViewFileAttach))
    }

    override fun clearInput() {
        // Clears the text just sent.
        findViewById<PreImeEditText>(R.id.editTextMessage).setText("")
    }

    /**
     * Hides only the footer's children; the footer row stays in the list, and the adapter refresh
     * redraws the list around it.
     */
    override fun hideTypingIndicator() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * Each ChattingState names the progress, input bar and rechat layouts between its two lists,
     * so the result does not depend on the previous state. Hidden views become INVISIBLE, not
     * GONE, so they keep their space. Only CHATTING enables the field and the attach icon; every
     * other state also clears any draft text.
     */
    override fun onChattingEvent(status: ChattingState) {
        status.shownViewIds.forEach {
            findViewById<View>(it).visibility = View.VISIBLE
        }
        status.hiddenViewIds.forEach {
            findViewById<View>(it).visibility = View.INVISIBLE
        }
        val enabled = status == ChattingState.CHATTING
        findViewById<PreImeEditText>(R.id.editTextMessage).isEnabled = enabled
        findViewById<ImageView>(R.id.imageViewFileAttach).isClickable = enabled
        if (!enabled) {
            findViewById<PreImeEditText>(R.id.editTextMessage).setText("")
        }
    }

    override fun onMessage(message: Message) {
        // Links each new message to the current last one, the same chain onCreate rebuilds after a
        // restore.
        message.previous = adapter.lastItem
        adapter.addItem(message)
    }

    /**
     * Opens or closes the left drawer, the same drawer that onBackPressed closes first.
     */
    private fun toggleDrawer() {
        val drawerLayout =
            findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers()
        } else {
            drawerLayout.openDrawer(Gravity.LEFT)
        }
    }

    override fun collapseAttachView() {
        findViewById<AttachView>(R.id.attachView).collapse()
    }

    override fun showTypingIndicator() {
        // The footer-count check keeps typingView from being added a second time; it assumes the
        // list has no other footer.
        if (findViewById<ListView>(R.id.listViewChat).footerViewsCount == 0) {
            findViewById<ListView>(R.id.listViewChat).addFooterView(
                typingView
            )
        }
        indicatorView.show()
        indicatorView.visibility = View.VISIBLE
        textViewStrangerName.visibility = View.VISIBLE
        // Uses the nickname stored in AppSettings, which may differ from the one onFcmConnect
        // wrote into this view.
        textViewStrangerName.text = AppSettings.getOtherNickname()
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Starts the 3000 ms timer that hides the indicator again through hideTypingIndicator.
        typingSubject.onNext(Any())
    }

    override fun clearMessages() {
        adapter.clearItems()
    }

    /**
     * Sets up the typing footer's name and avatar for a new partner. A female gender, compared by
     * enum name, gives red shades; any other value gives blue. The profile image comes from
     * AppSettings, not from the dto, and the earlier Glide request on the view is cleared first.
     */
    override fun onFcmConnect(dto: ConnectFcmDto) {
        textViewStrangerName.text = dto.nickname
        Glide.with(this@ChattingActivity).clear(imageViewProfile)
        imageViewProfile.setBorderColor(
            getColor(
                this@ChattingActivity,
                if (Gender.FEMALE.name == dto.gender.name) {
                    R.color.red50
                } else {
                    R.color.blue50
                }
            )
        )
        imageViewProfile.setCircleBackgroundColor(
            getColor(
                this@ChattingActivity,
                if (Gender.FEMALE.name == dto.gender.name) {
                    R.color.red20
                } else {
                    R.color.blue20
                }
            )
        )
        Glide.with(imageViewProfile).load(AppSettings.getOtherProfileImage()).into(imageViewProfile)
        // When the auto-greeting preference is on, the user is fetched from the chat server. Only
        // premium users with at least one cached greeting send one, picked at random.
        if (PrefUtils.getBoolean("auto.greeting.message", false)) {
            // premium users greet the stranger with a random saved message
            RxExtensionsKt.process(RetrofitManager.getChattingServerApi().getRanchatUser(), this,
                {
                    if (it.premium) {
                        val messages = AutoGreetingMessageCache.INSTANCE.loadAll()
                        if (messages.isNotEmpty()) {
                            val text = messages.random().message
                            val msg =
                                Message(text, Message.MessageType.ME_TEXT, null, Date(), true, false, false, null, 0L, null)
                            // Added to the local list before sending, so it shows at once and
                            // links to the previous message.
                            onMessage(msg)
                            // Addressed with the token and client type from the connect push, not
                            // from AppSettings.
                            ChattingSender.INSTANCE.sendChat(
                                this, msg, dto.fromToken,
                                dto.clientType, getRefreshAction(), getRefreshAction()
                            )
                        }
                    }
                }, null)
        }
    }

    /**
     * Returns a new lambda on each call; onFcmConnect passes one in both callback slots of
     * sendChat.
     */
    override fun getRefreshAction(): () -> Unit = {
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result to the presenter after the framework has handled it.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Precedence: an open drawer closes first, then the attach view may consume the press, then a
     * live partner asks for confirmation, and only after the presenter's disconnect callback does
     * the activity finish.
     */
    override fun onBackPressed() {
        val drawerLayout =
            findViewById<DrawerLayout>(R.id.drawerLayout)
        when {
            drawerLayout.isDrawerOpen(Gravity.LEFT) -> {
                drawerLayout.closeDrawers()
            }
            findViewById<AttachView>(R.id.attachView).handleBackPress() -> {
                // consumed by the attach view
            }
            AppSettings.getOtherToken().isNullOrEmpty().not() -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.finish)
                    .setMessage(R.string.finish_dialog_description)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        presenter.disconnect {
                            super.onBackPressed()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            else -> {
                presenter.disconnect {
                    super.onBackPressed()
                }
            }
        }
    }

    companion object {}

    /**
     * Visibility per connection phase: WAITING shows progress over the input bar, CHATTING shows
     * only the input bar, DISCONNECT shows only the rechat layout.
     */
    enum class ChattingState(
        val shownViewIds: List<Int>,
        val hiddenViewIds: List<Int>
    ) {
        WAITING(
            shownViewIds = listOf(
                R.id.layoutProgress,
                R.id.layoutInputBar
            ),
            hiddenViewIds = listOf(
                R.id.layoutReChatting
            )
        ),
        CHATTING(
            shownViewIds = listOf(
                R.id.layoutInputBar
            ),
            hiddenViewIds = listOf(
                R.id.layoutProgress,
                R.id.layoutReChatting
            )
        ),
        DISCONNECT(
            shownViewIds = listOf(
                R.id.layoutReChatting
            ),
            hiddenViewIds = listOf(
                R.id.layoutProgress,
                R.id.layoutInputBar
            )
        )
    }
}
