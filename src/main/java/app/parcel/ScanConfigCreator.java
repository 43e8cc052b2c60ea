package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScanConfigCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int offset = k2.b_2.v(parcel);
    boolean useStableRSSI = false;
    boolean useRSSI = false;
    int rssifilt = 0;
    int[] entries = null;
    int[] klistate = null;
    ScanSettings2 reqObj = null;
    while (parcel.dataPosition() < offset)
    {
      int field_no = k2.b_2.p(parcel);
      switch (k2.b_2.l(field_no))
      {
        case 1:
          reqObj = k2.b_2.e(parcel, field_no, ScanSettings2.CREATOR);
          break;
        case 2:
          useRSSI = k2.b_2.m(parcel, field_no);
          break;
        case 3:
          useStableRSSI = k2.b_2.m(parcel, field_no);
          break;
        case 4:
          entries = k2.b_2.d(parcel, field_no);
          break;
        case 5:
          rssifilt = k2.b_2.r(parcel, field_no);
          break;
        case 6:
          klistate = k2.b_2.d(parcel, field_no);
          break;
        default:
          k2.b_2.u(parcel, field_no);
      }
    }
    k2.b_2.k(parcel, offset);
    return new ScanConfig(reqObj, useRSSI, useStableRSSI, entries, rssifilt, klistate);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new ScanConfig[size];
  }
}
