/*
 * Checks that CompressedBlock gives back the varints written after its header. It does so both by
 * reading them directly and after a round trip through Packet with writeTo, readFrom and
 * compressFrom. The masks mix small values with 255 and 0x3FF, so values above 127 sit among small
 * ones.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompressedBlockTest {

    private static CompressedBlock record(int[] masks) {
        CompressedBlock rec = new CompressedBlock();
        // The first two header values, 3 and 4, are checked later as bytes 0 and 1 of the rebuilt
        // record.
        rec.writeHeader(3, 4, 0, 0, 0, 0, 0, 0, 0, 2);
        for (int m : masks) {
            rec.writeVarInt(m);
        }
        return rec;
    }

    private static int[] masks() {
        int[] masks = new int[400];
        for (int i = 0; i < masks.length; i++) {
            // For example, i=0 gives 255, i=5 gives 0x3FF, and i=3 gives 3; i=35 gives 255 because
            // the %7 test comes first.
            masks[i] = (i % 7 == 0) ? 255 : (i % 5 == 0) ? 0x3FF : i & 0x1F;
        }
        return masks;
    }

    @Test
    public void theInputStreamGivesBackEachMaskInOrder() {
        int[] masks = masks();
        CompressedBlock rec = record(masks);
        // reset comes before reading so that the reads start at the first varint.
        rec.reset();
        for (int m : masks) {
            assertEquals(m, rec.readVarInt());
        }
    }

    @Test
    public void aRecordSurvivesTheUploadForm() {
        // a long record, and a short one whose body does not shrink when packed
        for (int[] masks : new int[][] {masks(), {1, 2}}) {
            CompressedBlock rec = record(masks);
            rec.id = "r1";
            rec.name = "A";
            rec.title = "B";
            Packet upload = new Packet(16384);
            rec.writeTo(upload);

            // The written length becomes the size and offset returns to 0, so readFrom reads
            // exactly what writeTo wrote.
            upload.size = upload.offset;
            upload.offset = 0;
            CompressedBlock got = new CompressedBlock();
            got.readFrom(upload);
            assertEquals("r1", got.id);
            CompressedBlock played = new CompressedBlock();
            // compressFrom builds a playable record from the received one, and its header bytes
            // must match those that record wrote.
            played.compressFrom(got);
            assertEquals(3, played.getByte(0));
            assertEquals(4, played.getByte(1));
            played.reset();
            for (int m : masks) {
                assertTrue(played.hasMore());
                assertEquals(m, played.readVarInt());
            }
            // hasMore turns false right after the last mask, so nothing extra was added in the
            // round trip.
            assertFalse(played.hasMore());
        }
    }
}
