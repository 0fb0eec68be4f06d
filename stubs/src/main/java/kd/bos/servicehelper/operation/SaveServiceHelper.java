// Stand-in for the host platform's saving: stores copies in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] records) {
		Object[] saved = new Object[records.length];
		for (int i = 0; i < records.length; i++) {
			DataStore.put(records[i]);
			saved[i] = records[i].copy();
		}
		return saved;
	}

	public static void update(DynamicObject[] records) {
		save(records);
	}
}
