/*
 * Maps key strings to split data stores and adds a lookup of the keys that share a prefix.
 */
package com.veldevo.welvorix.core.completion;

import app.stream.split.SplitDataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * キー文字列で管理する分割データストアの集合
 */
public class SplitDataStoreCollection extends HashMap<String, SplitDataStore> {

    /**
     * Scans every key and returns a new list, empty when nothing matches, in unordered map
     * iteration order.
     */
    public List<String> containsKeyPrefix(String prefix){
        List<String> result = new ArrayList<>();
        for(String key: this.keySet()){
            if(key.startsWith(prefix)){
                result.add(key);
            }
        }
        return result;
    }
}
