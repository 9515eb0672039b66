/*
 * Groups a named release's firmware files with a description and a stability flag. Its display
 * string appends (unstable) when the flag is false.
 */
package com.prireto.cleanflight_flasher.github;

import java.util.ArrayList;
import java.util.List;

public class FirmwareRelease {
    public List<FirmwareFile> files;
    public String name;
    public String description;
    private boolean stable;

    public FirmwareRelease(String name, boolean stable, String description, ArrayList<FirmwareFile> firmwareFiles) {
        this.name = name;
        this.stable = stable;
        this.description = description;
        // The given list itself is kept, not a copy, so later changes to it show here.
        files = firmwareFiles;
    }

    @Override
    public String toString() {

        if (files.size() > 0)
            return name + (stable ? "" : " (unstable)");
        else
            return name + (stable ? "" : " (unstable)");

    }
}
