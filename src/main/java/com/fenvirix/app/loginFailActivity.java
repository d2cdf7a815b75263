/*
 * Shows the failed-login screen with the stored phone number and a button that restarts the task
 * at LoginActivity. When started with the freeze extra set to 1, it hides the usual widgets and
 * shows a non-cancellable dialog instead, whose OK button closes the activity.
 */
package com.fenvirix.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvirix.app.data.storage.PreferenceHandler;

@SuppressLint({"SetTextI18n", "CheckResult"})
public class loginFailActivity extends AppCompatActivity {

    private PreferenceHandler prefHandler;
    private TextView tvTitle;
    private ImageView ivIcon;
    private Button btnLogin;
    // A value of -1 means no freeze extra was passed; only the value 1 changes the screen.
    private int freeze = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_fail);

        prefHandler = new PreferenceHandler(this);

        freeze = getIntent().getIntExtra("freeze", -1);

        tvTitle = findViewById(R.id.tv_error_message);
        ivIcon = findViewById(R.id.imageView);
        btnLogin = findViewById(R.id.login_button);
        TextView tvPhone = findViewById(R.id.loginPhoneNumberTextview);
        // Must run after the views are bound, because setDataText hides them.
        if (freeze == 1) {
            setDataText();
        } 

        // The phone number is read from preferences under phone_number and formatted into the
        // phone string resource.
        tvPhone.setText(getResources().getString(R.string.phone, getPhoneNumber()));

        btnLogin.setOnClickListener(view -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });


    }

    public String getPhoneNumber() {
        return this.prefHandler.getString("phone_number");
    }

    private void setDataText() {
        btnLogin.setVisibility(View.INVISIBLE);
        ivIcon.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);

        String message = "";
        if (freeze == 1)message = getString(R.string.zero_days_msg);
         showCustomTvDialog(message);
    }


    // The dialog cannot be cancelled, so OK is the only way out, and focus is moved to that button
    // once the dialog is showing.
    public void showCustomTvDialog(String message) {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);

        TextView messageTextView = dialogView.findViewById(R.id.customMessage);
        Button okButton = dialogView.findViewById(R.id.okButton);

        messageTextView.setText(message);

        AlertDialog tvDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        okButton.setOnClickListener(v -> tvDialog.dismiss());

        // This listener replaces the one set just above, so OK both dismisses the dialog and
        // finishes the activity.
        okButton.setOnClickListener(v -> {
            tvDialog.dismiss();
            finish();
            });

        tvDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        tvDialog.show();
        okButton.requestFocus();
    }
}
