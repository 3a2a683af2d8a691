package ch.corridor5.opm.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose items can be reordered by dragging them while the drag mode is on. With the drag
 * mode off it behaves as a plain ListView.
 * <p>
 * A drag starts with a touch on an item: the DragListener gets onStartDrag with the item's view,
 * an image of the item follows the finger and the DragListener gets onDrag on every move. On
 * release the DragListener gets onStopDrag, then the DropListener gets onDrop with the item's
 * position and the position under the finger. An item released outside the list's width is handed
 * to the RemoveListener instead.
 */
public class DragNDropListView extends ListView {

	private boolean mDragMode = false;

	/**
	 * Position of the dragged item, or INVALID_POSITION while no drag is running.
	 */
	private int mStartPosition = INVALID_POSITION;

	/**
	 * Distance from the top of the dragged item to the finger, so the image keeps its grip point.
	 */
	private int mDragPointOffset = 0;

	/**
	 * Image of the dragged item and the y at which it is drawn.
	 */
	private Bitmap mDragBitmap = null;
	private int mDragBitmapTop = 0;

	private DropListener mDropListener = null;
	private RemoveListener mRemoveListener = null;
	private DragListener mDragListener = null;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	/**
	 * Switches the drag mode. Switching it off ends a drag that is running, without a drop.
	 */
	public void setDragMode(boolean dragMode) {
		if (!dragMode && mStartPosition != INVALID_POSITION) {
			stopDrag();
		}
		mDragMode = dragMode;
	}

	public boolean isDragMode() {
		return mDragMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In drag mode every touch goes to this list, not to the item views.
		if (mDragMode) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragMode) {
			return super.onTouchEvent(ev);
		}

		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartPosition = pointToPosition(x, y);
			if (mStartPosition != INVALID_POSITION) {
				View itemView = getChildAt(mStartPosition - getFirstVisiblePosition());
				mDragPointOffset = y - itemView.getTop();
				startDrag(itemView, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStartPosition != INVALID_POSITION) {
				drag(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mStartPosition != INVALID_POSITION) {
				int from = mStartPosition;
				stopDrag();
				if (x < 0 || x >= getWidth()) {
					if (mRemoveListener != null) {
						mRemoveListener.onRemove(from);
					}
				}
				else if (mDropListener != null) {
					mDropListener.onDrop(from, getDropPosition(x, y));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mStartPosition != INVALID_POSITION) {
				stopDrag();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The dragged item's image is drawn over the list at the finger's height.
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragBitmapTop, null);
		}
	}

	/**
	 * Position under the finger. Below the last item it is the last position, above the first the
	 * first one.
	 */
	private int getDropPosition(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
				position = getFirstVisiblePosition();
			}
			else {
				position = getFirstVisiblePosition() + getChildCount() - 1;
			}
		}
		return position;
	}

	private void startDrag(View itemView, int y) {
		// The image is taken before the DragListener changes the item's look.
		if (itemView.getWidth() > 0 && itemView.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
			itemView.draw(new Canvas(mDragBitmap));
		}
		mDragBitmapTop = y - mDragPointOffset;

		if (mDragListener != null) {
			mDragListener.onStartDrag(itemView);
		}
		invalidate();
	}

	private void drag(int x, int y) {
		mDragBitmapTop = y - mDragPointOffset;
		if (mDragListener != null) {
			mDragListener.onDrag(x, y, this);
		}
		invalidate();
	}

	private void stopDrag() {
		View itemView = getChildAt(mStartPosition - getFirstVisiblePosition());
		if (mDragListener != null && itemView != null) {
			mDragListener.onStopDrag(itemView);
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mStartPosition = INVALID_POSITION;
		invalidate();
	}
}
