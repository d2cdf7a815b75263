/*
 * Hosts the settings screen. It applies the stored locale before inflating the layout. It builds
 * one instance each of the PIN, parental and language fragments with itself as their listener, and
 * shows the language fragment first. The public View-taking methods swap a fragment into the
 * settings container or open the clear-cache dialog. As the listener, a language save restarts the
 * activity so the new locale takes effect, while other saves and cancels just remove the fragment.
 * Its fragment manager is also kept in a static field so ParentalFragment can show its PIN dialog.
 */
package com.fenvirix.app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvirix.app.BuildConfig;
import com.fenvirix.app.R;
import com.fenvirix.app.data.observable.SettingsViewModel;
import com.fenvirix.app.util.ClearCacheDialog;
import com.fenvirix.app.util.ClearCacheDialogListener;
import com.fenvirix.app.util.LocalHelper;

public class SettingsActivity extends AppCompatActivity implements OnFragmentDismissedListener {
    private final String TAG = "fenvirix";
    private LanguageFragment languageFrag;
    private ParentalFragment parentalFrag;
    private PinFragment pinFrag;
    private FragmentManager manager;
    private static FragmentManager fragManager;
    private SettingsViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new SettingsViewModel(this);
        // The locale must be set before setContentView so the layout inflates with the chosen
        // language's resources.
        LocalHelper.setLocal(viewModel.getLanguage(), this);
        setContentView(R.layout.activity_settings);

        // The static field is overwritten on each onCreate, so it always refers to the most
        // recently created instance's manager.
        fragManager = manager = getSupportFragmentManager();
        pinFrag = new PinFragment(this);
        parentalFrag = new ParentalFragment(this);
        languageFrag = new LanguageFragment(this);

        // The language fragment is what the container shows when the screen opens.
        showFragment(languageFrag);

        TextView version = findViewById(R.id.text_version_name);
        // The localized "version" label and the build's version name are joined by a single space.
        version.setText(String.format("%s %s", getString(R.string.version), BuildConfig.VERSION_NAME));
    }

    public void openPinFragment(View view) {
        showFragment(pinFrag);
    }

    public void clearCache(View v) {
        ClearCacheDialog dialog = new ClearCacheDialog();

        dialog.setListener(new ClearCacheDialogListener() {
            @Override
            public void onYesClick() {
                // Cache is cleared, a bilingual toast confirms it, and the dialog is dismissed
                // from inside its own callback.
                viewModel.clearCache();
                Toast.makeText(SettingsActivity.this,
                        "cache cleared successfully\n" +
                                "تم مسح ذاكرة التخزين بنجاح"
                        , Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "fragment_resume");
    }

    public void openParentalLockFragment(View view) {
        showFragment(parentalFrag);
    }

    public void openLanguageFragment(View view) {
        showFragment(languageFrag);
    }

    private void showFragment(Fragment frag) {
        // Replace swaps out whatever fragment is in the container; because the same instances are
        // reused, each one rebuilds its views through onCreateView every time it is shown.
        manager.beginTransaction()
                .replace(R.id.fragment_settings, frag, "fragment_settings")
                .commit();
    }

    @Override
    public void fragmentSaved(Fragment frag, String language) {
        // LanguageFragment has already stored this code; it is stored again here before the locale
        // is applied.
        viewModel.setLanguage(language);
        LocalHelper.setLocal(language, this);

        // Finishing and restarting with the same intent runs onCreate again, which reapplies the
        // locale and rebuilds the layout and fragments in the new language.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void fragmentSaved(Fragment frag) {
        // Removing the fragment leaves the container empty until one of the open methods is
        // called.
        manager.beginTransaction().remove(frag).commit();
    }

    @Override
    public void fragmentCancelled(Fragment frag) {
        manager.beginTransaction().remove(frag).commit();
    }

    public static FragmentManager getFragManager() {
        return fragManager;
    }
}
