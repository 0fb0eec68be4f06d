/*
 * Checks sales contract change bills on submit by walking every data entity and checking its
 * material entries and receipt-plan entries, adding one error message per offending row. No
 * contract type is read, so every check applies under any execute-control setting. Material rows
 * marked UPDATE must keep baseqty at or above the linked order and linked receivable quantities.
 * Cancelled rows are rejected when a linked or ordered quantity is above zero. Receipt-plan rows
 * are checked only for cancellation.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.conm.enums.ChangeTypeEnum;

/**
 * 销售合同提交校验器
 *
 */
public class XSalContractSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 循环校验
        for (ExtendedDataEntity extend : this.dataEntities) {
            // 校验物料明细
            this.checkEntryQty(extend);
            // 校验收款计划
            this.checkEntryAmount(extend);
        }
    }

    /**
     * 校验物料明细数量
     * 
     * @param extend 单据数据
     */
    private void checkEntryQty(ExtendedDataEntity extend) {
        // 单据体
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            // orderbaseqty only takes part in the CANCEL check; on UPDATE, e.g. baseqty 4 against
            // arjoinbaseqty 5 fails, whatever orderbaseqty is.
            DynamicObject billEntry = entrys.get(i);
            // 数量
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
            // 关联订货数量
            BigDecimal associatedBaseQty = billEntry.getBigDecimal("joinorderbaseqty");
            // 关联应收数量
            BigDecimal arJoinBaseQty = billEntry.getBigDecimal("arjoinbaseqty");
            // 已订货数量
            BigDecimal orderBaseQty = billEntry.getBigDecimal("orderbaseqty");
            // 变更类型：变更
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("billentrychangetype"))) {
                // 校验：数量不能小于关联订货数量以及关联应收数量
                if (baseQty.compareTo(associatedBaseQty) < 0 || baseQty.compareTo(arJoinBaseQty) < 0) {
                    int row = i + 1;
                    // 物料明细第%s行变更后的“数量”必须大于等于合同的“关联订货数量”或“关联应收数量”。
                    this.addMessage(extend, String.format(
                            ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于合同的“关联订货数量”或“关联应收数量”。",
                                    "XSalContractSubmitValidator_0", "scmc-conm-opplugin"),
                            row), ErrorLevel.Error);
                }
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("billentrychangetype")) && (associatedBaseQty.compareTo(BigDecimal.ZERO) > 0
                    || arJoinBaseQty.compareTo(BigDecimal.ZERO) > 0|| orderBaseQty.compareTo(BigDecimal.ZERO) > 0)) {
                // The CANCEL branch is reached only for rows not marked UPDATE, so a row is
                // checked by at most one of the two rules.
                int row = i + 1;
                // 校验：关联订货数量、关联应收数量或已订货数量有值时不能删除
                this.addMessage(extend, String.format(
                        ResManager.loadKDString("物料明细第%s行的“关联订货数量”或“关联应收数量”或“已订货数量”大于0，不能删除。",
                                "XSalContractSubmitValidator_1", "scmc-conm-opplugin"),
                        row), ErrorLevel.Error);
            } 

        }
    }

    /**
     * 校验收款计划含税金额
     * 
     * @param extend 单据数据
     */
    private void checkEntryAmount(ExtendedDataEntity extend) {
        // 收款计划
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("payentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = entrys.get(i);
            // 收款金额
            BigDecimal payAmount = billEntry.getBigDecimal("payamount");
            // 关联收款金额
            BigDecimal joinPayAmount = billEntry.getBigDecimal("joinpayamount");
            // 变更类型：取消
            if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("payentrychangetype")) && joinPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                // Only CANCEL rows are checked, so changed receipt amounts are accepted as
                // entered; a cancelled row whose joinpayamount is 0 passes.
                int row = i + 1;
                // 校验：关联收款金额大于0时不能删除
                this.addMessage(extend,
                        String.format(ResManager.loadKDString("收款计划第%s行的“关联收款金额”大于0，不能删除。",
                                "XSalContractSubmitValidator_3", "scmc-conm-opplugin"), row),
                        ErrorLevel.Error);
            } 

        }
    }

}
