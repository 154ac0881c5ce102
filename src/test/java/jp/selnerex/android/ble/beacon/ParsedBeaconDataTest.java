/*
 * Checks ParsedBeaconData.parse on advertisement records built by hand. An Apple iBeacon gives the
 * UUID, major, minor and measured power. Two sightings with different RSSI compare as equal. A
 * different company id or a too-short Apple record gives null. BeaconLocationManagerTest reuses
 * the record builder and UUID_DAM.
 */
package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsedBeaconDataTest {

    /**
     * Its 16 bytes are the ones iBeacon() writes after the 0x15 length byte, so parsed records
     * must come back equal to this.
     */
    static final UUID UUID_DAM = UUID.fromString("00000000-1e2b-1001-b000-001c4d344773");

    /** Flags, then an Apple iBeacon structure: 4C 00 | 02 15 | UUID | major | minor | power. */
    static byte[] iBeacon(int companyId, int type, int major, int minor, int power) {
        // The company id is written low byte first (0x004C becomes 4C 00), while major and minor
        // are written high byte first (0x1234 becomes 12 34). Power -59 is cast to a signed byte.
        byte[] r = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, (byte) companyId, (byte) (companyId >> 8), (byte) type, 0x15,
                0x00, 0x00, 0x00, 0x00, 0x1E, 0x2B, 0x10, 0x01, (byte) 0xB0, 0x00, 0x00, 0x1C, 0x4D, 0x34, 0x47, 0x73,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) power};
        return r;
    }

    @Test
    public void iBeaconAdvertisementGivesIdAndMeasuredPower() {
        ParsedBeaconData p = ParsedBeaconData.parse(null, -70, iBeacon(0x004C, 0x02, 0x1234, 65535, -59));
        assertEquals(UUID_DAM, p.getUuid());
        assertEquals(0x1234, p.getMajor());
        // Minor is written as FF FF and read back as 65535, so parsing treats it as unsigned.
        assertEquals(65535, p.getMinor());
        assertEquals(-59, p.getMeasuredPower());
    }

    @Test
    public void twoSightingsOfOneBeaconAreOneKeyInAHashSet() {
        byte[] record = iBeacon(0x004C, 0x02, 1, 2, -59);
        // RSSI differs (-70 and -75), yet the set holds one element, so equals and hashCode ignore
        // RSSI.
        assertEquals(1, new HashSet<>(Arrays.asList(ParsedBeaconData.parse(null, -70, record),
                ParsedBeaconData.parse(null, -75, record))).size());
    }

    @Test
    public void recordThatIsNoAppleIBeaconGivesNothing() {
        // Only the company id differs from a valid record, and that alone makes the result null.
        assertNull(ParsedBeaconData.parse(null, -70, iBeacon(0x0059, 0x02, 1, 2, -59)));
        byte[] shortApple = {0x05, (byte) 0xFF, 0x4C, 0x00, 0x10, 0x01};
        assertNull(ParsedBeaconData.parse(null, -70, shortApple));
    }
}
