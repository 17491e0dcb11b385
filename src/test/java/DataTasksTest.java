/*
 * Runs the ConfigDataMerging and UpsertCustomSettings Ant tasks end to end on CSV files in a
 * temporary folder. Each test writes its inputs with write, and run builds a one-target build.xml
 * that points the task at that folder, target.csv, object Account and unique id Name. Success
 * cases read the output back, and failure cases expect a BuildException through assertFails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each task the way a build file does: a taskdef, the attributes, and the target.
 */
public class DataTasksTest {

	/**
	 * Recreated for each test method, so files persist across the steps of one test but never
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String name, String... lines) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines));
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
	}

	/**
	 * The attributes text is spliced into the task element as raw XML, so callers pass full
	 * attribute syntax or an empty string.
	 */
	private void run(String className, String attributes) throws Exception {
		write("build.xml", "<project default=\"run\">",
				"<taskdef name=\"task\" classname=\"" + className + "\"/>",
				"<target name=\"run\"><task sourcefolder=\"" + tmp.getRoot() + "\" targetfile=\""
						+ new File(tmp.getRoot(), "target.csv") + "\" objectname=\"Account\" uniqueid=\"Name\" "
						+ attributes + "/></target>",
				"</project>");
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, new File(tmp.getRoot(), "build.xml"));
		project.executeTarget("run");
	}

	/**
	 * Only a BuildException counts as the expected outcome; any other exception still fails the
	 * test.
	 */
	private void assertFails(String className, String attributes) throws Exception {
		try {
			run(className, attributes);
			fail(className + " reported success");
		} catch (BuildException expected) {
		}
	}

	private void writeMergeTarget() throws Exception {
		write("target.csv", "\"Id\",\"Name\",\"Value__c\",\"Note__c\"",
				"\"b1\",\"Alpha\",\"1\",\"y\"",
				"\"b2\",\"Beta\",\"20\",\"y\"",
				"\"b4\",\"Delta\",\"4\",\"y\"");
	}

	/** The merge writes its rows in hash order, so they are compared as a set under the header. */
	private void assertMerged(String header, String... rows) throws Exception {
		List<String> out = read("AccountInsertNew.csv");
		assertEquals(header, out.get(0));
		assertEquals(new HashSet<String>(Arrays.asList(rows)), new HashSet<String>(out.subList(1, out.size())));
		// The size check catches duplicate output rows that the set comparison would hide.
		assertEquals(rows.length + 1, out.size());
	}

	@Test
	public void mergeKeepsOneSidedAndEqualRowsAndDropsDifferingOnes() throws Exception {
		write("AccountInsert.csv", "\"Id\",\"Name\",\"Value__c\",\"Note__c\"",
				"\"a1\",\"Alpha\",\"1\",\"x\"",
				"\"a2\",\"Beta\",\"2\",\"x\"",
				"\"a3\",\"Gamma\",\"3\",\"x\"");
		writeMergeTarget();

		// Only Value__c and Name are compared and written: Alpha matches despite differing
		// Note__c, Gamma and Delta are one-sided, and Beta is dropped because its Value__c is 2
		// against 20.
		run("ConfigDataMerging", "fieldnames=\"Value__c,Name\"");

		assertMerged("\"Value__c\",\"Name\"", "\"1\",\"Alpha\"", "\"3\",\"Gamma\"", "\"4\",\"Delta\"");
	}

	@Test
	public void mergeFailsTheBuildWhenAFileCannotBeReadOrWritten() throws Exception {
		writeMergeTarget();
		// No AccountInsert.csv exists yet, so reading the source fails.
		assertFails("ConfigDataMerging", "fieldnames=\"Name\"");

		write("AccountInsert.csv", "\"Id\",\"Name\"", "\"a1\",\"Alpha\"");
		// A folder at the output path makes writing fail.
		tmp.newFolder("AccountInsertNew.csv");
		assertFails("ConfigDataMerging", "fieldnames=\"Name\"");
	}

	@Test
	public void upsertReplacesSourceIdsWithTargetIdsByUniqueId() throws Exception {
		write("AccountInsert.csv", "\"Id\",\"Name\",\"Value__c\"",
				"\"a1\",\"Alpha\",\"1\"",
				"\"a3\",\"Gamma\",\"3\"");
		write("target.csv", "\"Id\",\"Name\"", "\"b1\",\"Alpha\"", "\"b2\",\"Beta\"");

		run("UpsertCustomSettings", "");

		// Alpha takes target Id b1 and Gamma, with no Name match, gets an empty Id; row order is
		// kept, hence the list comparison.
		assertEquals(Arrays.asList("\"Id\",\"Name\",\"Value__c\"", "\"b1\",\"Alpha\",\"1\"", "\"\",\"Gamma\",\"3\""),
				read("AccountUpsert.csv"));
	}

	@Test
	public void upsertFailsTheBuildWhenAFileCannotBeReadOrWritten() throws Exception {
		write("target.csv", "\"Id\",\"Name\"", "\"b1\",\"Alpha\"");
		assertFails("UpsertCustomSettings", "");

		write("AccountInsert.csv", "\"Id\",\"Name\"", "\"a1\",\"Alpha\"");
		Files.delete(new File(tmp.getRoot(), "target.csv").toPath());
		assertFails("UpsertCustomSettings", "");

		// target.csv is restored so that only the output folder can cause this last failure.
		write("target.csv", "\"Id\",\"Name\"", "\"b1\",\"Alpha\"");
		tmp.newFolder("AccountUpsert.csv");
		assertFails("UpsertCustomSettings", "");
	}
}
