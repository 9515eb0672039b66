// Stand-in for the app's hidden string table (not available here). It decodes nothing: each index
// gives a marker made from the index alone, the same marker for the same index.
package app.strings;

public final class PackedStringTable {
    private PackedStringTable() {
    }

    public static String get(int index) {
        return "~" + index + "~";
    }

    public static String decodeString(int index) {
        return get(index);
    }
}
