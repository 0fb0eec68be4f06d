// Stand-in for the host platform's operation service: runs one plug-in on a scenario file, doing the platform's part.
package kd.bos;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationRunner {

	private static final String DATE = "yyyy-MM-dd";

	public static void main(String[] args) {
		try {
			PrintStream out = new PrintStream(System.out, true, "UTF-8");
			String scenario = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
			for (String line : run(JsonParser.parseString(scenario).getAsJsonObject())) {
				out.println(line);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Runs the scenario's plug-in and gives the lines that the run prints. */
	public static List<String> run(JsonObject scenario) throws Exception {
		DataStore.clear();
		RequestContext.get().setUserId(scenario.has("user") ? Long.parseLong(text(scenario, "user")) : 0L);
		JsonObject data = scenario.has("data") ? scenario.getAsJsonObject("data") : new JsonObject();
		for (Map.Entry<String, JsonElement> table : data.entrySet()) {
			List<DynamicObject> records = new ArrayList<>();
			for (JsonElement record : table.getValue().getAsJsonArray()) {
				records.add(toObject(table.getKey(), record.getAsJsonObject()));
			}
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}
		String entity = text(scenario, "entity");
		List<DynamicObject> bills = new ArrayList<>();
		for (JsonElement bill : scenario.getAsJsonArray("bills")) {
			bills.add(toObject(entity, bill.getAsJsonObject()));
		}
		Object plugin = Class.forName(text(scenario, "plugin")).getDeclaredConstructor().newInstance();
		List<String> lines = new ArrayList<>();
		if (plugin instanceof AbstractValidator) {
			AbstractValidator validator = (AbstractValidator) plugin;
			List<ExtendedDataEntity> dataEntities = new ArrayList<>();
			for (DynamicObject bill : bills) {
				dataEntities.add(new ExtendedDataEntity(bill));
			}
			validator.setEntityKey(entity);
			validator.setDataEntities(dataEntities.toArray(new ExtendedDataEntity[0]));
			validator.setOperateKey(text(scenario, "operation"));
			validator.setOperationName(text(scenario, "operationName"));
			JsonObject variables = scenario.has("variables") ? scenario.getAsJsonObject("variables") : new JsonObject();
			for (Map.Entry<String, JsonElement> variable : variables.entrySet()) {
				validator.getOption().setVariableValue(variable.getKey(), text(variables, variable.getKey()));
			}
			Map<String, String> before = new HashMap<>(validator.getOption().getVariables());
			validator.getValidation().put("customparameter", text(scenario, "customparameter"));
			validator.setValidateContext(new ValidateContext(EntityMetadataCache.getDataEntityType(entity)));
			validator.preparePropertys();
			validator.validate();
			for (AbstractValidator.Message message : validator.getMessages()) {
				lines.add(name(message.data.getDataEntity()) + "\t" + message.level + "\t" + message.text);
			}
			lines.add(validator.getMessages().size() + " messages");
			for (Map.Entry<String, String> variable : validator.getOption().getVariables().entrySet()) {
				if (!Objects.equals(before.get(variable.getKey()), variable.getValue())) {
					lines.add("variable " + variable.getKey() + " = " + variable.getValue());
				}
			}
		} else {
			((AbstractOperationServicePlugIn) plugin).beforeExecuteOperationTransaction(
					new BeforeOperationArgs(text(scenario, "operation"), bills.toArray(new DynamicObject[0])));
			for (JsonElement printed : scenario.has("print") ? scenario.getAsJsonArray("print") : new JsonArray()) {
				for (DynamicObject record : DataStore.all(printed.getAsString())) {
					lines.add(toJson(record).toString());
				}
			}
		}
		return lines;
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static String name(DynamicObject bill) {
		for (String key : new String[] { "billno", "number" }) {
			if (bill.getString(key) != null) {
				return bill.getString(key);
			}
		}
		return String.valueOf(bill.getPkValue());
	}

	private static DynamicObject toObject(String type, JsonObject json) throws ParseException {
		DynamicObject record = new DynamicObject(type);
		for (Map.Entry<String, JsonElement> property : json.entrySet()) {
			record.set(property.getKey(), toValue(property.getKey(), property.getValue()));
		}
		return record;
	}

	private static Object toValue(String name, JsonElement json) throws ParseException {
		if (json.isJsonObject()) {
			return toObject(name, json.getAsJsonObject());
		}
		if (json.isJsonArray()) {
			DynamicObjectCollection rows = new DynamicObjectCollection(name);
			for (JsonElement row : json.getAsJsonArray()) {
				rows.add(toObject(name, row.getAsJsonObject()));
			}
			return rows;
		}
		if (json.isJsonNull()) {
			return null;
		}
		JsonPrimitive value = json.getAsJsonPrimitive();
		if (value.isBoolean()) {
			return value.getAsBoolean();
		}
		String text = value.getAsString();
		if (value.isNumber()) {
			return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
		}
		return text.matches("\\d{4}-\\d{2}-\\d{2}") ? new SimpleDateFormat(DATE).parse(text) : text;
	}

	private static JsonElement toJson(Object value) {
		if (value instanceof DynamicObject) {
			JsonObject json = new JsonObject();
			for (Map.Entry<String, Object> property : ((DynamicObject) value).getValues().entrySet()) {
				json.add(property.getKey(), toJson(property.getValue()));
			}
			return json;
		}
		if (value instanceof DynamicObjectCollection) {
			JsonArray rows = new JsonArray();
			for (DynamicObject row : (DynamicObjectCollection) value) {
				rows.add(toJson(row));
			}
			return rows;
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		if (value instanceof Date) {
			return new JsonPrimitive(new SimpleDateFormat(DATE).format((Date) value));
		}
		return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
	}
}
