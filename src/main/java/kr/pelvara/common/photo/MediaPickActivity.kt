/*
 * Lists the device's media grouped into albums and acts as the entry point of the picker. After
 * the storage permission request emits, it loads all media and builds an "ALL" row plus one row
 * per folder. Tapping a row opens MediaListActivity for that album with PICK_REQUEST_CODE. When
 * that activity returns RESULT_OK, onActivityResult passes its Intent, which holds the selected
 * media, straight on as this activity's own result and finishes.
 */
package kr.pelvara.common.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import kr.pelvara.common.R
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.widget.GridSpacingItemDecoration

class MediaPickActivity : RxAppCompatActivity() {
    private val listViewAlbum: RecyclerView get() = findViewById(R.id.listViewAlbum)

    /**
     * PICK_REQUEST_CODE links the launch in AlbumAdapter to the check in onActivityResult.
     * selectedMediaKey is the key MediaListActivity uses to put the chosen item.
     */
    companion object PickKeys {
        private val PICK_REQUEST_CODE = 0

        private var selectedMediaKey = "key.selected.media"
        fun getSelectedMediaKey() = selectedMediaKey
    }

    /**
     * One album row. path is the cover image, taken from the first media item, and mediaEntities
     * supplies the count shown.
     */
    data class AlbumDto(
        val albumId: String,
        val albumName: String,
        val path: String,
        val mediaEntities: List<MediaEntity>
    )

    inner class AlbumAdapter(private val dataList: List<AlbumDto>) : RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>() {
        inner class AlbumViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_album, parent, false))

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            return AlbumViewHolder(parent)
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            val itemView = holder.itemView
            val album = dataList[position]

            Glide.with(itemView.context).asBitmap()
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(album.path)
                .dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.imageViewAlbum))

            itemView.findViewById<TextView>(R.id.textViewAlbumName).text = album.albumName
            // The count shown is the number of media items grouped into this album, and for "ALL"
            // it is the total.
            itemView.findViewById<TextView>(R.id.textViewAlbumPhotoCount).text = album.mediaEntities
                .size
                .toString()

            // Album id and name go to MediaListActivity as extras, and its result comes back
            // through onActivityResult.
            itemView.setOnClickListener {
                val intent = Intent(this@MediaPickActivity, MediaListActivity::class.java)
                intent.putExtra(MediaListActivity.getAlbumNameKey(), album.albumName)
                intent.putExtra(MediaListActivity.getAlbumIdKey(), album.albumId)
                startActivityForResult(intent, PICK_REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or back-pressed list screen leaves this picker open, so the user can choose
        // another album.
        if(resultCode != Activity.RESULT_OK) return

        if(requestCode == PICK_REQUEST_CODE) {
            // The returned Intent is passed on unchanged, so the caller reads the item with
            // getSelectedMediaKey().
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo_pick)
        setTitle(R.string.album)
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listViewAlbum.layoutManager = LinearLayoutManager(this)
        listViewAlbum.addItemDecoration(GridSpacingItemDecoration(0, ViewUtils.dpToPx(1f).toInt()))

        // Media loading starts in this callback, after the permission request has emitted.
        RxPermissions(this@MediaPickActivity)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    RxExtensionsKt.bindToLifeCycle(MediaLoader.loadMedia(), this@MediaPickActivity)
                            .map { mediaEntities ->
                                if(mediaEntities.isEmpty()) {
                                    listOf()
                                }
                                else {
                                    // The "ALL" row comes first. Then groupBy creates one row per
                                    // folderId, in the order each folder first appears. For
                                    // example, media in folders A, B, A give rows ALL (3), A (2),
                                    // B (1). Each folder row takes its id, name and cover from the
                                    // group's first item, and !! throws if any of these is null.
                                    listOf(
                                            AlbumDto(
                                                    "ALL",
                                                    getString(R.string.view_all),
                                                    mediaEntities[0].path!!,
                                                    mediaEntities
                                            )
                                    ) + mediaEntities.groupBy { media ->
                                        media.folderId
                                    }.map { folder ->
                                        AlbumDto(
                                                folder.value[0].folderId!!,
                                                folder.value[0].folderName!!,
                                                folder.value[0].path!!,
                                                folder.value
                                        )
                                    }
                                }
                            }
                            .subscribe {
                                // Each emission replaces the whole adapter with a new one.
                                listViewAlbum.adapter = AlbumAdapter(it)
                            }
                }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes the picker without setting a result.
        return if(item.itemId == android.R.id.home) {
            finish()
            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }

}
