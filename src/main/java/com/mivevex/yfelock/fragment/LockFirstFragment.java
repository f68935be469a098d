/*
 * Inflates the first lock page, routes both button clicks through itself and passes them on to the
 * host. The host is picked up in onAttach and dropped in onDetach. onSeg1FragementInited fires at
 * the end of view creation, once the public buttons exist.
 */
package com.mivevex.yfelock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.yfelock.R;

/**
 * First lock page with its two action buttons; the host sets their texts and tags and handles
 * their clicks through OnFragmentInteractionListener.
 */
public class LockFirstFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;
    /**
     * Public so the host can change them; both are null until onCreateView has run.
     */
    public Button mLockButton1;
    public Button mLockButton2;

    public LockFirstFragment() {
        // Required empty public constructor
    }

    public static LockFirstFragment newInstance() {
        return new LockFirstFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_1, container, false);

        mLockButton1 = (Button) view.findViewById(R.id.lock_button1);
        mLockButton1.setOnClickListener(this);
        mLockButton2 = (Button) view.findViewById(R.id.lock_button2);
        mLockButton2.setOnClickListener(this);

        if (mListener != null) {
            // Called after both buttons are found, so the host may already use them inside this
            // callback.
            mListener.onSeg1FragementInited();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener receives no callbacks, and clicks are then
        // ignored.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks do not reach a detached host.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The clicked button itself is passed, so the host tells the two apart by the button
            // object, its id or its tag.
            mListener.onSeg1ButtonClick((Button) v);
        }
    }

    /**
     * Implemented by the host context to receive the interactions of this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onSeg1FragementInited();

        void onSeg1ButtonClick(Button btn);
    }
}
