/*
 * Reads a SessionRequest back from the layout written by SessionRequest.writeToParcel, matching
 * fields by id 1 to 4 rather than by position. Fields absent from the parcel stay null, or 0 for
 * the count, and unknown ids are skipped.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import model.SessionItem;

public final class SessionRequestCreator implements Parcelable.Creator<SessionRequest>
{
  @Override
  public final SessionRequest createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    Bundle bundle = null;
    SessionItem[] sessionItems = null;
    ScanConfig scanConfig = null;
    int dataSize = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
        case 1:
          bundle = SafeParcelReader.createBundle(parcel, header);
          break;
        case 2:
          sessionItems = SafeParcelReader.createTypedArray(parcel, header, SessionItem.CREATOR);
          break;
        case 3:
          dataSize = SafeParcelReader.readInt(parcel, header);
          break;
        case 4:
          scanConfig = SafeParcelReader.createParcelable(parcel, header, ScanConfig.CREATOR);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Fails the read if the fields did not end exactly at the end position recorded in the header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new SessionRequest(bundle, sessionItems, dataSize, scanConfig);
  }
  
  @Override
  public final SessionRequest[] newArray(int size)
  {
    return new SessionRequest[size];
  }
}
