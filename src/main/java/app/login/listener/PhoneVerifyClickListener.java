/*
 * Starts phone-number verification through Firebase from the login screen. It builds an
 * international number from the input field and the country spinner and stores it in
 * activity.phoneNumber. It then marks the SMS type as FIREBASEPHONEAUTH and passes a fresh
 * PhoneVerificationCallbacks to PhoneAuthProvider.
 */
package app.login.listener;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.ui.country.CountryAdapter;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.login.LoginActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class PhoneVerifyClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public final Spinner countrySpinner;

    public PhoneVerifyClickListener(LoginActivity activity, Spinner countrySpinner) {
        this.activity = activity;
        this.countrySpinner = countrySpinner;
    }

    @Override
    public void onClick(View v) {

        LoginActivity.refreshLoginScreenOnPermission(activity);

        String phoneNumberString = ((EditText) activity.findViewById(R.id.login_input_phone_number)).getText().toString();

        // Input that already starts with "+" is taken as a full international number, and the
        // spinner is ignored.
        if (phoneNumberString.startsWith("+")) {
            activity.phoneNumber = phoneNumberString;
        } else {
            CountryAdapter.CountryItem selectedItem = (CountryAdapter.CountryItem) countrySpinner.getSelectedItem();
            String countryCode = AppUtils.newBuilderWith("+").append(selectedItem.countryCode).toString();
            // One leading zero is dropped: country code 81 and input "09012345678" give
            // "+819012345678". The length check keeps an empty input from failing in substring.
            if (phoneNumberString.length() > 0 && phoneNumberString.substring(0, 1).equals("0")) {
                phoneNumberString = phoneNumberString.substring(1);
            }
            String phoneNumber = AppUtils.concatStrings(countryCode, phoneNumberString);
            activity.phoneNumber = phoneNumber;
        }
        
        FirebaseAuth.getInstance().useAppLanguage();
        activity.loginLogic3.smsType = LoginLogic.SMS.FIREBASEPHONEAUTH;
        activity.phoneVerificationCallbacks = new PhoneVerificationCallbacks(activity);
        // The same callbacks object is kept on the activity and passed here; verification times
        // out after 60 seconds.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(activity.phoneNumber, 60L, TimeUnit.SECONDS, activity, activity.phoneVerificationCallbacks);
    }
}
