// Stand-in for the host platform's database access: hands out ids from the in-memory store.
package kd.bos.db;

import kd.bos.orm.DataStore;

public class DB {

	public static long genLongId(String name) {
		return DataStore.nextId();
	}
}
