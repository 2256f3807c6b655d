/*
 * Text view that paints its text twice: first as a stroked outline in the outline color, then
 * filled in the current text color on top. Its defaults are white text, a black outline 4 pixels
 * wide and the outline turned on, and each setter redraws the view.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
	private boolean outlineState;
	private int outlineColor;
	private int outlineSize;

	public OutlineTextView(Context context) {
		this(context, null);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyDefaults();
	}

	private void applyDefaults() {
		setTextColor(Color.WHITE);
		outlineColor = Color.BLACK;
		outlineSize = 4;
		outlineState = true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (outlineState) {
			getPaint().setColor(outlineColor);
			getPaint().setStyle(Paint.Style.STROKE);
			// The stroke width is in pixels, and the stroke spreads to both sides of each glyph
			// edge.
			getPaint().setStrokeWidth(outlineSize);
			canvas.save();
			// The outline pass draws the layout directly, so it adds the compound padding itself,
			// plus outlineSize to line up with the fill pass. With a size of 4, both passes start
			// 4 pixels right of the padding.
			canvas.translate(getCompoundPaddingLeft() + outlineSize, getCompoundPaddingTop());
			getLayout().draw(canvas);
			canvas.restore();
		}
		// The TextView uses this same Paint for its own text, so color and style must go back to
		// fill before super.draw, or the text would come out stroked in the outline color.
		getPaint().setColor(getCurrentTextColor());
		getPaint().setStyle(Paint.Style.FILL);
		canvas.save();
		// Only outlineSize is added here because super.draw applies the padding itself, which
		// keeps the fill over the outline.
		canvas.translate(outlineSize, 0);
		super.draw(canvas);
		canvas.restore();
	}

	public int getOutlineColor() {
		return outlineColor;
	}

	public int getOutlineSize() {
		return outlineSize;
	}

	public boolean getOutlineState() {
		return outlineState;
	}

	public void setOutlineColor(int color) {
		outlineColor = color;
		invalidate();
	}

	public void setOutlineSize(int outlineSize) {
		this.outlineSize = outlineSize;
		invalidate();
	}

	public void setOutlineState(boolean outlineState) {
		this.outlineState = outlineState;
		invalidate();
	}
}
