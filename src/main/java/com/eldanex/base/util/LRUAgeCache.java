/*
 * Holds key/value pairs that expire once they have not been put or read for longer than a given
 * age, and can tell a callback about each removal. A LinkedHashMap in access order keeps the
 * values, so its first entry is the least recently used, while a second map stamps each key with
 * its last put or read time. Expired entries are dropped when a new key is added, when an existing
 * key is put again, in getAll, and by a scheduled task.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.SchedulerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Internal LRU cache implementation with age
 * 
 *
 */
public class LRUAgeCache<K,V> {

    public interface ILRUAgeCacheCallback<K> {

        /**
         * Key removed by LRU or Aging
         * @param key
         */
        void keyRemoved(K key);
    }
    private static final float hashTableLoadFactor = 0.75f;
    private LinkedHashMap<K,V> map;
    private Map<K, Long> ageMap = new HashMap<K, Long>();
    long _ageMillis;
    private ILRUAgeCacheCallback callback;

    public LRUAgeCache(int cacheSize, long ageMillis, ILRUAgeCacheCallback<K> callback) {
        this(cacheSize, ageMillis);
        this.callback = callback;
    }

    public LRUAgeCache(int cacheSize, final long ageMillis) {
        _ageMillis = ageMillis;
        map = new LinkedHashMap<K,V>(cacheSize, hashTableLoadFactor, true) {
            // This method is called just after a new entry has been added

            @Override
            protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                boolean checkEldest;
                // Eviction here depends only on age, never on size: cacheSize sets only the
                // initial capacity, so the map can grow past it while its eldest entry is still
                // fresh.
                if ((checkEldest = ageMap.containsKey(eldest.getKey()))) {
                    // Check age also
                    checkEldest = (System.currentTimeMillis() - ageMap.get(eldest.getKey()) > _ageMillis);
                }
                if (checkEldest) {
                    // Going through the outer remove also drops the age stamp and fires the
                    // callback.
                    LRUAgeCache.this.remove(eldest.getKey());
                }
                return checkEldest;
            }
        };
        // Schedule removal of cache elements
        SchedulerService.getInstance().scheduleWork("AutoClearLRUCache", autoclearcachework, Calendar.getInstance(), ageMillis, TimeUnit.MILLISECONDS);
    }
    
    Runnable autoclearcachework = new Runnable() {

        public void run() {
            checkAge();
        }
    };

    public void close() {
        clear();
        SchedulerService.getInstance().cancelWork("AutoClearLRUCache");
    }

    public void setCallback(ILRUAgeCacheCallback<K> callback) {
        this.callback = callback;
    }
    
    public synchronized V get(K key) {
        if (map.containsKey(key)) {
            // Only existing keys get a fresh stamp, so a miss adds no age entry; the map.get below
            // also moves the key to the end of the access order.
            ageMap.put(key, System.currentTimeMillis());
        }
        return map.get(key);
    }

    public synchronized void put(K key, V value) {        
        boolean existed=false;
        if (map.containsKey(key)) {
            existed = true;
        }
        ageMap.put(key, System.currentTimeMillis());
        map.put(key, value);
        // Only the head entry is checked: with _ageMillis 1000, A put at 0 and B at 500, putting B
        // again at 1200 moves B to the end and removes A, aged 1200.
        if (existed) {
            checkAged();
        }
    }

    public synchronized V remove(K key) {     
        ageMap.remove(key);
        V result = map.remove(key);
        // Fires even when the key was absent and nothing was removed.
        if (callback!=null) {
            callback.keyRemoved(key);
        }
        return result;
    }

    /**
     * Not synchronized, and it changes neither the access order nor the age stamp.
     */
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    private void checkAged() {
        if (map.isEmpty())
            return;
        Map.Entry<K,V> entry = map.entrySet().iterator().next();
        boolean checkEldest = false;
        if (ageMap.containsKey(entry.getKey())) {
            long age = System.currentTimeMillis() - ageMap.get(entry.getKey());
            checkEldest = (age > _ageMillis);
        }
        if (checkEldest) {
            remove(entry.getKey());
        }
    }
    
    public synchronized void checkAge() {
        checkAll();
    }

    private void checkAll() {
        if (map.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<K,V>> it = map.entrySet().iterator();
        Set<Map.Entry<K,V>> agedItems = new HashSet<Map.Entry<K,V>>();
        while(it.hasNext()) {
            Map.Entry<K,V> entry = it.next();
            boolean checkEldest = false;
            // Entries with no age stamp never expire in this scan.
            if (ageMap.containsKey(entry.getKey())) {
                checkEldest = (System.currentTimeMillis() - ageMap.get(entry.getKey()) > _ageMillis);
            }
            if (checkEldest) {
                // Collected first, removed after the iteration
                agedItems.add(entry);
            }
        }
        // Removing inside the loop would change the map under its live iterator and throw
        // ConcurrentModificationException.
        for (Map.Entry<K, V> entry : agedItems) {
            remove(entry.getKey());
        }
    }

    public synchronized void clear() {
        ageMap.clear();
        map.clear();
    }

    public synchronized Collection<Map.Entry<K,V>> getAll() {
        // Aged entries are purged before the copy; getAllKeys does no such purge.
        checkAll();
        return new ArrayList<Map.Entry<K,V>>(map.entrySet());
    }

    public synchronized Collection<K> getAllKeys() {
        Set<K> result = new HashSet<K>();
        result.addAll(map.keySet());
        return result;
    }
}
