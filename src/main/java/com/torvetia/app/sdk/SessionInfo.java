/*
 * Creates one AssetProperties with the session and returns that same table to every caller.
 */
package com.torvetia.app.sdk;

/**
 * Session-wide information that the SDK keeps for its AppApi.
 */
public class SessionInfo {

    private final AssetProperties assetProperties = new AssetProperties();

    public AssetProperties getAssetProperties() {
        return assetProperties;
    }
}
