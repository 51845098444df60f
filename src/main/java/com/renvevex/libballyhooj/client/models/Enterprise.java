/*
 * An enterprise with an integer id, its member contacts, branding, token and disclaimer flag.
 * Colour, product name and default avatar URL are read through to the current branding. update()
 * refreshes identity, branding, disclaimer flag and token from another instance but keeps the
 * current contact list.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasToken;

import java.util.ArrayList;
import java.util.List;

public class Enterprise extends AbstractNamedIdentifiable<Integer> implements HasToken {

    /**
     * Starts as an empty list so getContacts never returns null unless setContacts(null) is
     * called.
     */
    private List<BriefContact> mContacts = new ArrayList<>();
    private String name;
    private BrandingV421 branding;
    private String mToken;
    private boolean disclaimerEnabled;

    public Enterprise() {
        // Id 0 and a null name mark an enterprise with no server data yet.
        super(0, null);
        // Default branding is disabled with empty inputs, so the delegating getters below can call
        // it without a null check.
        this.branding = new BrandingV421(false, "", "", "", "");
    }

    /**
     * @param branding (optional, will default to disabled/no branding if null)
     */
    public Enterprise(int id, String name, BrandingV421 branding,
                      String token, boolean disclaimerEnabled) {
        super(id, name);
        this.mToken = token;
        this.disclaimerEnabled = disclaimerEnabled;
        // Both constructors keep branding non-null; after construction only setBranding or update
        // can make it null.
        if (branding != null) {
            this.branding = branding;
        } else {
            this.branding = new BrandingV421(false, "", "", "", "");
        }
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public List<BriefContact> getContacts() {
        return mContacts;
    }

    public String name() {
        return getName();
    }
    public BrandingV421 getBranding() {
        return branding;
    }

    /**
     * Null when the branding had no valid colour; throws if branding was set to null.
     */
    public Integer getColor() {
        return getBranding().getAccentColor();
    }

    public String getProductName() {
        return getBranding().getProductName();
    }

    public String getDefaultAvatarUrl() {
        return getBranding().getDefaultAvatarUrl();
    }

    public void setContacts(List<BriefContact> contacts) {
        this.mContacts = contacts;
    }

    public void setName() {
        this.name = name;
    }

    public void setBranding(BrandingV421 branding) {
        this.branding = branding;
    }

    public boolean isDisclaimerEnabled() {
        return disclaimerEnabled;
    }

    public void setDisclaimerEnabled(boolean disclaimerEnabled) {
        this.disclaimerEnabled = disclaimerEnabled;
    }

    /**
     * Copies id, name, disclaimer flag, branding and token from the given enterprise.
     */
    public void update(Enterprise newValues) {
        // Contacts are not copied, so a list loaded earlier survives a refresh. The branding
        // object is shared with newValues, not duplicated.
        this.setId(newValues.getId());
        this.setName(newValues.getName());
        this.setDisclaimerEnabled(newValues.isDisclaimerEnabled());
        this.setBranding(newValues.getBranding());
        this.mToken = newValues.getToken();
    }
}
