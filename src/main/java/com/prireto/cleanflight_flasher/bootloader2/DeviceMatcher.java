/*
 * Decides whether a USB vendor and product id pair appears in a known-device list. The list is
 * rebuilt on every call and holds one entry, and both ids must match that same entry.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import java.util.ArrayList;
import java.util.List;

public class DeviceMatcher {

    private static List<DeviceIds> getKnownDevices() {
        List<DeviceIds> result = new ArrayList<>();
        result.add(new DeviceIds(0x0483,0xDF11)); //STM32 device in DFU mode
        return result;
    }

    public static boolean isKnownDevice(int vendorId, int productId) {

        for (DeviceIds d : getKnownDevices()) {
            if (d.getProductId() == productId && d.getVendorId() == vendorId) {
                return true;
            }
        }
        return false;
    }
}
