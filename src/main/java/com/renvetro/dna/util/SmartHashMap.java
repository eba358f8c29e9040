/*
 * Keeps insertion order like LinkedHashMap but stores array keys wrapped in SmartArray, so get
 * finds an entry through a different array with equal contents. put wraps array keys in a new
 * SmartArray, get probes with a reused per-thread wrapper, and other keys pass through unchanged.
 */
package com.renvetro.dna.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SmartHashMap<K,V> extends LinkedHashMap<Object, V> {
      
      public SmartHashMap() {
            super();
      }
      
      public SmartHashMap(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
      }
      
      public SmartHashMap(int initialCapacity) {
            super(initialCapacity);
      }
      
      public SmartHashMap(Map<K, V> m) {
            // Each entry goes through put, so array keys are wrapped as put wraps them.
            super();
            for (Map.Entry<K, V> e : m.entrySet()) {
                  put(e.getKey(), e.getValue());
            }
      }

      private static ThreadLocal<SmartArray> keyHolder = new ThreadLocal<SmartArray>() {
            @Override
            protected SmartArray initialValue() {
                  return new SmartArray(null);
            }
      };

      /**
       * The per-thread wrapper is only compared during the lookup and never stored, so reusing it
       * avoids an allocation per get.
       */
      @Override
      public V get(Object key) {
            if (key.getClass().isArray()) {
                  return super.get(keyHolder.get().setArray(key));                        
            }
            return super.get(key);
      }
      
      @Override
      public V put(Object key, V value) {
            // A fresh wrapper is stored because the per-thread one is reset by the next get; it
            // keeps the caller's array, which must not change while it serves as a key.
            if (key.getClass().isArray()) {
                  return super.put(new SmartArray(key), value);                        
            }
            return super.put(key, value);
      }
}
