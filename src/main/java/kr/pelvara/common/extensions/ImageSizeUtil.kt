package kr.pelvara.common.extensions

import android.graphics.BitmapFactory

object ImageSizeUtil {
    /**
     * Width and height of the image file at the path, read from its header without decoding the
     * pixels; 0 and 0 when the file is missing or not an image.
     */
    fun getImageSize(path: String?): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // When the header cannot be read, outWidth and outHeight stay at -1, so they are clamped
        // to 0.
        return Pair(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }
}
