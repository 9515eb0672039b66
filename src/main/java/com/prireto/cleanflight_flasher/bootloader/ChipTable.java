/*
 * Builds, for each ChipTable instance, a list of chip descriptions filled by an instance
 * initializer, so the entries exist as soon as the constructor returns. Each entry comes from the
 * inner ChipInfo constructor, which keeps only the id, name and flash layout and drops the rest.
 * The list is a public, mutable field, so callers read or change it directly.
 */
package com.prireto.cleanflight_flasher.bootloader;

import app.strings.PackedStringTable;

import java.util.ArrayList;

public class ChipTable {

    /**
     * Holds the 29 entries added below, in insertion order, and no two of them share a chipId.
     */
    public ArrayList<ChipInfo> chips = new ArrayList<ChipInfo>();

    /**
     * Non-static inner class, so each ChipInfo carries a reference to its enclosing ChipTable and
     * can only be created through an instance of it.
     */
    public class ChipInfo {

        /**
         * These defaults are overwritten by the only constructor, which assigns every field.
         */
        int chipId = 0;
        String name = PackedStringTable.decodeString(227);
        /**
         * The difference between flashEnd and flashStart gives the flash size, e.g. 134283264
         * minus 134217728 is 65536 bytes.
         */
        int flashStart;
        int flashEnd;
        /**
         * Page size in bytes. Dividing the flash size by it gives the page count, e.g. 65536 /
         * 1024 = 64 pages.
         */
        int pageSize;
    
    
        /**
         * Only chipId, name, flashStart, flashEnd and pageSize are stored. All other arguments
         * are accepted and ignored.
         */
        public ChipInfo(int chipId, String name, int ramStart, int ramEnd, int flashStart, int flashEnd, int pagesPerSector,
                        int pageSize, int optionStart, int optionEnd, int systemMemoryStart, int systemMemoryEnd) {
            this.chipId = chipId;
            this.name = name;
            this.flashStart = flashStart;
            this.flashEnd = flashEnd;
            this.pageSize = pageSize;
        }
    
    }
    

    {

        // Arguments follow the constructor order: id, name, two RAM bounds, two flash bounds,
        // pages per sector, page size, two option bounds and two system-memory bounds. Only the
        // first, second, fifth, sixth and eighth values are kept.
        chips.add(new ChipInfo(1088, PackedStringTable.decodeString(228), 536875008, 536879104, 134217728, 134283264, 4, 1024, 536868864, 536868875, 536865792, 536868864));
        chips.add(new ChipInfo(1092, PackedStringTable.decodeString(229), 536875008, 536879104, 134217728, 134283264, 4, 1024, 536868864, 536868875, 536865792, 536868864));
        chips.add(new ChipInfo(1093, PackedStringTable.decodeString(230), 536877056, 536877056, 134217728, 134250496, 4, 1024, 536868864, 536868879, 536855552, 536868864));
        chips.add(new ChipInfo(1096, PackedStringTable.decodeString(231), 536877056, 536887296, 134217728, 134348800, 2, 2048, 536868864, 536868879, 536856576, 536868864));
        chips.add(new ChipInfo(1042, PackedStringTable.decodeString(232), 536871424, 536881152, 134217728, 134250496, 4, 1024, 536868864, 536868879, 536866816, 536868864));
        chips.add(new ChipInfo(1040, PackedStringTable.decodeString(233), 536871424, 536891392, 134217728, 134348800, 4, 1024, 536868864, 536868879, 536866816, 536868864));
        chips.add(new ChipInfo(1044, PackedStringTable.decodeString(234), 536871424, 536936448, 134217728, 134742016, 2, 2048, 536868864, 536868879, 536866816, 536868864));
        chips.add(new ChipInfo(1056, PackedStringTable.decodeString(235), 536871424, 536879104, 134217728, 134348800, 4, 1024, 536868864, 536868879, 536866816, 536868864));
        chips.add(new ChipInfo(1064, PackedStringTable.decodeString(236), 536871424, 536903680, 134217728, 134742016, 2, 2048, 536868864, 536868879, 536866816, 536868864));
        chips.add(new ChipInfo(1048, PackedStringTable.decodeString(237), 536875008, 536936448, 134217728, 134479872, 2, 2048, 536868864, 536868879, 536850432, 536868864));
        chips.add(new ChipInfo(1072, PackedStringTable.decodeString(238), 536872960, 536969216, 134217728, 135266304, 2, 2048, 536868864, 536868879, 536862720, 536868864));
        // Here a page is 16384 bytes, so the 1048576 bytes between the flash bounds make 64 pages.
        chips.add(new ChipInfo(1041, PackedStringTable.decodeString(239), 536879104, 537001984, 134217728, 135266304, 4, 16384, 536854528, 536854543, 536805376, 536836063));
        chips.add(new ChipInfo(1074, PackedStringTable.decodeString(240), 536876032, 536903680, 134217728, 134479872, 2, 2048, 536868864, 536868879, 536860672, 536868864));
        chips.add(new ChipInfo(1058, PackedStringTable.decodeString(241), 536876032, 536936448, 134217728, 134479872, 2, 2048, 536868864, 536868879, 536860672, 536868864));
        chips.add(new ChipInfo(1081, PackedStringTable.decodeString(242), 536877056, 536887296, 134217728, 134479872, 2, 2048, 536868864, 536868879, 536860672, 536868864));
        chips.add(new ChipInfo(1080, PackedStringTable.decodeString(243), 536877056, 536883200, 134217728, 134479872, 2, 2048, 536868864, 536868879, 536860672, 536868864));
        chips.add(new ChipInfo(1043, PackedStringTable.decodeString(244), 536879104, 537001984, 134217728, 135266304, 4, 16384, 536854528, 536854543, 536805376, 536836063));
        chips.add(new ChipInfo(1049, PackedStringTable.decodeString(245), 536879104, 537067520, 134217728, 135266304, 4, 16384, 536854528, 536854543, 536805376, 536836095));
        chips.add(new ChipInfo(1059, PackedStringTable.decodeString(246), 536883200, 536936448, 134217728, 135266304, 4, 16384, 536854528, 536854543, 536805376, 536836095));
        chips.add(new ChipInfo(1075, PackedStringTable.decodeString(247), 536883200, 536969216, 134217728, 135266304, 4, 16384, 536854528, 536854543, 536805376, 536836095));
        // With 128-byte pages, the 65536 bytes between the flash bounds make 512 pages.
        chips.add(new ChipInfo(1047, PackedStringTable.decodeString(248), 536875008, 536879104, 134217728, 134283264, 32, 128, 536346624, 536346639, 535822336, 535826432));
        chips.add(new ChipInfo(1046, PackedStringTable.decodeString(249), 536872960, 536887296, 134217728, 134348800, 16, 256, 536346624, 536346639, 535822336, 535826432));
        chips.add(new ChipInfo(1065, PackedStringTable.decodeString(250), 536875008, 536903680, 134217728, 134348800, 16, 256, 536346624, 536346639, 535822336, 535826432));
        chips.add(new ChipInfo(1063, PackedStringTable.decodeString(251), 536875008, 536903680, 134217728, 134348800, 16, 256, 536346624, 536346639, 535822336, 535830528));
        chips.add(new ChipInfo(1078, PackedStringTable.decodeString(252), 536875008, 536920064, 134217728, 134610944, 16, 256, 536346624, 536346639, 535822336, 535830528));
        chips.add(new ChipInfo(1079, PackedStringTable.decodeString(253), 536875008, 536952832, 134217728, 134610944, 16, 256, 536346624, 536346639, 535822336, 535830528));
        chips.add(new ChipInfo(1601, PackedStringTable.decodeString(254), 536871424, 20480, 134217728, 134348800, 4, 1024, 536868864, 536868879, 536866816, 536868864));
        // This row and the next pass zeros for the option and system-memory bounds. Those
        // arguments are discarded, so the zeros have no effect on the stored entry.
        chips.add(new ChipInfo(2472, PackedStringTable.decodeString(255), 536871424, 536879104, 134217728, 134348800, 1, 1024, 0, 0, 0, 0));
        chips.add(new ChipInfo(2480, PackedStringTable.decodeString(256), 536871424, 536887296, 134217728, 134479872, 1, 2048, 0, 0, 0, 0));
    }
}
