package ru.bellevio.android.iptv.common;

public enum PermissionGroup {

    ReadFiles,

    WriteFiles,

    Icons,

    Accounts;

    /**
     * Returns request code for requesting this permission group.
     */
    public int getRequestCode() {
        // Codes run 100 to 103 by declaration order, so reordering or inserting constants changes
        // them.
        return ordinal() + 100;
    }
}
