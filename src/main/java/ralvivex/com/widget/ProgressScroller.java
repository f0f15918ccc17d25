/*
 * Draws a horizontal bar whose padded grey track is filled from the left in proportion to a
 * progress value between 0 and 1, and turns touches into progress values reported to a listener.
 * Touches never change the drawn fill themselves; the listener has to call setProgress, which
 * clamps the value and redraws. mPreviousSent carries the last reported value from a down event to
 * the following moves.
 */
package ralvivex.com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ralvivex.com.R;

public class ProgressScroller extends View {
    private Paint mPaint;
    private int mBgColor, mColor;

    private float mProgress;
    /**
     * Last progress value reported to the listener; set on ACTION_DOWN and compared against on
     * ACTION_MOVE to skip small changes.
     */
    private float mPreviousSent;

    private OnProgressScrollListener mListener;

    public ProgressScroller(Context context) {
        super(context);
        mPaint = new Paint();
        init(context);
    }

    public ProgressScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        init(context);
    }

    public ProgressScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        init(context);
    }

    /**
     * Called by every constructor after mPaint is created; resets progress to 0 and takes the fill
     * colour from the app's resources.
     */
    public void init(Context context) {
        mBgColor = 0xffd0d0d0;
        mColor = context.getResources().getColor(R.color.action_bar);
        mProgress = 0.0f;
    }

    /**
     * Interface to Listener of scroller's progress.
     */
    public interface OnProgressScrollListener {
        /**
         * Called when the user scrolls to a new position. The new progress value is given
         * by <var>progress</var>. The value ranges between 0 and 1.
         * @param progress New progress of the scroller
         */
        public void onProgressScroll(float progress);
    }

    public void setOnProgressScrollListener(OnProgressScrollListener l) {
        this.mListener = l;
    }

    /**
     * Set the progress of this scroller. The progress must be between 0.0f and
     * 1.0f. Anything below 0.0f will be replaced by 0.0f and anything above
     * 1.0f will be replaced by 1.0f.
     * @param progress Progress of this scroller
     */
    public void setProgress(float progress) {
        // Clamps the value, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0; the listener is not
        // notified.
        mProgress = Math.max(0.0f, Math.min(1.0f, progress));
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Width of the padded track; the fill covers progressWidth * mProgress of it, e.g. 180 px
        // * 0.5 = 90 px.
        int progressWidth = width - paddingLeft - getPaddingRight();

        int progressLength = (int) (progressWidth * mProgress);

        mPaint.setAntiAlias(false);

        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setColor(mBgColor);
        // The background
        canvas.drawRect(paddingLeft, paddingTop,
                width - paddingRight, height - paddingBottom, mPaint);

        mPaint.setColor(mColor);
        // The progress
        canvas.drawRect(paddingLeft, paddingTop,
                paddingLeft + progressLength, height - paddingBottom, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches are not consumed, so the view takes no part in the gesture.
        if (mListener == null) {
            return false;
        }
        int pl = getPaddingLeft();
        int pr = getPaddingRight();

        int width = getWidth();

        float scrollProgress;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Maps x into the padded track: width 200, padding 10 on each side and x 60 give (60 -
            // 10) / 180 ≈ 0.28.
            scrollProgress = (event.getX() - pl) / (width - pl - pr);

            if (scrollProgress < 0 || scrollProgress > 1) {
                // A down event outside the track is passed to the base view instead of being
                // claimed here.
                return super.onTouchEvent(event);
            }

            dispatchOnProgressScroll(scrollProgress);

            mPreviousSent = scrollProgress;

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            scrollProgress = (event.getX() - pl) / (width - pl - pr);

            if (scrollProgress < 0 || scrollProgress > 1) {
                // Moves past either end of the track are still consumed but not reported.
                return true;
            }

            // Reports only when the position has changed by more than 5% of the track since the
            // last report, e.g. 0.28 to 0.31 is skipped.
            if (Math.abs(scrollProgress - mPreviousSent) > 0.05f) {
                dispatchOnProgressScroll(scrollProgress);
                mPreviousSent = scrollProgress;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Posts the call to the view's message queue, so the listener runs after the current touch
     * event has been handled.
     */
    private void dispatchOnProgressScroll(final float progress) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onProgressScroll(progress);
            }
        });

    }
}
