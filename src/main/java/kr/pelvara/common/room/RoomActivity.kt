package kr.pelvara.common.room

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.ChattingListener
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.entity.message.RoomMessageCache
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto

/**
 * The chat of a friend room: the room's cached history, and messages sent to the room's other
 * user with the room id. While it is open the session settings point at that user and room; the
 * previous ones come back when it closes.
 */
class RoomActivity : RxAppCompatActivity(), ChattingListener {
    private lateinit var room: RoomDto
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingPresenter
    private lateinit var previousSession: Array<Any?>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.onFcmReceived(intent.action!!, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        room = intent.getParcelableExtra("key.room.dto")!!
        title = room.nickname

        previousSession = arrayOf(AppSettings.getTimeZone(), AppSettings.getMarket(), AppSettings.getUserId(),
            AppSettings.getRegionCode(), AppSettings.getLanguageCode(), AppSettings.getCurrentRoomId())
        setSession(room.otherFcmToken, room.otherClientType, room.userId, room.nickname, room.gender.name, room.roomId)

        adapter = MessageAdapter(this)
        findViewById<ListView>(R.id.listViewChat).adapter = adapter
        adapter.setItems(RoomMessageCache.INSTANCE.getLatestMessages(room.roomId, 100).reversed().map {
            Message.Companion(null).fromRoomMessage(RoomMessageDto(it.message, it.type, it.isRead, it.sendAt, it.twilioRoomName, it.media))
        })
        presenter = ChattingPresenter(this)

        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            presenter.sendText(findViewById<EditText>(R.id.editTextMessage).text.toString())
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            FcmType.values().forEach { addAction(it.name) }
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        setSession(*previousSession)
        super.onDestroy()
    }

    private fun setSession(vararg values: Any?) {
        AppSettings.setFallbackTimeZone(values[0] as String?)
        AppSettings.setFallbackMarket(values[1] as String?)
        AppSettings.setFallbackUserId(values[2] as Long?)
        AppSettings.setFallbackRegionCode(values[3] as String?)
        AppSettings.setFallbackLanguageCode(values[4] as String?)
        AppSettings.setCurrentRoomId(values[5] as Long?)
    }

    override fun onMessage(message: Message) {
        message.replyTo = adapter.lastItem
        adapter.addItem(message)
    }

    /**
     * A push belongs to this screen when it is for this room.
     */
    override fun isRoomClosed(roomId: Long?) = roomId == room.roomId

    override fun onConnectStart() {
        findViewById<EditText>(R.id.editTextMessage).setText("")
    }

    override fun onConnectEnd() {
        adapter.notifyDataSetChanged()
    }

    override fun onResume2() {
        adapter.items.forEach { it.read = true }
        adapter.notifyDataSetChanged()
    }

    override fun getLoginAction(): () -> Unit = { adapter.notifyDataSetChanged() }

    override fun onFcmConnect(dto: ConnectFcmDto) {}

    override fun onReconnect() {}

    override fun onDisconnect() {}

    override fun onChattingEvent(state: ChattingActivity.ChattingState) {}

    override fun onRefresh() {}

    override fun onPause2() {}
}
