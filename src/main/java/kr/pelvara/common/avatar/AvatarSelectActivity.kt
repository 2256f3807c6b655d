package kr.pelvara.common.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kotlinx.android.synthetic.main.activity_avatar_select.*
import kotlinx.android.synthetic.main.row_avatar.view.*
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.AvatarUpdatedEvent
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.extensions.process
import kr.pelvara.common.extensions.processNoAlert
import kr.pelvara.common.extensions.processWithProgress
import kr.pelvara.common.widget.GridSpacingItemDecoration

/**
 * Grid of server avatars; tapping one selects it on the server, posts AvatarUpdatedEvent and
 * closes the screen.
 */
class AvatarSelectActivity: RxAppCompatActivity() {

    private val columnCount = 4


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_select)

        setTitle(R.string.avatar)

        supportActionBar?.let {
            it.elevation = 0f
            it.a(true)
        }

        // Four columns; each cell is sized to a quarter of the screen width in bindAvatar.
        recyclerViewAvatar.layoutManager = GridLayoutManager(this, columnCount)
        recyclerViewAvatar.addItemDecoration(GridSpacingItemDecoration(ViewUtils.dpToPx(1f).toInt(), ViewUtils.dpToPx(1f).toInt()))

        // The adapter is created only once the avatar list arrives, and until then
        // recyclerViewAvatar.adapter is unset.
        ChattingApiProvider.getChattingApi().getAvatars().processWithProgress(this, {
            // Avatars of both genders are offered: explain how the gender choice relates to them
            if (it.any { it.gender == Gender.MALE } && it.any { it.gender == Gender.FEMALE }) {
                AlertDialog.Builder(this)
                        .a(AppContext.getString(R.string.avatar))
                        .b(AppContext.getString(R.string.gender_select_description))
                        .a(AppContext.getString(R.string.confirm), null)
                        .c()
            }
            recyclerViewAvatar.adapter = AvatarAdapter(it)
        })

        // This request runs in parallel with getAvatars, and its callback casts the adapter, which
        // is still unset if my-info returns first.
        ChattingApiProvider.getChattingApi().getRanchatUser().process(this, {
            (recyclerViewAvatar.adapter as AvatarAdapter).setSelectedLink(it.avatarLink)
            (recyclerViewAvatar.adapter as AvatarAdapter).d()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    inner class AvatarAdapter(private val avatars: List<AvatarDto>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Link of the user's current avatar, set from the my-info response.
         */
        private var selectedLink: String? = null

        override fun getItemCount(): Int {
            return avatars.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindAvatar(holder as AvatarViewHolder, position)
        }

        fun setSelectedLink(link: String?) {
            this.selectedLink = link
        }

        fun bindAvatar(holder: AvatarViewHolder, position: Int) {

            val avatar = avatars[position]
            // Square cells: with a 1080px screen and four columns each image is 270 by 270px.
            holder.itemView.imageViewAvatar.layoutParams.height = ViewUtils.getScreenWidth() / columnCount
            holder.itemView.imageViewAvatar.layoutParams.width = ViewUtils.getScreenWidth() / columnCount

            // The image is loaded at the cell size so Glide does not decode the full-size file for
            // a small tile.
            Glide.with(this@AvatarSelectActivity).load(avatar.link).transition(DrawableTransitionOptions.withCrossFade()).a(ViewUtils.getScreenWidth() / columnCount).e().into(holder.itemView.imageViewAvatar)
            holder.itemView.setOnClickListener {
                // The screen closes and the event is posted only after the server accepts the
                // selection, and processNoAlert is used here rather than process.
                ChattingApiProvider.getChattingApi().selectAvatar(avatar.id).processNoAlert(this@AvatarSelectActivity, {
                    EventBus.getInstance().post(AvatarUpdatedEvent(avatar.link))
                    finish()
                })
            }
        }

        fun createItemViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
            return AvatarViewHolder(parent)
        }

        inner class AvatarViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_avatar, parent, false)) {

        }


    }
}
