/*
 * Passes through a parcel as an empty safe-parcel object: writing adds just a header, and reading
 * skips every enclosed field and returns a fresh instance.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A safe-parcelable that carries no fields of its own.
 */
public final class SessionItem extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<SessionItem> CREATOR = new Parcelable.Creator<SessionItem>()
  {
    @Override
    public SessionItem createFromParcel(Parcel parcel)
    {
      // Reads the header and returns where this object's bytes end.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while (parcel.dataPosition() < end)
      {
        // Fields are skipped by the size in their own headers, so extra fields do not break
        // reading.
        SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
      }
      // Fails unless the position landed exactly on the recorded end.
      SafeParcelReader.ensureAtEnd(parcel, end);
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
    SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
  }
}
