/*
 * Declares the user-state contract shared by HLUser, which keeps real field values, and NullUser,
 * which returns empty or fixed values and ignores most setters. It pairs getters and setters for
 * profile, tokens, availability, help-space, enterprise, contact-request and recent-activity
 * state, plus a few derived queries. Callers cannot assume a value they set will stick, since
 * NullUser drops it.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface UserInterface {

    /**
     * HLUser answers from its id, counting a null id or any id containing "anon"; NullUser always
     * answers false.
     */
    boolean isAnonymous();

    Serializable getId();

    void setId(Serializable id);

    String getAuthToken();

    void setAuthToken(String authToken);

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    String getLocation();

    void setLocation(String location);

    String getMobilePhone();

    void setMobilePhone(String mobilePhone);

    String getTitle();

    void setTitle(String title);

    String getName();

    void setName(String name);

    String getUsername();

    void setUsername(String username);

    String getEmail();

    void setEmail(String email);

    boolean isAvailable();

    void setAvailable(boolean available);


    Date getUnavailableExpiresAt();

    void setUnavailableExpiresAt(Date unavailableExpiresAt);

    String getStatus();

    void setStatus(String status);

    Avatar getAvatar();

    void setAvatar(Avatar avatar);

    /**
     * HLUser returns the full decoded URL here and only the decoded path from the next method;
     * both give "" when there is no help space.
     */
    String getHelpSpaceUrl();

    String getHelpSpaceUrlForGaldr();

    void removeHelpSpace();

    /**
     * Takes a Context because HLUser passes it to the helper that turns a partial or full URL into
     * the stored Uri.
     */
    void setHelpSpaceUrl(Context context, String url);

    String getHelpSpaceSessionId();

    void setHelpSpaceSessionId(String helpSpaceSessionId);

    boolean isExpert();

    void setIsExpert(boolean isExpert);

    boolean isExpertOnCall();

    void setIsExpertOnCall(boolean isExpertOnCall);

    SparseArray<Enterprise> getEnterprises();

    void setEnterprises(SparseArray<Enterprise> enterprises);

    HashMap<String, GaldrSession> getRecentGaldrSessions();

    void setRecentGaldrSessions(HashMap<String, GaldrSession> recentGaldrSessions);

    ArrayList<RecentCall> getRecentCalls();

    void setRecentCalls(ArrayList<RecentCall> recentCalls);

    /**
     * May be null in HLUser when there are no enterprises, but never null in NullUser.
     */
    Enterprise getDefaultEnterprise();

    Map<Serializable, ContactRequest> getIncomingContactRequests();

    void setIncomingContactRequests(Map<Serializable, ContactRequest> incomingContactRequests);

    Map<Serializable, ContactRequest> getOutgoingContactRequests();

    void setOutgoingContactRequests(Map<Serializable, ContactRequest> outgoingContactRequests);

    /**
     * @return true if the user belongs to at least one enterprise
     */
    boolean inEnterprise();

    boolean hasHelpSpace();

    Account.AuthType getAuthType();

    void setAuthType(Account.AuthType authType);

    Oauth2 getOauth2();

    void setOauth2(Oauth2 oauth);

    boolean needsToAcceptDisclaimer();

    boolean isDisclaimerAccepted();

    void setDisclaimerAccepted(boolean disclaimerAccepted);

    /**
     * HLUser copies the mirrored profile fields from the account through its setters and leaves
     * the tokens alone; NullUser ignores the call.
     */
    void setFromAccount(Account account);

    void setLicenseType(LicenseType licenseType);

    LicenseType getLicenseType();

    /**
     * The Context lets HLUser reach the app's default SharedPreferences, where the setting is
     * stored.
     */
    boolean isShowMenuHintsOn(Context context);

    void setShowMenuHintsOn(Context context, boolean showMenuHints);
}
