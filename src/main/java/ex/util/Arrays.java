package ex.util;

/**
 * Searches in arrays of boxed integers, such as the waveform and sequence handles a panel holds.
 * Elements are compared by value, not by identity.
 */
public final class Arrays {
    private Arrays() {}

    public static boolean contains(final Integer[] a, final int v) {
        return indexOf(a, v) >= 0;
    }

    /**
     * Returns the index of the first element equal to v, or -1 if there is none.
     */
    public static int indexOf(final Integer[] a, final int v) {
        for (int i = 0; i < a.length; i++) {
            if (null != a[i] && a[i] == v) {
                return i;
            }
        }
        return -1;
    }
}
