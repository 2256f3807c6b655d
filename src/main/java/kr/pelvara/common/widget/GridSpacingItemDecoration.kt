package kr.pelvara.common.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing is applied on both sides of every item, so neighbouring columns are separated by twice
 * horizontalSpacing.
 */
class GridSpacingItemDecoration(
    private val horizontalSpacing: Int, // 가로 간격
    private val verticalSpacing: Int // 세로 간격
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets( // 아이템의 공간의 범위를 정하고 각 아이템을 그리기 위한 방법 할당
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.left = horizontalSpacing
        outRect.right = horizontalSpacing
        outRect.bottom = verticalSpacing


        // With a layout manager other than GridLayoutManager, spanCount is 0, so no item gets top
        // spacing.
        val spanCount = if( parent.layoutManager is GridLayoutManager ) {
            (parent.layoutManager as GridLayoutManager).spanCount
        } else {
            0
        }


        // Only the first row gets top spacing; for example with spanCount 3, positions 0 to 2 get
        // verticalSpacing on top and position 3 onward gets 0.
        if( parent.getChildLayoutPosition(view) < spanCount ) { // view의 index가 전체 column 크기보다 적다는건 첫 번째 줄에만 사용 (ex, 2column에서 2보다 작다 -> index가 0,1번째)
            outRect.top = verticalSpacing
        } else {
            outRect.top = 0
        }
    }

}
