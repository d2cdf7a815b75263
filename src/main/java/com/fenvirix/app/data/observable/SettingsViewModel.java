/*
 * Exposes app settings held by AppRepository as direct getters and setters: the hide-content and
 * auto-intro flags, password, language, days left and phone number. Two Singles save a password
 * and registration info. The only constructor takes a Context, so the repository always comes from
 * AppRepository.getInstance. Neither Single gets a scheduler here, so the subscriber decides where
 * their work runs.
 */
package com.fenvirix.app.data.observable;

import android.content.Context;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.model.RegisterModel;
import com.fenvirix.app.model.SavePassword;

import io.reactivex.Single;

public class SettingsViewModel {
    private AppRepository repo;

    public SettingsViewModel(Context c) {
        repo = AppRepository.getInstance(c);
    }

    public void setHideContent(boolean hideContent) {
        repo.setHideContent(hideContent);
    }

    public boolean getHideContent() {
        return repo.getHideContent();
    }

    public void setAutoIntro(boolean autoIntro) {
        repo.setAutoIntro(autoIntro);
    }

    public boolean getAutoIntro() {
        return repo.getAutoIntro();
    }

    public String getPassword() {
        return repo.getPassword();
    }

    public void setPassword(String password) {
        repo.setPassword(password);
    }

    public String getLanguage() {
        return repo.getLanguage();
    }

    /**
     * Returns the repository's days-left value unchanged, as a String rather than a number.
     */
    public String getDays(){
        return repo.getDaysLeft();
    }

    public String getPhoneNumber(){
        return repo.getPhoneNumber();
    }

    public void setLanguage(String language) {
        repo.setLanguage(language);
    }

    public Single<SavePassword> savePassword(SavePassword savePassword) {
        return repo.savePassword(savePassword);
    }

    public Single<RegisterModel> saveRegisterInfo(RegisterModel registerModel) {
        return repo.saveRegisterInfo(registerModel);
    }

    public void clearCache() {
        repo.clearCache();
    }

    public void removeCode() {
        repo.removeActiveCode();
    }
}
