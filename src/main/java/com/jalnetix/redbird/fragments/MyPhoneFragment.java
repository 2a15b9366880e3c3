package com.jalnetix.redbird.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.SetupActivity;
import com.jalnetix.redbird.listeners.OnStepCompletedListener;

public class MyPhoneFragment extends Fragment {

    /**
     * Created empty in onCreate and passed to STEP_MYPHONE with no entries; the number itself goes
     * to preferences instead.
     */
    private Bundle bundle;
    private OnStepCompletedListener listener;
    private SharedPreferences preferences;

    private TextView myNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_phone, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //set listener for next button
        myNum = (TextView) v.findViewById(R.id.emergency_num);
        final FloatingActionButton next = (FloatingActionButton) v.findViewById(R.id.setup_passcode_next);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String num = myNum.getText().toString();
                // Empty input gets its own message and is not passed to verifyNum.
                if(!num.isEmpty()){

                    // Only code 1 is accepted; codes 0 and 2 show the same wrong-number message
                    // and clear the field.
                    if(verifyNum(num) == 1){
                        // Stored under "my_num" in the default preferences. apply writes
                        // asynchronously, so the step is reported before the write finishes.
                        preferences.edit().putString("my_num", num).apply();
                        listener.onStepCompleted(SetupActivity.STEP_MYPHONE, bundle);
                    } else{
                        Snackbar.make(view, getString(R.string.my_number_wrong_number), Snackbar.LENGTH_SHORT).show();
                        myNum.setText("");
                        myNum.clearComposingText();
                    }

                } else{
                    Snackbar.make(view, getString(R.string.my_number_empty), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        //return inflated layout
        return v;
    }

    /**
     * This function checks that the number has the correct format
     * @param num the phone number string
     * @return 1 if the format is correct, 0 if the length is wrong, 2 if the number has no '+'
     */
    public int verifyNum(String num){
        // The '+' may appear anywhere, and other characters are not checked. The length counts the
        // '+': "+123456" (7) returns 1, "+12345" (6) returns 0, and "1234567" returns 2.
        if(num.contains("+")){
            if(num.length()>6 && num.length()<15)
                return 1;
            else
                return 0;
        } else{
            return 2;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //setup step completed listener
        try {
            listener = (OnStepCompletedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStepCompletedListener");
        }
    }
}
