/*
 * Lets the user search other users by nickname and act on the results. Whitespace is stripped from
 * the nickname field as it is typed. The editor action runs searchUsers, which calls getOtherUsers
 * with a progress display and installs a fresh OtherUserAdapter primed with the query. The adapter
 * splits the query into overlapping two-character parts and colours matches in nicknames blue.
 * Tapping a row opens a sheet menu to send mail or to request a friend addition, and a floating
 * button opens BulkMessageActivity.
 */
package kr.pelvara.common.friend

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import de.hdodenhof.circleimageview.CircleImageView
import kr.pelvara.common.R
import kr.pelvara.common.Gender
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.extensions.DateFormatter
import kr.pelvara.common.extensions.EditTextExtensionsKt
import kr.pelvara.common.extensions.FriendRequestHelper
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.message.BulkMessageActivity
import ru.whalemare.sheetmenu.SheetMenu
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider
import java.util.Locale

class FindOtherUserActivity : RxAppCompatActivity() {

    /**
     * An empty query makes no request and leaves the previous results on screen. Because the text
     * listener strips whitespace, a blank query here means an empty one.
     */
    private fun searchUsers() {
        val editTextNickname = findViewById<EditText>(R.id.editTextNickname)
        val query = editTextNickname.text!!.toString()
        if (query.isBlank()) return

        RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi()
                .getOtherUsers(query), this, { users ->
                    val listViewOtherUser = findViewById<RecyclerView>(R.id.listViewOtherUser)
                    // A new adapter is built for each search. updateQuery must run before the
                    // adapter is attached, so that the first binds already highlight matches.
                    val adapter = OtherUserAdapter(users)
                    adapter.updateQuery(query)
                    listViewOtherUser.adapter = adapter

                    ViewUtils.hideKeyboard(findViewById<EditText>(R.id.editTextNickname))
                }, null)
    }

    inner class OtherUserAdapter(private val dataList: List<OtherUserDto>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Holds the two-character parts filled by updateQuery. When it is empty, no highlighting
         * happens.
         */
        private val queryParts: MutableList<String> = ArrayList()

        override fun getItemCount(): Int = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return OtherUserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as OtherUserViewHolder, position)
        }

        /**
         * For example, "abcd" gives "ab", "bc" and "cd". A query shorter than two characters
         * leaves no parts. Clearing first keeps repeated calls from piling up old parts.
         */
        fun updateQuery(query: String) {
            queryParts.clear()

            if (query.length < 2) return

            (0 until query.length - 1)
                    .forEach { queryParts.add(query.substring(it, it + 2)) }
        }

        private fun bindItem(holder: OtherUserViewHolder, position: Int) {
            val user = dataList[position]
            val row = holder.itemView

            row.findViewById<TextView>(R.id.textViewCountry).text = DateFormatter.getCountryName(user.countryCode)
            row.findViewById<TextView>(R.id.textViewSignedAt).text = DateFormatter.formatRelativeTime(user.signedAt)

            val textViewNickname = row.findViewById<TextView>(R.id.textViewNickname)
            highlightMatches(textViewNickname, user.nickname)

            val viewGender = row.findViewById<CircleImageView>(R.id.imageViewGender)
            // Cancels any Glide load still pending on this recycled view before starting a new
            // one, so an earlier row's avatar cannot appear here.
            Glide.with(this@FindOtherUserActivity).clear(viewGender)
            // Female users get red tones. Every other gender value, including null, gets blue.
            viewGender.setBorderColor(ContextExtensionsKt.getColor(this@FindOtherUserActivity, if (Gender.FEMALE == user.gender) R.color.red50 else R.color.blue50))
            viewGender.setCircleBackgroundColor(ContextExtensionsKt.getColor(this@FindOtherUserActivity, if (Gender.FEMALE == user.gender) R.color.red20 else R.color.blue20))

            Glide.with(viewGender)
                    .load(user.avatarLink).dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewGender)

            // 메일전송: action_send_mail
            // 친구추가: action_add_room
            viewGender.setOnClickListener(null)
            // Each bind replaces the row listener, so the menu always refers to the user currently
            // bound to this row.
            row.setOnClickListener {
                val sheet = SheetMenu(this@FindOtherUserActivity,
                        R.menu.menu_friend, user.nickname, { menuItem ->
                    val itemId = menuItem.id
                    if (itemId == R.id.action_send_mail) {
                        // Sending mail needs the current user's own profile, so it is fetched
                        // first with a progress display. The dialog is added only after that
                        // profile arrives.
                        RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi()
                                .getRanchatUser(), this@FindOtherUserActivity, { myInfo ->
                                    val sendMailDialog = SendMailDialog()
                                    sendMailDialog.setRecipientId(user.ranchatUserId)
                                    sendMailDialog.setMyInfo(myInfo)
                                    supportFragmentManager.beginTransaction()
                                            .add(sendMailDialog, "SendMailDialog")
                                            .commit()
                                }, null)
                    } else if (itemId == R.id.action_add_room) {
                        // Adds nothing locally; the friend request is left entirely to
                        // FriendRequestHelper with the row user's id.
                        FriendRequestHelper.requestAddFriend(this@FindOtherUserActivity, user.ranchatUserId)
                    }
                }, LinearLayoutProvider())
                sheet.show(this@FindOtherUserActivity)
            }
        }

        /**
         * For each part, only the first match is coloured, found by comparing upper-cased text in
         * the default locale. For example, nickname "Banana" with query "an" gives the part "an"
         * at index 1, so characters 1 to 3 turn blue.
         */
        private fun highlightMatches(view: TextView, text: String) {
            view.setText(text, TextView.BufferType.SPANNABLE)
            // Setting the text with BufferType.SPANNABLE makes view.text a Spannable, which is
            // what allows this cast.
            val spannable = view.text as Spannable
            for (queryPart in queryParts) {
                val start = text.uppercase(Locale.getDefault()).indexOf(queryPart.uppercase(Locale.getDefault()))

                if (0 <= start) {
                    val end = start + queryPart.length
                    spannable.setSpan(ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        /**
         * Inflates row_other_user against the parent for its layout params, without attaching it,
         * as RecyclerView requires.
         */
        inner class OtherUserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_other_user, parent, false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_other_user)

        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.elevation = 0f
            supportActionBar.setDisplayHomeAsUpEnabled(true) // 화살표 버튼
        }
        setTitle(R.string.find_friends)

        val listViewOtherUser = findViewById<RecyclerView>(R.id.listViewOtherUser)
        listViewOtherUser.layoutManager = LinearLayoutManager(this)

        // Shows the keyboard on the nickname field as soon as the screen opens.
        ViewUtils.showKeyboard(findViewById(R.id.editTextNickname))

        // Any editor action, whatever its actionId, runs the search and consumes the event.
        findViewById<EditText>(R.id.editTextNickname).setOnEditorActionListener { v, actionId, event -> searchUsers(); true }

        findViewById<FloatingActionButton>(R.id.fabBulkMessage).setOnClickListener { v -> startActivity(Intent(this@FindOtherUserActivity, BulkMessageActivity::class.java)) }

        // For example, typing "ab c" becomes "abc". Calling setText fires this listener again, but
        // the second pass finds nothing to change, so it stops.
        EditTextExtensionsKt.addAfterTextChangedListener(findViewById<EditText>(R.id.editTextNickname)) { nickname ->
            val updated = nickname.replace("\\s+".toRegex(), "")
            if (nickname != updated) {
                findViewById<EditText>(R.id.editTextNickname).setText(updated)
                findViewById<EditText>(R.id.editTextNickname).setSelection(updated.length) // 커서를 문자열 끝 위치로 보낸다
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar up arrow simply closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

}
