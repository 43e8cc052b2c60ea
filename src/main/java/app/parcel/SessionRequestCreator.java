package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import model.SessionItem;

public final class SessionRequestCreator implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = k2.b_2.v(parcel);
    Bundle bundle = null;
    SessionItem[] sessionItems = null;
    ScanConfig scanConfig = null;
    int dataSize = 0;
    while (parcel.dataPosition() < end)
    {
      int header = k2.b_2.p(parcel);
      switch (k2.b_2.l(header))
      {
        case 1:
          bundle = k2.b_2.a(parcel, header);
          break;
        case 2:
          sessionItems = k2.b_2.i(parcel, header, SessionItem.CREATOR);
          break;
        case 3:
          dataSize = k2.b_2.r(parcel, header);
          break;
        case 4:
          scanConfig = k2.b_2.e(parcel, header, ScanConfig.CREATOR);
          break;
        default:
          k2.b_2.u(parcel, header);
      }
    }
    k2.b_2.k(parcel, end);
    return new SessionRequest(bundle, sessionItems, dataSize, scanConfig);
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new SessionRequest[size];
  }
}
