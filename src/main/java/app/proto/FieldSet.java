/*
 * Holds field values keyed by FieldDescriptorLite in a FieldMap, checking each value's Java type
 * before storing it. setField validates a single value, or copies a repeated list and validates
 * every element. clone rebuilds a mutable copy through setField from both the array and overflow
 * entries, and makeImmutable freezes the map and its message values once. The shared
 * DEFAULT_INSTANCE is built already frozen with a zero-size map; equality and hashing delegate to
 * the map.
 */
package app.proto;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FieldSet {
    public static final int UNSET_TAG;
    private static final FieldSet DEFAULT_INSTANCE;
    private boolean hasLazyFields;
    private boolean isImmutable;
    final FieldMap fields;

    private FieldSet() {
        // Mutable sets get a SmallSortedMap sized 16; clone reads both its array entries and its
        // overflow entries.
        this.fields = new SmallSortedMap(16);
    }

    private FieldSet(boolean immutable) {
        // Only the static block calls this, giving the shared empty default a zero-size map that
        // is frozen at once.
        this.fields = new SmallSortedMap(0);
        makeImmutable();
        makeImmutable();
    }

    static {
        UNSET_TAG = 0;
        DEFAULT_INSTANCE = new FieldSet(true);
    }

    /**
     * Throws IllegalArgumentException naming the field number, the field's Java type and the
     * value's class whenever the value does not fit that type.
     */
    private static final void checkFieldValueType(FieldDescriptorLite fieldDescriptorLite, Object value) {
        boolean matches;
        FieldType liteType = fieldDescriptorLite.getLiteType();
        Charset charset = Internal.UTF_8;
        // Calling getClass throws NullPointerException for a null value before any type check
        // runs.
        value.getClass();
        FieldType doubleType = FieldType.DOUBLE;
        JavaType intType = JavaType.INT;
        // Ordinals 0 to 5 accept exactly one boxed or String type; 6 also accepts byte arrays
        // besides ByteString, 7 an Integer or EnumLite, 8 any MessageLite, and any other ordinal
        // fails.
        switch (liteType.getJavaType().ordinal()) {
            case 0:
                matches = value instanceof Integer;
                break;
            case 1:
                matches = value instanceof Long;
                break;
            case 2:
                matches = value instanceof Float;
                break;
            case 3:
                matches = value instanceof Double;
                break;
            case 4:
                matches = value instanceof Boolean;
                break;
            case 5:
                matches = value instanceof String;
                break;
            case 6:
                if ((value instanceof ByteString) || (value instanceof byte[])) {
                    return;
                }
                throw new IllegalArgumentException(String.format("Wrong object type used with protocol message reflection.\nField number: %d, field java type: %s, value type: %s\n", new Object[]{Integer.valueOf(fieldDescriptorLite.getNumber()), fieldDescriptorLite.getLiteType().getJavaType(), value.getClass().getName()}));
            case 7:
                if ((value instanceof Integer) || (value instanceof EnumLite)) {
                    return;
                }
                throw new IllegalArgumentException(String.format("Wrong object type used with protocol message reflection.\nField number: %d, field java type: %s, value type: %s\n", new Object[]{Integer.valueOf(fieldDescriptorLite.getNumber()), fieldDescriptorLite.getLiteType().getJavaType(), value.getClass().getName()}));
            case 8:
                if (value instanceof MessageLite) {
                    return;
                }
                throw new IllegalArgumentException(String.format("Wrong object type used with protocol message reflection.\nField number: %d, field java type: %s, value type: %s\n", new Object[]{Integer.valueOf(fieldDescriptorLite.getNumber()), fieldDescriptorLite.getLiteType().getJavaType(), value.getClass().getName()}));
            default:
                matches = false;
                break;
        }
        if (!matches) {
            throw new IllegalArgumentException(String.format("Wrong object type used with protocol message reflection.\nField number: %d, field java type: %s, value type: %s\n", new Object[]{Integer.valueOf(fieldDescriptorLite.getNumber()), fieldDescriptorLite.getLiteType().getJavaType(), value.getClass().getName()}));
        }
    }

    public final void makeImmutable() {
        // The flag turns repeat calls into no-ops.
        if (!this.isImmutable) {
            for (int i = 0; i < this.fields.size(); i++) {
                Map.Entry arrayEntryAt = this.fields.getArrayEntryAt(i);
                // Message values are marked immutable before the map itself is frozen.
                if (arrayEntryAt.getValue() instanceof GeneratedMessageLite) {
                    ((GeneratedMessageLite) arrayEntryAt.getValue()).markImmutable();
                }
            }
            this.fields.makeImmutable();
            this.isImmutable = true;
        }
    }

    public final void setField(FieldDescriptorLite fieldDescriptorLite, Object obj) {
        if (fieldDescriptorLite.isRepeated()) {
            // A repeated field must get a List; copying it into a new ArrayList keeps later
            // changes to the caller's list out of this set. Each element is checked, so an int
            // field given [1, "a"] fails on the second element.
            if (obj instanceof List) {
                ArrayList arrayList = new ArrayList();
                arrayList.addAll((List) obj);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    checkFieldValueType(fieldDescriptorLite, arrayList.get(i));
                }
                obj = arrayList;
            } else {
                throw new IllegalArgumentException("Wrong object type used with protocol message reflection.");
            }
        } else {
            checkFieldValueType(fieldDescriptorLite, obj);
        }
        this.fields.put(fieldDescriptorLite, obj);
    }

    @Override
    public final Object clone() {
        // The public constructor makes the copy mutable even when this set is frozen, and setField
        // copies repeated lists again.
        FieldSet fieldSet = new FieldSet();
        for (int i = 0; i < this.fields.size(); i++) {
            Map.Entry arrayEntryAt = this.fields.getArrayEntryAt(i);
            fieldSet.setField((FieldDescriptorLite) arrayEntryAt.getKey(), arrayEntryAt.getValue());
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) this.fields.getOverflowEntries()) {
            fieldSet.setField((FieldDescriptorLite) entry.getKey(), entry.getValue());
        }
        // setField never sets hasLazyFields, so it is carried over by hand.
        fieldSet.hasLazyFields = this.hasLazyFields;
        return fieldSet;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldSet)) {
            return false;
        }
        // Only the maps are compared; the frozen flag and hasLazyFields play no part.
        return this.fields.equals(((FieldSet) obj).fields);
    }

    @Override
    public final int hashCode() {
        // Hashes the map, so sets equal under equals hash alike.
        return this.fields.hashCode();
    }
}
