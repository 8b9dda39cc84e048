// Stand-in for lmbluetoothsdk's classic Bluetooth controller (the library is not served here).
// A link goes to the stand-in device attached at an address (no radio exists here); connection
// states (3 connected, 4 disconnected) and the bytes it sends back reach the listener on the main
// looper, in chunks as a socket's reads would bring them.
package co.lujun.lmbluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import co.lujun.lmbluetoothsdk.base.BaseListener;
import co.lujun.lmbluetoothsdk.base.BluetoothListener;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class BluetoothController extends BluetoothBase {
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final int READ_SIZE = 1024;

    /** The far end of a link: gets each write and may answer through reply, on the link's thread. */
    public interface Peer {
        void receive(byte[] data, Consumer<byte[]> reply);
    }

    private static final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private static BluetoothController instance;

    private final ExecutorService link = Executors.newSingleThreadExecutor();
    private BluetoothListener listener;
    private int state;
    private BluetoothDevice device;
    private Peer peer;

    /** Puts a device at an address, for connect to reach. */
    public static void attach(String address, Peer peer) {
        peers.put(address, peer);
    }

    /** Takes the device at an address away, as when it goes out of range. */
    public static void detach(String address) {
        peers.remove(address);
    }

    public static synchronized BluetoothController getInstance() {
        if (instance == null) instance = new BluetoothController();
        return instance;
    }

    public BluetoothController build(Context context) {
        setUp(context);
        listener = null;
        state = STATE_NONE;
        device = null;
        peer = null;
        return this;
    }

    /** The service the real library opens a socket to; a link to a stand-in needs none. */
    public void setAppUuid(UUID uuid) {
    }

    public void setBluetoothListener(BluetoothListener listener) {
        this.listener = listener;
    }

    /** Nothing is reported when no device answers at the address. */
    public void connect(String mac) {
        Peer found = peers.get(mac);
        if (found == null) return;
        peer = found;
        device = find(mac);
        setState(STATE_CONNECTED);
    }

    public void reConnect(String mac) {
        connect(mac);
    }

    public void disconnect() {
        if (state != STATE_CONNECTED) return;
        peer = null;
        device = null;
        setState(STATE_DISCONNECTED);
    }

    public int getConnectionState() {
        return state;
    }

    public BluetoothDevice getConnectedDevice() {
        return device;
    }

    public void write(byte[] data) {
        Peer to = peer;
        BluetoothDevice from = device;
        if (to == null) return;
        byte[] copy = data.clone();
        link.execute(() -> to.receive(copy, reply -> {
            for (int i = 0; i < reply.length; i += READ_SIZE) {
                byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + READ_SIZE));
                main.post(() -> {
                    if (listener != null) listener.onReadData(from, chunk);
                });
            }
        }));
    }

    private void setState(int newState) {
        state = newState;
        post(newState);
    }

    @Override
    BaseListener listener() {
        return listener;
    }
}
