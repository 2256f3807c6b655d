package kr.pelvara.common.room

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import java.util.concurrent.TimeUnit
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.ChattingListener
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.entity.message.RoomMessageCache
import kr.pelvara.common.extensions.ProcessExtensionsKt
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.http.Page
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.ReversedPageableListView

/**
 * The chat of a friend room: the room's cached history, paged back as the list scrolls up, and
 * messages and media sent to the room's other user with the room id, who is told when their
 * messages are read and while I type; their typing shows as on the chat screen. While it is open
 * the session settings point at that user and room; the previous ones come back when it closes.
 */
class RoomActivity : RxAppCompatActivity(), ChattingListener {
    private lateinit var room: RoomDto
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingPresenter
    /**
     * The session as it was before this screen, in setSession's order. onDestroy restores it.
     */
    private lateinit var previousSession: Array<Any?>
    private val chatApi = RetrofitManager.getChattingServerApi()
    private val listViewChat: ReversedPageableListView<RoomMessage> get() = findViewById(R.id.listViewChat)
    private val buttonAllowRoom: Button get() = findViewById(R.id.buttonAllowRoom)
    private val editTextMessage: EditText get() = findViewById(R.id.editTextMessage)
    private val attachView: AttachView get() = findViewById(R.id.attachView)
    private lateinit var typingView: View
    /**
     * Only removes the footer. The callers notify the adapter.
     */
    private val hideTyping = Runnable { listViewChat.removeFooterView(typingView) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every push type arrives here, and the presenter decides what to do with it.
            presenter.onFcmReceived(intent.action!!, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        // The room must be passed under this key. Without it, the screen fails at start.
        room = intent.getParcelableExtra("key.room.dto")!!
        title = room.nickname

        // Captured before the next line replaces it. The order must match the indices setSession
        // reads.
        previousSession = arrayOf(AppSettings.getOtherToken(), AppSettings.getOtherClientType(), AppSettings.getOtherUserId(),
            AppSettings.getOtherNickname(), AppSettings.getOtherGender(), AppSettings.getCurrentRoomId())
        setSession(room.otherFcmToken, room.otherClientType, room.userId, room.nickname, room.gender.name, room.roomId)

        adapter = MessageAdapter(this)
        listViewChat.adapter = adapter
        // Pages come newest first; the next one goes back from the oldest message of the last.
        listViewChat.load({ page(RoomMessageCache.INSTANCE.getLatestMessages(room.roomId, PAGE_SIZE)) },
            { oldest -> { page(RoomMessageCache.INSTANCE.getMessagesFromId(room.roomId, oldest.id, PAGE_SIZE)) } },
            { messages -> adapter.addItemsAt(0, messages.reversed().map(::toMessage)) })
        // Created before the receiver is registered and the buttons are wired, since all of them
        // call it.
        presenter = ChattingPresenter(this)

        // The other user asked for this room: it waits for my acceptance.
        buttonAllowRoom.visibility = if (room.isAcceptanceRequesting()) View.VISIBLE else View.GONE
        buttonAllowRoom.setOnClickListener {
            // The button is hidden only after the call succeeds. Otherwise it stays for another
            // try.
            ProcessExtensionsKt.process(chatApi.allowRoom(room.roomId), this, {
                room.allow = true
                buttonAllowRoom.visibility = View.GONE
            }, null)
        }
        // Opening the room counts as reading it.
        markRead()

        findViewById<Button>(R.id.buttonSend).setOnClickListener { presenter.sendText(editTextMessage.text.toString()) }
        // The attach panel learns its height when the keyboard first moves the input bar up; what
        // its pickers and cameras return goes through the presenter, as on the chat screen.
        attachView.setPresenter(presenter)
        attachView.setEditText(editTextMessage)
        attachView.setAttachImageView(findViewById(R.id.imageViewFileAttach))
        // An input bar whose bottom moves up means the keyboard opened. Zero values from the first
        // layout are ignored.
        findViewById<View>(R.id.layoutInputBar).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != 0 && oldBottom != 0 && bottom < oldBottom) attachView.setMinScreenHeight(bottom)
        }
        findViewById<View>(R.id.imageViewFileAttach).setOnClickListener { attachView.toggle() }
        editTextMessage.setOnClickListener { attachView.collapse(false) }

        // The other user is told that I type once the text has rested for 2.5 s.
        RxTextView.textChanges(editTextMessage).debounce(2500, TimeUnit.MILLISECONDS).compose(bindToLifecycle())
            .subscribe { if (it.isNotEmpty()) ChattingSender.INSTANCE.sendTyping(this) }
        // Inflated once, then added or removed as a footer. The list is passed only for layout
        // params, so the row is not attached here.
        typingView = layoutInflater.inflate(R.layout.layout_message_other_typing, listViewChat, false)
        typingView.findViewById<TextView>(R.id.textViewStrangerName).text = room.nickname
        // Registered last, once the presenter and typingView exist for the receiver to use.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            FcmType.values().forEach { addAction(it.name) }
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // Restores the session captured in onCreate, so the screen underneath sees its own partner
        // again.
        setSession(*previousSession)
        super.onDestroy()
    }

    /**
     * A short page is the last one. With PAGE_SIZE 30, a page of 30 means more may follow, and a
     * page of 12 means the start of the room is reached.
     */
    private fun page(messages: List<RoomMessage>) = Page(messages, messages.size < PAGE_SIZE, messages.size == PAGE_SIZE)

    private fun toMessage(roomMessage: RoomMessage) =
        Message.Companion(null).fromRoomMessage(RoomMessageDto(roomMessage.message, roomMessage.type, roomMessage.isRead, roomMessage.sendAt, roomMessage.twilioRoomName, roomMessage.media))

    /**
     * The room's last message, when it is the other user's, is read now; the server tells the
     * other user with a read mark for the room.
     */
    private fun markRead() {
        // Only the last message is marked in the cache. The server call below runs even when that
        // message was already read.
        RoomMessageCache.INSTANCE.getLastMessage(room.roomId)?.takeIf { it.type.otherMessage && !it.isRead }?.let {
            it.isRead = true
            RoomMessageCache.INSTANCE.updateMessage(it)
        }
        ProcessExtensionsKt.processNoAlert(chatApi.readMessage(room.userId, room.roomId), this, null, null)
    }

    /**
     * The values come in this order: token, client type, user id, nickname, gender, room id. The
     * casts fail if the order changes.
     */
    private fun setSession(vararg values: Any?) {
        AppSettings.setFallbackOtherToken(values[0] as String?)
        AppSettings.setFallbackOtherClientType(values[1] as String?)
        AppSettings.setFallbackOtherUserId(values[2] as Long?)
        AppSettings.setFallbackOtherNickname(values[3] as String?)
        AppSettings.setFallbackOtherGender(values[4] as String?)
        AppSettings.setCurrentRoomId(values[5] as Long?)
    }

    override fun onMessage(message: Message) {
        // Set before adding, while lastItem is still the row before this one.
        message.previous = adapter.lastItem
        adapter.addItem(message)
        // Each message from the other user keeps the room read and tells the server.
        if (message.type.otherMessage) markRead()
    }

    /**
     * A push belongs to this screen when it is for this room.
     */
    override fun isCurrentRoom(roomId: Long?) = roomId == room.roomId

    override fun clearInput() {
        editTextMessage.setText("")
    }

    /**
     * A message of theirs has come: their typing row goes.
     */
    override fun hideTypingIndicator() {
        // Cancels the pending hide before hiding now, so a late run cannot happen.
        listViewChat.removeCallbacks(hideTyping)
        hideTyping.run()
        adapter.notifyDataSetChanged()
    }

    override fun markMessagesRead() {
        // Every row is marked read, whoever sent it.
        adapter.items.forEach { it.read = true }
        adapter.notifyDataSetChanged()
    }

    override fun getRefreshAction(): () -> Unit = { adapter.notifyDataSetChanged() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back closes the attach panel first, and only then leaves the room.
        if (!attachView.handleBackPress()) super.onBackPressed()
    }

    /**
     * A friend room keeps its partner, so connect pushes do nothing here.
     */
    override fun onFcmConnect(dto: ConnectFcmDto) {}

    /**
     * The other user types: their typing row shows until 3 s pass without another typing push.
     */
    override fun showTypingIndicator() {
        // Added only once. Repeated typing pushes just push the hide back.
        if (listViewChat.footerViewsCount == 0) listViewChat.addFooterView(typingView)
        listViewChat.removeCallbacks(hideTyping)
        listViewChat.postDelayed(hideTyping, 3000)
    }

    override fun clearMessages() {}

    override fun onChattingEvent(state: ChattingActivity.ChattingState) {}

    override fun collapseAttachView() {}

    override fun showKeyboard() {}

    private companion object {
        /**
         * The number of rows per cache read. page() also uses it to tell whether more rows remain.
         */
        const val PAGE_SIZE = 30
    }
}
