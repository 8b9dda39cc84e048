/*
 * Checks that Utils.decompress rebuilds text, including a non-ASCII character, from a compressed
 * payload followed by a run of four ETX bytes. frame builds a reply as the link sends it, with
 * Utils.compress between four STX and four ETX bytes.
 */
package com.lorrirex.stockrefill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UtilsTest {

    /** A reply as it comes over the link: 4 x STX, the compressed text, 4 x ETX. */
    static byte[] frame(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{2, 2, 2, 2});
            out.write(Utils.compress(text));
            out.write(new byte[]{3, 3, 3, 3});
            return out.toByteArray();
        } catch (IOException e) {
            // A ByteArrayOutputStream never throws the IOException that OutputStream.write
            // declares, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void decompressReadsThePayloadAndIgnoresTheEtxRunAfterIt() throws IOException {
        byte[] framed = frame("HTTP OK {\"status\":\"OK\",\"message\":\"é\"}");
        // Drops the four STX bytes and keeps the payload plus the trailing ETX run as the input to
        // decompress.
        byte[] buffered = java.util.Arrays.copyOfRange(framed, 4, framed.length);
        assertEquals("HTTP OK {\"status\":\"OK\",\"message\":\"é\"}", Utils.decompress(buffered));
    }
}
