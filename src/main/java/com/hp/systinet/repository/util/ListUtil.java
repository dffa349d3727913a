package com.hp.systinet.repository.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List helpers.
 */
public final class ListUtil {

    private ListUtil() {
    }

    /**
     * Gives the key of a list element.
     */
    public interface KeyConvertor<V, K> {
        K getKey(V value);
    }

    /**
     * Maps each element by its key; a later element with the same key wins.
     */
    public static <K, V> Map<K, V> listToMap(List<V> list, KeyConvertor<V, K> convertor) {
        Map<K, V> map = new HashMap<K, V>();
        for (V value : list) {
            map.put(convertor.getKey(value), value);
        }
        return map;
    }
}
