// Stand-in for the host platform's conversion metadata: a table id that stays the same for an entity and entry.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	public static TableDefine loadTableDefine(String entity, String entry) {
		return new TableDefine((entity + "." + entry).hashCode() & 0xFFFFFFFFL);
	}
}
