// Stand-in: the styleable table that a_2 reads. No served package holds this name. N lists the
// attributes in ascending id order, as obtainStyledAttributes needs; O, P and Q are their indices.
package c.a.a.b;

public final class h {
    public static final int[] N = {
        android.R.attr.foreground,
        android.R.attr.foregroundGravity,
        com.norberex.lovedetector.R.attr.foregroundInsidePadding
    };
    public static final int O = 0;
    public static final int P = 1;
    public static final int Q = 2;
}
