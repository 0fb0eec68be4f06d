// Stand-in for the supply-chain library's currency look-ups: bd_accountbook (org, basecurrency, exratetable) and bd_exrate records.
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyHelper {

	/** The org's base currency (baseCurrencyID) and exchange rate table (exRateTableID). */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Map<String, Long> ids = new HashMap<>();
		DynamicObject book = BusinessDataServiceHelper.loadSingle("bd_accountbook", "basecurrency,exratetable",
				new QFilter("org", "=", orgId).toArray());
		if (book != null) {
			ids.put("baseCurrencyID", book.getLong("basecurrency"));
			ids.put("exRateTableID", book.getLong("exratetable"));
		}
		return ids;
	}

	/** The rate (exchangerate) and mode (exchangetype) from one currency to another in force on the date; empty when none. */
	public static Map<String, Object> getExChangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId,
			Date date) {
		Map<String, Object> rate = new HashMap<>();
		DynamicObject exRate = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval,quotetype", new QFilter[] {
				new QFilter("exratetable", "=", exRateTableId), new QFilter("cur", "=", srcCurrencyId),
				new QFilter("orgcur", "=", tgtCurrencyId), new QFilter("effectdate", "<=", date),
				new QFilter("expirydate", ">=", date) });
		if (exRate != null) {
			rate.put("exchangerate", exRate.getBigDecimal("excval"));
			rate.put("exchangetype", exRate.getString("quotetype"));
		}
		return rate;
	}
}
