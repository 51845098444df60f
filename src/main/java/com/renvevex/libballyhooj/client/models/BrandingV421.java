/*
 * Holds an enterprise's branding settings, normalising its inputs as it is constructed. Empty
 * product names and default-avatar URLs are stored as null. The colour string is parsed into an
 * Android colour integer, and if parsing fails the error is logged and no accent colour is kept.
 * The logo URL is stored as given.
 */
package com.renvevex.libballyhooj.client.models;

import android.graphics.Color;
import android.text.TextUtils;

import timber.log.Timber;

/**
 * Model describing branding attributes of an enterprise
 */
public class BrandingV421 {
    private final boolean enabled;
    private final String productName;
    /**
     * Not final, because it is assigned only when parsing succeeds and otherwise keeps its null
     * default.
     */
    private Integer accentColor;
    private final String bigLogoUrl;
    private final String defaultAvatarUrl;

    public BrandingV421(boolean enabled,
                        String productName,
                        String color,
                        String logoUrl, String defaultAvatarUrl) {
        this.enabled = enabled;
        this.productName = TextUtils.isEmpty(productName) ? null : productName;

        try {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" yields
            // opaque red. Any exception it throws is caught, so a bad colour never stops
            // construction.
            this.accentColor = Color.parseColor(color);
        } catch (Exception e) {
            Timber.e(e, "error parsing branding color (accentColor = '" + color + "'");
        }

        this.bigLogoUrl = logoUrl;
        this.defaultAvatarUrl = TextUtils.isEmpty(defaultAvatarUrl) ? null : defaultAvatarUrl;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getProductName() {
        return this.productName;
    }

    /**
     * Callers must handle null, which means there was no valid colour.
     */
    public Integer getAccentColor() {
        return this.accentColor;
    }

    public String getBigLogoUrl() {
        return this.bigLogoUrl;
    }

    public String getDefaultAvatarUrl() {
        return this.defaultAvatarUrl;
    }
}
