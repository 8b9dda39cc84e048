/*
 * Packs and unpacks the gzip payloads sent over the Bluetooth link, shows toasts, and turns
 * connection and adapter state numbers into names for messages. Every method is static and keeps
 * no state, so callers can use them from any screen or thread.
 */
package com.lorrirex.stockrefill;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * The link's payload encoding: the text gzipped.
     */
    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        // The bytes are read only after the try block has closed the gzip stream, because closing
        // writes the last compressed data and the gzip trailer; read earlier, the array would hold
        // an incomplete stream.
        return out.toByteArray();
    }

    /**
     * Reads one gzipped payload. Bytes after its end, such as the ETX run the client leaves in
     * the buffer, are ignored.
     */
    public static String decompress(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // A read of -1 marks the end of the payload and stops the loop; with a 1024-byte
            // buffer read never returns 0, so the check on greater than zero only matters for that
            // end.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The duration goes to Toast.makeText unchanged, so callers pass Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void Toast(Context context, String message, int duration) {
        android.widget.Toast.makeText(context, message, duration).show();
    }

    /**
     * Names the Bluetooth library's connection states.
     */
    public static String transConnStateAsString(int state) {
        switch (state) {
            case 0: return "STATE_NONE";
            case 1: return "STATE_LISTEN";
            case 2: return "STATE_CONNECTING";
            case 3: return "STATE_CONNECTED";
            case 4: return "STATE_DISCONNECTED";
            // An unlisted state keeps its number in the name, so 7 gives "STATE_UNKNOWN (7)" in a
            // log instead of an empty text.
            default: return "STATE_UNKNOWN (" + state + ")";
        }
    }

    /**
     * Names the adapter's states.
     */
    public static String transBtStateAsString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF: return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON: return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON: return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF: return "STATE_TURNING_OFF";
            default: return "STATE_UNKNOWN (" + state + ")";
        }
    }
}
