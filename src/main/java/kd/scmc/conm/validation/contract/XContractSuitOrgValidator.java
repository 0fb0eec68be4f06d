/*
 * Rejects contract bills that limit the contract to chosen organizations but mark every suitentry
 * row as cancelled. Other scope values and bills with no rows pass without a message.
 */
package kd.scmc.conm.validation.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;

public class XContractSuitOrgValidator extends AbstractValidator{
    @Override
    public void validate() {
        // Each bill is checked on its own and gets at most one message.
        for (ExtendedDataEntity extend : dataEntities) {
            checkIsAllCancel(extend);
        }
    }

    // 适用组织范围单据体分录全部变更类型都选择‘取消’不被允许，提示：“适用组织范围分录不允许全部取消”
    private void checkIsAllCancel(ExtendedDataEntity extend) {
        DynamicObject bill = extend.getDataEntity();
        String suitScope = bill.getString("suitscope");
        // Only the chosen-organization scope uses suitentry rows; any other scope, including null,
        // returns here.
        if (!ContractSuitScopeEnum.CHOSENORG.getValue().equals(suitScope)) {
            return;
        }
        DynamicObjectCollection suitOrgEntrys = bill.getDynamicObjectCollection("suitentry");
        // An empty entry passes. A material entry with no rows in XContractSubmitValidator is
        // handled differently and counts as fully cancelled.
        if(suitOrgEntrys.isEmpty()){
            return;
        }
        boolean isAllCancel = true;
        // Stops at the first row not marked CANCEL. For rows CANCEL, CANCEL, then any other type,
        // isAllCancel becomes false at the third row.
        for (int i = 0; i < suitOrgEntrys.size(); i++) {
            DynamicObject suitOrgEntry = suitOrgEntrys.get(i);
            if(ChangeTypeEnum.CANCEL.getValue().equals(suitOrgEntry.getString("suitentrychangetype"))){
                continue;
            }else {
                isAllCancel = false;
                break;
            }
        }
        if(isAllCancel){
            addMessage(extend,
                    ResManager.loadKDString("适用组织范围分录不允许全部取消。", "XContractSuitOrgValidator_0",
                            "scmc-conm-opplugin"),
                    ErrorLevel.Error);
        }
    }
}
