package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A safe-parcelable that carries no fields of its own.
 */
public final class SessionItem extends k2.a_2
{
  public static final Parcelable.Creator<SessionItem> CREATOR = new Parcelable.Creator<SessionItem>()
  {
    @Override
    public SessionItem createFromParcel(Parcel parcel)
    {
      int end = k2.b_2.v(parcel);
      while (parcel.dataPosition() < end)
      {
        k2.b_2.u(parcel, k2.b_2.p(parcel));
      }
      k2.b_2.k(parcel, end);
      return new SessionItem();
    }

    @Override
    public SessionItem[] newArray(int size)
    {
      return new SessionItem[size];
    }
  };

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    k2.c_2.b(parcel, k2.c_2.a(parcel));
  }
}
