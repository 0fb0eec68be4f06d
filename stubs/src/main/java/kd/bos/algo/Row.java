// Stand-in for the host platform's data set row: named column values.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

	private final DynamicObject values;

	public Row(DynamicObject values) {
		this.values = values;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Long getLong(String name) {
		return values.getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		return values.getBigDecimal(name);
	}
}
