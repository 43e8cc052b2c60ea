package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScanConfig extends k2.a_2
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
    int start = k2.c_2.a(parcel);
    k2.c_2.m(parcel, 1, settings, flags, false);
    k2.c_2.c(parcel, 2, useRSSI);
    k2.c_2.c(parcel, 3, useStableRSSI);
    k2.c_2.h(parcel, 4, entries, false);
    k2.c_2.j(parcel, 5, rssiFilter);
    k2.c_2.h(parcel, 6, kliState, false);
    k2.c_2.b(parcel, start);
  }
}
