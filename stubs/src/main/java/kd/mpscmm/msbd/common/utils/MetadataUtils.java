// Stand-in for the supply-chain library's metadata helper: whether a record carries a property.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {

	public static boolean checkProperty(DynamicObject record, String name) {
		return record != null && record.containsProperty(name);
	}
}
