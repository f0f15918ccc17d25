package ralvivex.com.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The download bar. It draws as a ProgressScroller; with no scroll listener it takes no touch.
 */
public class ProgressIndicator extends ProgressScroller {
    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
