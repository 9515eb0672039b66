/*
 * Checks that parsing the text "CDC Data", which holds no flash layout, gives an image marked as
 * an error whose toString still shows null.
 */
package com.prireto.cleanflight_flasher.bootloader2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmwareImageTest {

    @Test
    public void aDescriptionThatIsNoFlashLayoutGivesAnErrorImageThatStillPrints() {
        FirmwareImage image = FirmwareImage.parse("CDC Data");
        assertTrue(image.isError());
        assertTrue(image.toString().contains("null"));
    }
}
