package ru.bellevio.android.iptv.common.util;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets an activity or fragment offer an implementation of an interface to the fragments below it.
 * A fragment asks for a type and gets what the nearest ancestor registered, or the nearest
 * ancestor (fragment, then activity) that implements the type itself.
 */
public final class FragmentBus {

    // A LifecycleOwner's entries go at its ON_DESTROY; the weak keys cover other owners.
    private static final Map<Object, Map<Class<?>, Object>> registry = new WeakHashMap<>();

    private FragmentBus() {
    }

    public static <T> void register(Object owner, Class<T> type, T impl) {
        Map<Class<?>, Object> entries = registry.get(owner);
        if (entries == null) {
            entries = new HashMap<>();
            registry.put(owner, entries);
            if (owner instanceof LifecycleOwner) {
                ((LifecycleOwner) owner).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY)
                        registry.remove(source);
                });
            }
        }
        entries.put(type, impl);
    }

    public static void unregister(Object owner, Object impl) {
        Map<Class<?>, Object> entries = registry.get(owner);
        if (entries == null)
            return;
        for (Iterator<Object> it = entries.values().iterator(); it.hasNext(); ) {
            if (it.next() == impl)
                it.remove();
        }
        if (entries.isEmpty())
            registry.remove(owner);
    }

    /**
     * Null when no ancestor offers the type.
     */
    public static <T> T get(Fragment requester, Class<T> type) {
        for (Fragment parent = requester.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            T found = find(parent, type);
            if (found != null)
                return found;
        }
        return find(requester.getActivity(), type);
    }

    private static <T> T find(Object owner, Class<T> type) {
        if (owner == null)
            return null;
        Map<Class<?>, Object> entries = registry.get(owner);
        Object impl = entries != null ? entries.get(type) : null;
        if (impl == null && type.isInstance(owner))
            impl = owner;
        return type.cast(impl);
    }
}
