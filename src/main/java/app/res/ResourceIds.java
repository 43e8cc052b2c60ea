/*
 * Holds one Android resource identifier, set in a static initializer.
 */
package app.res;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131296573;
    }
}
