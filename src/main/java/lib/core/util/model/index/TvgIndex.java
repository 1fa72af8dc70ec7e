package lib.core.util.model.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The tvg ids and channel names of a playlist. The guide importer keeps only the XMLTV channels
 * it matches: by id, or by one of their display names.
 */
public class TvgIndex {

    public static final int DEFAULT_CAPACITY = 256;

    private final Set<String> ids;
    private final Set<String> names;

    private TvgIndex(Set<String> ids, Set<String> names) {
        this.ids = ids;
        this.names = names;
    }

    /**
     * Ids and names are compared without case and with runs of white space made one space, so
     * "BBC  One" in the playlist matches "bbc one" in the guide. Null stays null.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String result = value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return result.isEmpty() ? null : result;
    }

    public boolean matches(String id, Collection<String> displayNames) {
        if (ids.contains(normalize(id))) {
            return true;
        }
        for (String name : displayNames) {
            if (names.contains(normalize(name))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final Set<String> ids = new HashSet<>(DEFAULT_CAPACITY);
        private final Set<String> names = new HashSet<>(DEFAULT_CAPACITY);

        public Builder() {
        }

        public Builder addId(String id) {
            add(ids, id);
            return this;
        }

        public Builder addName(String name) {
            add(names, name);
            return this;
        }

        private static void add(Set<String> set, String value) {
            String key = normalize(value);
            if (key != null) {
                set.add(key);
            }
        }

        public TvgIndex build() {
            return new TvgIndex(ids, names);
        }
    }
}
