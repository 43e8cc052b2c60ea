/*
 * Robolectric tests for the safe-parcel classes. A SessionRequest holding a bundle, two
 * SessionItems, a count and a ScanConfig survives a write and read through a real Parcel. A reader
 * skips field ids it does not know, and StatusResultFactory picks its result class by status code.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.SessionItem;
import status.StatusResult;
import status.SuccessStatusResult;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    @Test
    public void sessionRequestComesBackThroughItsCreator() {
        Bundle bundle = new Bundle();
        bundle.putString("mode", "door");
        ScanConfig config = new ScanConfig(new ScanSettings2(), true, false, new int[]{1, 2}, -70, new int[]{3});
        Parcel parcel = Parcel.obtain();
        new SessionRequest(bundle, new SessionItem[]{new SessionItem(), new SessionItem()}, 2, config).writeToParcel(parcel, 0);
        // Rewinds to 0 so the creator reads from the start of what was just written.
        parcel.setDataPosition(0);

        SessionRequest back = SessionRequest.CREATOR.createFromParcel(parcel);
        assertEquals("door", back.bundle.getString("mode"));
        assertEquals(2, back.items.length);
        assertNotNull(back.items[1]);
        assertEquals(2, back.count);
        // settings carries no fields, so only its presence can be checked.
        assertNotNull(back.config.settings);
        assertTrue(back.config.useRSSI);
        assertFalse(back.config.useStableRSSI);
        assertArrayEquals(new int[]{1, 2}, back.config.entries);
        assertEquals(-70, back.config.rssiFilter);
        assertArrayEquals(new int[]{3}, back.config.kliState);
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Id 9 is unknown to the reader and is written before id 3, which the assertions below
        // read back as count.
        SafeParcelWriter.writeInt(parcel, 9, 42);
        SafeParcelWriter.writeInt(parcel, 3, 5);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        SessionRequest back = SessionRequest.CREATOR.createFromParcel(parcel);
        assertEquals(5, back.count);
        // The bundle field was never written, so it stays null instead of making reading fail.
        assertNull(back.bundle);
        // Position equal to size shows the whole object was consumed, the skipped field included.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void toStatusResultTellsSuccessApart() {
        // A SUCCESS code gives the subclass and an ERROR code gives the base class; the test
        // compares exact classes.
        assertEquals(SuccessStatusResult.class, StatusResultFactory.toStatusResult(new Status(CommonStatusCodes.SUCCESS)).getClass());
        assertEquals(StatusResult.class, StatusResultFactory.toStatusResult(new Status(CommonStatusCodes.ERROR)).getClass());
    }
}
