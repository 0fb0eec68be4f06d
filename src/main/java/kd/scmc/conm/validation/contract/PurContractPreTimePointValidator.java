/*
 * Rejects a purchase contract whose prepaid payment-plan rows do not all share one prepayment time
 * point, ignoring cancelled rows and rows not marked as prepaid. The first qualifying row sets the
 * reference value and each later qualifying row is compared with it; at most one error is added
 * per contract.
 */
package kd.scmc.conm.validation.contract;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 采购合同，预付为是的付款计划行，预付时点需一致
 *
 */
public class PurContractPreTimePointValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys(){
        // Keeps the base field set and adds the payment-plan row fields that the check reads.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("pretimepoint");
        preparePropertys.add("isprepay");
        preparePropertys.add("payentrychangetype");
        preparePropertys.add("payentry");
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity singleData : dataEntities) {
            DynamicObject bill = singleData.getDataEntity();
            if (bill == null) {
                continue;
            }
            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");
            if (payEntrys == null || payEntrys.isEmpty()) {
                continue;
            }
            // Reference time point, reset for each bill so a contract's rows are compared only
            // with each other.
            String preTimePoint = null;
            for (int i = 0; i < payEntrys.size(); i++) {
                DynamicObject row = payEntrys.get(i);
                // 作废行不校验
                String changeType = row.getString("payentrychangetype");
                // Cancelled rows are left out, so their time point cannot cause an error.
                if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                    continue;
                }
                boolean isPrepay = row.getBoolean("isprepay");
                if (!isPrepay) {
                    continue;
                }
                String currentRowPoint = row.getString("pretimepoint");
                // If the first prepaid rows carry no time point, the reference stays null and the
                // next prepaid row takes over, so those rows are never compared.
                if (preTimePoint == null) {
                    preTimePoint = currentRowPoint;
                    continue;
                }
                // 已有不同预付时点，报错
                if (preTimePoint != null && !preTimePoint.equals(currentRowPoint)) {
                    this.addErrorMessage(singleData, ResManager.loadKDString("预付为“是”的付款计划行，预付时点不一致，请修改。",
                            "PurContractPreTimePointValidator_0", "scmc-conm-opplugin"));
                    break;
                }
            }
        }
    }

}
