package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScanConfigCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int offset = SafeParcelReader.validateObjectHeader(parcel);
    boolean useStableRSSI = false;
    boolean useRSSI = false;
    int rssifilt = 0;
    int[] entries = null;
    int[] klistate = null;
    ScanSettings2 reqObj = null;
    while (parcel.dataPosition() < offset)
    {
      int field_no = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(field_no))
      {
        case 1:
          reqObj = SafeParcelReader.createParcelable(parcel, field_no, ScanSettings2.CREATOR);
          break;
        case 2:
          useRSSI = SafeParcelReader.readBoolean(parcel, field_no);
          break;
        case 3:
          useStableRSSI = SafeParcelReader.readBoolean(parcel, field_no);
          break;
        case 4:
          entries = SafeParcelReader.createIntArray(parcel, field_no);
          break;
        case 5:
          rssifilt = SafeParcelReader.readInt(parcel, field_no);
          break;
        case 6:
          klistate = SafeParcelReader.createIntArray(parcel, field_no);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, field_no);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, offset);
    return new ScanConfig(reqObj, useRSSI, useStableRSSI, entries, rssifilt, klistate);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new ScanConfig[size];
  }
}
