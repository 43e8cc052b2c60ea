/*
 * Rebuilds a ScanConfig from a parcel in the safe-parcel layout. The object header gives the end
 * position, and fields are then read by id until that end is reached. Fields that are absent keep
 * their defaults of false, 0 or null. The constructor takes its arguments in a different order
 * from the field ids: rssiFilter (id 5) comes after entries (id 4).
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScanConfigCreator implements Parcelable.Creator<ScanConfig>
{
  @Override
  public final ScanConfig createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    boolean useStableRSSI = false;
    boolean useRSSI = false;
    int rssiFilter = 0;
    int[] entries = null;
    int[] kliState = null;
    ScanSettings2 settings = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
        case 1:
          settings = SafeParcelReader.createParcelable(parcel, header, ScanSettings2.CREATOR);
          break;
        case 2:
          useRSSI = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 3:
          useStableRSSI = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 4:
          entries = SafeParcelReader.createIntArray(parcel, header);
          break;
        case 5:
          rssiFilter = SafeParcelReader.readInt(parcel, header);
          break;
        case 6:
          kliState = SafeParcelReader.createIntArray(parcel, header);
          break;
        default:
          // Skipping unknown ids lets a parcel that carries extra fields still be read.
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ScanConfig(settings, useRSSI, useStableRSSI, entries, rssiFilter, kliState);
  }
  
  @Override
  public final ScanConfig[] newArray(int size)
  {
    return new ScanConfig[size];
  }
}
