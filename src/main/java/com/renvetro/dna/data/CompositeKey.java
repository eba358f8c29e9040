/*
 * Bundles several values into one key whose equality and hash come from a SmartArray over those
 * values. setKey replaces nulls with Utils.NULL_KEY and wraps nested arrays in SmartArray before
 * storing them, and the hash is computed lazily and cached until the next setKey.
 * getThreadLocalKey gives each thread one reusable instance, which later setKey calls overwrite.
 */
package com.renvetro.dna.data;

import com.renvetro.dna.util.SmartArray;
import com.renvetro.dna.util.Utils;

import java.util.Arrays;

public class CompositeKey {

    private int hashcode = -1;
    protected SmartArray keys = new SmartArray(new Object[0]);
    /**
     * Each thread gets its own instance on its first get() call.
     */
    private static ThreadLocal<CompositeKey> keyHolder = new ThreadLocal<CompositeKey>() {
        @Override
        protected synchronized CompositeKey initialValue() {
            return new CompositeKey();
        }
    };

    public CompositeKey() {
    }

    public CompositeKey(Object... keys) {
        setKey(keys);
    }

    public static final CompositeKey getThreadLocalKey() {
        return keyHolder.get();
    }

    public final CompositeKey setKey(Object... keys) {
        hashcode = -1;
        for (int i=0; i < keys.length; i++) {
            // Works in place on the caller's array: setKey("a", null, new int[]{1}) leaves it
            // holding "a", NULL_KEY and a SmartArray, so nulls and array contents take part in
            // equality.
            keys[i] = keys[i] == null ? Utils.NULL_KEY : keys[i].getClass().isArray() ? new SmartArray(keys[i]) : keys[i];
        }
        this.keys.setArray(keys);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        CompositeKey other = (CompositeKey)obj;
        return this.keys.equals(other.keys);
    }

    @Override
    public int hashCode() {
        // -1 marks a hash that has not been computed yet, so a real hash of -1 is recomputed on
        // each call.
        if (this.hashcode == -1) {
            this.hashcode = keys.hashCode();
        }
        return this.hashcode;
    }

    @Override
    public String toString() {
        return "<" + Arrays.toString(((Object[]) this.keys.getArray())) + ">";
    }
}
