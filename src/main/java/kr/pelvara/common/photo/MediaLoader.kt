/*
 * Nothing is queried until the Observable is subscribed; then images and videos are read on the
 * subscribing thread, joined and sorted, with rows that have no date taken counting as 0 and so
 * falling last.
 */
package kr.pelvara.common.photo

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import io.reactivex.Observable
import kr.pelvara.common.common.AppContext

/**
 * Reads the device's images and videos from MediaStore, newest first, each with its album folder.
 */
object MediaLoader {
    fun loadMedia(): Observable<List<MediaEntity>> = Observable.fromCallable {
        (query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaEntity.MediaType.IMAGE) +
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaEntity.MediaType.VIDEO))
            .sortedByDescending { it.dateTaken ?: 0L }
    }

    private fun query(uri: Uri, type: MediaEntity.MediaType): List<MediaEntity> {
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT
        )
        // A null cursor from the resolver gives an empty list, so one missing collection still
        // leaves the other's items.
        val cursor: Cursor = AppContext.getContext().contentResolver.query(uri, columns, null, null, null)
            ?: return emptyList()
        return cursor.use {
            // The sequence hands back the same cursor moved one row on, so each row is read inside
            // map, and toList runs inside use, before the cursor closes. Column indexes follow the
            // columns array; duration is kept only for videos.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                MediaEntity(
                    row.getLong(0), row.getString(1), null, row.getString(2),
                    if (row.isNull(3)) null else row.getLong(3), row.getString(4),
                    if (type == MediaEntity.MediaType.VIDEO && !row.isNull(5)) row.getLong(5) else null,
                    type, row.getInt(6), row.getInt(7)
                )
            }.toList()
        }
    }
}
