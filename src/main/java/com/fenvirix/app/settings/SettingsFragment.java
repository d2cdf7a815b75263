/*
 * Shows a settings screen with four tabs (language, parental lock, clear cache and auto intro), a
 * change-PIN panel, a logout button, and the remaining days and phone number. Everything is wired
 * in onViewCreated, which relies on the SettingsViewModel made in onCreateView. Checkbox changes
 * are only kept in fields until the matching save button writes them through the view model, and
 * the parental flag also needs a PIN dialog to succeed first. A PIN change is checked against the
 * stored PIN, sent with the eth0 address from getMacAddress on an IO thread, and stored locally on
 * success. The language choice is the one setting passed out through SettingsActionListener rather
 * than the view model.
 */
package com.fenvirix.app.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenvirix.app.BuildConfig;
import com.fenvirix.app.LoginActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.model.SavePassword;
import com.fenvirix.app.util.ClearCacheDialog;
import com.fenvirix.app.util.ClearCacheDialogListener;
import com.fenvirix.app.util.LogoutDialog;
import com.fenvirix.app.util.LogoutDialogListener;
import com.fenvirix.app.util.PasswordDialog;
import com.fenvirix.app.util.PasswordDialogListener;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * State shared by the listeners lives in fields: view references found in onViewCreated, unsaved
 * checkbox values and the chosen language code.
 */
public class SettingsFragment extends Fragment {

    /**
     * Tab headers; the shared focus and click listeners below check one of the four and uncheck
     * the other three each time.
     */
    private CheckedTextView ctvClearCache, ctvParentalLock, ctvLanguage, ctvAutoIntro;
    /**
     * PIN fields, read only by btnSavePin and emptied after a successful save.
     */
    private EditText currentPin, newPin, confirmPin;
    private Button btnSaveLanguage, btnSaveParental, btnSavePin, btnClearCache, btnSaveAuto;
    /**
     * Panels paired with the tabs; pinView is opened only from tvChangePin, and the parental-lock
     * branch leaves it as it is, so it can stay open under that tab.
     */
    private View parentalView, languageView, pinView, clearCacheView,autoIntoView;
    private Spinner spLanguage;
    private TextView tvDayLefts, tvChangePin;

    Button btnLogout ;

    /**
     * Checkboxes whose listeners copy their state into isAutoIntro and isParental.
     */
    CheckBox cbAutoIntro, cbIsParental ;
    /**
     * Hold the checkbox states between toggling and the matching save button. They start from the
     * stored values and then follow the checkbox listeners.
     */
    boolean isAutoIntro, isParental ;
    /**
     * Only onSaveLanguageClick is called on it in this class; it is null when the fragment was
     * made through the no-argument constructor.
     */
    SettingsActionListener settingsActionListener;
    /**
     * Created in onCreateView, which the platform runs before onViewCreated, so every listener set
     * up there can use it.
     */
    private SettingsViewModel viewModel;
    /**
     * Language code set by the spinner; stays null until one of positions 0 to 2 is selected.
     */
    String language;
    /**
     * Keeps the listener that btnSaveLanguage calls.
     */
    public SettingsFragment(SettingsActionListener settingsActionListener) {
        this.settingsActionListener = settingsActionListener;
    }

    /**
     * Used by the platform when it recreates the fragment; that path leaves the listener null.
     */
    public SettingsFragment() {
    }

    /**
     * Callbacks for the save actions; parental, PIN, cache and auto-intro saves in this class go
     * straight to the view model, and only the language save goes through here.
     */
    public interface SettingsActionListener {
        void onSaveParentalClick(boolean isParental);

        void onSavePinClick(String pin);

        void onClearCacheClick();

        void onSaveLanguageClick(String language);

        void onAutoIntroSaveClick(boolean autoIntro);
    }

    /**
     * Filled from the R.string.phone format string with the stored phone number as its argument.
     */
    TextView mPhoneNumberTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view model is built each time the view is created, bound to the host activity.
        viewModel = new SettingsViewModel(getActivity());
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


    /**
     * Finds the views, fills them from the view model, then attaches listeners; nothing is saved
     * here, only when a save button or dialog callback runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ctvAutoIntro = view.findViewById(R.id.auto_intro_tab);
        ctvLanguage = view.findViewById(R.id.language_tab);
        currentPin = view.findViewById(R.id.et_current_pin);
        newPin = view.findViewById(R.id.et_new_pin);
        confirmPin = view.findViewById(R.id.et_confirm_pin);
        ctvClearCache = view.findViewById(R.id.clear_cache_tab);
        ctvParentalLock = view.findViewById(R.id.parental_lock_tab);
        spLanguage = view.findViewById(R.id.sp_language);
        btnSaveLanguage = view.findViewById(R.id.button_save_language);
        btnSaveParental = view.findViewById(R.id.button_save_parental);
        btnSavePin = view.findViewById(R.id.button_save_pin);
        btnClearCache = view.findViewById(R.id.button_clear_cache);
        btnSaveAuto = view.findViewById(R.id.button_save_auto);

        parentalView = view.findViewById(R.id.parental_view);
        languageView = view.findViewById(R.id.language_view);
        pinView = view.findViewById(R.id.pin_view);
        clearCacheView = view.findViewById(R.id.clear_cache_view);
        autoIntoView =  view.findViewById(R.id.stop_auto_view) ;
        tvChangePin = view.findViewById(R.id.tv_change_pen);
        btnLogout = view.findViewById(R.id.btn_logout);
        cbAutoIntro =  view.findViewById(R.id.cb_auto);
        cbIsParental =  view.findViewById(R.id.cb_parental);
        tvDayLefts = view.findViewById(R.id.textView2);

        tvDayLefts.setText(viewModel.getDays());


        // Initial state, of the box and of isParental, comes from the stored hide-content flag.
        cbIsParental.setChecked(isParental = viewModel.getHideContent());

        mPhoneNumberTextView = view.findViewById(R.id.phoneNumberTextview);


        TextView textVersionNumber = view.findViewById(R.id.text_version_name);

        // The version shown is BuildConfig's and is not read from the package.
        textVersionNumber.setText(String.format("%s %s", getString(R.string.version), BuildConfig.VERSION_NAME));

        mPhoneNumberTextView.setText(getResources().getString(R.string.phone, viewModel.getPhoneNumber()));

        // Gives the logout button a visible focus state for focus navigation: the accent colour
        // while focused, black otherwise.
        btnLogout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    btnLogout.setBackgroundColor(Color.parseColor("#F5C518"));

                } else {
                    btnLogout.setBackgroundColor(Color.BLACK);



                }
            }
        });


        // Makes the button reachable by focus navigation so the listener above can fire.
        btnLogout.setFocusable(true);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh dialog per click; its listener decides between ending the session and
                // closing the dialog.
                final LogoutDialog dialog = new LogoutDialog();
                dialog.setListener(new LogoutDialogListener() {
                    @Override
                    public void onYesClick() {

                        // Removes the stored code first, then starts LoginActivity; NEW_TASK with
                        // CLEAR_TASK clears the existing task, so back cannot return to this
                        // screen.
                        viewModel.removeCode();
                        Intent intent = new Intent(getContext(),LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }

                    @Override
                    public void onNoClick() {
                        dialog.dismiss();
                    }
                });

                // Shown through the activity's fragment manager under the tag fragment_resume, the
                // same tag the clear-cache dialog uses.
                dialog.show(getActivity().getSupportFragmentManager(), "fragment_resume");
            }
        });
        // Only records the box; nothing is stored until btnSaveParental passes the PIN check.
        cbIsParental.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                isParental = isChecked;
            }
        });

        // The box and isAutoIntro both start from the stored value.
        cbAutoIntro.setChecked(isAutoIntro = viewModel.getAutoIntro());
        // Only records the box; btnSaveAuto stores it.
        cbAutoIntro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                isAutoIntro = isChecked;
            }
        });

        // Checks in order: the entered current PIN must equal the stored one, then new and confirm
        // must be equal; each failure shows its own dialog and stops. No length or format rule
        // applies, so two empty new fields match.
        btnSavePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPinString = currentPin.getText().toString();
                String newPinString = newPin.getText().toString();
                String confirmPinString = confirmPin.getText().toString();

                // equals is called on the typed text, so a null stored PIN simply fails the check
                // and leads to the authentication dialog.
                if (currentPinString.equals((viewModel.getPassword()))) {
                    if (newPinString.equals(confirmPinString)) {

                        // The request carries the new PIN with the eth0 address from
                        // getMacAddress, or its fallback string when none is found.
                        final SavePassword password =new SavePassword();
                        password.setMac(getMacAddress());
                        password.setPassword(newPinString);

                        // The request runs on an IO thread, and both callbacks run on the main
                        // thread, where they touch views and show dialogs.
                        viewModel.savePassword(password)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(

                                        new Consumer<SavePassword>() {
                                            @Override
                                            public void accept(SavePassword savePassword)throws Exception {

                                                Util.createDialog(getActivity(), "Success", "Saved successfully").show();
                                                // The local copy changes only after the request
                                                // succeeds, so after a failed save the old PIN still
                                                // passes the current-PIN check.
                                                viewModel.setPassword(newPinString);
                                                currentPin.setText("");
                                                newPin.setText("");
                                                confirmPin.setText("");
                                                // Moving focus to the parental tab runs the focus
                                                // listener, which shows the parental panel in place
                                                // of the PIN panel, closed once focus has left it.
                                                ctvParentalLock.requestFocus();
                                                pinView.setVisibility(View.GONE) ;
                                            }
                                        },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(final Throwable throwable) {
                                                // A failure is only logged; the fields keep their
                                                // text and no dialog is shown.
                                                Log.d("EXCEPTIONS", "accept: " + throwable.getMessage());

                                            }
                                        });
                    } else {
                        Util.createDialog(getActivity(), "PIN Mismatch", "New PIN and Confirm PIN don't match").show();
                    }
                } else {
                    Util.createDialog(getActivity(), "Authentication Failed", "Entered PIN is incorrect").show();
                }

            }
        });
        // Writes the checkbox value straight to the view model with no PIN prompt, unlike the
        // parental setting.
        btnSaveAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               viewModel.setAutoIntro(isAutoIntro);
                Util.createDialog(getActivity(), "Success", "Settings Saved").show();
            }
        });
        btnSaveParental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parental flag is stored only from onPasswordSuccess; on failure or cancel
                // the checkbox keeps its toggled state while the stored value stays as before.
                final PasswordDialog dialog = new PasswordDialog();
                dialog.setListener(new PasswordDialogListener() {
                    @Override
                    public void onPasswordSuccess() {
                        viewModel.setHideContent(isParental);
                        Util.createDialog(getActivity(), "Success", "Settings Saved").show();
                    }

                    @Override
                    public void onPasswordFailure() {
                        Util.createDialog(getActivity(), "Wrong PIN", "The PIN you entered is incorrect").show();
                    }

                    @Override
                    public void onPasswordCancelled() {

                    }
                });

                dialog.show(getActivity().getSupportFragmentManager(), "fragment_password");
            }
        });
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing happens only in the dialog's yes callback, which then shows a toast in
                // two languages and dismisses the dialog.
                final ClearCacheDialog dialog = new ClearCacheDialog();
                dialog.setListener(new ClearCacheDialogListener() {
                    @Override
                    public void onYesClick() {
                        viewModel.clearCache();
                        Toast.makeText(getContext(), "cache cleared successfully\n" +
                                        "تم مسح ذاكرة التخزين بنجاح",
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNoClick() {
                        dialog.dismiss();

                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "fragment_resume");
            }
        });

        // Swaps the text colour between the orange_show and white resources so the focused link
        // stands out.
        tvChangePin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    tvChangePin.setTextColor(getContext().getResources().getColor(R.color.orange_show));
                }else {
                    tvChangePin.setTextColor(getContext().getResources().getColor(R.color.white));
                }
            }
        });

        // Opens the PIN panel: it is made visible first, then focus moves to the parental tab,
        // whose focus branch checks that tab and shows its panel but leaves pinView alone. The
        // next lines hide the other panels, the parental one included, so only the PIN panel
        // remains.
        tvChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinView.setVisibility(View.VISIBLE);
                ctvParentalLock.requestFocus();
                parentalView.setVisibility(View.GONE) ;
                languageView.setVisibility(View.GONE) ;
                autoIntoView.setVisibility(View.GONE) ;
                clearCacheView.setVisibility(View.GONE) ;
            }
        });


        // Maps spinner position to a language code: 0 to en, 1 to ar, 2 to he; any other position
        // keeps the previous code.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        language="en";
                        break;
                    case 1:
                        language="ar";
                        break;
                    case 2:
                        language="he";
                        break;
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Hands the current code to the listener; if no position from 0 to 2 has been selected
        // yet, that code is null.
        btnSaveLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsActionListener.onSaveLanguageClick(language);
            }
        });

        // Selects a tab when it gains focus; losing focus does nothing, so the last focused tab
        // stays checked and its panel stays shown while focus moves into the panel.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.language_tab:
                            ctvLanguage.setChecked(true);
                            ctvParentalLock.setChecked(false);
                            ctvClearCache.setChecked(false);
                            ctvAutoIntro.setChecked(false);
                            languageView.setVisibility(View.VISIBLE);
                            parentalView.setVisibility(View.GONE);
                            autoIntoView.setVisibility(View.GONE);
                            clearCacheView.setVisibility(View.GONE);
                            pinView.setVisibility(View.GONE) ;
                            break;
                        // This branch does not touch pinView, which lets tvChangePin keep the PIN
                        // panel open under the parental tab; a PIN panel that is already open also
                        // stays visible when this tab is chosen.
                        case R.id.parental_lock_tab:
                            ctvLanguage.setChecked(false);
                            ctvParentalLock.setChecked(true);
                            ctvClearCache.setChecked(false);
                            ctvAutoIntro.setChecked(false);
                            autoIntoView.setVisibility(View.GONE);
                            clearCacheView.setVisibility(View.GONE);
                            languageView.setVisibility(View.GONE);
                            parentalView.setVisibility(View.VISIBLE);
                            break;
                        case R.id.clear_cache_tab:
                            ctvLanguage.setChecked(false);
                            ctvParentalLock.setChecked(false);
                            ctvClearCache.setChecked(true);
                            ctvAutoIntro.setChecked(false);
                            autoIntoView.setVisibility(View.GONE);
                            clearCacheView.setVisibility(View.VISIBLE);
                            languageView.setVisibility(View.GONE);
                            parentalView.setVisibility(View.GONE);
                            pinView.setVisibility(View.GONE) ;
                            break;
                        case R.id.auto_intro_tab:
                            ctvLanguage.setChecked(false);
                            ctvParentalLock.setChecked(false);
                            ctvClearCache.setChecked(false);
                            ctvAutoIntro.setChecked(true);
                            autoIntoView.setVisibility(View.VISIBLE);
                            clearCacheView.setVisibility(View.GONE);
                            languageView.setVisibility(View.GONE);
                            parentalView.setVisibility(View.GONE);
                            pinView.setVisibility(View.GONE) ;
                            break;
                    }
                }

            }
        };

        // Repeats the focus branches for clicks, so touch and focus navigation pick a tab the same
        // way; a change to one switch has to be made in the other as well.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.language_tab:
                        ctvLanguage.setChecked(true);
                        ctvParentalLock.setChecked(false);
                        ctvClearCache.setChecked(false);
                        ctvAutoIntro.setChecked(false);
                        languageView.setVisibility(View.VISIBLE);
                        parentalView.setVisibility(View.GONE);
                        autoIntoView.setVisibility(View.GONE);
                        clearCacheView.setVisibility(View.GONE);
                        pinView.setVisibility(View.GONE) ;

                        break;
                    case R.id.parental_lock_tab:
                        ctvLanguage.setChecked(false);
                        ctvParentalLock.setChecked(true);
                        ctvClearCache.setChecked(false);
                        ctvAutoIntro.setChecked(false);
                        autoIntoView.setVisibility(View.GONE);
                        clearCacheView.setVisibility(View.GONE);
                        languageView.setVisibility(View.GONE);
                        parentalView.setVisibility(View.VISIBLE);

                        break;
                    case R.id.clear_cache_tab:
                        ctvLanguage.setChecked(false);
                        ctvParentalLock.setChecked(false);
                        ctvClearCache.setChecked(true);
                        ctvAutoIntro.setChecked(false);
                        autoIntoView.setVisibility(View.GONE);
                        clearCacheView.setVisibility(View.VISIBLE);
                        languageView.setVisibility(View.GONE);
                        parentalView.setVisibility(View.GONE);
                        pinView.setVisibility(View.GONE) ;
                        break;
                    case R.id.auto_intro_tab:
                        ctvLanguage.setChecked(false);
                        ctvParentalLock.setChecked(false);
                        ctvClearCache.setChecked(false);
                        ctvAutoIntro.setChecked(true);
                        autoIntoView.setVisibility(View.VISIBLE);
                        clearCacheView.setVisibility(View.GONE);
                        languageView.setVisibility(View.GONE);
                        parentalView.setVisibility(View.GONE);
                        pinView.setVisibility(View.GONE) ;

                }
            }
        };

        // Each of the four tabs gets both the focus and the click listener.
        ctvLanguage.setOnFocusChangeListener(focusChangeListener);
        ctvParentalLock.setOnFocusChangeListener(focusChangeListener);
        ctvClearCache.setOnFocusChangeListener(focusChangeListener);
        ctvAutoIntro.setOnFocusChangeListener(focusChangeListener);
        ctvLanguage.setOnClickListener(onClickListener);
        ctvParentalLock.setOnClickListener(onClickListener);
        ctvClearCache.setOnClickListener(onClickListener);
        ctvAutoIntro.setOnClickListener(onClickListener);


    }



    /**
     * Returns the hardware address of the interface named eth0, with the name matched ignoring
     * case, as uppercase hex pairs joined by colons; if that interface reports no address, or an
     * empty one, the result is an empty string.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("eth0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    } else {
                        StringBuilder macBuilder = new StringBuilder();
                        for (byte b : macBytes) {
                            // %02X pads each byte to two digits and treats it as unsigned, so
                            // (byte) 0x0A gives 0A and (byte) 0xAB gives AB rather than a negative
                            // value; each pair is followed by a colon.
                            macBuilder.append(String.format("%02X:", b));
                        }
                        if (macBuilder.length() > 0) {
                            // Drops the colon after the last pair: bytes 0A and AB build 0A:AB:,
                            // which is returned as 0A:AB.
                            macBuilder.deleteCharAt(macBuilder.length() - 1);
                        }
                        return macBuilder.toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no interface is named eth0, or when listing interfaces or reading the
        // address throws, since the catch block swallows the exception.
        return "02:00:00:00:00:00";
    }
}
