/*
 * Wraps a Status so it can be handed back wherever a Result is expected.
 */
package status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class StatusResult implements Result
{
  private final Status status;

  public StatusResult(Status status)
  {
    this.status = status;
  }

  @Override
  public Status getStatus()
  {
    return status;
  }
}
