/*
 * Collects address ranges in arrival order and joins each new range onto the last one when it
 * starts right after it. merge then sorts the list and folds every range that directly follows
 * another into it, so input that arrives out of order still ends as contiguous runs.
 */
package com.prireto.cleanflight_flasher.HexFiles.intelhex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * List of address ranges.
 */
public class AddressRangeList {
    private final List<AddressRange> ranges = new ArrayList<>();

    /**
     * Add a new range, coalescing it with the previous one if possible.
     */
    public void addRange(long start, long length) {
        // Coalesce with previous if encoutered in order.
        if (ranges.size() > 0) {
            AddressRange current = ranges.get(ranges.size() - 1);
            // Only the last range is checked, so 0..15 then 16..31 become one range, but a range
            // arriving before an earlier one stays separate until merge.
            if ((current.getStart() + current.getLength()) == start) {
                current.extend(length);
                return;
            }
        }
        ranges.add(new AddressRange(start, length));
    }

    public int size() {
        return ranges.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (AddressRange range : ranges) {
            sb.append(range);
            sb.append("\r\n");
        }
        return sb.toString();
    }


    public void merge() {
        Collections.sort(ranges);

        AddressRange pending = null;

        Iterator<AddressRange> i = ranges.iterator();
        while (i.hasNext()) {
            AddressRange current = i.next();
            if (pending == null) {
                pending = current;
            } else {
                // A range joins pending only when it starts exactly one past pending's end, so
                // 0x00..0x0F and 0x10..0x1F give 0x00..0x1F. Overlapping ranges stay as separate
                // entries.
                if ((current.getStart()) == (pending.getStart() + pending.getLength())) {
                    pending.extend(current.getLength());
                    i.remove();
                } else {
                    pending = current;
                }
            }
        }
    }

    public AddressRange getRange(int index)
    {
        return ranges.get(index);
    }
}
