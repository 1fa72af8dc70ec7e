// Stand-in for protobuf-lite's SmallSortedMap as FieldSet types its field map (shaded into app.proto).
package app.proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class FieldMap extends LinkedHashMap<Object, Object> {
    private boolean immutable;

    // the stand-in keeps every entry in its "array" part: nothing overflows
    Map.Entry<Object, Object> getArrayEntryAt(int index) {
        return new ArrayList<>(entrySet()).get(index);
    }

    Iterable getOverflowEntries() {
        return Collections.emptyList();
    }

    void makeImmutable() {
        immutable = true;
    }

    @Override
    public Object put(Object key, Object value) {
        if (immutable) {
            throw new UnsupportedOperationException();
        }
        return super.put(key, value);
    }
}
