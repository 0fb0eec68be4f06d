/*
 * Creates an attachment record for each contract template that has a url and links it from a new
 * row in the template's attachment entry. A filename built from the template id is passed to
 * getBdAttachment, which builds the attachment, and to setAttachmentFile, which appends the row
 * referencing it. Attachments are saved first, and templates are saved only if that save returns a
 * result.
 */
package kd.scmc.conm.opplugin.dataupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TemplateAttachmentDataUpdateOP extends AbstractOperationServicePlugIn{

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 查询合同模板
		
		DynamicObject[] templates = BusinessDataServiceHelper.load("conm_template", "id ,number ,url , attachmententry.version , "
				+ "attachmententry.modifydate , attachmententry.filename , attachmententry.filemodifier, attachmententry.id ,attachmententry.fbasedataid  ,"
				+ "attachmententry.attachmentfile , attachmententry.rowenablestatus ,attachmententry.entrynum", new QFilter[] {
						QFilter.isNotNull("url")}  );
		List<DynamicObject> attachments = new ArrayList<>();
		for (DynamicObject template : templates) {
			String url = template.getString("url");
			// The isNotNull filter still admits empty urls, so they are skipped here. Skipped
			// templates remain in the array saved at the end.
			if (StringUtils.isEmpty(url)) {
				continue;
			}
			// For example, template id 123 gives "123.doc".
			String filename = template.getPkValue() + ".doc";
			DynamicObject attachment =getBdAttachment(filename, url);
			attachments.add(attachment);
			setAttachmentFile(filename, template, attachment);
		}
		Object[] savedAttachments = SaveServiceHelper.save(attachments.toArray(new DynamicObject[attachments.size()]));
		if(savedAttachments !=null) SaveServiceHelper.save(templates);
	}
	
	
	/**
	 * 组装附件对象包括附件文件
	 * @param fileName
	 * @param url
	 */
	private DynamicObject getBdAttachment(String fileName , String url) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		// One generated id is used as both the primary key and the uid.
		long attachmentId = DB.genLongId("bd_attachment");
		attachment.set("id", attachmentId);
		attachment.set("name", fileName);
		attachment.set("uid", attachmentId);
		attachment.set("url", url);
		// This takes the text after the last dot, so "123.doc" gives "doc".
		attachment.set("type", fileName != null?fileName.substring(fileName.lastIndexOf('.')+1):"");
		attachment.set("creator",RequestContext.get().getUserId());
		attachment.set("createtime", new Date());
		attachment.set("tempfile", "1");
		attachment.set("number", UUID.randomUUID().toString());
		attachment.set("status", "B");
		attachment.set("size", 33*1024);
		return attachment;
	}

	/**
	 * Appends one attachment entry row, numbered with the template number, holding a single
	 * attachment-file row that references the given attachment.
	 */
	private void setAttachmentFile(String filename, DynamicObject template, DynamicObject attachment) {
		DynamicObjectCollection attachmententry = template.getDynamicObjectCollection("attachmententry");
		DynamicObject entry = attachmententry.addNew();
		
		entry.set("version", 1);
		entry.set("modifydate", new Date());
		entry.set("filename", filename);
		entry.set("filemodifier", RequestContext.get().getUserId());
		String entryid = String.valueOf(DB.genLongId("conm_template.attachmententry"));
        entry.set("id", entryid);
        
        DynamicObjectCollection attachmentFiles = entry.getDynamicObjectCollection("attachmentfile");
        DynamicObject attachmentFile = attachmentFiles.addNew();
        attachmentFile.set("fbasedataid", attachment);
		entry.set("attachmentfile", attachmentFiles);
		entry.set("rowenablestatus", Boolean.TRUE);
		entry.set("entrynum", template.getString("number"));

	}
	
}
