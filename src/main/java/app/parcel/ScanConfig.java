/*
 * Holds a scan setup (a nested settings object, two flags, two int arrays and a filter value) and
 * writes it as one safe-parcel object, each field under its own numeric id. Reading back goes
 * through the ScanConfigCreator held in CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScanConfig extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<ScanConfig> CREATOR = new ScanConfigCreator();

  ScanSettings2 settings;
  boolean useRSSI;
  boolean useStableRSSI;
  int[] entries;
  int rssiFilter;
  int[] kliState;

  ScanConfig(ScanSettings2 settings, boolean useRSSI, boolean useStableRSSI, int[] entries, int rssiFilter, int[] kliState)
  {
    this.settings = settings;
    this.useRSSI = useRSSI;
    this.useStableRSSI = useStableRSSI;
    this.entries = entries;
    this.rssiFilter = rssiFilter;
    this.kliState = kliState;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // Reserves the object header and returns its position. finishObjectHeader at the end
    // back-fills the total length, so every field write must sit between the two calls.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The trailing false leaves a null settings object out of the parcel rather than writing a
    // null marker; the array writes below do the same.
    SafeParcelWriter.writeParcelable(parcel, 1, settings, flags, false);
    SafeParcelWriter.writeBoolean(parcel, 2, useRSSI);
    SafeParcelWriter.writeBoolean(parcel, 3, useStableRSSI);
    SafeParcelWriter.writeIntArray(parcel, 4, entries, false);
    SafeParcelWriter.writeInt(parcel, 5, rssiFilter);
    SafeParcelWriter.writeIntArray(parcel, 6, kliState, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
