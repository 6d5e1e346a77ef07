/*
 * Presents a lazy mapped view of another Iterable: each next pulls one base item and passes it
 * through the transformer, with nothing cached, so every new iteration calls the transformer again
 * for each item.
 */
package com.velnotix.systems.utils;

import java.util.Iterator;

public class TransformIterable<T, U> implements Iterable<U> {
    private final Iterable<T> baseIterable;
    private final Transformer<T, U> transformer;

    public TransformIterable(final Iterable<T> baseIterable, final Transformer<T, U> transformer) {
        this.baseIterable = baseIterable;
        this.transformer = transformer;
    }

    @Override
    public Iterator<U> iterator() {
        return new TransformIterator(baseIterable.iterator());
    }

    private class TransformIterator implements Iterator<U> {
        private final Iterator<T> baseIterator;

        public TransformIterator(final Iterator<T> baseIterator) {
            this.baseIterator = baseIterator;
        }

        @Override
        public boolean hasNext() {
            return baseIterator.hasNext();
        }

        @Override
        public U next() {
            // Exceptions from the base iterator or the transformer pass straight through to the
            // caller.
            return transformer.transform(baseIterator.next());
        }
    }

    public interface Transformer<T, U> {
        U transform(T item);
    }
}
