/*
 * Wraps any Iterable so it can be filtered, mapped and copied, with each filter or transform call
 * returning a new wrapper around the previous one. Nothing is read from the base until iteration,
 * when FilterIterator yields only the items its filter accepts; chained filters nest, so an item
 * must pass all of them.
 */
package com.velnotix.systems.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IterableUtils<T> implements Iterable<T> {
    /**
     * Rejects everything if used directly, yet filter() treats this exact instance like null and
     * returns the unfiltered iterable.
     */
    private static final Filter<Object> FILTER_ALL = new Filter<Object>() {
        @Override
        public boolean filter(final Object item) {
            return false;
        }
    };
    private final Iterable<T> baseIterable;
    private final Filter<T> filter;

    public IterableUtils(final Iterable<T> baseIterable) {
        this(baseIterable, null);
    }

    public IterableUtils(final Iterable<T> baseIterable, final Filter<T> filter) {
        this.baseIterable = baseIterable;
        this.filter = filter;

    }

    @Override
    public Iterator<T> iterator() {
        return filter == null ? baseIterable.iterator() : new FilterIterator(baseIterable.iterator());
    }

    public IterableUtils<T> filter(final Filter<T> filter) {
        // The check is by identity, so only the shared FILTER_ALL instance is skipped, while a
        // separate filter that rejects everything is applied normally.
        return (filter == (Filter) filterAll()) || (filter == null) ? this : new IterableUtils<>(this, filter);
    }

    public <U> IterableUtils<U> transform(final TransformIterable.Transformer<T, U> transformer) {
        return new IterableUtils<>(new TransformIterable<>(this, transformer));
    }

    public static <T> Filter<T> filterAll() {
        return (Filter<T>) FILTER_ALL;
    }

    public List<T> addTo(final List<T> to) {
        for (final T item : this) {
            to.add(item);
        }
        return to;
    }

    public Collection<T> addTo(final Collection<T> to) {
        for (final T item : this) {
            to.add(item);
        }
        return to;
    }

    public List<T> toList() {
        return addTo(new ArrayList<T>());
    }

    public interface Filter<T> {
        boolean filter(T item);
    }

    public class FilterIterator implements Iterator<T> {
        private Iterator<T> baseIterator;

        private boolean validNextValue;
        private T nextValue;

        public FilterIterator(final Iterator<T> baseIterator) {
            this.baseIterator = baseIterator;
        }

        public FilterIterator(final Iterable<T> iterable) {
            this.baseIterator = iterable.iterator();
        }

        @Override
        public boolean hasNext() {
            // Pulls base items until one is accepted and caches it; a repeated call finds
            // validNextValue set and pulls nothing. For [1,2,3] with an even-number filter, the
            // first call reads 1 and 2 and returns true.
            filterNext();

            return validNextValue;
        }

        @Override
        public T next() {
            // Only a value cached by hasNext is returned, so next without a preceding hasNext
            // throws even when items remain.
            if (validNextValue) {
                validNextValue = false;
                return nextValue;
            } else {
                throw new NoSuchElementException();
            }
        }

        private void filterNext() {
            while ((!validNextValue) && (baseIterator.hasNext())) {
                nextValue = baseIterator.next();
                if (filter.filter(nextValue)) {
                    validNextValue = true;
                }
            }
        }
    }
}
