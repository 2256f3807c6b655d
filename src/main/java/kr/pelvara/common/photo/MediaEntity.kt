package kr.pelvara.common.photo

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kr.pelvara.common.extensions.ImageSizeUtil
import kr.pelvara.common.extensions.MediaFileUtils
import java.io.File

/**
 * An image or video: a local file or a server URL in path, its thumbnail, its album folder, the
 * time it was taken, its length in milliseconds for a video, and its size in pixels.
 */
data class MediaEntity(
    val id: Long? = null,
    var path: String? = null,
    var thumbPath: String? = null,
    val folderId: String? = null,
    val dateTaken: Long? = null,
    val folderName: String? = null,
    val duration: Long? = null,
    val mediaType: MediaType = MediaType.IMAGE,
    var width: Int = 0,
    var height: Int = 0
) : Parcelable {

    enum class MediaType { IMAGE, VIDEO }

    val isImage: Boolean get() = mediaType == MediaType.IMAGE

    val isVideo: Boolean get() = mediaType == MediaType.VIDEO

    /**
     * Decided by the file extension alone, ignoring case: "a.GIF" counts, while a GIF saved under
     * another extension does not.
     */
    val isGif: Boolean get() = path?.endsWith(".gif", ignoreCase = true) == true

    /**
     * Needs a path, because File rejects null with NullPointerException.
     */
    val file: File get() = File(path)

    /**
     * The thumbnail file. A video without one (a fresh capture, or one from the album) gets its
     * first frame as its thumbnail, and takes that frame's size when its own size is not known.
     */
    val thumbFile: File
        get() {
            if (thumbPath == null && isVideo) {
                // Released in finally, so the retriever is freed even when the source cannot be
                // opened. That exception still reaches the caller.
                val retriever = MediaMetadataRetriever()
                val frame = try {
                    retriever.setDataSource(path)
                    retriever.getFrameAtTime(0)
                } finally {
                    retriever.release()
                }
                if (frame != null) {
                    // The frame is written once and thumbPath is kept, so later reads reuse that
                    // file and skip extraction.
                    thumbPath = MediaFileUtils.compressBitmap(frame, MediaFileUtils.createFileWithExtension("jpg"), 100).path
                    // A size that is already known, such as one from MediaStore, wins over the
                    // frame's size.
                    if (width == 0 || height == 0) {
                        width = frame.width
                        height = frame.height
                    }
                }
            }
            return File(thumbPath)
        }

    val uri: Uri get() = Uri.fromFile(file)

    /**
     * Replaces a large image file with a smaller copy before it is uploaded, and takes the copy's
     * size.
     */
    fun resizeImage() {
        val resized = MediaFileUtils.compressImage(file)
        // An unchanged path means no copy was made, so the size is not measured again.
        if (resized.path != path) {
            path = resized.path
            ImageSizeUtil.getImageSize(path).let { width = it.first; height = it.second }
        }
    }

    override fun describeContents() = 0

    /**
     * Written in constructor order. createFromParcel reads in the same order, so both must change
     * together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(path)
        parcel.writeString(thumbPath)
        parcel.writeString(folderId)
        parcel.writeValue(dateTaken)
        parcel.writeString(folderName)
        parcel.writeValue(duration)
        // The type travels by name, so reordering MediaType keeps old parcels readable but
        // renaming a constant does not.
        parcel.writeString(mediaType.name)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaEntity> {
            override fun createFromParcel(parcel: Parcel): MediaEntity {
                // Nullable Longs go through writeValue, and readValue needs a class loader to read
                // them back.
                val loader = MediaEntity::class.java.classLoader
                return MediaEntity(
                    parcel.readValue(loader) as Long?, parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readValue(loader) as Long?, parcel.readString(),
                    parcel.readValue(loader) as Long?, MediaType.valueOf(parcel.readString()!!),
                    parcel.readInt(), parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<MediaEntity?> = arrayOfNulls(size)
        }
    }
}
