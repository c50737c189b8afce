/*
 * Runs the editor as a separate process against a fresh temporary folder and checks its printed
 * output and exit code. Each `run` call starts one process, waits for it and records the exit
 * code, so each check of `theExitCode` refers to the call just before it. The tests cover setting,
 * listing and deleting typed values, copying output to a log file, and the usage report for a
 * missing key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//runs the editor as a user would, in a child java process, since main ends in System.exit
public class CommandLineConfigEditorTest 
{
	@Rule
	public TemporaryFolder theFolder = new TemporaryFolder();

	/**
	 * Overwritten by every `run`, so it holds the exit code of the most recent process only.
	 */
	private int theExitCode;

	private String run(String... theArgs) throws Exception 
	{
		// Starts the same JVM with the test's own classpath, so the child process sees the class
		// under test.
		List<String> theCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "CommandLineConfigEditor"));
		theCommand.addAll(Arrays.asList(theArgs));
		// The working directory is the temporary folder, so the default config file is created
		// there. Merging stderr into stdout captures messages from either stream.
		Process theProcess = new ProcessBuilder(theCommand).directory(theFolder.getRoot()).redirectErrorStream(true).start();
		// Reads all output before `waitFor`, so a child process that fills the pipe cannot block
		// while waiting to be read.
		String theOutput = new String(theProcess.getInputStream().readAllBytes());
		theExitCode = theProcess.waitFor();
		return theOutput;
	}

	@Test
	public void setsListsAndDeletesTypedValuesInTheDefaultFile() throws Exception 
	{
		// Covers a quoted value, an upper-case action letter and a quoted type name, all of which
		// the listing below expects to be accepted.
		assertTrue(run("-a", "s", "-k", "colour", "-v", "\"dark blue\"").contains("Set completed."));
		run("-a", "S", "-k", "port", "-v", "8080", "-t", "java.lang.Integer");
		run("-a", "s", "-k", "ratio", "-v", "1.5", "-t", "\"java.lang.Double\"");
		String theList = run("-a", "l");
		assertEquals(0, theExitCode);
		assertTrue(theList.contains("colour=(dark blue)"));
		assertTrue(theList.contains("port=java.lang.Integer(8080)"));
		assertTrue(theList.contains("ratio=java.lang.Double(1.5)"));
		assertTrue(run("-a", "d", "-k", "port").contains("Delete completed."));
		theList = run("-a", "l");
		assertFalse(theList.contains("port="));
		assertTrue(theList.contains("List completed."));
		assertTrue(new File(theFolder.getRoot(), PermanentStorage.kPersistantStorageFilename).exists());
	}

	@Test
	public void copiesTheOutputToTheOutputFile() throws Exception 
	{
		run("-a", "s", "-k", "name", "-v", "box", "-f", "a.cfg", "-o", "log.txt");
		// Gives the options in a different order and writes to the same log file, whose contents
		// must hold output from both runs.
		run("-o", "log.txt", "-a", "l", "-f", "a.cfg");
		String theLog = new String(Files.readAllBytes(new File(theFolder.getRoot(), "log.txt").toPath()));
		assertTrue(theLog.contains("Set completed."));
		assertTrue(theLog.contains("name=(box)"));
	}

	@Test
	public void deletingAMissingKeyReportsTheUsage() throws Exception 
	{
		// `a.cfg` does not exist yet in the fresh folder, so the key is missing; exit code 1 and
		// the usage line are expected.
		String theOutput = run("-a", "d", "-k", "port", "-f", "a.cfg");
		assertEquals(1, theExitCode);
		assertTrue(theOutput.contains("port not found for delete."));
		assertTrue(theOutput.contains("  Del = -o <output filename> -a d -k <keyname> -f <config filename>"));
	}
}
