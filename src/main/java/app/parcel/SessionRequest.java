/*
 * Safe-parcelable request carrying a bundle, an array of session items, a count and a scan config.
 * writeToParcel writes these under field ids 1 to 4, the same ids SessionRequestCreator reads
 * back, inside an object header whose length is filled in when writing finishes.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import model.SessionItem;

public final class SessionRequest extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<SessionRequest> CREATOR = new SessionRequestCreator();
  
  Bundle bundle;
  int count;
  SessionItem[] items;
  ScanConfig config;
  
  /**
   * Leaves every field null or zero.
   */
  public SessionRequest()
  {
  }
  
  SessionRequest(Bundle bundle, SessionItem[] items, int count, ScanConfig config)
  {
    this.bundle = bundle;
    this.items = items;
    this.count = count;
    this.config = config;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeBundle(parcel, 1, bundle, false);
    SafeParcelWriter.writeTypedArray(parcel, 2, items, flags, false);
    SafeParcelWriter.writeInt(parcel, 3, count);
    SafeParcelWriter.writeParcelable(parcel, 4, config, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
