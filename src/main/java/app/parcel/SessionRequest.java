package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import model.SessionItem;

public final class SessionRequest extends k2.a_2
{
  public static final Parcelable.Creator<SessionRequest> CREATOR = new SessionRequestCreator();
  
  Bundle bundle;
  int count;
  SessionItem[] items;
  ScanConfig config;
  
  public SessionRequest()
  {
  }
  
  SessionRequest(Bundle bundle, SessionItem[] items, int count, ScanConfig config)
  {
    this.bundle = bundle;
    this.items = items;
    this.count = count;
    this.config = config;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int start = k2.c_2.a(parcel);
    k2.c_2.d(parcel, 1, bundle, false);
    k2.c_2.q(parcel, 2, items, flags, false);
    k2.c_2.j(parcel, 3, count);
    k2.c_2.m(parcel, 4, config, flags, false);
    k2.c_2.b(parcel, start);
  }
}
