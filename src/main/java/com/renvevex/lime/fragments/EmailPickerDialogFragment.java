package com.renvevex.lime.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.lime.adapters.EmailListAdapter;
import com.renvevex.lime.controllers.InviteFriendsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick one of a contact's email addresses. The pick fills the invitation form of
 * InviteFriendsActivity with the contact's name and that address.
 */
public class EmailPickerDialogFragment extends DialogFragment {

    private static final String NAME_KEY = "name";
    private static final String ROWS_KEY = "rows";

    /**
     * @param name the contact's name, shown as the title
     * @param rows one map per address, the address under "Email"
     */
    public static EmailPickerDialogFragment newInstance(String name, ArrayList<HashMap<String, String>> rows) {
        EmailPickerDialogFragment fragment = new EmailPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(NAME_KEY, name);
        args.putSerializable(ROWS_KEY, rows);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String name = requireArguments().getString(NAME_KEY);
        final ArrayList<HashMap<String, String>> rows =
                (ArrayList<HashMap<String, String>>) requireArguments().getSerializable(ROWS_KEY);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(name)
                .setAdapter(new EmailListAdapter(requireActivity(), rows), (dialog, which) -> {
                    if (getActivity() instanceof InviteFriendsActivity) {
                        ((InviteFriendsActivity) getActivity()).fillInContactInfo(name, rows.get(which).get("Email"));
                    }
                })
                .create();
    }
}
