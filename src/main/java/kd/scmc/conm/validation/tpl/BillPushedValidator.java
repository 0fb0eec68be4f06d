/*
 * Rejects each bill that already has downstream bills linked to it, reporting that it cannot be
 * unaudited; purchase and sale contracts whose review status is the not-passed value are exempt.
 */
package kd.scmc.conm.validation.tpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.conm.enums.BizReviewStatusEnum;

/**
 * <p>
 * <b>单据下游校验：</b>
 * </p>
 * <li>判断当前单据是否被下推。
 *
 */
public class BillPushedValidator extends AbstractValidator {

	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (("conm_purcontract".equals(bill.getDataEntityType().getName())
					|| "conm_salcontract".equals(bill.getDataEntityType().getName())) && BizReviewStatusEnum.NOPASS.getValue().equals(bill.get("reviewstatus"))) {
				continue;
			}
			
			// Queries the conversion tracker for rows linked downstream from this bill under the
			// validator's entity key; any result at all counts as pushed.
			List<BFRowLinkDownNode> loadLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(this.entityKey, "",
					new Long[] { (Long) bill.getPkValue() });
			if (loadLinkDownNodes != null && loadLinkDownNodes.size() > 0) {
				this.addMessage(data, ResManager.loadKDString("存在下游单据，不能反审核。", "BillPushedValidator_0", "scmc-conm-opplugin"));
			}
		}
	}
}
