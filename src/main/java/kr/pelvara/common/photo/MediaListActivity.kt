/*
 * Shows a three-column grid of the media items in one album and returns the tapped item to the
 * activity that started it. onCreate reads the album id and name extras, loads the media in the
 * background and hands PhotoAdapter either the full list or only the items whose folderId matches.
 * The adapter binds square thumbnails, a video length label and a GIF mark. On tap it puts the
 * item under MediaPickActivity's selected-media key, sets RESULT_OK and finishes.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kr.pelvara.common.R
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.widget.GridSpacingItemDecoration
import java.util.Locale

class MediaListActivity : RxAppCompatActivity() {
    private val gridViewPhoto: RecyclerView get() = findViewById(R.id.gridViewPhoto)

    inner class PhotoAdapter(private val dataList : List<MediaEntity>) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

        inner class PhotoViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_media, parent, false))

        // A third of the screen width, matching the three grid columns set in onCreate; for
        // example, 1080 px gives 360 px square cells.
        private val thumbSize = ViewUtils.getScreenWidth() / 3

        override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : PhotoViewHolder {
            return PhotoViewHolder(parent)
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder : PhotoViewHolder, position : Int) {
            val itemView = holder.itemView
            val item = dataList[position]

            itemView.findViewById<ImageView>(R.id.imageViewPhoto).layoutParams.width = thumbSize
            itemView.findViewById<ImageView>(R.id.imageViewPhoto).layoutParams.height = thumbSize

            // INVISIBLE keeps the label's layout space when hidden, unlike the GIF mark below,
            // which uses GONE and drops out of the layout.
            itemView.findViewById<TextView>(R.id.textViewVideoDescription).visibility =
                if (item.isVideo) TextView.VISIBLE else TextView.INVISIBLE

            if (item.isVideo) {
                // duration is in milliseconds and is only read for videos, where it must be
                // non-null or !! throws; for example, 125000 ms gives 125 s, so minute 2 and
                // second 5, shown as "[02:05]".
                val second = (item.duration!! / 1000).toInt() % 60
                val minute = (item.duration!! / 1000).toInt() / 60

                itemView.findViewById<TextView>(R.id.textViewVideoDescription).text =
                    String.format(Locale.getDefault(), "%s [%02d:%02d]", getString(R.string.video), minute, second)
            }

            itemView.findViewById<TextView>(R.id.textViewGifMark).visibility = if(item.isGif) TextView.VISIBLE else TextView.GONE

            Glide.with(itemView.context).asBitmap()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .load(item.path)
                    .dontAnimate()
                    .into(itemView.findViewById<ImageView>(R.id.imageViewPhoto)!!)

            itemView.setOnClickListener {
                // Videos larger than 30 * 1024 * 1024 = 31,457,280 bytes only show a toast, and
                // the activity stays open.
                if(item.isVideo && item.file.length() > 30 * 1024 * 1024) {
                    Toast.makeText(this@MediaListActivity, R.string.video_size_limit, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The chosen item travels back under MediaPickActivity's selected-media key;
                // MediaPickActivity.onActivityResult forwards this same Intent to its own caller.
                Intent().apply {
                    putExtra(MediaPickActivity.PickKeys.getSelectedMediaKey(), item)
                }.also {
                    this@MediaListActivity.setResult(Activity.RESULT_OK, it)
                    finish()
                }
            }
        }
    }

    /**
     * Extra keys that MediaPickActivity uses when launching this screen; onCreate reads both back.
     */
    companion object IntentKeys {
        private var albumNameKey = "key.album.name"
        fun getAlbumNameKey() = albumNameKey
        private var albumIdKey = "key.album.id"
        fun getAlbumIdKey() = albumIdKey
    }

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photo_list)
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // "ALL" selects every item; any other value keeps only items whose folderId equals it, so
        // a missing extra (null) keeps only items with a null folderId.
        val albumId = intent.getStringExtra(IntentKeys.getAlbumIdKey())

        // Loading runs on the io scheduler and results come back on the main thread, where the
        // adapter is replaced. RxLifecycle's bindToLifecycle ends the subscription when the
        // activity's lifecycle ends it.
        MediaLoader
            .loadMedia()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe { mediaEntities ->
                if("ALL" == albumId) {
                    gridViewPhoto.adapter = PhotoAdapter(mediaEntities)
                }
                else {
                    gridViewPhoto.adapter = PhotoAdapter(mediaEntities.filter { item ->
                        albumId == item.folderId
                    })
                }
            }

        // The toolbar title is the album name passed in by MediaPickActivity.
        title = intent.getStringExtra(IntentKeys.getAlbumNameKey())

        // Results are delivered through the main-thread scheduler after onCreate returns, so the
        // layout manager and spacing are in place before the adapter arrives.
        gridViewPhoto.layoutManager = GridLayoutManager(this, 3)
        gridViewPhoto.addItemDecoration(GridSpacingItemDecoration(ViewUtils.dpToPx(1f).toInt(), ViewUtils.dpToPx(1f).toInt()))
    }

    /**
     * The toolbar up arrow closes the grid without setting a result, so the caller sees a cancel.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if(item.itemId == android.R.id.home) {
            finish()
            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }

}
