/*
 * Holds one value and pushes each change to registered lifecycle Observers; once any value has
 * been set, a newly added observer receives the current value at once.
 */
package ru.bellevio.android.iptv.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableValue {
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private Object value;
    /**
     * Set by the first setValue call, even with null, so replay can tell a null value from a value
     * never set.
     */
    private boolean hasValue;

    @Nullable
    public Object getValue() {
        return value;
    }

    public void addObserver(@NonNull Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
            if (hasValue) {
                observer.onChanged(value);
            }
        }
    }

    public void removeObserver(@NonNull Observer observer) {
        observers.remove(observer);
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
        this.hasValue = true;

        // Iterates a copy, so observers may add or remove observers while being notified.
        for (Observer observer: new ArrayList<>(observers)) {
            observer.onChanged(this.value);
        }
    }

}
