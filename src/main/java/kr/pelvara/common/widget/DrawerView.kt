package kr.pelvara.common.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kr.pelvara.common.R
import kr.pelvara.common.avatar.AvatarSelectActivity
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.AvatarUpdatedEvent
import kr.pelvara.common.bus.event.PointChangeEvent
import kr.pelvara.common.bus.event.RoomMessageReadEvent
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.room.RoomListActivity
import kr.pelvara.common.payment.PaymentActivity
import kr.pelvara.common.setting.FaqActivity
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity
import kr.pelvara.common.friend.BlockedUserActivity
import kr.pelvara.common.friend.FindOtherUserActivity
import kr.pelvara.common.matching.MatchingHistoryActivity
import kr.pelvara.common.message.MailBoxActivity
import java.text.NumberFormat

/**
 * The chat screen's drawer: the signed-in user's avatar, nickname and points, and the way to the
 * friend rooms, marked while a room has an unread message.
 */
class DrawerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Holds the bus subscriptions made while attached. They are cleared on every detach.
     */
    private val events = CompositeDisposable()

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_drawer, this, true)
        findViewById<View>(R.id.drawerRooms).setOnClickListener { context.startActivity(Intent(context, RoomListActivity::class.java)) }
        findViewById<View>(R.id.imageViewDrawerAvatar).setOnClickListener { context.startActivity(Intent(context, AvatarSelectActivity::class.java)) }
        findViewById<View>(R.id.drawerPremium).setOnClickListener { context.startActivity(Intent(context, PremiumSubscriptionActivity::class.java)) }
        findViewById<View>(R.id.drawerPayment).setOnClickListener { context.startActivity(Intent(context, PaymentActivity::class.java)) }
        findViewById<View>(R.id.drawerAutoGreeting).setOnClickListener { context.startActivity(Intent(context, AutoGreetingMessageActivity::class.java)) }
        findViewById<View>(R.id.drawerFaq).setOnClickListener { context.startActivity(Intent(context, FaqActivity::class.java)) }
        findViewById<View>(R.id.drawerMailbox).setOnClickListener { context.startActivity(Intent(context, MailBoxActivity::class.java)) }
        findViewById<View>(R.id.drawerFindFriends).setOnClickListener { context.startActivity(Intent(context, FindOtherUserActivity::class.java)) }
        findViewById<View>(R.id.drawerBlockedUsers).setOnClickListener { context.startActivity(Intent(context, BlockedUserActivity::class.java)) }
        findViewById<View>(R.id.drawerMatchingHistory).setOnClickListener { context.startActivity(Intent(context, MatchingHistoryActivity::class.java)) }
    }

    /**
     * Each attach reloads the profile and subscribes again. The detach below clears these
     * subscriptions, so a view that is attached again does not handle each event twice.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadUserProfile()
        // Events are handled on the main thread because every handler here writes to views.
        events.add(EventBus.getInstance().observe(PointChangeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showPoint(it.point) })
        events.add(EventBus.getInstance().observe(RoomMessageReadEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showUnread(it.hasUnReadMessage) })
        // The drawer avatar follows an AvatarUpdatedEvent without reloading the whole profile.
        events.add(EventBus.getInstance().observe(AvatarUpdatedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { Glide.with(this).load(it.link).into(findViewById<ImageView>(R.id.imageViewDrawerAvatar)) })
    }

    override fun onDetachedFromWindow() {
        // clear() rather than dispose() keeps the container usable. A later attach can then add
        // new subscriptions, which a disposed container would dispose at once.
        events.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Sets the nickname, points, unread mark and avatar from a single user fetch. The same views
     * are later kept current by the bus events.
     */
    fun loadUserProfile() {
        RxExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().getRanchatUser(), context, { user ->
            findViewById<TextView>(R.id.textViewDrawerNickname).text = user.nickname
            showPoint(user.point)
            showUnread(user.unReadMessage)
            Glide.with(this).load(user.avatarLink).into(findViewById<ImageView>(R.id.imageViewDrawerAvatar))
        }, null)
    }

    private fun showUnread(unread: Boolean) {
        // A resource id of 0 means no drawable, so the mark is removed while nothing is unread.
        findViewById<TextView>(R.id.drawerRooms).setCompoundDrawablesWithIntrinsicBounds(0, 0, if (unread) R.drawable.ic_unread_mark else 0, 0)
    }

    private fun showPoint(point: Int) {
        // Groups digits in the default locale's style; in an English locale, 1234 shows as
        // "1,234".
        findViewById<TextView>(R.id.textViewDrawerPoint).text = context.getString(R.string.drawer_point, NumberFormat.getInstance().format(point))
    }
}
