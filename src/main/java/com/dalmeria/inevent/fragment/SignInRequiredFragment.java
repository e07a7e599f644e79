/*
 * Placeholder screen for content that needs a signed-in user: it sets the action bar title, shows
 * a sign-in button and opens SignInActivity straight away with request code 6, the same launch the
 * button repeats.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.GlobalContents;

public class SignInRequiredFragment extends Fragment {

    /**
     * Set by newInstance and saved to the instance state, because a recreated fragment is built
     * without it.
     */
    private String title = "";

    public static SignInRequiredFragment newInstance(String title) {
        SignInRequiredFragment fragment = new SignInRequiredFragment();
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        GlobalContents.dismissProgressBar();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

        // After recreation the title field starts empty, so a saved non-empty title replaces it
        // and updates the action bar again.
        if (savedInstanceState != null) {
            String title = (String) savedInstanceState.get("title");
            if (title != null && !title.equals("")) {
                this.title = title;
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_not_available, container, false);

        rootView.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                getActivity().startActivityForResult(intent, 6);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

        // Launching here opens the sign-in screen on every view creation, including after
        // recreation, not only on a button press.
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        getActivity().startActivityForResult(intent, 6);
        GlobalContents.slideTransitionBegin(getActivity());

        return rootView;
    }
}
