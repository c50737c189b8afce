import com.apcc.util.CompabilityObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Keeps every entry in one Hashtable in memory and stores the whole table as a single serialized
 * object in the file.
 */
public class PermanentStorage 
{
	//default filename for persistantant storage
	public static final String kPersistantStorageFilename = "m11.cfg";

	// key seperator for data naming
	private static final String kIdSeparator = ".";

	//name of the file we use for persistant storage
	private String thePersistantStorageFilename;

	// object storage
	private Hashtable theStorageEntries = null;

	//constructor
	public PermanentStorage(String thePersistantStorageFilename) throws StorageEntryException 
	{
		//save the config filename
		System.out.println("Creating a new permanent storage for file: " + thePersistantStorageFilename);
		this.thePersistantStorageFilename = thePersistantStorageFilename;

		//check for the existing file, an empty one holds no table yet
		File theFile = new File(this.thePersistantStorageFilename);
		// An empty file is treated like a missing one, because ObjectInputStream fails on a stream
		// with no header.
		if (!theFile.exists() || theFile.length() == 0) 
		{
			//create a new file
			System.out.println("File does not exist or is empty ... creating a new file");
			try 
			{
				theFile.createNewFile();
			}
			catch (Exception e) 
			{
				throw new StorageEntryException("Could not find or create " + thePersistantStorageFilename);
			}

			//start the new file with an empty table so that it can be read
			theStorageEntries = new Hashtable();
			// Writing an empty table right away lets later dumpData calls read the file.
			saveData();
		}
		else 
		{
			//cache the exising config file
			System.out.println("Found config file ... caching contents");
			// The constructor fails if the existing file cannot be deserialized by either reader.
			theStorageEntries = dumpData();
			System.out.println("Successfully cached config file");
		}
	}

	//constructor using default file name
	public PermanentStorage() throws StorageEntryException 
	{
		this(kPersistantStorageFilename);
	}

	public Object readData(Object theKey) throws StorageEntryException 
	{
		Object theStorageEntry = null;

		//check for data
		if (theStorageEntries != null) 
		{
			theStorageEntry = theStorageEntries.get(theKey);
		}
		// Hashtable cannot hold null values, so null here always means the key is absent.
		if (theStorageEntry == null) 
		{
			throw new StorageEntryException(theKey.toString() + " not found for Read.");
		}

		//return the results
		return theStorageEntry;
	}

	//write an object of the given title
	public void writeData(Object theKey, Object theData) throws StorageEntryException 
	{
		if (theStorageEntries == null) 
		{
			theStorageEntries = new Hashtable();
		}
		// Hashtable rejects a null key or value with a NullPointerException. Every write rewrites
		// the whole file.
		theStorageEntries.put(theKey, theData);
		saveData();
	}

	//remove an entry
	public void removeData(Object theKey) throws StorageEntryException 
	{
		//remove the configuration data
		Object theStorageEntry = null;
		if (theStorageEntries != null) 
		{
			theStorageEntry = theStorageEntries.remove(theKey);
		}
		// A missing key throws before saving, so the file is left unchanged.
		if (theStorageEntry == null) 
		{
			//was not able to remove the entry
			throw new StorageEntryException(theKey.toString() + " not found for delete.");
		}

		//make the removal permanent
		saveData();
	}

	//get all of the properties - useful for looking at all of the values
	public Hashtable dumpData() throws StorageEntryException 
	{
		// Rereads the file on every call and returns a new table; the cached table is not updated.
		Hashtable theDumpedData = null;

		//read the object from persistant storage
		ObjectInputStream theObjectReader = null;
		try 
		{
			theObjectReader = new ObjectInputStream(new FileInputStream(thePersistantStorageFilename));
			theDumpedData = (Hashtable) (theObjectReader.readObject());
			theObjectReader.close();
		}
		catch (Exception e) 
		{
			try 
			{
				if (theObjectReader != null) 
				{
					theObjectReader.close();
				}
				// The file is reopened because the first reader may already have consumed bytes.
				// Only this second failure's message is reported.
				theObjectReader = new CompabilityObjectInputStream(new FileInputStream(thePersistantStorageFilename));
				theDumpedData = (Hashtable) (theObjectReader.readObject());
				theObjectReader.close();
			}
			catch (Exception e2) 
			{
				throw new StorageEntryException(e2.getMessage());	
			}
		}
		return theDumpedData;
	}

	//save the current data
	public void saveData() throws StorageEntryException 
	{
		try 
		{
			// FileOutputStream truncates the file, so the whole table is rewritten each time.
			ObjectOutputStream theObjectWriter = new ObjectOutputStream(new FileOutputStream(thePersistantStorageFilename));
			theObjectWriter.writeObject(theStorageEntries);
			theObjectWriter.close();
		}
		catch (IOException ioe) 
		{
			throw new StorageEntryException(ioe.getMessage());
		}
	}

	//self test: write a sample value and read it back
	public static void main(String[] args) 
	{
		// Records the current step so that the catch block can say which stage failed.
		int status = 0;
		String componentTitle = null;
		String theId = null;

		//get any parameters
		if (args.length < 1) 
		{
			System.out.println("usage: PermanentStorage <config file>");
			System.exit(0);
		}

		try 
		{
			//initialize the storage
			PermanentStorage permStorage = new PermanentStorage(args[0]);

			//write a test value
			status = 1;
			componentTitle = "Alex's Component";
			theId = "test";
			// The key is the title and id joined by the separator; for example, title A and id
			// test give A.test.
			permStorage.writeData(componentTitle + PermanentStorage.kIdSeparator + theId, "it worked");

			//read back the test value
			status = 2;
			String theData = (String) permStorage.readData(componentTitle + PermanentStorage.kIdSeparator + theId);
			System.out.println(theData);
		}
		catch (StorageEntryException see) 
		{
			switch (status) 
			{
				case 0: System.out.println("Failure in initialization:"); break;
				case 1: System.out.println("Failure in writeData"); break;
				case 2: System.out.println("Failure in readData"); break;
				default: break;
			}
			System.out.println(see.getMessage());
		}
	}
}
