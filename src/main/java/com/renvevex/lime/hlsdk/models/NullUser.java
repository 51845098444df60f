/*
 * A do-nothing UserInterface and HLFullClientUser that callers can use where no real user exists,
 * so reads return empty or fixed values instead of null. Only the id and auth token are kept;
 * every other setter, setFromAccount included, discards its argument. Object and collection
 * getters build a new empty instance on each call, so changes a caller makes to them are lost and
 * never appear on the next call. Several answers differ from what HLUser gives for an empty user,
 * as noted on those members.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.hlsdk.client.model.HLFullClientUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Null pattern implementation for HLUser (avoid null pointers)
 *
 */

public class NullUser implements UserInterface, HLFullClientUser {
    private Serializable mUserId;

    private String mAuthToken = "";


    @Override
    public boolean isAnonymous() {
        // Returns false even when the id is null, whereas HLUser reports a null id as anonymous.
        return false;
    }

    @Override
    public Serializable getId() {
        return mUserId;
    }

    @Override
    public void setId(Serializable id) {
        mUserId = id;
    }

    @Override
    public String getAuthToken() {
        return mAuthToken;
    }

    @Override
    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    @Override
    public String getRefreshToken() {
        // Always "", and setRefreshToken discards its value, so unlike the auth token the refresh
        // token cannot be carried here.
        return "";
    }

    @Override
    public void setRefreshToken(String refreshToken) {

    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public void setLocation(String location) {

    }

    @Override
    public String getMobilePhone() {
        return "";
    }

    @Override
    public void setMobilePhone(String mobilePhone) {

    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public String getUsername() {
        return "";
    }

    @Override
    public void setUsername(String username) {

    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public void setEmail(String email) {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void setAvailable(boolean available) {

    }

    @Override
    public Date getUnavailableExpiresAt() {
        // A new Date holding the current moment on every call, never null.
        return new Date();
    }

    @Override
    public void setUnavailableExpiresAt(Date unavailableExpiresAt) {

    }

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public void setStatus(String status) {

    }

    @Override
    public Avatar getAvatar() {
        // A fresh default Avatar each call; anything set on it is not kept.
        return new Avatar();
    }

    @Override
    public void setAvatar(Avatar avatar) {

    }

    @Override
    public String getHelpSpaceUrl() {
        return "";
    }

    @Override
    public String getHelpSpaceUrlForGaldr() {
        return "";
    }

    @Override
    public void removeHelpSpace() {

    }

    @Override
    public void setHelpSpaceUrl(Context context, String url) {

    }

    @Override
    public String getHelpSpaceSessionId() {
        return "";
    }

    @Override
    public void setHelpSpaceSessionId(String helpSpaceSessionId) {

    }

    @Override
    public boolean isExpert() {
        return false;
    }

    @Override
    public void setIsExpert(boolean isExpert) {

    }

    @Override
    public boolean isExpertOnCall() {
        return false;
    }

    @Override
    public void setIsExpertOnCall(boolean isExpertOnCall) {

    }

    @Override
    public SparseArray<Enterprise> getEnterprises() {
        // Each collection getter from here on returns a new empty collection; entries a caller
        // adds are dropped along with it.
        return new SparseArray<>(0);
    }

    @Override
    public void setEnterprises(SparseArray<Enterprise> enterprises) {

    }

    @Override
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return new HashMap<>(0);
    }

    @Override
    public void setRecentGaldrSessions(HashMap<String, GaldrSession> recentGaldrSessions) {

    }

    @Override
    public ArrayList<RecentCall> getRecentCalls() {
        return new ArrayList<>(0);
    }

    @Override
    public void setRecentCalls(ArrayList<RecentCall> recentCalls) {

    }

    @Override
    public Enterprise getDefaultEnterprise() {
        // Returns a new, non-null Enterprise even though inEnterprise reports false, so a caller
        // that tests this for null will see an enterprise; needsToAcceptDisclaimer ignores it and
        // returns false.
        return new Enterprise();
    }

    @Override
    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return new HashMap<>(0);
    }

    @Override
    public void setIncomingContactRequests(Map<Serializable, ContactRequest> incomingContactRequests) {

    }

    @Override
    public Map<Serializable, ContactRequest> getOutgoingContactRequests() {
        return new HashMap<>(0);
    }

    @Override
    public void setOutgoingContactRequests(Map<Serializable, ContactRequest> outgoingContactRequests) {

    }

    @Override
    public boolean inEnterprise() {
        return false;
    }

    @Override
    public boolean hasHelpSpace() {
        return false;
    }

    @Override
    public Account.AuthType getAuthType() {
        // Fixed answers that ignore the setters: OAUTH_2 as auth type, an Oauth2 built from three
        // empty strings, and EXPERT as license type.
        return Account.AuthType.OAUTH_2;
    }

    @Override
    public void setAuthType(Account.AuthType authType) {

    }

    @Override
    public Oauth2 getOauth2() {
        return new Oauth2("", "", "");
    }

    @Override
    public void setOauth2(Oauth2 oauth) {

    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.EXPERT;
    }

    @Override
    public boolean needsToAcceptDisclaimer() {
        return false;
    }

    @Override
    public boolean isDisclaimerAccepted() {
        return false;
    }

    @Override
    public void setDisclaimerAccepted(boolean disclaimerAccepted) {

    }

    @Override
    public void setFromAccount(Account account) {

    }

    @Override
    public void setLicenseType(LicenseType licenseType) {

    }

    @Override
    public boolean isShowMenuHintsOn(Context context) {
        // Returns false without reading SharedPreferences, and the setter writes nothing, so a
        // stored menu-hint choice is neither read nor changed.
        return false;
    }

    @Override
    public void setShowMenuHintsOn(Context context, boolean showMenuHints) {

    }
}
