// Stand-in: the LinearLayout base class that a_2 extends, under the name it is compiled against.
// No served package holds this name; it adds nothing to LinearLayout.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class d1 extends LinearLayout {
    public d1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
