/*
 * Reads the isrowcancel parameter with no organization; only Boolean.TRUE gives true, so any other
 * value gives false.
 */
package kd.scmc.conm.business.helper;

/**
 * 合同变更单帮助类
 */
public class XContractHelper {

	/**
	 * 变更单所属应用是否启用行取消（应用级参数isrowcancel），不返回null。
	 */
	public static Boolean isRowCancel(String entity) {
		return Boolean.TRUE.equals(AppParameterHelper.getAppParameterByFormId(entity, null, "isrowcancel"));
	}
}
