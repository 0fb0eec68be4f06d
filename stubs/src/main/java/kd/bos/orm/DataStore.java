// Stand-in for the host platform's database: records in memory by entity name and key.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
	private static long lastId = 100000L;

	/** Empties the store and restarts the ids, for a new run. */
	public static void clear() {
		TABLES.clear();
		lastId = 100000L;
	}

	public static long nextId() {
		return ++lastId;
	}

	/** Stores a copy of the record; one without a key gets a new one first. */
	public static void put(DynamicObject record) {
		Object key = record.getPkValue();
		if (key == null || QFilter.same(key, 0L)) {
			key = nextId();
			record.set("id", key);
		}
		TABLES.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
				.put(key instanceof Number ? (Object) ((Number) key).longValue() : key, record.copy());
	}

	public static Collection<DynamicObject> all(String entity) {
		return TABLES.getOrDefault(entity, new LinkedHashMap<>()).values();
	}

	/**
	 * Copies of the records for which all filters hold. When a filter names a field of an entry
	 * collection, each copy keeps only the entry rows for which the filters hold.
	 */
	public static List<DynamicObject> load(String entity, QFilter[] filters) {
		List<DynamicObject> loaded = new ArrayList<>();
		for (DynamicObject record : all(entity)) {
			String entry = entryOf(record, filterPaths(filters));
			if (entry == null) {
				if (QFilter.matchesAll(filters, record)) {
					loaded.add(record.copy());
				}
				continue;
			}
			List<DynamicObject> rows = matchingRows(record, entry, filters);
			if (!rows.isEmpty()) {
				DynamicObject copy = record.copy();
				DynamicObjectCollection kept = copy.getDynamicObjectCollection(entry);
				kept.clear();
				for (DynamicObject view : rows) {
					kept.add(view.getDynamicObjectCollection(entry).get(0).copy());
				}
				loaded.add(copy);
			}
		}
		return loaded;
	}

	/**
	 * One row per record, or per matching entry row when the select list or the filters name an
	 * entry collection; columns are "path", "path alias" or "path as alias".
	 */
	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
		List<String[]> columns = new ArrayList<>();
		List<String> paths = filterPaths(filters);
		for (String column : select.split(",")) {
			String[] words = column.trim().split("\\s+");
			if (!words[0].isEmpty()) {
				columns.add(new String[] { words[0], words[words.length - 1] });
				paths.add(words[0]);
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection(entity);
		for (DynamicObject record : all(entity)) {
			String entry = entryOf(record, paths);
			List<DynamicObject> views = new ArrayList<>();
			if (entry != null) {
				views.addAll(matchingRows(record, entry, filters));
			} else if (QFilter.matchesAll(filters, record)) {
				views.add(record);
			}
			for (DynamicObject view : views) {
				DynamicObject row = result.addNew();
				for (String[] column : columns) {
					List<Object> found = QFilter.values(view, column[0]);
					Object value = found.isEmpty() ? null : found.get(0);
					row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
				}
			}
		}
		return result;
	}

	private static List<String> filterPaths(QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				paths.addAll(filter.getProperties());
			}
		}
		return paths;
	}

	private static String entryOf(DynamicObject record, List<String> paths) {
		for (String path : paths) {
			String head = path.trim().split("\\.")[0];
			if (record.get(head) instanceof DynamicObjectCollection) {
				return head;
			}
		}
		return null;
	}

	/** Views of the record, each holding one entry row, for which all filters hold. */
	private static List<DynamicObject> matchingRows(DynamicObject record, String entry, QFilter[] filters) {
		List<DynamicObject> views = new ArrayList<>();
		for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
			DynamicObject view = new DynamicObject(record.getDataEntityType().getName());
			view.getValues().putAll(record.getValues());
			DynamicObjectCollection single = new DynamicObjectCollection(entry);
			single.add(row);
			view.getValues().put(entry, single);
			if (QFilter.matchesAll(filters, view)) {
				views.add(view);
			}
		}
		return views;
	}
}
