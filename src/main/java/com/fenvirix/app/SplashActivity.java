/*
 * Runs the launch check and picks the first real screen. On creation it sets up Firebase and the
 * repository, applies the stored language, settles a device UUID and an activation code, then
 * sends both to the backend through callAuth. A failed or negative-days answer, or an HTTP 401,
 * leads to loginFailActivity, and other errors lead to NoInternetActivity. On success it stores
 * days, token and phone, then fetches version info: a version below the major or minor number
 * shows an UpdateDialog whose update button downloads the APK, and otherwise goToNextActivity
 * routes by the freeze flag.
 */
package com.fenvirix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvirix.app.util.DownloadApk;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.UpdateDialog;
import com.fenvirix.app.util.UpdateDialogListener;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import retrofit2.HttpException;

public class SplashActivity extends AppCompatActivity {
    /**
     * Identifies the storage-permission request made from the update dialog; the value is only
     * logged when the result comes back.
     */
    private static final int REQUEST_CODE = 1010;
    private static final String TAG = "tag";
    public static boolean useStaticIds;

    /**
     * Set in onCreate and static so the static codeActive can read the stored activation code; it
     * stays null until the first onCreate runs.
     */
    public static AppRepository repo;


    /**
     * File name handed to DownloadApk together with the update URL.
     */
    public String FILE_NAME = "FenviRix.apk";

    /**
     * Tries eth0 before wlan0 and returns the first non-empty address, so a device with only Wi-Fi
     * yields the wlan0 value. If neither interface gives one, the fixed placeholder text is
     * returned instead.
     */
    public static String getMacAddress(Context context) {

        if (!TextUtils.isEmpty(getMacAddressEth(context))) {
            return getMacAddressEth(context);
        }

        if (!TextUtils.isEmpty(getMacAddressWlan(context))) {
            return getMacAddressWlan(context);
        }
        return "mac can't be reached";

    }

    /**
     * Scans the network interfaces for one named wlan0, ignoring case, and formats its hardware
     * address as uppercase hex pairs joined by colons. Returns an empty string if no such
     * interface exists, if it has no hardware address, or if the lookup throws.
     */
    public static String getMacAddressWlan(Context context) {
        String macAddress = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X on a byte gives two hex digits even for negative values, e.g. byte -1
                    // becomes FF, and each pair is followed by a colon.
                    res1.append(String.format("%02X:", b));
                }

                // Drops the final trailing colon, so six bytes give 17 characters such as
                // AA:BB:CC:DD:EE:FF. The length guard keeps an empty address array from reaching
                // deleteCharAt.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                macAddress = res1.toString();
                return macAddress;
            }
        } catch (Exception ex) {
        }
        return macAddress;
    }

    /**
     * Same lookup and formatting as getMacAddressWlan, but for the interface named eth0.
     */
    public static String getMacAddressEth(Context context) {
        String macAddress = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("eth0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                macAddress = res1.toString();
                return macAddress;
            }
        } catch (Exception ex) {
        }
        return macAddress;
    }

    /**
     * Returns the stored activation code when repo exists and holds a non-empty one; otherwise the
     * device MAC with colons removed, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. A null repo
     * goes straight to the MAC branch, so this also works before onCreate.
     */
    public static String codeActive(Activity activity) {
        return repo != null &&
                repo.getActiveCode() != null &&
                !TextUtils.isEmpty(repo.getActiveCode()) ?
                repo.getActiveCode() :
                getMacAddress(activity).replace(":", "");
    }

    /**
     * Date string from Util, used as one input to the token built after a successful auth.
     */
    public static String usCurrentDate() {
        return Util.setCurrDateFormate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        GoogleLogUtils.logMSG("Splash", " onCreate: ", "", "", "", "");

        // Runs before the repository is created and before callAuth, so Firebase is initialised by
        // the time the auth callbacks run.
        initFirebase();

        GoogleLogUtils.logMSG("Splash", " onCreate after firebase: ", "", "", "", "");

        // Assigns the static field that codeActive and the auth callbacks below read.
        repo = AppRepository.getInstance(this);

        LocalHelper.setLocal(repo.getLanguage(), this);

        GoogleLogUtils.logMSG("Splash", " UUID: " + repo.getUUID(), ", activation code: " + repo.getActiveCode(), "", "", "");

        String finalUuid;
        String finalActiveCode;

        // A UUID is generated only when none is stored and is then saved. Later launches therefore
        // send the same id, and the token built after auth reads it back from the repository.
        finalUuid = repo.getUUID() != null ? repo.getUUID() : UUID.randomUUID().toString();
        if (repo.getUUID() == null)
            //save uuid when first time
            repo.setUUID(finalUuid);

        // Same rule as codeActive: the stored code if non-empty, otherwise the colon-free MAC, or
        // the placeholder text when no MAC is found.
        finalActiveCode = !TextUtils.isEmpty(repo.getActiveCode()) ?
                repo.getActiveCode() :
                getMacAddress(this).replace(":", "");

        GoogleLogUtils.logMSG("Splash", " UUID: " + finalUuid, ", activation code: " + finalActiveCode, "", "", "");

        // Everything after this is asynchronous; the splash stays on screen until one of the
        // callbacks starts the next activity.
        callAuth(finalUuid, finalActiveCode);

    }

    /**
     * Initializes Firebase and enables data collection.
     */
    private void initFirebase() {
        FirebaseApp.initializeApp(this);

        // Turns on automatic data collection for the default Firebase app that was just
        // initialised.
        com.google.firebase.FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Firebase initialized for flavor: sna");
    }

    @SuppressLint("CheckResult")
    private void callAuth(String finalUuid, String finalActiveCode) {
        GoogleLogUtils.logMSG("Splash", " callAuth: ", "", "", "", "");

        repo.checkCode(finalUuid, finalActiveCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(authResponse -> {
                    GoogleLogUtils.logMSG("Splash", " accept: ", ", authResponse.isStatus() :" + authResponse.isStatus(), ",authResponse.getDays(): " + authResponse.getDays(), "", "");

                    if (authResponse.isStatus()) {
                        // A status of true with negative days still counts as a failed login,
                        // while zero days takes the success branch.
                        if (authResponse.getDays() < 0) {
                            GoogleLogUtils.logMSG("Splash login fail : ", "", "", "", "", "");

                            Intent intent = new Intent(SplashActivity.this, loginFailActivity.class);
                            // CLEAR_TASK combined with NEW_TASK removes the splash from the back
                            // stack, so pressing back does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            repo.setDaysLeft(authResponse.getDays());

                            GoogleLogUtils.logMSG("Splash", " authResponse: ", "", "", "", "");
                            // Reads the code and UUID from the repository rather than from the
                            // local values; the UUID was saved in onCreate.
                            String generatedToken = Util.generateToken(repo.getActiveCode(), usCurrentDate(), repo.getUUID());
                            repo.setToken(generatedToken);
                            GoogleLogUtils.logMSG("Splash authResponse: ", ", finalUuid :" + finalUuid, ", finalActiveCode :" + finalActiveCode, ", gettoken <---:" + generatedToken, "", "");

                            repo.setPhoneNumber(authResponse.getPhone());

                            // The version check runs only after a successful auth, and its outcome
                            // decides between an update prompt and the next screen.
                            repo.getVersion()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(appUpdateModel -> {
                                        GoogleLogUtils.logMSG("Splash version code : " + BuildConfig.VERSION_CODE, "appUpdateModel.getMajor(): " + appUpdateModel.getMajor(), "appUpdateModel.getMinor(): " + appUpdateModel.getMinor(), "", "", "");
                                        // The major number is compared first. For example, build 5
                                        // with major 6 forces a mandatory update, build 5 with
                                        // major 5 and minor 7 offers an optional one, and build 5
                                        // with major 5 and minor 5 goes straight on.
                                        if (BuildConfig.VERSION_CODE < appUpdateModel.getMajor()) {
                                            GoogleLogUtils.logMSG("Splash update : ", "", "", "", "", "");

                                            UpdateDialog updateDialog = new UpdateDialog();
                                            // The mandatory flag is set only here; the
                                            // minor-update dialog below leaves it unset.
                                            updateDialog.setManditoryUpdate(true);
                                            updateDialog.setListener(new UpdateDialogListener() {
                                                @Override
                                                public void onUpdateClick() {
                                                    // Kept in the field so onRequestPermissionsResult
                                                    // can start the download once the user grants
                                                    // access.
                                                    updateUrl = appUpdateModel.getUrl();

                                                    int permissionCheckRead;
                                                    int permissionCheckWrite;

                                                    // Runtime permission checks exist only from Android
                                                    // 6 (M); on older versions permissions are granted
                                                    // at install, so the download starts at once.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        permissionCheckRead =
                                                                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

                                                        permissionCheckWrite =
                                                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                                        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                                                                permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                                            Log.v(TAG, "Permission is granted");
                                                            openWebPage(appUpdateModel.getUrl());

                                                        } else {
                                                            // Asks for both storage permissions; if they are
                                                            // granted, the download continues in
                                                            // onRequestPermissionsResult.
                                                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                                        }
                                                    } else {
                                                        openWebPage(appUpdateModel.getUrl());
                                                    }

                                                }

                                                @Override
                                                public void onCancelClick() {
                                                    // Cancel closes the dialog and carries on as if no
                                                    // update were needed.
                                                    updateDialog.dismiss();
                                                    goToNextActivity(authResponse.getFreeze());
                                                }
                                            });

                                            updateDialog.show(getSupportFragmentManager(), "Update Dialog");
                                        } else if (BuildConfig.VERSION_CODE < appUpdateModel.getMinor()) {
                                           GoogleLogUtils.logMSG("Splash update minor : ", "", "", "", "", "");
                                            // Optional update: the same download flow as the major
                                            // branch, but without the mandatory flag.
                                            UpdateDialog updateDialog = new UpdateDialog();
                                            updateDialog.setListener(new UpdateDialogListener() {
                                                @Override
                                                public void onUpdateClick() {
                                                    updateUrl = appUpdateModel.getUrl();

                                                    int permissionCheckRead;
                                                    int permissionCheckWrite;

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        permissionCheckRead =
                                                                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

                                                        permissionCheckWrite =
                                                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                                        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                                                                permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
                                                            Log.v(TAG, "Permission is granted");
                                                            openWebPage(appUpdateModel.getUrl());

                                                        } else {
                                                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                                        }
                                                    } else {
                                                        openWebPage(appUpdateModel.getUrl());
                                                    }

                                                }

                                                @Override
                                                public void onCancelClick() {
                                                    updateDialog.dismiss();
                                                    goToNextActivity(authResponse.getFreeze());
                                                }
                                            });

                                            updateDialog.show(getSupportFragmentManager(), "Update Dialog");
                                        } else {
                                            goToNextActivity(authResponse.getFreeze());
                                        }

                                    }, throwable -> {
                                        // A failed version request does not stop the user; it
                                        // continues to the next screen according to the freeze
                                        // flag.
                                        goToNextActivity(authResponse.getFreeze());
                                        GoogleLogUtils.logMSG("Splash version throwable : " + (throwable != null ? throwable.getMessage() : "null"), "", "", "", "", "");

                                    });
                        }
                    } else {
                        // Backend returned status=false - authentication failed
                        GoogleLogUtils.logMSG("Splash login fail : ", "", "", "", "", "");

                        Intent intent = new Intent(SplashActivity.this, loginFailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }, throwable -> {

                    GoogleLogUtils.logMSG("Splash throwable : " + (throwable != null ? throwable.getMessage() : "null"), "", "", "", "", "");
                    // For auth errors, HTTP 401 is treated as an authentication failure and shows
                    // the login-fail screen. Any other HTTP code, or a non-HTTP error such as a
                    // timeout, goes to NoInternetActivity.
                    if (throwable instanceof HttpException){
                        int code = ((HttpException) throwable).code();
                        if (code == 401){
                            Intent intent = new Intent(SplashActivity.this, loginFailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {

                            Intent intent = new Intent(SplashActivity.this, NoInternetActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } else {
                        // Network or other error
                        Intent intent = new Intent(SplashActivity.this, NoInternetActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                });
    }

    /**
     * URL of the pending update, set by the dialog before a permission request and read back when
     * the result arrives.
     */
    String updateUrl;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GoogleLogUtils.logMSG("Splash", " onRequestPermissionsResult-->>>//: ", "", "", "", "");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GoogleLogUtils.logMSG("Splash", " onRequestPermissionsResult: ", ", requestCode: " + requestCode, ", REQUEST_CODE: " + REQUEST_CODE, "", "");

        GoogleLogUtils.logMSG("Splash", ", grantResults.length: " + grantResults.length, ",grantResults[0]: " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"), ",PackageManager.PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED, "", "");

        // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the order requested;
        // when it is granted, the saved updateUrl is downloaded.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);

            GoogleLogUtils.logMSG("Splash", ", updateUrl--->: " + updateUrl, ",grantResults[0]: ", ",PackageManager.PERMISSION_GRANTED: ", "", "");

            openWebPage(updateUrl);
        }
        GoogleLogUtils.logMSG("Splash", "not allow permissionss: ", "", " ", "", "");

    }

    /**
     * Despite its name, this passes the URL and FILE_NAME to DownloadApk rather than opening a
     * browser.
     */
    public void openWebPage(String url) {

        DownloadApk downloadController = new DownloadApk(SplashActivity.this);

        GoogleLogUtils.logMSG("Splash", ", url--->: " + url, ",FILE_NAME: " + FILE_NAME, ",PackageManager.PERMISSION_GRANTED: ", "", "");

        downloadController.startDownloadingApk(url, FILE_NAME);
    }

    /**
     * Plain alert with the given message and a single OK button that only dismisses it.
     */
    private void showDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
        alertDialog.setTitle("Alert \u062a\u0646\u0628\u064a\u0647");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * A freeze value of 1 sends the user to loginFailActivity with the value in the freeze extra,
     * which that screen reads to show its zero-days message. Any other value, including 0, opens
     * MainActivity.
     */
    private void goToNextActivity(int freeze) {
        if (freeze == 1) {
            Intent iq = new Intent(SplashActivity.this, loginFailActivity.class);
            iq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            iq.putExtra("freeze", freeze);
            startActivity(iq);
        } else {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

}
