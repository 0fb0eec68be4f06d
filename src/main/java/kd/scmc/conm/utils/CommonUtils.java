/*
 * Builds one localized message that names an operation and the conditions joined before it.
 */
package kd.scmc.conm.utils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 合同通用工具
 */
public class CommonUtils {

	/**
	 * 生成操作校验提示信息：列出操作须满足的全部条件，无条件时返回空字符串。
	 *
	 * @param operateName 操作名称
	 * @param conditions  未满足的条件
	 */
	public static String getOpValidateMessage(String operateName, List<String> conditions) {
		if (conditions == null || conditions.isEmpty()) {
			return "";
		}
		// Conditions fill the first placeholder, joined by "、", and the operation name fills the
		// second. For example, ["已审核","未关闭"] with "变更" gives "已审核、未关闭时，才能进行“变更”操作。".
		return String.format(ResManager.loadKDString("%1$s时，才能进行“%2$s”操作。", "CommonUtils_0", "scmc-conm-common"),
				String.join("、", conditions), operateName);
	}
}
