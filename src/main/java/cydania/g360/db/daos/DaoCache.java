/*
 * Key-to-object cache backed by one static map, so all instances share the same entries. get
 * returns null for an absent key and casts a present value to the requested class.
 */
package cydania.g360.db.daos;

import java.util.HashMap;
import java.util.Map;

public class DaoCache {
	private static Map<String, Object> cache = new HashMap<>();

	public <T> T get(String key, Class<T> classOfT)
	{
		if(!cache.containsKey(key))
			return null;

		return classOfT.cast(cache.get(key));
	}

	public <T> void put(String key, T value)
	{
		cache.put(key, value);
	}

	public void remove(String key)
	{
		if(cache.containsKey(key))
			cache.remove(key);
	}
}
