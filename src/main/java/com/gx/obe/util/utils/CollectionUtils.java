/*
 * Static helpers for collections, with Filter as the selection callback: empty checks, in-place
 * filtering, counting and keyed maps. Each method that takes a collection treats null as having no
 * elements.
 */
package com.gx.obe.util.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * 集合工具
 */
public class CollectionUtils {

	/** 集合为 null 或没有元素 */
	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** 集合不为 null 且有元素 */
	public static boolean isNotNull(Collection<?> collection) {
		return !isNull(collection);
	}

	/** 在集合中只留下 filter 选中的元素（直接修改该集合） */
	public static <T> void filter(Collection<T> collection, Filter<? super T> filter) {
		if (collection != null) {
			// removeIf changes the caller's collection, and an unmodifiable one throws
			// UnsupportedOperationException.
			collection.removeIf(t -> !filter.select(t));
		}
	}

	/** 集合中 filter 选中的元素个数 */
	public static <T> int getCount(Collection<T> collection, Filter<? super T> filter) {
		int count = 0;
		if (collection != null) {
			for (T t : collection) {
				// Example: with elements 1, 2, 3 and a filter selecting even numbers, the count is
				// 1.
				if (filter.select(t)) {
					count++;
				}
			}
		}
		return count;
	}

	/** 以 keyGetter 取得的值为键、元素为值的 HashMap（键相同时后面的元素覆盖前面的） */
	public static <K, V> Map<K, V> toHashMap(Collection<V> collection, Function<? super V, K> keyGetter) {
		Map<K, V> map = new HashMap<K, V>();
		if (collection != null) {
			for (V v : collection) {
				// HashMap accepts a null key, so all elements whose key is null collapse into one
				// entry.
				map.put(keyGetter.apply(v), v);
			}
		}
		return map;
	}

	/** 元素的筛选条件 */
	public interface Filter<T> {
		/** 留下该元素时返回 true */
		boolean select(T t);
	}
}
