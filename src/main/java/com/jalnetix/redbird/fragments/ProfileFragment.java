/*
 * Shows the user's profile: the stored email, a large circular profile image, and a button that
 * places PasscodeResetFragment over main_content. Tapping the image opens the gallery under
 * PROFILE_IMAGE_PICK. onActivityResult turns the returned URI into a file path, and
 * loadProfilePicture passes that path through ImageProfileManager and redraws the image view. The
 * host must be an AppCompatActivity for the action-bar calls, and a MainActivity for the reset
 * button.
 */
package com.jalnetix.redbird.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetix.redbird.R;
import com.jalnetix.redbird.activities.MainActivity;
import com.jalnetix.redbird.ui.ImageProfileManager;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ProfileFragment extends Fragment {

    /**
     * Held as a field so the image-pick result can redraw it after the gallery returns.
     */
    CircleImageView profile_image;

    /**
     * Picasso holds its targets only weakly, so this field keeps the target alive until the load
     * finishes.
     */
    private Target target;

    /**
     * Must match the case in onActivityResult; results with any other code are ignored.
     */
    static final int PROFILE_IMAGE_PICK = 1882;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        //get the preferences
        SharedPreferences preferences = getActivity().getSharedPreferences("R32dsg#$%^&($#QERTF@$%", Context.MODE_PRIVATE);

        //to set user email
        TextView profile_email = (TextView) view.findViewById(R.id.profile_email);
        // If no email has been stored yet, the default is shown.
        profile_email.setText(preferences.getString("user_email", ""));

        //set listener to upload new profile image
        profile_image = (CircleImageView) view.findViewById(R.id.profile_image_big);

        //set the image in db if present and make big image
        ImageProfileManager.setImageProfile(getActivity(), profile_image, true);

        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfilePicture();
            }
        });

        //reset passcode button
        Button reset_passcode = (Button) view.findViewById(R.id.profile_reset_passcode);
        reset_passcode.setOnClickListener(new View.OnClickListener() {

            // add, not replace, keeps this fragment underneath, and the back-stack entry lets the
            // reset fragment's onBackPressed after success return here.
            public void onClick(View v) {
                //reset passcode fragment creation
                ((MainActivity) getActivity()).fragmentManager.beginTransaction()
                        .add(R.id.main_content, new PasscodeResetFragment(), "PasscodeResetFragment")
                        .addToBackStack("PasscodeResetFragment")
                        .commit();
            }
        });

        //set title in the action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.profile_fragment_title);

        //handle icon properly
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        switch (requestCode) {
            case PROFILE_IMAGE_PICK:
                // A cancelled pick leaves the current image unchanged.
                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImageUri = data.getData();
                    // The gallery returns a content URI, but loadImageProfile takes a File, so it
                    // is resolved to a filesystem path first.
                    String selectedImagePath = ImageProfileManager.getRealPathFromURI(selectedImageUri, getContext());

                    loadProfilePicture(selectedImagePath);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Method to select a suitable choosing picture action
     */
    private void selectProfilePicture() {

        try {

            // From the gallery
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Starting the pick from the fragment routes the result to this fragment's
            // onActivityResult.
            startActivityForResult(galleryIntent, PROFILE_IMAGE_PICK);

        } catch (Exception e) {
        }
    }

    /**
     * Method to store image in file storage and set image as profile image
     */
    private void loadProfilePicture(String profilePath) {
        // The target is bound to profile_image first, then the file is loaded into it, and then
        // the view is refreshed from the stored image.
        target = ImageProfileManager.getDownloadTarget(getActivity(), profile_image);
        ImageProfileManager.loadImageProfile(new File(profilePath), getActivity(), target);
        ImageProfileManager.setImageProfile(getActivity(), profile_image, true);
    }
}
