/*
 * Holds the signed-in user's profile, tokens and session state in memory. The state is filled
 * either by the three-argument constructor or by setFromAccount from an Account, then read and
 * changed through the UserInterface getters and setters. Most members are plain field accessors.
 * The derived ones are isAnonymous, which reads the id; the help-space getters, which decode the
 * stored Uri; and getDefaultEnterprise, which picks from the enterprise SparseArray and feeds
 * needsToAcceptDisclaimer. Collection getters hand out the live fields, so callers that mutate
 * them change this user's state directly. Menu-hint state lives in the app's default
 * SharedPreferences and is skipped for anonymous users.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.hlsdk.client.model.HLFullClientUser;
import com.renvevex.lime.hlsdk.misc.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * The User class is filled from the Account class,
 * but includes additional properties we need for internal state management
 *
 */


public class HLUser implements UserInterface, HLFullClientUser {
    /**
     * One shared no-op user for the whole process that callers can hold instead of null; any id or
     * auth token set on it is seen by every holder.
     */
    public final static NullUser NULL_USER = new NullUser();

    /**
     * Null until set, and isAnonymous treats a null id as anonymous, so a user built from tokens
     * alone counts as anonymous.
     */
    private Serializable mId;
    private String mAuthToken = "";
    private String mRefreshToken = "";

    /* Below follows info that mirrors account */
    private String title = "";
    private String location = "";
    private String mobilePhone = "";
    private String mName = "";
    private String mUsername = "";
    private String mEmail = "";
    private boolean mAvailable = true;
    private Date mUnavailableExpiresAt;
    private String mStatus = "";
    private Avatar mAvatar = new Avatar();

    /**
     * Null means no help space; hasHelpSpace and both help-space getters check it before use, and
     * removeHelpSpace sets it back to null.
     */
    private Uri mHelpSpaceUrl = null;

    private String mHelpSpaceSessionId = "";
    private boolean isExpert = false;
    private boolean isExpertOnCAll = false;
    /**
     * SparseArray keeps its int keys in ascending order, which getDefaultEnterprise relies on; it
     * and inEnterprise treat a null array the same as an empty one.
     */
    private SparseArray<Enterprise> mEnterprises = new SparseArray<>();

    /**
     * These collections start empty rather than null, so getters return something usable until a
     * setter replaces the reference.
     */
    private Map<Serializable, ContactRequest> mIncomingContactRequests = new HashMap<>();
    private Map<Serializable, ContactRequest> mOutgoingContactRequests = new HashMap<>();
    private HashMap<String, GaldrSession> mRecentGaldrSessions = new HashMap<>();
    private ArrayList<RecentCall> mRecentCalls = new ArrayList<>();

    private Account.AuthType authType;

    private Oauth2 oauth2;

    private boolean disclaimerAccepted;

    private LicenseType licenseType;


    // ------------------------------------------
    // Constructors

    public HLUser(String authToken, String refreshToken)
    {
        mAuthToken = authToken;
        mRefreshToken = refreshToken;
    }

    public HLUser(String authToken)
    {
        // Leaves the refresh token null rather than the empty-string default the field starts
        // with.
        this(authToken, null);
    }

    /**
     * Copies profile, availability, role, auth and license fields from the account. Unlike
     * setFromAccount, it leaves mobilePhone at its empty default. Enterprises, contact requests,
     * recent sessions, recent calls and help-space state keep their defaults.
     */
    public HLUser(String authToken, String refreshToken, Account accountFromXMPPLogin) {
        this(authToken, refreshToken);

        mId = accountFromXMPPLogin.getId();
        mName = accountFromXMPPLogin.getName();
        setTitle(accountFromXMPPLogin.getTitle());
        setLocation(accountFromXMPPLogin.getLocation());

        mUsername = accountFromXMPPLogin.getUsername();
        mEmail = accountFromXMPPLogin.getEmail();

        mAvailable = accountFromXMPPLogin.isAvailable();
        mUnavailableExpiresAt = accountFromXMPPLogin.getUnavailableExpiresAt();

        mStatus = accountFromXMPPLogin.getStatus();

        mAvatar = accountFromXMPPLogin.getAvatar();
        isExpert = accountFromXMPPLogin.isExpert();
        isExpertOnCAll = accountFromXMPPLogin.isExpertOnCall();

        authType = accountFromXMPPLogin.getAuthType();
        oauth2 = accountFromXMPPLogin.getOauth2();

        disclaimerAccepted = accountFromXMPPLogin.isDisclaimerAccepted();

        licenseType = accountFromXMPPLogin.getLicenseType();
    }

    @Override
    public void setFromAccount(Account account) {
        // Goes through the setters, overwriting every mirrored field with whatever the account
        // returns. The auth and refresh tokens are not touched, so a user refreshed this way keeps
        // its current tokens.
        setId(account.getId());
        setName(account.getName());
        setTitle(account.getTitle());
        setLocation(account.getLocation());
        setMobilePhone(account.getPhoneNumber());
        setUsername(account.getUsername());
        setEmail(account.getEmail());
        setStatus(account.getStatus());
        setAvatar(account.getAvatar());
        setAvailable(account.isAvailable());
        setUnavailableExpiresAt(account.getUnavailableExpiresAt());
        setIsExpert(account.isExpert());
        setIsExpertOnCall(account.isExpertOnCall());
        setAuthType(account.getAuthType());
        setOauth2(account.getOauth2());
        setDisclaimerAccepted(account.isDisclaimerAccepted());
        setLicenseType(account.getLicenseType());
    }

    // ------------------------------------------
    // Getter/setters for local Lime user state


    @Override
    public boolean isAnonymous() {
        // True for a null id or any id whose string form contains "anon" anywhere; for example
        // "anon-42" or "fanon" give true, while 42 gives false.
        return getId() == null || getId().toString().contains("anon");
    }

    @Override
    public Serializable getId() { return mId; }
    @Override
    public void setId(Serializable id) { mId = id; }

    @Override
    public String getAuthToken() {
        return mAuthToken;
    }

    @Override
    public void setAuthToken(String authToken) { mAuthToken = authToken; }

    @Override
    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) { mRefreshToken = refreshToken; }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getMobilePhone() {
        return mobilePhone;
    }

    @Override
    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public void setUsername(String username) { mUsername = username; }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) { mEmail = email; }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public void setAvailable(boolean available) {
        mAvailable = available;
    }


    @Override
    public Date getUnavailableExpiresAt() {
        return mUnavailableExpiresAt;
    }

    @Override
    public void setUnavailableExpiresAt(Date unavailableExpiresAt) { mUnavailableExpiresAt = unavailableExpiresAt; }

    @Override
    public String getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public Avatar getAvatar() {
        return mAvatar;
    }

    @Override
    public void setAvatar(Avatar avatar) { mAvatar = avatar; }

    @Override
    public String getHelpSpaceUrl() {
        String result = "";

        if (mHelpSpaceUrl != null && !TextUtils.isEmpty(mHelpSpaceUrl.toString())) {
            // Return the help space URL in decoded form
            try {
                // Decodes the whole stored URI as UTF-8 percent-encoding, so "%2F" becomes "/" and
                // "+" becomes a space. It then parses the result as a URL, so a string that no
                // longer forms a valid URL lands in the catch and the method returns "".
                result = (new URL(URLDecoder.decode(mHelpSpaceUrl.toString(), "UTF-8"))).toString();
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                // The failure is only printed, so the caller gets the empty result and cannot tell
                // a bad URL from no URL.
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public String getHelpSpaceUrlForGaldr() {
        String result = "";

        if (mHelpSpaceUrl != null) {
            try {
                // Decodes only the encoded path part of the Uri, dropping scheme, host and query;
                // unlike getHelpSpaceUrl, there is no URL parse and no empty-string check.
                result = URLDecoder.decode(mHelpSpaceUrl.getEncodedPath(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void removeHelpSpace() {
        // Clears URL and session id together, so hasHelpSpace turns false and no session id
        // outlives its space.
        mHelpSpaceUrl = null;
        mHelpSpaceSessionId = "";
    }

    /**
     * Stores whatever Util.getHelpSpaceUrlFromPartial returns for the given string; that Uri is
     * what hasHelpSpace and the two help-space getters later read.
     */
    @Override
    public void setHelpSpaceUrl(Context context, String url) {
        // Handle a partial or full url here
        mHelpSpaceUrl = Util.getHelpSpaceUrlFromPartial(context, url);
    }

    @Override
    public String getHelpSpaceSessionId() {
        return mHelpSpaceSessionId;
    }

    @Override
    public void setHelpSpaceSessionId(String helpSpaceSessionId) {
        mHelpSpaceSessionId = helpSpaceSessionId;
    }

    @Override
    public boolean isExpert() {
        return isExpert;
    }

    @Override
    public void setIsExpert(boolean isExpert) {
        this.isExpert = isExpert;
    }

    @Override
    public boolean isExpertOnCall() {
        return isExpertOnCAll;
    }

    @Override
    public void setIsExpertOnCall(boolean isExpertOnCall) { this.isExpertOnCAll = isExpertOnCall; }

    @Override
    public SparseArray<Enterprise> getEnterprises() {
        // Returns the live array, not a copy, so adding or removing entries changes inEnterprise
        // and getDefaultEnterprise at once.
        return mEnterprises;
    }

    @Override
    public void setEnterprises(SparseArray<Enterprise> enterprises) {
        mEnterprises = enterprises;
    }

    @Override
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return mRecentGaldrSessions;
    }

    @Override
    public void setRecentGaldrSessions(HashMap<String, GaldrSession> recentGaldrSessions) { this.mRecentGaldrSessions = recentGaldrSessions; }

    @Override
    public ArrayList<RecentCall> getRecentCalls() {
        return mRecentCalls;
    }

    @Override
    public void setRecentCalls(ArrayList<RecentCall> mRecentCalls) {
        this.mRecentCalls = mRecentCalls;
    }

    @Override
    // The first enterprise is used as the default
    public Enterprise getDefaultEnterprise() {
        Enterprise enterprise = null;
        if (mEnterprises != null && mEnterprises.size() > 0) {
            // keyAt(0) is the lowest key because SparseArray sorts keys. With enterprises stored
            // under keys 7 and 3, the one under 3 is the default whatever the insert order; a null
            // or empty array gives null.
            enterprise = mEnterprises.get(mEnterprises.keyAt(0));
        }
        return enterprise;
    }

    @Override
    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return mIncomingContactRequests;
    }

    @Override
    public void setIncomingContactRequests(Map<Serializable, ContactRequest> incomingContactRequests) {
        mIncomingContactRequests = incomingContactRequests;
    }

    @Override
    public Map<Serializable, ContactRequest> getOutgoingContactRequests() {
        return mOutgoingContactRequests;
    }

    @Override
    public void setOutgoingContactRequests(Map<Serializable, ContactRequest> outgoingContactRequests) {
        mOutgoingContactRequests = outgoingContactRequests;
    }

    @Override
    public boolean inEnterprise() {
        return mEnterprises != null && mEnterprises.size() > 0;
    }

    @Override
    public boolean hasHelpSpace() {
        // Also false for a Uri whose string form is empty, which getHelpSpaceUrl likewise treats
        // as no help space.
        return mHelpSpaceUrl != null && !TextUtils.isEmpty(mHelpSpaceUrl.toString());
    }

    @Override
    public Account.AuthType getAuthType() { return authType; }

    @Override
    public void setAuthType(Account.AuthType authType) { this.authType = authType; }

    @Override
    public Oauth2 getOauth2() { return oauth2; }

    @Override
    public void setOauth2(Oauth2 oauth2) {
        this.oauth2 = oauth2;
    }

    @Override
    public boolean needsToAcceptDisclaimer() {
        // The null check comes first, so the second getDefaultEnterprise call is never
        // dereferenced on null. No enterprise, an accepted disclaimer, or a default enterprise
        // without the disclaimer enabled each give false.
        return getDefaultEnterprise() != null && !disclaimerAccepted && getDefaultEnterprise().isDisclaimerEnabled();
    }

    @Override
    public boolean isDisclaimerAccepted() {
        return disclaimerAccepted;
    }

    @Override
    public void setDisclaimerAccepted(boolean disclaimerAccepted) {
        this.disclaimerAccepted = disclaimerAccepted;
    }

    @Override
    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public boolean isShowMenuHintsOn(Context context) {
        // Anonymous users never see menu hints, whatever is stored.
        if (isAnonymous()) {
            return false;
        } else {
            // The "menu_hints" key is app-wide, not per user, so all non-anonymous users on the
            // device share one setting, which is true until first written.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("menu_hints", true);
        }
    }

    @Override
    public void setShowMenuHintsOn(Context context, boolean showMenuHints) {
        // For anonymous users the call is ignored and the stored setting stays as it was.
        if (!isAnonymous()) {
            SharedPreferences.Editor dialogSettingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            dialogSettingsEditor.putBoolean("menu_hints", showMenuHints);
            // apply writes to disk in the background, but later reads through default
            // SharedPreferences already see the new value.
            dialogSettingsEditor.apply();
        }
    }

}
