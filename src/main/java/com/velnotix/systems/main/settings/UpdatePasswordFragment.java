package com.velnotix.systems.main.settings;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

/**
 * Last tab of the parental control screen: replaces the parental password. The user already
 * confirmed the current one to open the screen, so only the new one is asked, twice.
 */
public class UpdatePasswordFragment extends Fragment {

    /**
     * Android recreates fragments through a public no-argument constructor, so any arguments must
     * go in a Bundle, not here.
     */
    public UpdatePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_password, container, false);
        EditText etNewPassword = view.findViewById(R.id.ID_EDIT_PASSWORD);
        EditText etConfirmPassword = view.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
        TextView tvSetPassword = view.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

        // Same rules as setting the first password in SettingsActivity: not empty, typed twice.
        tvSetPassword.setOnClickListener(v -> {
            // Empty is checked first, so two empty fields get the "unset" message rather than
            // passing as a match.
            if (etNewPassword.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), "New password is unset!", Toast.LENGTH_SHORT).show();
            } else if (!etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                Toast.makeText(getContext(), "Please confirm password!", Toast.LENGTH_SHORT).show();
            } else {
                // The new text replaces whatever is stored under AppConstants.PARENTAL_PASSWORD.
                Utils.setSharePreferenceValue(getContext(), AppConstants.PARENTAL_PASSWORD, etNewPassword.getText().toString());
                // Both fields are cleared after saving, so the password is not left on screen.
                etNewPassword.setText("");
                etConfirmPassword.setText("");
                Toast.makeText(getContext(), "Password changed!", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
