// Stand-in for the LiveChat in-app chat SDK's chat window (no chat server is reachable here): a
// fragment that shows which licence and group the visitor would chat with, and keeps its arguments.
package com.livechatinc.inappchat;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class ChatWindowFragment extends Fragment {
    public static ChatWindowFragment newInstance(String licenceNumber, String groupId, String visitorName,
                                                 String visitorEmail, Map<String, String> customVariables) {
        Bundle args = new Bundle();
        args.putString(ChatWindowConfiguration.KEY_LICENCE_NUMBER, licenceNumber);
        args.putString(ChatWindowConfiguration.KEY_GROUP_ID, groupId);
        args.putString(ChatWindowConfiguration.KEY_VISITOR_NAME, visitorName);
        args.putString(ChatWindowConfiguration.KEY_VISITOR_EMAIL, visitorEmail);
        for (Map.Entry<String, String> variable : customVariables.entrySet()) {
            args.putString(variable.getKey(), variable.getValue());
        }
        ChatWindowFragment fragment = new ChatWindowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        TextView view = new TextView(getActivity());
        view.setText("LiveChat " + args.getString(ChatWindowConfiguration.KEY_LICENCE_NUMBER)
                + " / " + args.getString(ChatWindowConfiguration.KEY_GROUP_ID)
                + " : " + args.getString(ChatWindowConfiguration.KEY_VISITOR_NAME));
        return view;
    }
}
