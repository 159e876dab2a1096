/*
 * Stores the app's settings in one private SharedPreferences file named after the package, behind
 * typed getters and setters. The settings cover in-app purchase prices, Azure translation options,
 * the signed-in user's profile, ad timestamps, invitations, pending ad rewards, a character
 * balance and per-package translation settings. One lazily created instance is reached through
 * getInstance, and its constructor registers it on UIBus. Every write goes through apply. Some
 * setters do more than store a value: a changed email asks RemoteUserManager to update the
 * character bank and posts UserEmailEvent, changes to the character bank post CharacterBankEvent,
 * and setInvitationId starts an invite reward request. Per-package settings use keys made of the
 * package name plus a suffix, and the string set "translated_packages" lists the packages that
 * have them.
 */
package org.telroro.apptranslator.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.CharacterBankEvent;
import org.telroro.apptranslator.common.events.UserEmailEvent;
import org.telroro.apptranslator.settings.account.remote.RemoteUserManager;
import org.telroro.apptranslator.settings.common.TranslationTheme;
import org.telroro.apptranslator.settings.credit.remote.invite.RemoteInviteManager;

public class SharedPreferencesManager {

    /**
     * Set once in the constructor and reused by all setters; a few getters call
     * getSharedPreferences() again instead of reading this field.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Private so only InstanceHolder can build it, which means the UIBus registration below
     * happens exactly once, when the holder class is first initialised.
     */
    private SharedPreferencesManager() {
        sharedPreferences = getSharedPreferences();
        UIBus.getInstance().register(this);
    }

    /**
     * The JVM initialises InstanceHolder on the first call here, so the instance is created lazily
     * and class initialisation guards it across threads without explicit locking.
     */
    public static SharedPreferencesManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Builds the same name PreferenceManager uses for default preferences; a package "a.b" gives
     * "a.b_preferences", so these values share that file.
     */
    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    private SharedPreferences getSharedPreferences() {
        return App.context.getSharedPreferences(getDefaultSharedPreferencesName(App.context.getApplicationContext()),
                Context.MODE_PRIVATE);
    }

    /**
     * The key is the product's string resource value plus "_price"; this returns null until
     * setIAPCharacters10kPrice has stored a price.
     */
    public String getIAPCharacters10kPrice() {
        return sharedPreferences.getString(App.context.getString(R.string.iap_characters_10k) + "_price", null);
    }

    public String getIAPCharacters20kPrice() {
        return sharedPreferences.getString(App.context.getString(R.string.iap_characters_20k) + "_price", null);
    }

    public String getIAPCharacters50kPrice() {
        return sharedPreferences.getString(App.context.getString(R.string.iap_characters_50k) + "_price", null);
    }

    public String getIAPCharacters250kPrice() {
        return sharedPreferences.getString(App.context.getString(R.string.iap_characters_250k) + "_price", null);
    }

    public String getIAPCharacters2mPrice() {
        return sharedPreferences.getString(App.context.getString(R.string.iap_characters_2m) + "_price", null);
    }

    /**
     * The key reuses the 2m product string with the suffix "_purchased", so it sits next to that
     * product's price; it reads false until set.
     */
    public boolean getIAPCharacters2mPurchased() {
        return sharedPreferences.getBoolean(App.context.getString(R.string.iap_characters_2m) + "_purchased", false);
    }

    /**
     * Reads false until setUseAzureTranslationAPI stores a value.
     */
    public boolean useAzureTranslationAPI() {
        return sharedPreferences.getBoolean("use_azure_translation_api", false);
    }

    public void setUseAzureTranslationAPI(boolean authorized) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("use_azure_translation_api", authorized);
        editor.apply();
    }

    public void setIAPCharacters10kPrice(String price) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(App.context.getString(R.string.iap_characters_10k) + "_price", price);
        editor.apply();
    }

    public void setIAPCharacters20kPrice(String price) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(App.context.getString(R.string.iap_characters_20k) + "_price", price);
        editor.apply();
    }

    public void setIAPCharacters50kPrice(String price) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(App.context.getString(R.string.iap_characters_50k) + "_price", price);
        editor.apply();
    }

    public void setIAPCharacters250kPrice(String price) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(App.context.getString(R.string.iap_characters_250k) + "_price", price);
        editor.apply();
    }

    public void setIAPCharacters2mPrice(String price) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(App.context.getString(R.string.iap_characters_2m) + "_price", price);
        editor.apply();
    }

    public void setIAPCharacters2mPurchased(boolean authorized) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(App.context.getString(R.string.iap_characters_2m) + "_purchased", authorized);
        editor.apply();
    }

    /**
     * Returns null when no key has been stored.
     */
    public String getAzureAuthenticationKey() {
        return sharedPreferences.getString("azure_authentication_key", null);
    }

    public void setAzureAuthenticationKey(String authenticationKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("azure_authentication_key", authenticationKey);
        editor.apply();
    }

    /**
     * A persisted flag rather than a live check; it reads false until setConnectedToNetwork has
     * run at least once.
     */
    public boolean isConnectedToNetwork() {
        return sharedPreferences.getBoolean("connected_to_network", false);
    }

    public void setConnectedToNetwork(boolean connected) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("connected_to_network", connected);
        editor.apply();
    }

    public String getUserEmail() {
        return sharedPreferences.getString("user_email", null);
    }

    /**
     * A null or unchanged email is ignored, so null cannot clear the stored email (removeUser does
     * that), and repeating the same email does not refresh the bank or post an event. apply
     * updates the in-memory values at once, so getUserEmail already returns the new email when the
     * remote update and the event follow.
     */
    public void setUserEmail(String userEmail) {
        String previousEmail = getUserEmail();
        if(userEmail != null && !userEmail.equals(previousEmail)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_email", userEmail);
            editor.apply();
            RemoteUserManager.getInstance().updateCharacterBank();
            UIBus.getInstance().post(this.getClass().getSimpleName(), new UserEmailEvent());
        }
    }

    public String getUserSubject() {
        return sharedPreferences.getString("user_subject", null);
    }

    /**
     * Same guard as setUserEmail but without side effects: null or an unchanged value leaves the
     * stored subject alone.
     */
    public void setUserSubject(String userSubject) {
        String previousSubject = getUserSubject();
        if(userSubject != null && !userSubject.equals(previousSubject)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_subject", userSubject);
            editor.apply();
        }
    }

    public String getUserName() {
        return sharedPreferences.getString("user_name", null);
    }

    /**
     * Ignores null and unchanged names; only removeUser clears this key.
     */
    public void setUserName(String userName) {
        String previousName = getUserName();
        if(userName != null && !userName.equals(previousName)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_name", userName);
            editor.apply();
        }
    }

    public String getUserPhotoUrl() {
        return sharedPreferences.getString("user_photo_url", null);
    }

    /**
     * Ignores null and unchanged URLs; only removeUser clears this key.
     */
    public void setUserPhotoUrl(String userPhotoUrl) {
        String previousPhotoUrl = getUserPhotoUrl();
        if(userPhotoUrl != null && !userPhotoUrl.equals(previousPhotoUrl)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_photo_url", userPhotoUrl);
            editor.apply();
        }
    }

    public void setUserRatedApp(boolean userRatedApp) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("user_rated_app", userRatedApp);
        editor.apply();
    }

    public boolean getUserRatedApp() {
        return sharedPreferences.getBoolean("user_rated_app", false);
    }

    /**
     * Appends the current time to the already trimmed history, so the stored list may hold one
     * more entry than the limit. The next read trims it again. With a three-entry adRefreshTimer
     * array, stored [t1,t2,t3] becomes [t1,t2,t3,t4], and the next getAdTimestamps returns
     * [t2,t3,t4].
     */
    public void setAdTimestamps() {
        Deque<Long> timestamps = getAdTimestamps();
        timestamps.add(System.currentTimeMillis());

        Gson gson = new Gson();
        String timestampsString = gson.toJson(timestamps);
        Logger.log(this, "setAdTimestamps:" + timestampsString);


        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ad_timestamps", timestampsString);
        editor.apply();
    }

    /**
     * Returns the stored JSON list as a deque with the oldest time at the head, or an empty deque
     * when nothing is stored. Trimming happens only in the returned copy, not in preferences.
     */
    public Deque<Long> getAdTimestamps() {
        String timestampsString = sharedPreferences.getString("ad_timestamps", null);
        Logger.log(this, "getAdTimestamps:" + timestampsString);
        if(timestampsString != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayDeque<Long>>() {}.getType();
            ArrayDeque<Long> adTimestamps = gson.fromJson(timestampsString, type);
            // The number of entries in the adRefreshTimer resource array is the maximum number of
            // timestamps kept.
            int[] adRefreshTimer = App.context.getResources().getIntArray(R.array.adRefreshTimer);
            // remove() drops from the head, which is the oldest timestamp, because setAdTimestamps
            // appends new ones at the tail.
            while(adTimestamps.size() > adRefreshTimer.length) {
                adTimestamps.remove();
            }
            return adTimestamps;
        }
        else {
            return new ArrayDeque<>();
        }
    }

    /**
     * Clears only the profile keys and the rated flag; invitation data, the character bank, ad
     * data and package settings survive a sign-out.
     */
    public void removeUser() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("user_subject");
        editor.remove("user_email");
        editor.remove("user_name");
        editor.remove("user_photo_url");
        editor.remove("user_rated_app");
        editor.apply();
    }

    /**
     * Returns null until setInvitationName stores a value or after removeInvitationInfo.
     */
    public String getInvitationName() {
        return sharedPreferences.getString("invitation_name", null);
    }

    public void setInvitationName(String invitationName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("invitation_name", invitationName);
        editor.apply();
    }

    public String getInvitationPhotoUrl() {
        return sharedPreferences.getString("invitation_photo_url", null);
    }

    public void setInvitationPhotoUrl(String invitationPhotoUrl) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("invitation_photo_url", invitationPhotoUrl);
        editor.apply();
    }

    /**
     * Removes the name and photo but not invitation_id or invitation_claimed, which have their own
     * methods.
     */
    public void removeInvitationInfo() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("invitation_name");
        editor.remove("invitation_photo_url");
        editor.apply();
    }

    @NonNull
    public Set<String> getRedeemedInvitations() {
        // Copies the set because the one SharedPreferences returns must not be modified; callers
        // may change the result freely. It is empty when the key is absent.
        return new HashSet<>(getSharedPreferences().getStringSet(
                "redeemed_invitations", new HashSet<String>()));
    }

    /**
     * Read-modify-write on a copy. Adding an invitation already present leaves the set unchanged
     * but still rewrites it.
     */
    public void addRedeemedInvitation(String invitation) {
        Set<String> redeemedInvitations = getRedeemedInvitations();
        redeemedInvitations.add(invitation);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("redeemed_invitations", redeemedInvitations);
        editor.apply();
    }

    /**
     * Stores the union of the stored and given sets. An empty argument rewrites the set as it is.
     */
    public void addRedeemedInvitations(@NonNull Set<String> redeemedInvitations) {
        Set<String> newRedeemInvitations = getRedeemedInvitations();
        newRedeemInvitations.addAll(redeemedInvitations);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("redeemed_invitations", newRedeemInvitations);
        editor.apply();
    }

    @NonNull
    public Set<String> getPendingAdRewards() {
        // Copied for the same reason as getRedeemedInvitations; empty when absent.
        return new HashSet<>(getSharedPreferences().getStringSet(
                "pending_ad_rewards", new HashSet<String>()));
    }

    /**
     * Duplicate keys collapse because the value is a set.
     */
    public void addPendingAdReward(String adRewardKey) {
        Set<String> pendingAdRewards = getPendingAdRewards();
        pendingAdRewards.add(adRewardKey);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("pending_ad_rewards", pendingAdRewards);
        editor.apply();
    }

    /**
     * Drops the whole set in one step, so any reward added afterwards starts a new set.
     */
    public void removePendingAdRewards() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("pending_ad_rewards");
        editor.apply();
    }

    public String getInvitationId() {
        return sharedPreferences.getString("invitation_id", null);
    }

    /**
     * The id is stored before requestInviteReward runs, so getInvitationId already returns it
     * during that request. The request is sent on every call, even for an unchanged or null id.
     */
    public void setInvitationId(String invitationId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("invitation_id", invitationId);
        editor.apply();
        RemoteInviteManager.getInstance().requestInviteReward(invitationId);
    }

    public void removeInvitationId() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("invitation_id");
        editor.apply();
    }

    /**
     * Reads false until setInvitationClaimed stores a value.
     */
    public boolean getInvitationClaimed() {
        return sharedPreferences.getBoolean("invitation_claimed", false);
    }

    public void setInvitationClaimed(boolean invitationClaimed) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("invitation_claimed", invitationClaimed);
        editor.apply();
    }

    /**
     * Before the first write, the balance is the initialCharacterBank integer resource.
     */
    public int getCharacterBank() {
        return sharedPreferences.getInt("character_bank",
                App.context.getResources().getInteger(R.integer.initialCharacterBank));
    }

    /**
     * The delta is added without bounds or clamping, so a negative delta lowers the balance and it
     * can drop below zero; a bank of 500 with delta -120 stores 380. The event is posted on every
     * call, even when delta is 0.
     */
    public void incrementCharacterBank(int delta) {
        int currentCharacterBank = getCharacterBank();
        currentCharacterBank += delta;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("character_bank", currentCharacterBank);
        editor.apply();

        UIBus.getInstance().post(this.getClass().getSimpleName(), new CharacterBankEvent());
    }

    /**
     * Writes and posts CharacterBankEvent only when the value differs from the current balance,
     * which includes the resource default when nothing is stored yet.
     */
    public void setCharacterBank(int characterBank) {
        if(characterBank != getCharacterBank()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("character_bank", characterBank);
            editor.apply();

            UIBus.getInstance().post(this.getClass().getSimpleName(), new CharacterBankEvent());
        }
    }

    public int getLastCreditNotification() {
        // Defaults to the same initialCharacterBank resource as getCharacterBank, so before any
        // notification is recorded the two read the same starting value.
        return sharedPreferences.getInt("last_credit_notification",
                App.context.getResources().getInteger(R.integer.initialCharacterBank));
    }

    public void setLastCreditNotification(int lastCreditNotification) {
        // Skips the write when the value equals the stored one or the resource default.
        if(lastCreditNotification != getLastCreditNotification()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("last_credit_notification", lastCreditNotification);
            editor.apply();
        }
    }

    /**
     * Copied so that callers such as addPackageForTranslation can change it before writing it
     * back; empty when nothing is listed.
     */
    public Set<String> getPackagesForTranslation() {
        return  new HashSet<>(getSharedPreferences().getStringSet(
                "translated_packages", new HashSet<String>()));
    }

    /**
     * One editor and one apply cover the list entry and all four per-package keys. For package
     * "a.b" the keys are "a.b_from_language", "a.b_to_language", "a.b_enabled" and "a.b_theme".
     * packageConfiguration and its theme must be non-null, because theme.name() is called.
     */
    public void addPackageForTranslation(String packageName, PackageConfiguration packageConfiguration) {
        Set<String> packagesForTranslation = getPackagesForTranslation();
        packagesForTranslation.add(packageName);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("translated_packages", packagesForTranslation);

        editor.putString(packageName + "_from_language", packageConfiguration.fromLanguage);
        editor.putString(packageName + "_to_language", packageConfiguration.toLanguage);
        editor.putBoolean(packageName + "_enabled", packageConfiguration.isEnabled);
        editor.putString(packageName + "_theme", packageConfiguration.theme.name());

        editor.apply();
    }

    /**
     * Rewrites the four settings without touching "translated_packages", so a package that was
     * never added does not become listed. It also deletes the older _sort_ascending and
     * _dark_theme keys, so getTheme will not reapply a legacy dark flag over the new theme.
     */
    public void updatePackageForTranslation(String packageName, PackageConfiguration packageConfiguration) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(packageName + "_from_language", packageConfiguration.fromLanguage);
        editor.putString(packageName + "_to_language", packageConfiguration.toLanguage);
        editor.putBoolean(packageName + "_enabled", packageConfiguration.isEnabled);
        editor.putString(packageName + "_theme", packageConfiguration.theme.name());
        editor.remove(packageName + "_sort_ascending");
        editor.remove(packageName + "_dark_theme");
        editor.apply();
    }

    /**
     * Acts only when the package is listed; for an unlisted name, nothing is removed, including
     * any per-package keys it may still have. The list update and the removal of all six keys
     * share one apply.
     */
    public void removePackageForTranslation(String packageName) {
        Set<String> packagesForTranslation = getPackagesForTranslation();

        if(packagesForTranslation.remove(packageName)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("translated_packages", packagesForTranslation);

            editor.remove(packageName + "_from_language");
            editor.remove(packageName + "_to_language");
            editor.remove(packageName + "_enabled");
            editor.remove(packageName + "_theme");
            editor.remove(packageName + "_sort_ascending");
            editor.remove(packageName + "_dark_theme");
            editor.apply();
        }
    }

    /**
     * Returns null when no source language is stored for the package.
     */
    public String getFromLanguage(String packageName) {
        return getSharedPreferences().getString(packageName + "_from_language", null);
    }

    public void setFromLanguage(String packageName, String fromLanguage) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(packageName + "_from_language", fromLanguage);
        editor.apply();
    }

    public String getToLanguage(String packageName) {
        return getSharedPreferences().getString(packageName + "_to_language", null);
    }

    public void setToLanguage(String packageName, String toLanguage) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(packageName + "_to_language", toLanguage);
        editor.apply();
    }

    /**
     * A package with no stored flag counts as disabled.
     */
    public boolean getEnabled(String packageName) {
        return getSharedPreferences().getBoolean(packageName + "_enabled", false);
    }

    public void setEnabled(String packageName, boolean enabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(packageName + "_enabled", enabled);
        editor.apply();
    }

    /**
     * A true legacy dark flag is turned into a DARK theme value and then deleted, so this
     * migration runs at most once per package and later reads take the else branch.
     */
    public TranslationTheme getTheme(String packageName) {
        // Migration of dark theme previous preference
        if(getSharedPreferences().getBoolean(packageName + "_dark_theme", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(packageName + "_theme", TranslationTheme.DARK.name());
            editor.remove(packageName + "_dark_theme");
            editor.apply();
            return TranslationTheme.DARK;
        }
        else {
            // LIGHT is the default when no theme is stored. A stored name that is not a
            // TranslationTheme constant makes valueOf throw IllegalArgumentException.
            return TranslationTheme.valueOf(getSharedPreferences().getString(packageName + "_theme",
                    TranslationTheme.LIGHT.name()));
        }
    }

    public void setTheme(String packageName, TranslationTheme translationTheme) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(packageName + "_theme", translationTheme.name());
        editor.apply();
    }

    //region Private classes
    private static class InstanceHolder {
        /**
         * Built when InstanceHolder is first loaded, which happens on the first getInstance call.
         */
        private static final SharedPreferencesManager instance = new SharedPreferencesManager();
    }
    //endregion

}
