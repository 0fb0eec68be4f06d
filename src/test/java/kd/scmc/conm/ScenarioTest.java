/*
 * Each scenario file becomes one parameterized test, named after the file. Inside it, every case
 * in the file's array is run in turn. Its printed lines are then checked against the case's
 * expected lines: first the count, then each line by position.
 */
package kd.scmc.conm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.OperationRunner;

/**
 * Runs each scenario file of src/test/resources/scenarios (one JSON array of cases, each a runner
 * scenario with "expect": the lines the run must print, "*" standing for any text) through the
 * runner, as a user runs a plug-in.
 */
@RunWith(Parameterized.class)
public class ScenarioTest {

	private final File file;

	public ScenarioTest(String name, File file) {
		this.file = file;
	}

	@Parameters(name = "{0}")
	public static List<Object[]> files() {
		List<Object[]> files = new ArrayList<>();
		// File.listFiles gives no fixed order, so sorting keeps the test order and names stable
		// across machines.
		File[] found = new File("src/test/resources/scenarios").listFiles();
		Arrays.sort(found);
		for (File file : found) {
			// The first element fills the "{0}" display name, for example "close.json" shows as
			// "close".
			files.add(new Object[] { file.getName().replace(".json", ""), file });
		}
		return files;
	}

	@Test
	public void printsWhatTheScenarioExpects() throws Exception {
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
			JsonObject scenario = element.getAsJsonObject();
			List<String> expected = new ArrayList<>();
			scenario.getAsJsonArray("expect").forEach(line -> expected.add(line.getAsString()));
			List<String> printed = OperationRunner.run(scenario);
			// The case's bills and everything printed are prepended to each failure message, so a
			// failing case can be identified.
			String context = scenario.get("bills") + "\n" + String.join("\n", printed);
			// Comparing sizes first ensures the loop below never reads past the printed list.
			assertEquals(context, expected.size(), printed.size());
			for (int i = 0; i < expected.size(); i++) {
				// Pattern.quote wraps the line in \Q…\E, and each "*" closes the quote, inserts .*
				// and reopens it. So "* messages" becomes \Q\E.*\Q messages\E, and because matches
				// requires the whole line, it accepts "2 messages".
				String pattern = Pattern.quote(expected.get(i)).replace("*", "\\E.*\\Q");
				assertTrue(context + "\nline " + i + " expected " + expected.get(i), printed.get(i).matches(pattern));
			}
		}
	}
}
