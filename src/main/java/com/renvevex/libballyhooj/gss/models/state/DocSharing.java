/*
 * Holds the mutable state of one document-sharing session: its id, mode, presenter, current and
 * total page counts, per-page info, and the page each participant is showing. The constructor and
 * setters store the given page array and participant map by reference, not as copies. So
 * updatePage, updateShowing and removeShowing change the same collections that callers passed in
 * or later read back through the getters.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;

import java.util.Map;

public class DocSharing {

    private String mUuid;

    private DocSharingModes mMode;

    private String mPresenterParticipantId;

    private int mCurrentPage;

    private int mTotalPages;

    /**
     * Keyed by int page number, so a SparseArray can hold entries for only some pages rather than
     * every one up to mTotalPages.
     */
    private SparseArray<DocSharingPageInfo> mPages;

    /**
     * Maps a participant id to the page number that participant is showing; keys are unique, so
     * each participant has at most one page.
     */
    private Map<String, Integer> mParticipantPageShowing;

    public DocSharing(String uuid, DocSharingModes mode, String presenterParticipantId, int currentPage, int totalPages,
            SparseArray<DocSharingPageInfo> pages, Map<String, Integer> participantPageShowing) {
        mUuid = uuid;
        mMode = mode;
        mPresenterParticipantId = presenterParticipantId;
        mCurrentPage = currentPage;
        mTotalPages = totalPages;
        mPages = pages;
        mParticipantPageShowing = participantPageShowing;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public DocSharingModes getMode() {
        return mMode;
    }

    public void setMode(DocSharingModes mode) {
        mMode = mode;
    }

    public String getPresenterParticipantId() {
        return mPresenterParticipantId;
    }

    public void setPresenterParticipantId(String presenterParticipantId) {
        mPresenterParticipantId = presenterParticipantId;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public void setTotalPages(int totalPages) {
        mTotalPages = totalPages;
    }

    public SparseArray<DocSharingPageInfo> getPages() {
        return mPages;
    }

    public void setPages(SparseArray<DocSharingPageInfo> pages) {
        mPages = pages;
    }

    /**
     * Replaces any info already stored under that page number, and needs mPages to be non-null, as
     * set by the constructor or setPages.
     */
    public void updatePage(int page, DocSharingPageInfo pageInfo) {
        mPages.put(page, pageInfo);
    }

    public Map<String, Integer> getParticipantPageShowing() {
        return mParticipantPageShowing;
    }

    public void setParticipantPageShowing(Map<String, Integer> participantPageShowing) {
        mParticipantPageShowing = participantPageShowing;
    }

    /**
     * Overwrites the participant's earlier page: calling with ("a", 2) and then ("a", 5) leaves
     * "a" mapped to 5.
     */
    public void updateShowing(String ownerParticipantId, int page) {
        mParticipantPageShowing.put(ownerParticipantId, page);
    }

    /**
     * An id that has no entry leaves the map unchanged.
     */
    public void removeShowing(String participantId) {
        mParticipantPageShowing.remove(participantId);
    }
}
