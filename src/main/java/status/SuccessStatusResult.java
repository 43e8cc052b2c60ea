/*
 * Adds nothing; its distinct class marks a successful status.
 */
package status;

import com.google.android.gms.common.api.Status;

public class SuccessStatusResult extends StatusResult
{
  public SuccessStatusResult(Status status)
  {
    super(status);
  }
}
