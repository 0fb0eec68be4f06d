// Stand-in for the host platform's query filter: evaluated in memory against stored records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

	public static final String in = "in";

	private final String property;
	private final String cp;
	private final Object value;
	private final QFilter left;
	private final QFilter right;

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, null, null);
	}

	private QFilter(String property, String cp, Object value, QFilter left, QFilter right) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.left = left;
		this.right = right;
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", null);
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, "is null", null);
	}

	public QFilter and(QFilter other) {
		return new QFilter(null, "and", null, this, other);
	}

	public QFilter or(QFilter other) {
		return new QFilter(null, "or", null, this, other);
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The property paths this filter names. */
	public List<String> getProperties() {
		if (property != null) {
			return Collections.singletonList(property);
		}
		List<String> properties = new ArrayList<>(left.getProperties());
		properties.addAll(right.getProperties());
		return properties;
	}

	/** Whether every filter of the array holds for the record; null filters are skipped. */
	public static boolean matchesAll(QFilter[] filters, DynamicObject record) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.matches(record)) {
				return false;
			}
		}
		return true;
	}

	public boolean matches(DynamicObject record) {
		if ("and".equals(cp)) {
			return left.matches(record) && right.matches(record);
		}
		if ("or".equals(cp)) {
			return left.matches(record) || right.matches(record);
		}
		List<Object> found = values(record, property);
		if ("is null".equals(cp)) {
			return found.isEmpty() || found.contains(null);
		}
		for (Object item : found) {
			if (item != null && holds(item)) {
				return true;
			}
		}
		return false;
	}

	private boolean holds(Object item) {
		switch (cp) {
		case "=":
			return same(item, value);
		case "in":
			Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			for (Object option : options) {
				if (same(item, option)) {
					return true;
				}
			}
			return false;
		case ">=":
		case "<=":
			Integer order = compare(item, value);
			return order != null && (">=".equals(cp) ? order >= 0 : order <= 0);
		case "is not null":
			return true;
		default:
			// Only =, in, >=, <=, is null and is not null are evaluated here; the platform's
			// filter also accepts other operators, such as > and <, which this throws on.
			throw new IllegalArgumentException("operator not supported: " + cp);
		}
	}

	/**
	 * The values a path reaches in a record: it walks references and entry collections (every row
	 * of a collection); a reference or a plain key answers "id" with its key.
	 */
	public static List<Object> values(Object from, String path) {
		List<Object> found = new ArrayList<>();
		collect(from, path.trim().split("\\."), 0, found);
		return found;
	}

	private static void collect(Object from, String[] path, int index, List<Object> found) {
		if (from instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) from) {
				collect(row, path, index, found);
			}
		} else if (index == path.length) {
			found.add(from);
		} else if (from instanceof DynamicObject) {
			collect(((DynamicObject) from).get(path[index]), path, index + 1, found);
		} else if (from != null && "id".equals(path[index])) {
			collect(from, path, index + 1, found);
		}
	}

	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		return value instanceof String ? ((String) value).trim() : value;
	}

	/** Numbers compare by value, text without surrounding blanks, a reference by its key. */
	public static boolean same(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return isTrue(a) == isTrue(b);
		}
		return a.toString().equals(b.toString());
	}

	private static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Integer compare(Object a, Object b) {
		a = normalize(a);
		b = normalize(b);
		if (a == null || b == null || a.getClass() != b.getClass()) {
			return null;
		}
		return ((Comparable) a).compareTo(b);
	}
}
