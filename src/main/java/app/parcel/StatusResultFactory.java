/*
 * Wraps a Play services Status in a StatusResult, using the SuccessStatusResult subtype when the
 * status reports success.
 */
package app.parcel;

import com.google.android.gms.common.api.Status;

import status.StatusResult;
import status.SuccessStatusResult;

public class StatusResultFactory
{
  public static StatusResult toStatusResult(Status status)
  {
    if (status.isSuccess())
    {
      return new SuccessStatusResult(status);
    } else
    {
      return new StatusResult(status);
    }
  }
}
