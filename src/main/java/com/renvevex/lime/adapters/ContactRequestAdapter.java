/*
 * Lists incoming contact requests in a ListView, with accept and decline buttons on each row. Rows
 * are copied from the current user's incoming-request map on construction and on each updateData
 * call. A button tap shows a progress dialog on the host activity and sends the matching action
 * for that row's request id. The adapter never removes the row itself, so the list changes only on
 * a later updateData.
 */
package com.renvevex.lime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.ContactRequestActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.PictureManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ContactRequestAdapter extends BaseAdapter {
    /**
     * The click handlers cast this to ContactRequestActivity, so the adapter must be created with
     * that activity.
     */
    private Context mContext;
    private ArrayList<ContactRequest> mContactRequestArray = new ArrayList<>();

    public ContactRequestAdapter(Context c) {
        mContext = c;
        updateData();
    }

    public void setContactRequestArray(ArrayList<ContactRequest> contactRequestArray) {
        mContactRequestArray = contactRequestArray;
    }

    public void updateData() {
        // With no current user nothing happens, and the previous rows stay in place.
        if(HLClient.getInstance().getCurrentUser() != null) {
            mContactRequestArray.clear();
            final Map<Serializable, ContactRequest> contactRequestMap = HLClient.getInstance().getCurrentUser().getIncomingContactRequests();
            // Rows follow the map's value iteration order.
            mContactRequestArray.addAll(contactRequestMap.values());

            this.notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ContactRequest contactRequest = mContactRequestArray.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.contact_request_row, parent, false);

        TextView nameText = rowView.findViewById(R.id.contactReqName);
        TextView emailText = rowView.findViewById(R.id.contactReqEmail);
        FrameLayout acceptButton = rowView.findViewById(R.id.contactReqAcceptImg);
        FrameLayout declineButton = rowView.findViewById(R.id.contactReqDeclineImg);
        nameText.setText(contactRequest.getName());
        emailText.setText(contactRequest.getEmail());

        AppCompatImageView imageView = rowView.findViewById(R.id.contactReq_avatarImage);
        PictureManager.getInstance().loadImageIntoView(contactRequest.getAvatarUrl(), imageView);

        // The listener captures this row's request, so the id it sends is the one the row
        // displays.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vi) {
                ((ContactRequestActivity) mContext).showProgressDialog(R.string.ACCEPTING_REQUEST);
                HLClient.getInstance().updateContactRequest(contactRequest.getId(), ContactRequestAction.ACCEPT);
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vi) {
                ((ContactRequestActivity) mContext).showProgressDialog(R.string.DECLINE_REQUEST);
                HLClient.getInstance().updateContactRequest(contactRequest.getId(), ContactRequestAction.REJECT);
            }
        });

        return rowView;
    }

    public int getCount() {
        return mContactRequestArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactRequestArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point to a different request after
        // updateData.
        return position;
    }
}
