// Stand-in of the optional value type: some value or none.
package com.atlassian.fugue;

import java.util.NoSuchElementException;

/**
 * Two some(x) calls give unequal options here, since no equals is defined, unlike Fugue, which
 * compares the held values.
 */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("Option.some needs a value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }

    public T getOrNull() {
        return value;
    }

    public Option<T> orElse(Option<T> other) {
        return isDefined() ? this : other;
    }
}
