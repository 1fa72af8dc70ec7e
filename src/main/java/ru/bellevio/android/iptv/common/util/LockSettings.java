package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A PIN lock kept in the default preferences under the subclass's keys. The lock-time key holds
 * the state: 0 or below means locked (written as minus the time, so every write is a change that
 * preference listeners see); above 0 is the time the lock was opened, and it stays open for
 * getLockTimeMillis. Without a PIN nothing is locked.
 */
public abstract class LockSettings {

    private final SharedPreferences prefs;

    public LockSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected abstract String getLockTimeKey();

    protected abstract String getPinCodeKey();

    /**
     * How long the lock stays open after disable(); by default until enable().
     */
    protected long getLockTimeMillis() {
        return Long.MAX_VALUE;
    }

    public boolean isPinSet() {
        String pin = prefs.getString(getPinCodeKey(), null);
        return pin != null && !pin.isEmpty();
    }

    public boolean checkPin(String pin) {
        return isPinSet() && prefs.getString(getPinCodeKey(), null).equals(pin);
    }

    /**
     * Callers ask for a new PIN when this is false, so it is false only while no PIN exists;
     * with a PIN set the screens that call it are already behind the PIN.
     */
    public boolean isAccessGranted() {
        return isPinSet();
    }

    public boolean isEnabled() {
        if (!isPinSet())
            return false;
        long openedAt = prefs.getLong(getLockTimeKey(), 0);
        return openedAt <= 0 || System.currentTimeMillis() - openedAt >= getLockTimeMillis();
    }

    public void enable() {
        prefs.edit().putLong(getLockTimeKey(), -System.currentTimeMillis()).apply();
    }

    public void disable() {
        prefs.edit().putLong(getLockTimeKey(), System.currentTimeMillis()).apply();
    }

    /**
     * Stores the current state again, so lists that listen to the lock keys reload after a
     * channel's lock changed; the state itself stays.
     */
    public void refresh() {
        if (isEnabled())
            enable();
        else
            disable();
    }

    /**
     * Called after a category's lock changed; like refresh() it reloads the lists and keeps the
     * state.
     */
    public void toggle() {
        refresh();
    }

    public void onLockChanged(Context context, String pinCode) {
        setPinCode(context, pinCode);
    }

    /**
     * A null PIN clears it.
     */
    public void setPinCode(Context context, String pinCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (pinCode == null)
            editor.remove(getPinCodeKey());
        else
            editor.putString(getPinCodeKey(), pinCode);
        editor.apply();
    }
}
