/*
 * Ensures each bill's invoice business type is enabled for the cloud that owns the current app.
 * The app is taken from the bill entity type, and the distinct invoice type ids on the bills are
 * collected. One cached load of bd_invoicebiztype, filtered by those ids and by the cloud id,
 * returns the allowed ids. Every bill whose type is not among them gets an error. The check ends
 * silently when there are no bills, no app id or app info, or no bill has an invoice type.
 */
package kd.scmc.conm.validation.contract;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurContractInvoiceBizTypeValidator extends AbstractValidator {

    @Override
    public void validate() {

        String appId = this.getValidateContext().getBillEntityType().getAppId();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0 || appId == null) {
            return;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (appInfo == null) {
            return;
        }

        // 批量获取发票类别
        Set<Long> invoiceBizTypeSet = new HashSet<>(10);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) {
                invoiceBizTypeSet.add((Long) invoiceBizType.getPkValue());
            }
        }
        if (invoiceBizTypeSet.isEmpty()) {
            return;
        }
        // 批量获取发票类别应用维度
        String bizCloudId = appInfo.getCloudId();
        // The filter keeps only invoice types whose multi-value mulbiz field includes the app's
        // cloud id.
        QFilter qFilterCloudId = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        QFilter qFilterPkValue = new QFilter("id", "in", invoiceBizTypeSet);
        Map<Object, DynamicObject> invoiceBizTypes = BusinessDataServiceHelper.loadFromCache(
            "bd_invoicebiztype", "id", new QFilter[] { qFilterCloudId.and(qFilterPkValue) });
        // A null result is treated as no allowed ids, so every bill with an invoice type then gets
        // the error.
        Set<Object> invoiceBizTypeIdSet = invoiceBizTypes == null ? new HashSet<>() : invoiceBizTypes.keySet();
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) {
                Long invoiceBizTypeId = (Long) invoiceBizType.getPkValue();
                if (invoiceBizType != null && !invoiceBizTypeIdSet.contains(invoiceBizTypeId)) {
                    // For example, if bills carry types 10 and 20 and the load returns only 10,
                    // the bill with type 20 gets a message naming its invoice type number.
                    this.addMessage(data,
                        String.format(
                            ResManager.loadKDString("发票类别为“%1$s”的应用领域需要包括“供应链云”和“供应商协同云”，请到基础资料中调整或重选发票类别。",
                                "PurContractInvoiceBizTypeValidator_0", "scmc-conm-opplugin"),
                            invoiceBizType.get("number")),
                        ErrorLevel.Error);
                }
            }
        }
    }
}
