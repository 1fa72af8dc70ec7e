/*
 * Immutable value for one row of the categories list. Two items are equal only when the category,
 * the lock flag and the count all match.
 */
package ru.bellevio.android.iptv.common.category;

import java.util.Objects;

/**
 * A row of the categories list: the category, whether it is parental-locked, and its channel
 * count (-1 hides the count).
 */
public class CategoryItem {

    private final ChannelCategory category;
    private final boolean checked;
    private final int count;

    public CategoryItem(ChannelCategory category, boolean checked, int count) {
        this.category = category;
        this.checked = checked;
        this.count = count;
    }

    public ChannelCategory getCategory() {
        return category;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CategoryItem))
            return false;
        CategoryItem other = (CategoryItem) o;
        // A count change alone, e.g. 12 to 13 for the same category, makes two items unequal.
        return checked == other.checked && count == other.count && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, checked, count);
    }
}
