package generated.helper.content.values;

import android.content.ContentValues;

public final class ContentValuesHelper {

    private ContentValuesHelper() {
    }

    /**
     * Values holding one key; a null value is stored as NULL.
     */
    public static ContentValues singleValue(String key, String value) {
        ContentValues values = new ContentValues(1);
        values.put(key, value);
        return values;
    }
}
