/*
 * Immutable pair of a USB vendor ID and product ID, set once by the package-private constructor
 * and read back through getters.
 */
package com.prireto.cleanflight_flasher.bootloader2;

public class DeviceIds {

    private final int vendorId;
    private final int productId;

    DeviceIds(int vid, int pid) {
        vendorId = vid;
        productId = pid;
    }

    int getProductId() {
        return productId;
    }

    int getVendorId() {
        return vendorId;
    }

}
