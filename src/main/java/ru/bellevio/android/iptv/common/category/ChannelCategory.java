/*
 * Identifies which page of the channel list is shown, as a kind plus a title that only named
 * categories use. Instances come from static factories rather than a constructor. They round-trip
 * through a string key: getKey writes it, fromKey reads it back, and the parcel methods use the
 * same key. Equality covers kind and title, so two separately built values for the same page are
 * equal.
 */
package ru.bellevio.android.iptv.common.category;

import android.content.Context;
import android.os.Parcel;

import java.util.Objects;

import ru.bellevio.android.iptv.common.R;

/**
 * One page of the channel list: favorites, all channels, the categories page, one named
 * category or the uncategorized channels. The key form (getKey/fromKey) is what preferences and
 * saved state store.
 */
public final class ChannelCategory {

    private enum Kind { FAVORITES, ALL, CATEGORIES, UNCATEGORIZED, NAMED }

    /**
     * Marks the key of a named category; the title follows unchanged, e.g. "category:Kids".
     */
    private static final String NAMED_PREFIX = "category:";

    private final Kind kind;
    private final String name;

    private ChannelCategory(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public static ChannelCategory favorites() {
        return new ChannelCategory(Kind.FAVORITES, null);
    }

    public static ChannelCategory all() {
        return new ChannelCategory(Kind.ALL, null);
    }

    public static ChannelCategory allChannels() {
        return all();
    }

    public static ChannelCategory categories() {
        return new ChannelCategory(Kind.CATEGORIES, null);
    }

    public static ChannelCategory category(String title) {
        return new ChannelCategory(Kind.NAMED, title);
    }

    /**
     * The inverse of getName plus isFavorites: favorites win, a null name is all channels.
     */
    public static ChannelCategory create(String name, boolean favorites) {
        // For example, create(null, false) gives all channels, and create("Kids", true) gives
        // favorites, with the name ignored.
        if (favorites)
            return favorites();
        return name == null ? all() : category(name);
    }

    public static ChannelCategory of(String name, boolean favorites) {
        return create(name, favorites);
    }

    /**
     * Null for a null or unknown key.
     */
    public static ChannelCategory fromKey(String key) {
        if (key == null)
            return null;
        // The prefix is checked first, so a title that equals a kind name, e.g. "category:ALL",
        // still parses as a named category.
        if (key.startsWith(NAMED_PREFIX))
            return category(key.substring(NAMED_PREFIX.length()));
        // Any other key must match an enum constant name exactly. NAMED is skipped, so the bare
        // key "NAMED" yields null rather than a category without a title.
        for (Kind kind : Kind.values()) {
            if (kind != Kind.NAMED && kind.name().equals(key))
                return new ChannelCategory(kind, null);
        }
        return null;
    }

    public static ChannelCategory of(String key) {
        return fromKey(key);
    }

    public static ChannelCategory fromString(String key) {
        return fromKey(key);
    }

    public static ChannelCategory createDefault() {
        return all();
    }

    public static ChannelCategory getDefault() {
        return createDefault();
    }

    public static ChannelCategory fromParcel(Parcel source) {
        // Reads the single string written by writeToParcel; an unknown or null key gives null.
        return fromKey(source.readString());
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(getKey());
    }

    public boolean isFavorites() {
        return kind == Kind.FAVORITES;
    }

    public boolean isAll() {
        return kind == Kind.ALL;
    }

    public boolean isCategories() {
        return kind == Kind.CATEGORIES;
    }

    public boolean isUncategorized() {
        return kind == Kind.UNCATEGORIZED;
    }

    /**
     * The category title; null for the special pages.
     */
    public String getName() {
        return name;
    }

    public String getCategoryName() {
        return name;
    }

    public String getId() {
        return name;
    }

    public String getKey() {
        // Special pages store their enum name, e.g. "FAVORITES", so renaming an enum constant
        // would stop keys already saved from parsing.
        return kind == Kind.NAMED ? NAMED_PREFIX + name : kind.name();
    }

    public String toKey() {
        return getKey();
    }

    public String getTitle(Context context) {
        switch (kind) {
            case FAVORITES:
                return context.getString(R.string.favorites);
            case ALL:
                return context.getString(R.string.all);
            case CATEGORIES:
                return context.getString(R.string.categories);
            case UNCATEGORIZED:
                return context.getString(R.string.uncategorized);
            // Named categories show their own title rather than a resource string.
            default:
                return name;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ChannelCategory))
            return false;
        ChannelCategory other = (ChannelCategory) o;
        // Special pages have null names, so kind alone tells them apart.
        return kind == other.kind && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, name);
    }
}
