package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A safe-parcelable that carries no fields of its own.
 */
public final class ScanSettings2 extends k2.a_2
{
  public static final Parcelable.Creator<ScanSettings2> CREATOR = new Parcelable.Creator<ScanSettings2>()
  {
    @Override
    public ScanSettings2 createFromParcel(Parcel parcel)
    {
      int end = k2.b_2.v(parcel);
      while (parcel.dataPosition() < end)
      {
        k2.b_2.u(parcel, k2.b_2.p(parcel));
      }
      k2.b_2.k(parcel, end);
      return new ScanSettings2();
    }

    @Override
    public ScanSettings2[] newArray(int size)
    {
      return new ScanSettings2[size];
    }
  };

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    k2.c_2.b(parcel, k2.c_2.a(parcel));
  }
}
