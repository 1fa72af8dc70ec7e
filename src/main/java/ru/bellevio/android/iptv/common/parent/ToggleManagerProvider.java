/*
 * Lets a PIN listener reach the toggle manager from the dialog's parent and resync it.
 */
package ru.bellevio.android.iptv.common.parent;

public interface ToggleManagerProvider {
    ParentalControlGlobalToggleManager getToggleManager();
}
