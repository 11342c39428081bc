/*
 * Counts how often each key is recorded, from any number of threads, and can list the counts from
 * lowest to highest.
 */
package com.ai.ipu.bulbasaur.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Statistics<K> {

	private final Map<K, Integer> counts = new ConcurrentHashMap<>();

	public void statistics(K key) {
		// merge on a ConcurrentHashMap is atomic, so two threads counting the same key both add
		// one: the first call stores 1, later ones add 1 to it.
		counts.merge(key, 1, Integer::sum);
	}

	public Map<K, Integer> getAllKeysStatistics() {
		// The live map, not a copy: later counts show through it, and changes made through it
		// alter the counts.
		return counts;
	}

	public int getKeyStatistics(K key) {
		return counts.getOrDefault(key, 0);
	}

	// least used first
	public Map<K, Integer> sortMapByValue() {
		Map<K, Integer> sorted = new LinkedHashMap<>();
		// Sorted ascending into a LinkedHashMap that keeps that order: counts a=2, b=1 give b=1,
		// a=2.
		counts.entrySet().stream().sorted(Map.Entry.comparingByValue())
				.forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}
}
