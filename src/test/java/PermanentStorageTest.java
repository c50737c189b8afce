/*
 * Tests `PermanentStorage` against files in a temporary folder. The self-test `main` is run twice,
 * once to create the file and once to reopen it. A missing file and an empty file must both behave
 * as an empty table that accepts writes. A file whose stored class descriptor has an altered
 * serialVersionUID must be rejected by a plain `ObjectInputStream` yet still be read by
 * `PermanentStorage`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermanentStorageTest 
{
	@Rule
	public TemporaryFolder theFolder = new TemporaryFolder();

	@Test
	public void selfTestWorksOnANewAndAnExistingFile() throws Exception 
	{
		String theFilename = new File(theFolder.getRoot(), "p.cfg").getPath();
		PrintStream theOut = System.out;
		ByteArrayOutputStream theCapture = new ByteArrayOutputStream();
		// Captures `System.out` for the duration of the test; the `finally` block restores it even
		// if `main` throws.
		System.setOut(new PrintStream(theCapture, true));
		try 
		{
			PermanentStorage.main(new String[] { theFilename });
			// The second run finds the file the first run created, which is where "Found config
			// file" is expected to come from.
			PermanentStorage.main(new String[] { theFilename });
		}
		finally 
		{
			System.setOut(theOut);
		}
		String theOutput = theCapture.toString();
		assertTrue(theOutput.contains("Found config file"));
		// Counts occurrences of the phrase: "x it worked y it worked" splits into 3 pieces, giving
		// 2. A limit of -1 keeps trailing empty pieces, so an occurrence at the very end is still
		// counted.
		assertEquals(2, theOutput.split("it worked", -1).length - 1);
	}

	@Test
	public void aNewOrEmptyFileIsAReadableEmptyTable() throws Exception 
	{
		//a missing file, and one left empty by an earlier run, are started the same way
		for (String theFilename : new String[] { new File(theFolder.getRoot(), "new.cfg").getPath(), theFolder.newFile("empty.cfg").getPath() }) 
		{
			PermanentStorage theStorage = new PermanentStorage(theFilename);
			assertTrue(theStorage.dumpData().isEmpty());
			theStorage.writeData("k", "v");
			// A new instance reads the value back, so the write must have reached the file.
			assertEquals("v", new PermanentStorage(theFilename).readData("k"));
		}
	}

	@Test
	public void readsAFileWithAnotherSerialVersionUID() throws Exception 
	{
		File theFile = new File(theFolder.getRoot(), "old.cfg");
		new PermanentStorage(theFile.getPath()).writeData("n", Integer.valueOf(5));

		//give java.lang.Integer another serialVersionUID, as an older build would have
		byte[] theBytes = Files.readAllBytes(theFile.toPath());
		byte[] theUid = { 0x12, (byte) 0xe2, (byte) 0xa0, (byte) 0xa4, (byte) 0xf7, (byte) 0x81, (byte) 0x87, 0x38 };
		// Checks every offset where the whole 8-byte sequence fits inside the array.
		for (int i = 0; i + theUid.length <= theBytes.length; i++) 
		{
			if (Arrays.equals(theUid, 0, theUid.length, theBytes, i, i + theUid.length)) 
			{
				// Changes the last byte of each match, so the stored value no longer equals the
				// local one.
				theBytes[i + theUid.length - 1]++;
			}
		}
		Files.write(theFile.toPath(), theBytes);
		// A plain reader must throw `InvalidClassException`; the empty catch is the expected
		// outcome.
		try (ObjectInputStream thePlainReader = new ObjectInputStream(new FileInputStream(theFile))) 
		{
			thePlainReader.readObject();
			fail("a plain ObjectInputStream read the changed file");
		}
		catch (InvalidClassException ice) 
		{
		}

		assertEquals(Integer.valueOf(5), new PermanentStorage(theFile.getPath()).readData("n"));
	}
}
