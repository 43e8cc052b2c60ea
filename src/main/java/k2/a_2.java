package k2;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Base of the safe-parcelables.
 */
public abstract class a_2 extends AbstractSafeParcelable {
}
