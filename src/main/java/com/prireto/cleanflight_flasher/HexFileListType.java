package com.prireto.cleanflight_flasher;

import com.prireto.cleanflight_flasher.github.UnifiedTarget;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Subclassing TypeToken keeps the ArrayList<UnifiedTarget> type argument available to Gson at
 * runtime.
 */
class HexFileListType extends TypeToken<ArrayList<UnifiedTarget>> {
}
