/*
 * Rejects saving a template whose attachment entries repeat a non-empty version number. For a new
 * template only the entries on the page are checked. For a stored one, the saved entries are
 * loaded first, skipping those named in the "deleteEntrys" option, and then the page entries that
 * are not yet stored are checked against the same set. A private helper records each version in a
 * per-bill set and reports each repeated version once per bill.
 */
package kd.scmc.conm.validation.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		switch (operateKey) {
		case "save":
			for (ExtendedDataEntity data : this.dataEntities) {
				Set<String> versionSet = new HashSet<String>();
				Set<String> errorMsg = new HashSet<String>();
				DynamicObject bill = data.getDataEntity();
				Object pkValue = bill.getPkValue();
				// A primary key of 0 means the template has never been saved, so the database
				// holds no entries to compare against.
				if (((Long) pkValue).compareTo(0L) == 0) {// 新增，只需要校验从视图拉出来的数据保存是否合法
					DynamicObjectCollection attachmententry = bill.getDynamicObjectCollection("attachmententry");
					for (DynamicObject entry : attachmententry) {
						addVersionRepeatErrorMsg(versionSet, data, entry, errorMsg);
					}
				} else {// 不是新增的情况，
					String deleteEntrys = this.getOption().getVariableValue("deleteEntrys", "");
					// 需要根据id查询出db中的模板数据，与页面上的进行对比
					DynamicObject dbData = BusinessDataServiceHelper.loadSingle("conm_template",
							"attachmententry.version", new QFilter[] { new QFilter("id", "=", bill.getPkValue()) });
					// If the stored template cannot be found, only the page's new entries are
					// checked.
					if (dbData != null) {
						DynamicObjectCollection attachmententry = dbData.getDynamicObjectCollection("attachmententry");
						for (DynamicObject entry : attachmententry) {
							Long id = (Long) entry.getPkValue();
							if (StringUtils.isNotEmpty(deleteEntrys) && deleteEntrys.contains(String.valueOf(id))) {// 更新数据库过程中明确要删除的无需校验
								continue;
							}
							addVersionRepeatErrorMsg(versionSet, data, entry, errorMsg);
						}
					}
					DynamicObjectCollection viewEntrys = bill.getDynamicObjectCollection("attachmententry");
					for (DynamicObject entry : viewEntrys) {
						Long pk = (Long) entry.getPkValue();
						// Entries with a non-zero key were already covered by the database loop
						// above, so only page rows with key 0 (not yet stored) are added here.
						if (pk.compareTo(0L) != 0) {// 此处只需要考虑页面上新增的分录数据
							continue;
						}
						addVersionRepeatErrorMsg(versionSet, data, entry, errorMsg);
					}
				}
				versionSet.clear();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The first time a version is seen it is only recorded, and each later sighting builds the
	 * message. The errorMsg set makes repeats report once, so for versions A, B, A, A only one
	 * error for A is added.
	 */
	private void addVersionRepeatErrorMsg(Set<String> versionSet, ExtendedDataEntity data, DynamicObject entry,
			Set<String> errorMsg) {
		String version = entry.getString("version");
		if (StringUtils.isEmpty(version)) {
			return;
		}
		String message = String.format(ResManager.loadKDString("版本列表版本号 “%s”重复。", "TemplateSaveValidator_0",
				"scmc-conm-opplugin"), version);
		if (versionSet.contains(version)) {
			if (errorMsg.add(message)) {
				this.addErrorMessage(data, message);
			}
		} else {
			versionSet.add(version);
		}
	}

}
