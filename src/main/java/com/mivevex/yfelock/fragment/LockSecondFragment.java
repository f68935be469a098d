/*
 * Shows a lock device's settings screen with two toggles, three tappable rows and an unbind
 * button, and hands user actions to the host that implements OnFragmentInteractionListener. The
 * host is captured in onAttach and cleared in onDetach. onCreateView reads the initial toggle
 * states from the host, and the click and toggle handlers do nothing while no host is set. Toggle
 * changes can be refused: when the host returns false, the checkbox is switched back.
 * updateTurnoffButton lets the host relabel the turn-off row once the view exists.
 */
package com.mivevex.yfelock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.yfelock.R;

public class LockSecondFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private OnFragmentInteractionListener mListener;
    private CheckBox mPhoneAlertChkBox;
    private CheckBox mAutoLockChkBox;
    /**
     * Public so the host can reach the unbind button directly; it stays null until onCreateView
     * has run.
     */
    public Button mUnbindButton;
    private TextView mTxtViewTurnoff;
    private RelativeLayout rMdfConnPassword;
    private RelativeLayout rMdfMosPassword;
    private RelativeLayout rTurnOffDevice;


    public LockSecondFragment() {
        // Required empty public constructor
    }

    public static LockSecondFragment newInstance() {
        return new LockSecondFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_2, container, false);

        mPhoneAlertChkBox = (CheckBox)view.findViewById(R.id.lock_phone_alert_checkbox);
        mAutoLockChkBox = (CheckBox)view.findViewById(R.id.lock_auto_checkbox);
        RelativeLayout autoLockRly = (RelativeLayout)view.findViewById(R.id.lock_auto_rly);
        // onAttach runs before onCreateView, so this is null only when the host does not implement
        // the listener; the checkboxes then keep their layout defaults.
        if(mListener != null) {
            mPhoneAlertChkBox.setChecked(mListener.getPhoneAlertStatus());

            // status 2 hides the auto lock row; otherwise 1 means enabled
            if(mListener.getAutoLockStatus() == 2) {
                autoLockRly.setVisibility(View.GONE);
            } else {
                // Only status 1 checks the box; any other value except 2, such as 0, leaves the
                // row visible and unchecked.
                mAutoLockChkBox.setChecked(mListener.getAutoLockStatus() == 1);
            }
        }


        // Listeners are attached after the initial setChecked calls so that loading the saved
        // state does not send switch callbacks to the host.
        mPhoneAlertChkBox.setOnCheckedChangeListener(this);
        mAutoLockChkBox.setOnCheckedChangeListener(this);

        rMdfConnPassword = (RelativeLayout)view.findViewById(R.id.rl_modifyConnectionPassword);
        rMdfConnPassword.setOnClickListener(this);
        rMdfMosPassword = (RelativeLayout)view.findViewById(R.id.rl_modify_mos_password);
        rMdfMosPassword.setOnClickListener(this);

        rTurnOffDevice = (RelativeLayout)view.findViewById(R.id.rl_turnOffTrack);
        rTurnOffDevice.setOnClickListener(this);
        mTxtViewTurnoff = (TextView)view.findViewById(R.id.txtViewturnOffLock);

        mUnbindButton = (Button)view.findViewById(R.id.lock_unbind);
        mUnbindButton.setOnClickListener(this);

        return view;
    }

    /*
    update button text
     */
    public void updateTurnoffButton(String text){
        // Before onCreateView the text view is null, and the text is dropped rather than kept for
        // later.
        if(mTxtViewTurnoff != null){
            mTxtViewTurnoff.setText(text);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves mListener null, and the fragment
        // then ignores all input.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if(mListener == null) {
            return;
        }
        // Each row or button maps to one numbered host callback; any other id is ignored.
        switch (v.getId()) {
            case R.id.rl_modifyConnectionPassword:
                mListener.onSeg2Button0Click(v);
                break;
            case R.id.rl_modify_mos_password:
                mListener.onSeg2Button1Click(v);
                break;
            case R.id.rl_turnOffTrack:
                mListener.onSeg2Button2Click(v);
                break;
            case R.id.lock_unbind:
                mListener.onSeg2Button3Click(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mListener == null) {
            return;
        }
        if(buttonView.getId() == R.id.lock_phone_alert_checkbox) {
            if(!mListener.onPhoneAlertSwitch(isChecked)) {
                // Reverting calls setChecked, which runs this handler again with the restored
                // value, so the host gets a second onPhoneAlertSwitch call with the opposite flag.
                mPhoneAlertChkBox.setChecked(!isChecked);
            }
        } else if(buttonView.getId() == R.id.lock_auto_checkbox) {
            if(!mListener.onAutoLockSwitch(isChecked)) {
                // Same revert path as the phone alert toggle, re-entering this handler with the
                // restored value.
                mAutoLockChkBox.setChecked(!isChecked);
            }
        }
    }

    /**
     * Implemented by the host context to receive the interactions of this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onSeg2Button0Click(View v);
        void onSeg2Button1Click(View v);
        void onSeg2Button2Click(View v);
        void onSeg2Button3Click(View v);

        /**
         * Read by onCreateView: 2 hides the auto-lock row, 1 shows it checked, and any other value
         * shows it unchecked.
         */
        int getAutoLockStatus();
        boolean getPhoneAlertStatus();
        boolean getLockAlertStatus();

        /**
         * Returning false makes the fragment undo the checkbox change the user just made.
         */
        boolean onAutoLockSwitch(boolean open);
        boolean onPhoneAlertSwitch(boolean open);
    }
}
