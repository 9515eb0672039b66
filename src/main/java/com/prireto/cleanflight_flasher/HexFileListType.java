package com.prireto.cleanflight_flasher;

import com.prireto.cleanflight_flasher.github.RepoContent;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Subclassing TypeToken keeps the ArrayList<RepoContent> type argument available to Gson at
 * runtime.
 */
class HexFileListType extends TypeToken<ArrayList<RepoContent>> {
    HexFileListType(MainActivity mainActivity) {
    }
}
