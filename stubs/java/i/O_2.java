package i;

/**
 * Stand-in for AppCompat's drawable-state helper: the checked state set.
 */
public final class O_2 {
    public static final int[] a = {android.R.attr.state_checked};
}
