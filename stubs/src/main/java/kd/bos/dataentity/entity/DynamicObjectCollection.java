// Stand-in for the host platform's entry collection: a list of rows that can add a new row.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final String rowType;

	public DynamicObjectCollection(String rowType) {
		this.rowType = rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}
}
