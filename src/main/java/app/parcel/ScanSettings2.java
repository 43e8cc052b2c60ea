/*
 * Round-trips as an empty safe-parcel object. Writing emits only a header, and reading consumes
 * and discards whatever fields that header encloses, so data from a writer with more fields still
 * parses.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A safe-parcelable that carries no fields of its own.
 */
public final class ScanSettings2 extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<ScanSettings2> CREATOR = new Parcelable.Creator<ScanSettings2>()
  {
    @Override
    public ScanSettings2 createFromParcel(Parcel parcel)
    {
      // Reads the header and returns the position where this object's data ends.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while (parcel.dataPosition() < end)
      {
        // Each field is skipped by the size in its own header, whatever its id.
        SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
      }
      // Throws unless reading stopped exactly at the recorded end.
      SafeParcelReader.ensureAtEnd(parcel, end);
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
    SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
  }
}
