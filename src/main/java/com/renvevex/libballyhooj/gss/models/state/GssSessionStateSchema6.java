/*
 * Extends the schema-5 state with document-sharing state held in mDocSharing. applyGssStateCommand
 * lets the parent chain try first; any unclaimed path beginning with doc_sharing goes to
 * handleDocSharingStateChange. That method splits the path on "/", changes mDocSharing and calls
 * the matching listener method. The getters read mDocSharing directly, and isPhotoLockRequired
 * also demands a lock while document sharing is on.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

/**
 * see GssSessionState for details
 */
public class GssSessionStateSchema6 extends GssSessionStateSchema5 implements GssSessionState {

    /**
     * Set by the constructors and replaced whole when a bare doc_sharing command arrives. It can
     * be null, which the replacement branch allows for but the getters and sub-path branches do
     * not.
     */
    DocSharing mDocSharing;

    /**
     * Fixes the schema version at 6.
     */
    GssSessionStateSchema6(DocSharing docSharing, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(6, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
        this.mDocSharing = docSharing;
    }

    GssSessionStateSchema6(int version, DocSharing docSharing, Map<String, StateParticipant> mStateParticipants, Role mRole,
                           Telestration mVisualAnnotations, List<String> mRtcParticipantIds,
                           List<String> mCalendarParticipantIds) {
        super(version, mStateParticipants, mRole, mVisualAnnotations, mRtcParticipantIds, mCalendarParticipantIds);
        this.mDocSharing = docSharing;
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener,
                                    String srcPid, String srcNid,
                                    String myPid, GssStateCommand command,
                                    int version) {
        // Every path beginning with doc_sharing counts as handled, even a sub-path that no branch
        // below recognises.
        if (super.applyGssStateCommand(listener, srcPid, srcNid, myPid, command, version) < 0) {
            if (command.getPath().startsWith("doc_sharing")) {
                handleDocSharingStateChange(listener, myPid, command);
                return 0;
            }
            return -1;
        }
        return 0;
    }

    @Override
    public boolean isDocSharingEnabled() {
        return StreamSupport.stream(features).anyMatch(f -> Objects.equals(f, Feature.DOC_SHARING));
    }

    @Override
    public boolean isPhotoLockRequired() {
        // The && short-circuits, so mDocSharing is read only when DOC_SHARING is in features. When
        // it is read it must be non-null. With the feature on and mode NAVIGATION_MODE the result
        // is true, whatever the photo state.
        return ((features.contains(Feature.DOC_SHARING)) &&
                mDocSharing.getMode() != DocSharingModes.DOC_SHARING_OFF) ||
                super.isPhotoLockRequired();
    }

    /**
     * get doc sharing mode
     *
     * @return mode: DOC_SHARING_OFF, NAVIGATION_MODE, MARKUP_MODE
     */
    @Override
    public DocSharingModes getDocSharingMode() {
        // Like the other doc-sharing getters, this reads mDocSharing directly and throws if it is
        // null.
        return mDocSharing.getMode();
    }

    /**
     * get doc sharing uuid
     *
     * @return string uuid
     */
    @Override
    public String getDocSharingUuid() {
        return mDocSharing.getUuid();
    }

    /**
     * get current page
     *
     * @return current page
     */
    @Override
    public int getDocSharingCurrentPage() {
        return mDocSharing.getCurrentPage();
    }

    /**
     * get doc total pages
     *
     * @return total pages
     */
    @Override
    public int getDocSharingTotalPages() {
        return mDocSharing.getTotalPages();
    }

    /**
     * get doc pages
     *
     * @return sparse array of page infos
     */
    @Override
    public SparseArray<DocSharingPageInfo> getDocSharingPages() {
        return mDocSharing.getPages();
    }

    /**
     * get doc sharing presenter id
     *
     * @return presenter participantId
     */
    @Override
    public String getDocSharingPresenterParticipantId() {
        return mDocSharing.getPresenterParticipantId();
    }

    /**
     * get doc showing participants
     *
     * @return map of participant ids--current pages
     */
    @Override
    public Map<String, Integer> getDocSharingParticipantPageShowing() {
        return mDocSharing.getParticipantPageShowing();
    }

    /**
     * handle doc sharing state changes
     *
     * @param listener to call
     * @param srcPid   participant id
     * @param command  state command
     */
    private void handleDocSharingStateChange(GssSessionStateChangedListener listener, String srcPid, GssStateCommand command) {
        // p[0] is the doc_sharing prefix, and later components select the field.
        String[] p = command.getPath().split("/");
        int index;
        int v;
        // A bare doc_sharing path replaces the whole object from the parameter map. The previous
        // mode counts as DOC_SHARING_OFF when there was no object before.
        if (p.length == 1) { // new doc sharing
            HashMap map = (HashMap) command.getParameters();
            DocSharingModes previousMode = DocSharingModes.DOC_SHARING_OFF;
            if (mDocSharing != null) {// can't derive previous state if null
                previousMode = mDocSharing.getMode();
            }
            // Always deserializes with schema 6, not mVersion.
            mDocSharing = GssSessionStateDeserializer.deserializeDocSharing(6, map);
            listener.onDocSharingChanged(srcPid, previousMode);
        } else if (TextUtils.equals(p[1], "mode")) {
            DocSharingModes mode = DocSharingModes.DOC_SHARING_OFF;
            // Maps 0, 1 and 2 to the three modes; any other integer, such as 7, leaves
            // DOC_SHARING_OFF.
            v = (int) command.getParameters();
            switch (v) {
                case 0:
                    mode = DocSharingModes.DOC_SHARING_OFF;
                    break;
                case 1:
                    mode = DocSharingModes.NAVIGATION_MODE;
                    break;
                case 2:
                    mode = DocSharingModes.MARKUP_MODE;
                    break;
            }
            // This branch and those below assume mDocSharing already exists.
            DocSharingModes previousMode = mDocSharing.getMode();
            mDocSharing.setMode(mode);
            listener.onDocSharingModeChanged(srcPid, previousMode);
        } else if (p.length > 2 && TextUtils.equals(p[1], "pages")) {
            // doc_sharing/pages/3 updates page 3; a non-numeric component throws
            // NumberFormatException.
            index = Integer.parseInt(p[2]);
            DocSharingPageInfo pageNode =
                    GssSessionStateDeserializer.deserializeDocSharingPageInfo((Map) command.getParameters());
            mDocSharing.updatePage(index, pageNode);
            listener.onDocSharingPageChanged(srcPid, index);
        } else if (p.length > 2 && TextUtils.equals(p[1], "showing")) {
            int newIndex;
            String pid = p[2];
            // UPDATE sets the participant's page and DELETE removes the entry. Other operations
            // change nothing, but the listener is still called.
            switch (command.getStateOperation()) {
                case UPDATE:
                    newIndex = (int) command.getParameters();
                    mDocSharing.updateShowing(pid, newIndex);
                    break;
                case DELETE:
                    mDocSharing.removeShowing(pid);
                    break;
            }
            listener.onDocSharingParticipantPageShowingUpdated(srcPid, pid);
        } else if (TextUtils.equals(p[1], "current_page")) {
            // The old page is read before the update so that the listener receives it.
            int oldIndex = mDocSharing.getCurrentPage();
            mDocSharing.setCurrentPage((int) command.getParameters());
            listener.onDocSharingCurrentPageChanged(srcPid, oldIndex);
        }
    }
}
