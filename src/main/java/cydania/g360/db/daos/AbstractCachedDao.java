package cydania.g360.db.daos;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.EntityHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DAO that keeps all rows of its table in a map keyed by id. The map lives in a DaoCache under a
 * key derived from the subclass name.
 */
public abstract class AbstractCachedDao<T extends AbstractMomentEntity, TId extends Serializable>
		extends AbstractDao<T, TId> {


	private final DaoCache cache = new DaoCache();
	/**
	 * The key is per subclass, so each cached DAO has its own map.
	 */
	private String getCacheKey() {
		return "cache_" + getClass().getSimpleName();
	}

	/**
	 * Only found entities are cached. An id with no row reaches the database on every call.
	 */
	@Override
	public T getById(TId id) {

		Map<TId, T> cache = getCacheContent(null);

		//try to get object from cache
		T out = cache.get(id);
		if (out == null) {
			//if object is not in cache, read it from db
			out = super.getById(id);
			//add object to cache
			if (out != null) {
				addToCache(out, cache);
			}
		}
		return out;
	}

	/**
	 * Returns the entities for the given ids, taken from the cache where available.
	 */
	public List<T> getByGuids(List<UUID> guids) {
		if (EntityHelper.listIsNullOrEmpty(guids)) {
			return new ArrayList<>();
		}
		List<T> result = new ArrayList<>();
		Map<TId, T> cache = getCacheContent(null);
		for (UUID guid : guids) {
			if (cache.containsKey(guid)) {
				result.add(cache.get(guid));
				continue;
			}
			T entity = getById((TId) guid);
			if (entity != null) {
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * Returns the cached entities, loading all of them on first access
	 * and reloading the ones marked as dirty afterwards.
	 *
	 * @param orderBy
	 * @return
	 */
	private Map<TId, T> getCacheContent(String orderBy){
		// The first call loads the whole table, and orderBy only applies to that load. Later calls
		// re-read the entries marked dirty.
		Map<TId, T> cacheContent = cache.get(getCacheKey(), Map.class);

		if (cacheContent == null) {
			//fill cache initially with all objects
			List<T> objects = super.getAll(orderBy);
			cacheContent = new LinkedHashMap<>();
			for (T obj : objects) {
				cacheContent.put((TId) obj.getId(), obj);
			}
			cache.put(getCacheKey(), cacheContent);
		}else{
			// put dirty entities into the cache
			cacheContent = addToCache(super.getByIds(EntityHelper.getCacheDirtyOids(cacheContent)), cacheContent);
		}
		return cacheContent;
	}


	/**
	 * Each call can hit the database, either for the full load or for dirty entries.
	 */
	@Override
	public List<T> getAll(String orderBy) {
		Map<TId, T> cache = getCacheContent(orderBy);
		if (cache != null) {
			Collection<T> collection = cache.values();
			return EntityHelper.collectionToList(collection);
		}
		return new ArrayList<>();
	}

	@Override
	public List<T> getAll() {

		return getAll(null);
	}

	/**
	 * removes all cached entities of this dao
	 */
	public void clearCache() {
		cache.remove(getCacheKey());
	}

	/**
	 * Only a save that returns a positive result touches the cache. The saved object is marked
	 * dirty so the next read refreshes it from the database.
	 */
	@Override
	public int save(T entity, boolean triggerCommit, boolean updateSync) {
		int result = super.save(entity, triggerCommit, updateSync);
		//on success of update or creation of entity, add entity to cache
		// or update it if already available
		if (result > 0) {
			//get content from cache
			Map<TId, T> out = getCacheContent(null);
			if(out != null){
				entity.setCacheDirty(true);
				addToCache(entity, out);
			}
		}
		return result;
	}

	/**
	 * Null or empty input leaves the map untouched. Otherwise the map is written back to the
	 * DaoCache under this DAO's key.
	 */
	private Map<TId, T> addToCache(List<T> entities, Map<TId, T> cache){
		if (entities == null || entities.size() == 0) {
			return  cache;
		}
		for (T entity : entities) {
			cache.put((TId) entity.getId(), entity);
		}
		//update cache
		this.cache.put(getCacheKey(), cache);
		return cache;
	}

	private Map<TId, T> addToCache(T entity, Map<TId, T> cache) {
		//add object which has been saved, to cache
		return addToCache(EntityHelper.entityToList(entity), cache);
	}
}
