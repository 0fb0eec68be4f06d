// Stand-in for the host platform's queries: rows of named columns over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
		return DataStore.query(entity, select, filters);
	}

	/**
	 * algoKey and orderBy are ignored, so rows keep stored order instead of being sorted.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
		List<Row> rows = new ArrayList<>();
		for (DynamicObject row : query(entity, select, filters)) {
			rows.add(new Row(row));
		}
		return new DataSet(rows);
	}
}
