// Host side of the board stand-in: Robolectric's UsbManager shadow, which also hands every
// connection the app opens to the plugged board, so the board answers on it.
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class BoardUsbManager extends ShadowUsbManager {

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Board board = Board.plugged;
        if (board != null && board.device == device) board.attach(connection);
        return connection;
    }
}
