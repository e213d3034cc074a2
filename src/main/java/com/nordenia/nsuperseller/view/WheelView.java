/*
 * Draws a vertical wheel of the adapter's strings and lets the user drag or fling it to pick one.
 * Touches feed a GestureDetector whose scroll callback moves the items through doScroll, while
 * flings and the final snap run on a Scroller that computeScroll polls on each frame. currentItem
 * and scrollOffset are the shared state: doScroll turns pixel movement into item steps, normalize
 * wraps or clamps them, and onDraw paints the rows around currentItem shifted by scrollOffset.
 * setAdapter and setVisibleItems request a new layout because onMeasure sizes the view from both.
 */
package com.nordenia.nsuperseller.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 滚轮选择控件<br>
 * 画出adapter的若干项，中间一项为当前项；上下拖动或快速滑动来选择，松手后对齐到最近的一项
 * @className：WheelView
 */
public class WheelView extends View {

	private static final int TEXT_SIZE_SP = 20;
	private static final int CURRENT_COLOR = Color.parseColor("#ee761e");
	private static final int OTHER_COLOR = Color.GRAY;

	private WheelAdapter adapter;
	private int currentItem;
	/**
	 * Rows the measured height holds; an odd count puts the current row exactly in the middle,
	 * since onDraw centres it on half the height.
	 */
	private int visibleItems = 5;
	private boolean cyclic;

	private Paint paint;
	/**
	 * Twice the text size in pixels: at 20 sp and a scaled density of 2 the text is 40 px and a
	 * row 80 px.
	 */
	private int itemHeight;
	/**
	 * Pixels the items are moved from their rest position, positive downwards. It is kept within
	 * half an item: beyond that currentItem changes instead.
	 */
	private int scrollOffset;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Last Scroller position already applied, so computeScroll feeds doScroll only the change
	 * since the previous frame; it is reset to 0 whenever a fling or snap starts from 0.
	 */
	private int lastScrollY;
	/**
	 * True from down until up or cancel; while it is set, computeScroll does not snap, so the rows
	 * stay where the finger holds them.
	 */
	private boolean touching;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (paint.getTextSize() * 2);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling or snap so the finger takes over at once.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the old position minus the new one, so it is negated to get the
				// downward movement that scrollOffset counts as positive.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The fling starts at 0 with very wide bounds, so only its speed limits it;
				// computeScroll hands each step to doScroll, where normalize stops it at either
				// end of a non-cyclic wheel.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// The measured width depends on the new adapter's longest item.
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int visibleItems) {
		this.visibleItems = visibleItems;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		// Only redraws: currentItem is wrapped or clamped at the next scroll or setCurrentItem.
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is clamped on any other.
	 */
	public void setCurrentItem(int index) {
		// Any running fling or snap is stopped first, or its remaining steps would move the wheel
		// away from the chosen index.
		scroller.forceFinished(true);
		scrollOffset = 0;
		currentItem = index;
		// On a cyclic wheel of 12 items index 13 becomes 1 and -1 becomes 11; on a plain one -1
		// becomes 0 and 13 becomes 11.
		normalize();
		invalidate();
	}

	/**
	 * Moves the items by dy pixels, turning whole items of movement into a change of currentItem.
	 */
	private void doScroll(int dy) {
		scrollOffset += dy;
		// With an 80 px row an offset of 50 passes the 40 px halfway mark, so the item above
		// becomes current and the offset turns to -30; a 200 px jump steps twice and leaves 40.
		while (scrollOffset > itemHeight / 2) {
			currentItem--;
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2) {
			currentItem++;
			scrollOffset += itemHeight;
		}
		// Runs after the loops so that at an end of a plain wheel it can undo both the step and
		// the leftover offset.
		normalize();
		invalidate();
	}

	/**
	 * Wraps currentItem on a cyclic wheel; otherwise stops at the first and last item.
	 */
	private void normalize() {
		// A missing adapter or one with no items pins the wheel at 0 with no offset.
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			currentItem = 0;
			scrollOffset = 0;
			return;
		}
		if (cyclic) {
			// Adding count before the second modulo keeps the index non-negative, since Java's %
			// keeps the dividend's sign: -1 % 12 is -1, and (-1 + 12) % 12 is 11.
			currentItem = ((currentItem % count) + count) % count;
		} else if (currentItem < 0 || (currentItem == 0 && scrollOffset > 0)) {
			currentItem = 0;
			scrollOffset = 0;
			// Ends a fling that reached the end, so its later steps do not keep pressing against
			// it.
			scroller.forceFinished(true);
		} else if (currentItem >= count - 1 && (currentItem > count - 1 || scrollOffset < 0)) {
			currentItem = count - 1;
			scrollOffset = 0;
			scroller.forceFinished(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no adapter the touch is still consumed but moves nothing.
		if (adapter == null) {
			return true;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			// Keeps a scrolling parent, such as a list, from taking the vertical drag away from
			// the wheel.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			// The redraw leads to computeScroll, which starts the snap now that touching is false.
			invalidate();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// While a fling or snap runs, only the change since the last frame is applied; the
		// invalidate in doScroll brings the next frame.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
		} else if (!touching && scrollOffset != 0) {
			// Fling over: glide to the nearest item.
			lastScrollY = 0;
			// Scrolls by minus the offset over 200 ms so it ends at 0: an offset of 30 glides 30
			// px up, and once that finishes nothing new starts.
			scroller.startScroll(0, 0, 0, -scrollOffset, 200);
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
		// Leaves room for two characters more than the longest item, each as wide as the digit 0:
		// a longest item of 4 and a 12 px digit give 72 px plus padding.
		int width = (int) (paint.measureText("0") * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or smaller size from the parent override these wishes.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		int width = getWidth();
		int centerY = getHeight() / 2;
		// the band of the current item
		paint.setColor(OTHER_COLOR);
		canvas.drawLine(0, centerY - itemHeight / 2, width, centerY - itemHeight / 2, paint);
		canvas.drawLine(0, centerY + itemHeight / 2, width, centerY + itemHeight / 2, paint);

		Paint.FontMetrics fm = paint.getFontMetrics();
		// Shifting the baseline by minus half of ascent plus descent centres the glyphs on y:
		// ascent is negative, so ascent -30 and descent 8 give a shift of 11.
		float baseShift = -(fm.ascent + fm.descent) / 2;
		// One row more than half the visible ones on each side, so a row sliding in from beyond
		// the edge during a scroll is drawn too; with 5 visible rows i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// Same wrap as in normalize, so a cyclic wheel repeats the items above the first
				// and below the last.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				// On a plain wheel the slots before the first item and after the last stay blank.
				continue;
			}
			paint.setColor(i == 0 ? CURRENT_COLOR : OTHER_COLOR);
			float y = centerY + i * itemHeight + scrollOffset + baseShift;
			canvas.drawText(adapter.getItem(index), width / 2f, y, paint);
		}
	}
}
