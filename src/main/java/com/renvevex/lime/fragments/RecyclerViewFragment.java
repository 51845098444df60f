/*
 * Base fragment for list fragments, holding the enabled flag, the RecyclerView and the EventBus
 * registration state that subclasses use. callCallable decides how a tapped entry is called. While
 * a video call is active it offers to invite the entry. Otherwise contacts start an outgoing call,
 * or show a dialog if unreachable, and groups open the rollover screen with their details in a
 * URI. getDataAdapter and updateData are empty defaults for subclasses to override. A flag guards
 * registerToEventBus and unregisterFromEventBus, so repeated calls register or unregister at most
 * once.
 */
package com.renvevex.lime.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.ConnectingToCallRolloverActivity;
import com.renvevex.lime.controllers.session.OutgoingCallActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.services.HLInCallService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import timber.log.Timber;

public class RecyclerViewFragment extends Fragment implements FragmentDataAdapterInterface {
    /**
     * True by default; when false, updateBackgroundColor covers the list with a translucent
     * overlay color.
     */
    boolean mEnabled = true;
    /**
     * Set only after EventBus.register succeeds, and cleared on unregister.
     */
    boolean registeredToEventBus;
    /**
     * Assigned by subclasses when they build their views; updateBackgroundColor needs it set.
     */
    RecyclerView mRecyclerView;
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    public boolean isEnabled() {
        return mEnabled;
    }
    
    public void callCallable(Callable callable) {
        callCallable(callable, null);
    }
    
    public void callCallable(Callable callable, String emails) {
        // emails is used only for contact calls, where it goes into the HLSimpleCall. A null
        // callable is ignored unless a call is already active.
        if (HLGssVideoManager.getInstance().isInCall()) {
            sendInvite(callable);
        } else if (callable != null) {
            switch (callable.getType()) {
                case CONTACT:
                    Intent intent = new Intent(getContext(), OutgoingCallActivity.class);
                    intent.putExtra("id", String.valueOf(callable.getId()));
                    intent.putExtra("name", callable.getName());
                    intent.putExtra("avatarUrl", callable.getAvatarUrl());
                    // An unreachable contact is not called when the user has a default enterprise;
                    // the dialog gets the name and the id cast to Integer, and the prepared intent
                    // goes unused.
                    if (!callable.isReachable() && HLClient.getInstance().getCurrentUser().getDefaultEnterprise() != null) {
                        HLDialogFragment.newContactUnreachableInstance(callable.getName(), (Integer) callable.getId())
                            .show(getParentFragmentManager(), "user_unreachable");
                    } else {
                        // The outgoing-call screen starts first; then the call goes to HLClient
                        // with HLInCallService as its service class.
                        startActivity(intent);
                        HLSimpleCall simpleCall = new HLSimpleCall((BriefContact) callable, emails);
                        HLClient.getInstance().startCall(simpleCall, HLInCallService.class);
                    }
                    break;

                case ON_CALL_GROUP:
                    Uri.Builder builder = new Uri.Builder();
                    // The group details travel as query parameters of an otherwise empty URI, set
                    // as the intent's data next to an explicit target class. A callable of any
                    // other type matches neither case and nothing happens.
                    builder.appendQueryParameter("enterprise_id", (((Group) callable).getEnterpriseId().toString()))
                        .appendQueryParameter("group_id", callable.getId().toString())
                        .appendQueryParameter("group_name", callable.getName())
                        .appendQueryParameter("enterprise_name", HLClient.getInstance().getEnterpriseName());
                    Intent onCallStartIntent = new Intent(Intent.ACTION_VIEW, builder.build(), getContext(), ConnectingToCallRolloverActivity.class);
                    startActivity(onCallStartIntent);
                    break;
            }
        }
    }
    
    void updateBackgroundColor() {
        // Enabled lists are transparent and disabled ones get the avatarTranslucentOverlay color;
        // requireContext throws IllegalStateException when the fragment is detached, and that is
        // logged.
        if (mEnabled) {
            mRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            try {
                mRecyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.avatarTranslucentOverlay));
            } catch (IllegalStateException exception) {
                Timber.e(exception, "Error setting background color");
            }
        }
    }
    
    public void sendInvite(Callable contact) {
        new AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.send_invitation))
            .setMessage(getString(R.string.invite_user_to_join_call, contact.getName()))
            .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is sent without active call entry info, but the activity is finished
                    // either way. Groups are invited with the enterprise id from the Galdr client;
                    // other types get a contact invite with the current call id. Both branches
                    // cast the id to Integer.
                    if(HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo() != null) {
                        if (contact.getType() == Callable.CallableType.ON_CALL_GROUP) {
                            int entId = HLClient.getInstance().getHLGaldrClient().getEnterpriseId();
                            int groupId = (Integer) contact.getId();
                            HLClient.getInstance().sessionSendGroupInvite(
                                HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo().getSessionToken(),
                                entId, groupId);
                        } else {
                            HLClient.getInstance().sessionVideoInviteWitchContact(
                                HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo().getSessionToken(),
                                HLClient.getInstance().getCallId(),
                                (Integer) contact.getId(),
                                contact.getName());
                        }
                    }
                    requireActivity().finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { // do nothing
                }
            })
            .create().show();
    }

    @Override
    public RecyclerView.Adapter getDataAdapter() {
        // No adapter by default; subclasses that show a list return their own.
        return null;
    }
    
    @Override
    public void updateData() {}
    
    public void registerToEventBus() {
        // EventBus throws EventBusException for a class with no @Subscribe methods; the flag then
        // stays false, so a later call tries again.
        if (!registeredToEventBus) {
            try {
                EventBus.getDefault().register(this);
                registeredToEventBus = true;
            } catch (EventBusException e) {
                Timber.e(e, "probably no subscribe annotation");
            }
        }
    }
    
    public void unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }
}
