/*
 * Activation screen. It takes a code, checks it through the repository with a device UUID, and on
 * a positive answer with days left it stores a token, the code and the phone number, then opens
 * the main screen, or the failure screen when the account is frozen, clearing the task either way.
 * Storage permission is requested when the screen opens and required before submit, and the
 * permissions asked for depend on the OS level. A loading dialog covers the network call and is
 * dismissed on success and on error. Refusing the permission closes the screen.
 */
package com.fenvirix.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvirix.app.model.CheckCodeResponse;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

public class LoginActivity extends AppCompatActivity
{
    AppRepository appRepository;
    EditText edtCode;
    Button btnSubmit;
    private static final int STORAGE_PERMISSION_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtCode = findViewById(R.id.code_edit_text);
        btnSubmit = findViewById(R.id.submit_button);

        appRepository = AppRepository.getInstance(this);
        LocalHelper.setLocal(appRepository.getLanguage(), this);

        // Asks as soon as the screen opens; submit checks again because the user may have refused
        // here.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }

        btnSubmit.setOnClickListener(v ->
        {
            // Submit is blocked until permission is granted, and the request is shown again.
            if (!hasStoragePermission()) {
                Toast.makeText(this, "Storage permission is required", Toast.LENGTH_SHORT).show();
                requestStoragePermission();
                return;
            }

            String uuid;
            // The stored UUID is reused; only when none exists is a new one generated and saved,
            // so later checks send the same id.
            if (appRepository.getUUID() != null)
                uuid = appRepository.getUUID();
            else
            {
                uuid = UUID.randomUUID().toString();
                appRepository.setUUID(uuid);
            }
            // TextUtils.isEmpty only checks length, so a code of " " is still sent.
            if (!TextUtils.isEmpty(edtCode.getText()))
            {
                String activeCode = edtCode.getText().toString();
                // display loader
                final AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Loading ...");
                alertDialog.setMessage("Please wait\n" +
                        "يرجى الانتظار");
                alertDialog.show();

                // The check runs on the io scheduler and its result is handled on the main thread,
                // where the dialog and navigation need to be.
                appRepository.checkCode(uuid, activeCode).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<CheckCodeResponse>()
                        {
                            @Override
                            public void accept(CheckCodeResponse checkCodeResponse)
                            {
                                // Only status true with days above 0 moves on; for example days 0
                                // only dismisses the dialog and leaves the user on this screen
                                // with no message.
                                if (checkCodeResponse.isStatus())
                                {
                                    if (checkCodeResponse.getDays() > 0) // user active in all cases
                                    {
                                        // send data to google sheet
                                        GoogleLogUtils.logMSG("LOGIN response :", ", activeCode :"  + activeCode, ", uuid : " + uuid,
                                                ", date: " + SplashActivity.usCurrentDate(), ", repo uuid: " + appRepository.getUUID(),
                                                "");

                                        // The token is built from the code, today's date and the
                                        // stored UUID, and it is saved together with the code and
                                        // phone before the next screen starts.
                                        String token = Util.generateToken(activeCode, SplashActivity.usCurrentDate(), appRepository.getUUID());
                                        appRepository.setToken(token);
                                        appRepository.setActiveCode(activeCode);
                                        appRepository.setPhoneNumber(checkCodeResponse.getPhone());
                                        Intent homeIntent;
                                        // A freeze value of 1 goes to the failure screen with
                                        // extra "freeze" = 1; any other value opens MainActivity.
                                        if (checkCodeResponse.getFreeze() == 1)
                                        {
                                            homeIntent = new Intent(LoginActivity.this, loginFailActivity.class);
                                            homeIntent.putExtra("freeze", 1);
                                        } else {
                                            homeIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        }
                                        // CLEAR_TASK with NEW_TASK removes this screen from the
                                        // back stack, so back does not return to login.
                                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(homeIntent);
                                    }

                                }
                                // Runs for every response, including failed status, so the loading
                                // dialog never stays open after a reply.
                                alertDialog.dismiss();
                            }
                        }, e ->
                        {
                            // On error the dialog is closed and nothing else is shown.
                            alertDialog.dismiss();
                        });
            }
            else
            {
                Toast.makeText(LoginActivity.this, "Code is empty", Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * On API 33 and up both READ_MEDIA_VIDEO and READ_MEDIA_IMAGES must be granted; below that,
     * WRITE_EXTERNAL_STORAGE alone decides.
     */
    private boolean hasStoragePermission() {
        int versionSDK = Build.VERSION.SDK_INT;
        if (versionSDK >= Build.VERSION_CODES.TIRAMISU) {
            int videoCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
            int imageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);

            return videoCheck == PackageManager.PERMISSION_GRANTED && imageCheck == PackageManager.PERMISSION_GRANTED;
        } else {
            int writeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return writeCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks for the same permission set that hasStoragePermission checks for the running OS level,
     * under STORAGE_PERMISSION_CODE.
     */
    private void requestStoragePermission() {
        int versionSDK = Build.VERSION.SDK_INT;

        if (versionSDK >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                    STORAGE_PERMISSION_CODE
            );
        } else { // Android 12 and below
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {

            // grantResults follows the order of the requested array, so on API 33 and up index 0
            // is READ_MEDIA_IMAGES; an empty array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, "Storage permission granted", Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
                // A refusal finishes the login screen.
                finish();
            }
        }
    }
}
