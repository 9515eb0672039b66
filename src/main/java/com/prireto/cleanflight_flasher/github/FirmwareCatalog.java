/*
 * Holds a list of firmware releases, starting empty.
 */
package com.prireto.cleanflight_flasher.github;

import java.util.ArrayList;
import java.util.List;

public class FirmwareCatalog {
    public List<FirmwareRelease> releases = new ArrayList<>();
}
