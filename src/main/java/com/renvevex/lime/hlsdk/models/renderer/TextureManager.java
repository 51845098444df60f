/*
 * Process-wide cache of file textures keyed by name. createTexture builds a TextureFile on the
 * first request and returns the cached one after that. tearDown destroys every cached texture and
 * empties the cache.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private static TextureManager mInstance = null;

    private HashMap<String, Texture> mTextures;

    /**
     * Lazy singleton; synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TextureManager getInstance() {
        if (TextureManager.mInstance == null) {
            TextureManager.mInstance = new TextureManager();
        }
        return TextureManager.mInstance;
    }

    public TextureManager() {
        this.mTextures = new HashMap<>();
    }

    public void setup() {
    }

    public void tearDown() {
        for (Map.Entry<String, Texture> entry : mTextures.entrySet()) {
            entry.getValue().destroy();
        }
        mTextures.clear();
    }

    /**
     * Keyed by name only, so a later call with the same name but another resource id returns the
     * first texture.
     */
    public Texture createTexture(String name, int resourceId) {
        Texture texture = mTextures.get(name);

        if (texture != null) {
            return texture;
        }

        texture = new TextureFile(name, resourceId);
        mTextures.put(name, texture);
        return texture;
    }
}
