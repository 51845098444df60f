/*
 * Shows a list of email addresses in a ListView, one row per map in the list, with each row
 * displaying the value stored under the "Email" key.
 */
package com.renvevex.lime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvevex.lime.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailListAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> mEmailList = new ArrayList<>();
    private Context mContext;

    public EmailListAdapter(Context c, ArrayList<HashMap<String, String>> mEmailList) {
        // Keeps a reference to the caller's list, so later changes to it appear after
        // notifyDataSetChanged.
        this.mEmailList = mEmailList;
        mContext = c;
    }

    private static class ViewHolder {
        TextView emailText;
    }

    @Override
    public int getCount() {
        return mEmailList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call.
        View rowView = inflater.inflate(R.layout.popup_text_layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.emailText = rowView.findViewById(R.id.popup_email_txt);

        // If a map has no "Email" entry, get returns null and that null is what gets set as the
        // text.
        holder.emailText.setText(mEmailList.get(position).get("Email"));
        return rowView;
    }
}
