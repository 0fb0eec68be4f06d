// Stand-in for the host platform's data loading: copies of records of the in-memory store (select lists are ignored).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * Records come back in full, so fields outside the select list are still filled.
	 */
	public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
		return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
	}

	/**
	 * orderBy is ignored, so records come back in the order they were stored rather than sorted as
	 * the platform does.
	 */
	public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
		return load(entity, select, filters);
	}

	public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
		List<DynamicObject> loaded = DataStore.load(entity, filters);
		return loaded.isEmpty() ? null : loaded.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
		return loadSingleFromCache(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
		return loadSingle(entity, select, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
		for (DynamicObject record : DataStore.load(entity, filters)) {
			byKey.put(record.getPkValue(), record);
		}
		return byKey;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
		return loadFromCache(entity, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
		return loadFromCache(entity, filters);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}
}
