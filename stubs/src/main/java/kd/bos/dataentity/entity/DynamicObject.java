// Stand-in for the host platform's data record: a typed map of named properties, key in "id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(String entityName) {
		this.type = new DynamicObjectType(entityName);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		if ("id".equals(name) && value instanceof String && ((String) value).matches("-?\\d+")) {
			value = Long.valueOf((String) value);
		}
		values.put(name, value);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = getString(name);
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = getString(name).trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	public Long getLong(String name) {
		Object value = get(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = getString(name);
		return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value == null) {
			value = new DynamicObjectCollection(name);
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	/** A deep copy: rows, references and nested collections are copied too. */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type.getName());
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			copy.values.put(entry.getKey(), copyValue(entry.getKey(), entry.getValue()));
		}
		return copy;
	}

	private static Object copyValue(String name, Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).copy();
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = new DynamicObjectCollection(name);
			for (DynamicObject row : (DynamicObjectCollection) value) {
				rows.add(row.copy());
			}
			return rows;
		}
		return value;
	}
}
