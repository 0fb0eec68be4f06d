/*
 * Checks purchase contract change bills on submit and adds an error message to the bill for each
 * rule it breaks. validate first walks every data entity. For each one it compares material-entry
 * quantities with their linked order, payable and ordered quantities, and payment-plan amounts
 * with their linked payment amounts. cancelEntrys and checkEntryAndAmount then loop over all
 * entities again on their own. checkEntryAndAmount depends on getSrcBillEntryMap, which queries
 * the source bill's entry quantities for rows changed to zero quantity. Errors accumulate through
 * addMessage, so order only affects message order.
 */
package kd.scmc.conm.validation.contract;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;

/**
 * 采购合同提交校验器
 *
 */
public class XPurContractSubmitValidator extends AbstractValidator{

    /**
     * Shared zero for compareTo tests; compareTo ignores scale, so a quantity of 0.000 counts as
     * zero here.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Every check only adds messages and none returns early, so one bill can collect errors from
     * all four checks in one pass.
     */
    @Override
    public void validate() {
        // 循环校验
        for (ExtendedDataEntity extend : this.dataEntities) {
            // 校验物料明细
            this.checkEntryQty(extend);
            // 校验付款计划
            this.checkEntryAmount(extend);
        }
        // 校验费用合同的付款计划及结算组织
        this.cancelEntrys();
        // Runs last and may query the database once per entity that has zero-quantity updated
        // rows.
        checkEntryAndAmount();
    }

    /**
     * 获取变更后数量为0的物料行对应的源单分录数量
     * @param xBill 合同单据
     * @return 源单分录id与数量的映射
     */
    private Map<Long,Object> getSrcBillEntryMap(DynamicObject xBill){
        // An empty map tells checkEntryAndAmount to skip the bill; it is returned for a null bill
        // and when no row qualifies.
        Map<Long, Object> srcBillEntryMap = new HashMap<>(16);
        if(xBill == null) {
            return srcBillEntryMap;
        }
        // A set, so two change rows pointing at the same source entry put only one id into the
        // query filter.
        Set<Long> srcBillEntryIds = new HashSet<Long>(16);
        // The bill's own sourcebillentity value is used as the entity name passed to queryDataSet,
        // so the lookup follows whatever form the contract came from.
        String sourcebillentity = xBill.getString("sourcebillentity");
        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
        DynamicObject entry;
        for (int i = 0; i < xBillEntry.size(); i++) {
            entry = xBillEntry.get(i);
            if(entry != null) {
                BigDecimal qty = entry.getBigDecimal("qty");
                String changeType = entry.getString("billentrychangetype");
                // A row qualifies only with change type UPDATE and a non-null qty equal to zero;
                // e.g. an UPDATE row with qty 0.00 adds its billentrysrcid, while an ADDNEW row
                // with qty 0 does not.
                if(qty != null && qty.compareTo(ZERO) == 0 &&
                    ChangeTypeEnum.UPDATE.getValue().equals(changeType)){
                    srcBillEntryIds.add(entry.getLong("billentrysrcid"));
                }
            }
        }

        if(srcBillEntryIds != null && !srcBillEntryIds.isEmpty()){
            // Try-with-resources closes the DataSet even if reading rows throws; the filter
            // restricts the query to the collected entry ids with an "in" condition.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourcebillentity,
                    "id,billentry.id as entryid,billentry.qty as qty",
                    new QFilter[] { new QFilter("billentry.id","in",srcBillEntryIds) }, null)) {
                while (queryDataSet != null && queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    Long entryid = row.getLong("entryid");
                    BigDecimal qty = row.getBigDecimal("qty");
                    // Keyed by source entry id; the quantity is stored as Object, so the caller
                    // casts it back to BigDecimal.
                    srcBillEntryMap.put(entryid,qty);
                }
            }
        }



        return srcBillEntryMap;
    }

    /**
     * 校验可变更合同的物料数量及价税合计
     */
    private void checkEntryAndAmount() {
        // 循环校验
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject xBill = extend.getDataEntity();
            // The entity type name is needed for isRowCancel below, so a bill without data or type
            // is skipped rather than checked.
            if (xBill == null || xBill.getDataEntityType() == null) {
                continue;
            }
            // The remaining checks run only when XContractHelper.isRowCancel returns true for this
            // bill's entity type name.
            Boolean rowCancel = XContractHelper.isRowCancel(xBill.getDataEntityType().getName());
            // 可变更
            if (rowCancel) {
                // 源单数量与变更后数量为0的物料行
                Map<Long,Object> srcBillEntryMap = getSrcBillEntryMap(xBill);
                // No zero-quantity updated rows with a queried source quantity means there is
                // nothing to check for this bill.
                if(srcBillEntryMap == null || srcBillEntryMap.isEmpty()){
                    continue;
                }
                //执行控制
                DynamicObject type = xBill.getDynamicObject("type");
                // Without a contract type there is no execute-control value, so neither the row
                // nor the total checks run.
                if(type != null){
                    //执行控制
                    String contCtrl = type.getString("excutecontrol");
                    //合同含税金额录入方式（含增补合同）
                    Boolean isentrysumamt = xBill.getBoolean("isentrysumamt");

                    DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
                    if( xBillEntry != null){
                        BigDecimal qty = ZERO;
                        DynamicObject entry;
                        // Set when any row needs the total amount checked; it is tested once after
                        // the loop, so the total message appears at most once per bill.
                        boolean checkTotalAmount = false;
                        for (int i = 0; i < xBillEntry.size(); i++) {
                            // 1-based row number used in the messages.
                            int seq = i + 1;
                            entry = xBillEntry.get(i);
                            if(entry != null) {
                                qty = entry.getBigDecimal("qty");
                                String changeType = entry.getString("billentrychangetype");
                                if(changeType != null && ChangeTypeEnum.UPDATE.getValue().equals(changeType)
                                        && qty != null && qty.compareTo(ZERO) == 0){
                                    Long billentrysrcid = entry.getLong("billentrysrcid");
                                    if(billentrysrcid != null && srcBillEntryMap.get(billentrysrcid) != null){
                                        // Example: a source quantity of 10 changed to 0 under
                                        // control QTY gives the row error and enables the total
                                        // check; a source quantity of 0 gives nothing.
                                        BigDecimal srcQty = (BigDecimal)srcBillEntryMap.get(billentrysrcid);
                                        //有数量控制存在数量修改
                                        if(srcQty != null && srcQty.compareTo(ZERO) > 0 &&
                                            (ExcuteControlEnum.QTY.getValue().equals(contCtrl)
                                                    || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
                                                    || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))){
                                            checkTotalAmount = true;

                                            String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。",
                                                    "XPurContractSubmitValidator_6", "scmc-conm-opplugin");
                                            this.addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                                        }
                                    }
                                }

                                //含税金额录入方式是明细录入
                                if(isentrysumamt != null && !isentrysumamt){
                                    checkTotalAmount = true;
                                }
                                //有数量控制存在数量为0 的新增物料
                                if(changeType != null && ChangeTypeEnum.ADDNEW.getValue().equals(changeType) && qty != null && qty.compareTo(ZERO)==0
                                        && (ExcuteControlEnum.QTY.getValue().equals(contCtrl)
                                        || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
                                        || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl))){
                                    checkTotalAmount = true;

                                    String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。",
                                            "XPurContractSubmitValidator_6", "scmc-conm-opplugin");
                                    this.addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                                }
                            }
                        }
                        // Only control values that include amount apply here. Example: control
                        // AMOUNT with isentrysumamt false and totalallamount 0 gives the total
                        // message, while control QTY never does even when rows were flagged.
                        BigDecimal totalallamount  = xBill.getBigDecimal("totalallamount");
                        if(checkTotalAmount && (ExcuteControlEnum.AMOUNT.getValue().equals(contCtrl)
                                || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
                                || ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contCtrl)
                                || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) &&
                                totalallamount.compareTo(ZERO) == 0){

                            String msg = ResManager.loadKDString("请填写“价税合计”。",
                                    "XPurContractSubmitValidator_7", "scmc-conm-opplugin");
                            this.addMessage(extend, msg, ErrorLevel.Error);
                        }
                    }
                }

            }
        }
    }

    /**
     * 费用合同：付款计划不允许全部取消，未取消的物料行必须录入结算组织
     */
    private void cancelEntrys() {
        // Only bills whose type has costexpense set are checked; other bills pass this method
        // untouched.
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            if (bill == null) {
                continue;
            }
            // 是否费用合同
            DynamicObject type = bill.getDynamicObject("type");
            if (type != null && type.getBoolean("costexpense")) {
            	// 校验付款计划不允许全部取消
                DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
                // Starts true and flips on the first row not marked CANCEL; an empty plan would
                // leave it true, which the size check below excludes.
                boolean isAllCancel = true;
                if (payentrys != null) {
                    for (DynamicObject entry : payentrys) {
                        if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("payentrychangetype"))) {
                            isAllCancel = false;
                            break;
                        }
                    }
                    if (isAllCancel && payentrys.size() > 0) {
                        String tip = String.format(ResManager.loadKDString("付款计划不允许全部取消。",
                                "XPurContractSubmitValidator_4", "scmc-conm-opplugin"));
                        this.addMessage(extend, tip, ErrorLevel.Error);
                    }
                }
                // 校验未取消的物料行必须录入结算组织
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                // Each row not marked CANCEL needs entrysettleorg; the loop breaks after the first
                // missing one, so a bill gets at most one such message.
                for (int i = 0;i < billentrys.size(); ++i) {
                    DynamicObject billentry = billentrys.get(i);
                    if (billentry != null) {
                        String entryChange = billentry.getString("billentrychangetype");
                        if (!ChangeTypeEnum.CANCEL.getValue().equals(entryChange)) {
                            DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");
                            if (entrysettleorg == null) {
                                this.addMessage(extend, String
                                        .format(ResManager.loadKDString("请在物料明细第%s行录入结算组织。",
                                                "XPurContractSubmitValidator_5", "scmc-conm-opplugin"), i + 1),
                                        ErrorLevel.Error);
                                break;
                            }
                        }
                    }
                }
            }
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
        // 执行控制
        DynamicObject contType = extend.getDataEntity().getDynamicObject("type");
        // A missing type falls back to NOCONTROL, which matches none of the quantity controls, so
        // UPDATE rows are then not compared, while the CANCEL branch still applies.
        String contexecute = ((contType != null) ? contType.getString("excutecontrol") : ExcuteControlEnum.NOCONTROL.getValue());
        for (int i = 0; i < entrys.size(); i++) {
            // Rows are read by index so the message can carry the 1-based position.
            DynamicObject billEntry = entrys.get(i);
            // 数量
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
            // 关联订货数量
            BigDecimal associatedBaseQty = billEntry.getBigDecimal("joinorderbaseqty");
            // 关联应付数量
            BigDecimal joinPayableBaseQty = billEntry.getBigDecimal("joinpayablebaseqty");
            //已订货数量
            BigDecimal orderBaseQty=billEntry.getBigDecimal("orderbaseqty");
            // 变更类型：变更
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("billentrychangetype"))
                    && (ExcuteControlEnum.QTY.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contexecute))) {
                // 校验：数量不能小于关联订货数量、关联应付数量及已订货数量
                if (baseQty.compareTo(associatedBaseQty) < 0 || baseQty.compareTo(joinPayableBaseQty) < 0||baseQty.compareTo(orderBaseQty)<0) {
                    // Any one failed comparison is enough; e.g. baseqty 5 with joinorderbaseqty 3
                    // and joinpayablebaseqty 6 is rejected because 5 < 6.
                    int row = i + 1;
                    this.addMessage(extend,
                            String.format(
                                    ResManager.loadKDString(
                                            "物料明细第%s行变更后的“数量”必须大于等于合同的“关联订货数量”或“关联应付数量”或“已订货数量”。",
                                            "XPurContractSubmitValidator_0", "scmc-conm-opplugin"),
                                    row),
                            ErrorLevel.Error);
                }
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("billentrychangetype"))
                    && (associatedBaseQty.compareTo(BigDecimal.ZERO) > 0
                            || joinPayableBaseQty.compareTo(BigDecimal.ZERO) > 0
                        ||orderBaseQty.compareTo(BigDecimal.ZERO) >0)) {
                // CANCEL rows are checked whatever the execute control; any linked or ordered
                // quantity above zero blocks the cancel, e.g. orderbaseqty 1 with both linked
                // quantities 0.
                int row = i + 1;
                // 校验：关联订货数量、关联应付数量或已订货数量有值时不能删除
                this.addMessage(extend,
                        String.format(ResManager.loadKDString(
                                "物料明细第%s行的“关联订货数量”或“关联应付数量”或“已订货数量”大于0，不能删除。",
                                "XPurContractSubmitValidator_1", "scmc-conm-opplugin"), row),
                        ErrorLevel.Error);
            }

        }
    }

    /**
     * 校验付款计划金额
     * 
     * @param extend 单据数据
     */
    private void checkEntryAmount(ExtendedDataEntity extend) {
        // 付款计划
        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("payentry");
        // 执行控制
        DynamicObject contType = extend.getDataEntity().getDynamicObject("type");
        // Same NOCONTROL fallback as checkEntryQty, so without a type only the CANCEL branch below
        // can fire.
        String contexecute = ((contType != null) ? contType.getString("excutecontrol") : ExcuteControlEnum.NOCONTROL.getValue());
        // Same pattern as checkEntryQty. UPDATE is checked only under quantity- or amount-control
        // types, and payamount must not fall below joinpayamount.
        for (int i = 0; i < entrys.size(); i++) {
            // Each payment-plan row is checked on its own, by 1-based position.
            DynamicObject billEntry = entrys.get(i);
            // 付款金额
            BigDecimal payAmount = billEntry.getBigDecimal("payamount");
            // 关联付款金额
            BigDecimal joinPayAmount = billEntry.getBigDecimal("joinpayamount");
            // 变更类型：变更
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("payentrychangetype"))
                    && (ExcuteControlEnum.QTY.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT_PRICE.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contexecute)
                            || ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contexecute))) {
                // 校验：付款金额不能小于关联付款金额
                if (payAmount.compareTo(joinPayAmount) < 0) {
                    // Example: payamount 800 against joinpayamount 1000 gives this message for the
                    // row.
                    int row = i + 1;
                    this.addMessage(extend,
                            String.format(ResManager.loadKDString("付款计划第%s行变更后的“付款金额”必须大于等于“关联付款金额”。",
                                    "XPurContractSubmitValidator_2", "scmc-conm-opplugin"), row),
                            ErrorLevel.Error);
                }
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("payentrychangetype"))
                    && joinPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                // Cancellation is checked regardless of control; a row with joinpayamount 0 may be
                // cancelled.
                int row = i + 1;
                // 校验：关联付款金额大于0时不能删除
                this.addMessage(extend,
                        String.format(ResManager.loadKDString("付款计划第%s行的“关联付款金额”大于0，不能删除。",
                                "XPurContractSubmitValidator_3", "scmc-conm-opplugin"), row),
                        ErrorLevel.Error);
            }

        }
    }

}
