// Stand-in for the host platform's selected list rows: a JSON array of {"entryPrimaryKeyValue": key}.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRowCollection.Row> {

	private static final long serialVersionUID = 1L;

	public Object[] getEntryPrimaryKeyValues() {
		Object[] keys = new Object[size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = get(i).entryPrimaryKeyValue;
		}
		return keys;
	}

	/** One selected row. */
	public static class Row {
		Long entryPrimaryKeyValue;
	}
}
