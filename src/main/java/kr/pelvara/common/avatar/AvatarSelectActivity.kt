/*
 * Shows the server's avatars in a four-column grid and lets the user pick one. onCreate starts two
 * requests that run in parallel: the avatar list builds the adapter, and the user's own info
 * supplies the current avatar link. That link is kept in selectedLink, so whichever response
 * arrives second still marks the right cell. Tapping a cell sends selectAvatar with that avatar's
 * id. On success it posts AvatarUpdatedEvent with the avatar's link on the event bus and closes
 * the screen.
 */
package kr.pelvara.common.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.AvatarUpdatedEvent
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.ProcessExtensionsKt
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.widget.GridSpacingItemDecoration

class AvatarSelectActivity: RxAppCompatActivity() {

    /**
     * Used both as the grid span and as the divisor for cell size: each cell is the screen width
     * divided by 4, so a 1080 px wide screen gives 270 px square cells.
     */
    private val columnCount = 4

    /**
     * The getter looks the view up on each access, so it only works after setContentView in
     * onCreate.
     */
    private val recyclerViewAvatar: RecyclerView get() = findViewById(R.id.recyclerViewAvatar)

    /**
     * Link of the user's current avatar, kept for an adapter made after the my-info response.
     */
    private var selectedLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_select)

        setTitle(R.string.avatar)

        supportActionBar?.let {
            it.elevation = 0f
            it.setDisplayHomeAsUpEnabled(true)
        }

        recyclerViewAvatar.layoutManager = GridLayoutManager(this, columnCount)
        // The 1 dp gap is converted to pixels once for each of the two spacing arguments.
        recyclerViewAvatar.addItemDecoration(GridSpacingItemDecoration(ViewUtils.dpToPx(1f).toInt(), ViewUtils.dpToPx(1f).toInt()))

        // The adapter is created only in this success callback, so until the list arrives the grid
        // has no adapter.
        RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi().getAvatars(), this, {
            // Avatars of both genders are offered: explain how the gender choice relates to them
            if (it.any { it.gender == Gender.MALE } && it.any { it.gender == Gender.FEMALE }) {
                AlertDialog.Builder(this)
                        .setTitle(AppContext.getString(R.string.avatar))
                        .setMessage(AppContext.getString(R.string.gender_select_description))
                        .setPositiveButton(AppContext.getString(R.string.confirm), null)
                        .show()
            }
            // Copies whatever link the user-info response has already stored. If that response
            // comes later, its own callback updates this adapter instead.
            recyclerViewAvatar.adapter = AvatarAdapter(it).apply { setSelectedLink(selectedLink) }
        }, null)

        // This request runs in parallel with getAvatars; if my-info returns first, the link waits
        // in selectedLink for the adapter.
        RxExtensionsKt.process(ChattingApiProvider.getChattingApi().getRanchatUser(), this, {
            selectedLink = it.avatarLink
            (recyclerViewAvatar.adapter as AvatarAdapter?)?.setSelectedLink(it.avatarLink)
            // A full rebind is used so the selected highlight moves to the new cell. If the avatar
            // list has not arrived yet, the adapter is null and both calls do nothing.
            recyclerViewAvatar.adapter?.notifyDataSetChanged()
        }, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button closes the screen, and the true returned below marks the item as
            // handled.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * An inner class, so it can read columnCount and use the activity as the owner of Glide loads
     * and requests. Its selectedLink is separate from the activity's and is set only through
     * setSelectedLink.
     */
    inner class AvatarAdapter(private val avatars: List<AvatarDto>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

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
            val imageViewAvatar = holder.itemView.findViewById<ImageView>(R.id.imageViewAvatar)
            // Each cell is made square at a fraction of the screen width. This size does not take
            // away the 1 dp item spacing.
            imageViewAvatar.layoutParams.height = ViewUtils.getScreenWidth() / columnCount
            imageViewAvatar.layoutParams.width = ViewUtils.getScreenWidth() / columnCount
            // Selection is matched by link equality, not by id. Because avatar.link is non-null, a
            // null selectedLink highlights no cell.
            holder.itemView.isSelected = avatar.link == selectedLink

            // The load is tied to the activity's lifecycle. override decodes the image at cell
            // size, and centerCrop fills the square.
            Glide.with(this@AvatarSelectActivity).load(avatar.link).transition(DrawableTransitionOptions.withCrossFade()).override(ViewUtils.getScreenWidth() / columnCount).centerCrop().into(imageViewAvatar)
            // The listener is replaced on every bind, so a recycled view always captures the
            // avatar for its current position.
            holder.itemView.setOnClickListener {
                // The event is posted and the screen finishes only in the success callback.
                ProcessExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().selectAvatar(avatar.id), this@AvatarSelectActivity, {
                    EventBus.getInstance().post(AvatarUpdatedEvent(avatar.link))
                    finish()
                }, null)
            }
        }

        /**
         * viewType is ignored because every row uses the same layout.
         */
        fun createItemViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
            return AvatarViewHolder(parent)
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
         */
        inner class AvatarViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_avatar, parent, false)) {

        }


    }
}
