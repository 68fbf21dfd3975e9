/*
 * Maps SDK parameter names to the metadata keys they are read from, using a fixed table with one
 * entry.
 */
package com.torvetia.app.sdk;

import java.util.Collections;
import java.util.Map;

/**
 * Tells which metadata key each SDK parameter is read from.
 */
public class AssetProperties {

    /**
     * SDK parameter names mapped to their metadata keys.
     */
    private static final Map<String, String> METADATA_KEYS = Collections.singletonMap("nol_assetid", "assetid");

    /**
     * @param name SDK parameter name, for example "nol_assetid"
     * @return the metadata key it is read from, for example "assetid"; "" for an unknown name
     */
    public String getValue(String name) {
        // Any other name, null included, is not found here, and the method returns "" instead of
        // null.
        String key = METADATA_KEYS.get(name);
        return key == null ? "" : key;
    }
}
