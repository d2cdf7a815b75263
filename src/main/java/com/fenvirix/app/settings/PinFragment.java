/*
 * Changes the PIN. Save checks the typed current PIN against the one stored in the settings view
 * model, then checks that the new and confirm fields match. It then sends a SavePassword carrying
 * the device's wlan0 MAC address and the new PIN through settings.savePassword. The request runs
 * on the RxJava io scheduler, and its result is handled on the Android main thread. Only when that
 * request succeeds is the new PIN stored locally and the host told to remove the fragment. A
 * mismatch or a wrong current PIN shows a dialog and keeps the fragment open.
 */
package com.fenvirix.app.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.SavePassword;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class PinFragment extends Fragment {
    private final String TAG = "fenvirix";
    private OnFragmentDismissedListener listener;
    private EditText currentPin;
    private EditText newPin;
    private EditText confirmPin;
    private SettingsViewModel settings;

    public PinFragment() {}

    public PinFragment(OnFragmentDismissedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pin, container, false);

        settings = new SettingsViewModel(getActivity());

        currentPin = view.findViewById(R.id.field_current_pin);
        newPin = view.findViewById(R.id.field_new_pin);
        confirmPin = view.findViewById(R.id.field_confirm_pin);
        Button save = view.findViewById(R.id.button_save);
        Button cancel = view.findViewById(R.id.button_cancel);

        save.setOnClickListener(v -> save(v));
        cancel.setOnClickListener(v -> cancel(v));

        return view;
    }

    private void save(View view) {
        String enteredCp = currentPin.getText().toString();
        String enteredNp = newPin.getText().toString();
        String enteredConfirm = confirmPin.getText().toString();

        String currentPassword = settings.getPassword();

        // Plain exact string equality, so leading or trailing spaces in the field make the check
        // fail.
        if(enteredCp.equals(currentPassword)) {
            if(enteredNp.equals(enteredConfirm)) {
                SavePassword savePassword = new SavePassword();
                savePassword.setMac(getMacAddress());
                savePassword.setPassword(enteredNp);

                // The work runs on the io thread, and the results are observed on the main thread,
                // so the dialog and the listener call happen on the UI thread.
                settings.savePassword(savePassword)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SavePassword>() {
                            @Override
                            public void accept(SavePassword savePassword) throws Exception {
                                Util.createDialog(
                                        getActivity(),
                                        "Success",
                                        "Saved successfully")
                                        .show();
                                // The local PIN changes only after the save call succeeds, so if
                                // the request fails the old PIN still works.
                                settings.setPassword(enteredNp);
                                // The one-argument callback makes the host only remove this
                                // fragment.
                                listener.fragmentSaved(PinFragment.this);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // A failed request is only logged; no dialog appears and the
                                // fragment stays open.
                                Log.d("EXCEPTIONS", "accept: " + throwable.getMessage());
                            }
                        });
            } else {
                Util.createDialog(
                        getActivity(),
                        "PIN Mismatch",
                        "New PIN and Confirm PIN don't match")
                        .show();
            }
        } else {
            Util.createDialog(
                    getActivity(),
                    "Authentication Failed",
                    "Entered PIN is incorrect")
                    .show();
        }
    }

    /**
     * Get network interface MAC address.
     *
     * @return the MAC address
     */
    public static String getMacAddress() {
        try {
            // Only the interface named wlan0 (case-insensitive) is used; if none exists, the loop
            // ends and the fallback string below is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // When wlan0 exists but reports no hardware address, an empty string is
                    // returned rather than the fallback.
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder builder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits plus a colon; for example,
                        // bytes 0x0A and 0xFF give "0A:FF:", and the trailing colon is stripped
                        // below to give "0A:FF".
                        builder.append(String.format("%02X:", b));
                    }

                    // The check skips the deletion for a zero-length address, which would
                    // otherwise throw on index -1.
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    return builder.toString();
                }
            }
        } catch (Exception ignored) { }
        // Reached when no wlan0 interface is found or any exception occurs while reading the
        // interfaces.
        return "02:00:00:00:00:00";
    }

    private void cancel(View view) {
        listener.fragmentCancelled(this);
    }
}
