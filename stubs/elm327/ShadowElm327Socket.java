// Stand-in for the Bluetooth RFCOMM link to the ELM327 stand-in, as a Robolectric shadow.
package elm327;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the RFCOMM link of every BluetoothSocket under Robolectric: connect() opens a link
 * to the ELM327 stand-in in range and fails, as a real socket does, when there is none; the
 * socket's streams are that link's, and close() ends it.
 */
@Implements(BluetoothSocket.class)
public class ShadowElm327Socket extends ShadowBluetoothSocket {
    public static final String ADDRESS = "00:1D:A5:68:98:8B";

    private volatile Elm327.Link link;

    /** Turns the phone's Bluetooth on and puts the adapter in range, bonded, named as ELM327 adapters are. */
    public static BluetoothDevice bond(Elm327 adapter) {
        Elm327.inRange = adapter;
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        link = Elm327.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link.appInput();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link.appOutput();
    }

    @Implementation
    @Override
    protected void close() {
        Elm327.Link open = link;
        link = null;
        if (open != null) {
            open.close();
        }
    }
}
