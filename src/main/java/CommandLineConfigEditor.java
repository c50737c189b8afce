/*
 * Edits a configuration store from the command line by setting, deleting or listing its entries,
 * and echoes each message to the terminal and, optionally, to an output file. The main method
 * turns the arguments into an action, key, value, type and file name, stops at the first bad
 * argument, then builds one editor over a PermanentStorage file and runs the chosen action. Set
 * builds its value by reflection from the type name, and list reads the whole table back. Every
 * message goes through writeln, which uses the static output file name that the -o option sets
 * while the arguments are read.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

//This class provides the implimentation for PermanentStorage in the context of
//a command line application
public class CommandLineConfigEditor 
{
	/**
	 * Sentinel file name that turns off file output, so passing "-o null" keeps output on the
	 * terminal only.
	 */
	private static final String	SUPPRESS_OUTPUT					= "null";

	/**
	 * Static so that the static writeln can use it; messages written before -o is parsed reach
	 * only the terminal.
	 */
	private static String		theStaticOutputFile				= SUPPRESS_OUTPUT;

	private PermanentStorage	thePersistantStorage			= null;

	/**
	 * Opening the storage creates an empty file or loads the existing one, and any failure comes
	 * back as a StorageEntryException.
	 */
	public CommandLineConfigEditor(String thePersistantStorageFilename) throws StorageEntryException 
	{
		thePersistantStorage = new PermanentStorage(thePersistantStorageFilename);
	}

	public CommandLineConfigEditor() throws StorageEntryException 
	{
		this(PermanentStorage.kPersistantStorageFilename);
	}

	//read a named data element
	public Object readData(Object theKey) throws StorageEntryException 
	{
		return thePersistantStorage.readData(theKey);
	}

	//write a named data element
	public void writeData(Object theKey, Object theValue, String theType)throws StorageEntryException 
	{
		// Builds the value by calling the named type's constructor that takes one String, passing
		// theValue. For example, type "java.lang.Integer" with value "42" stores Integer 42, and
		// the default type "java.lang.String" stores the text unchanged.
		try 
		{
			//generate a new instance of the given type for the value
			Class theConstructorType = Class.forName("java.lang.String");
			Class[] theParameterTypes = { theConstructorType };
			Object[] theParameters = { theValue };
			Object newValue = Class.forName(theType).getConstructor(theParameterTypes).newInstance(theParameters);
			thePersistantStorage.writeData(theKey, newValue);
		}
		catch (ClassNotFoundException cnfe) 
		{
			// Only an unknown class name gets its own message. A type with no String constructor,
			// or a value the constructor rejects, falls to the general case below.
			throw new StorageEntryException(theType + " is not a valid Java class type");
		}
		catch (Exception e) 
		{
			throw new StorageEntryException("General Exception " + e.getMessage());
		}
	}

	//remove a named data element
	public void removeData(Object theKey) throws StorageEntryException 
	{
		thePersistantStorage.removeData(theKey);
	}

	//list all data elements and their types
	public void listData() throws StorageEntryException 
	{
		// Keys come from dumpData, which reads the file again rather than using the cached table,
		// while each value is then looked up with readData.
		Enumeration theKeys = thePersistantStorage.dumpData().keys();
		Object theValue = null;
		String theStringKey = null;
		String theStringValue = null;
		// One-based counter that numbers each printed entry.
		int i = 1;
		while (theKeys.hasMoreElements()) 
		{
			Object theElement = theKeys.nextElement();
			//get the key name
			if (theElement.getClass().getName().equals("java.lang.String")) 
			{
				theStringKey = (String) theElement;
			}
			else 
			{
				// A non-String key is shown with its class name, so Integer 7 appears as
				// "java.lang.Integer(7)".
				theStringKey = theElement.getClass().getName() + "(" + theElement.toString() + ")";
			}

			//get the matching value
			try 
			{
				theValue = readData(theElement);
				if (theValue == null) 
				{
					theStringValue = "(null object)";
				}
				else 
				{
					if (theValue.getClass().getName().equals("java.lang.String")) 
					{
						theStringValue = "(" + (theValue.toString()) + ")";
					}
					else 
					{
						// A key "port" holding Integer 8080 prints as "1)
						// port=java.lang.Integer(8080)", while String values are shown only in
						// parentheses.
						theStringValue = theValue.getClass().getName() + "(" + theValue.toString() + ")";
					}
				}
			}
			catch (StorageEntryException see) 
			{
				// A failed lookup only marks this entry, and listing goes on with the next key.
				theStringValue = "unknown value";
			}
			writeln(i + ") " + theStringKey + "=" + theStringValue);
			i++;
		}
	}

	public static void main(String[] args) 
	{
		int retval = 0;
		String thePersistantStorageFilename = null;
		String theAction = null;
		String theKeyName = null;
		String theKeyValue = null;
		String theKeyType = null;

		writeln("Starting Execution.");

		//generate a new comand string for debugging
		String theCommand = "CommandLineConfigEditor";
		// Rebuilds the invocation as one line so that the exact arguments appear in the log.
		for (int i = 0; i < args.length; i++) 
		{
			theCommand += " " + args[i];
		}
		writeln(theCommand);

		//get any declared parameters
		for (int i = 0; i < args.length && retval == 0; i++) 
		{
			if (!args[i].startsWith("-")) 
			{
				writeln("Option flags must start with -");
				retval = 1;
			}
			else 
			{
				// Flags are matched case-insensitively, so -A and -a are the same option.
				String theOption = args[i].toLowerCase();
				if (theOption.equals("-a")) 
				{
					i++;
					if (i >= args.length) 
					{
						writeln("The action option requires a value.");
						retval = 1;
					}
					else 
					{
						// The action is lowercased and must be s (set), d (delete) or l (list).
						String theTestValue = args[i].toLowerCase();
						if (theTestValue.equals("s") || theTestValue.equals("d") || theTestValue.equals("l")) 
						{
							theAction = theTestValue;
						}
						else 
						{
							writeln("Unknown action value (" + args[i] + ")");
							retval = 1;
						}
					}
				}
				else 
				{
					if (theOption.equals("-o")) 
					{
						i++;
						if (i >= args.length) 
						{
							writeln("The output file option requires a value.");
							retval = 1;
						}
						else 
						{
							theStaticOutputFile = args[i];
							writeln("Starting Execution.");
						}
					}
					else 
					{
						if (theOption.equals("-f")) 
						{
							i++;
							if (i >= args.length) 
							{
								writeln("The config file option requires a value.");
								retval = 1;
							}
							else 
							{
								thePersistantStorageFilename = args[i];
							}
						}
						else 
						{
							if (theOption.equals("-k")) 
							{
								i++;
								if (i >= args.length) 
								{
									writeln("The keyname option requires a value.");
									retval = 1;
								}
								else 
								{
									theKeyName = args[i];
								}
							}
							else 
							{
								if (theOption.equals("-v")) 
								{
									i++;
									if (i >= args.length) 
									{
										writeln("The keyvalue option requires a value.");
										retval = 1;
									}
									else 
									{
										theKeyValue = args[i];
										// Strips one pair of surrounding quotes, so "\"a b\""
										// becomes "a b". A value quoted at only one end is kept as
										// given.
										if (theKeyValue.startsWith("\"") && theKeyValue.endsWith("\"")) 
										{
											theKeyValue = theKeyValue.substring(1, theKeyValue.length() - 1);
										}
									}
								}
								else 
								{
									if (theOption.equals("-t")) 
									{
										i++;
										if (i >= args.length) 
										{
											writeln("The keytype option requires a value.");
											retval = 1;
										}
										else 
										{
											theKeyType = args[i];
											if (theKeyType.startsWith("\"") && theKeyType.endsWith("\"")) 
											{
												theKeyType = theKeyType.substring(1, theKeyType.length() - 1);
											}
										}
									}
									else 
									{
										//invalid argument
										writeln("Unknown option flag (" + args[i] + ")");
										retval = 1;
									}
								}
							}
						}
					}
				}
			}
		}

		//check for required parameters
		if (retval == 0) 
		{
			// Only the action is checked here; the key, value and type requirements depend on the
			// action and are checked further down.
			if (theAction == null) 
			{
				writeln("An action option is required.");
				retval = 1;
			}
		}

		//process the data
		if (retval == 0) 
		{
			try 
			{
				CommandLineConfigEditor cle;
				if (thePersistantStorageFilename == null) 
				{
					//use the default filename
					cle = new CommandLineConfigEditor();
				}
				else 
				{
					//use the given filename
					cle = new CommandLineConfigEditor(thePersistantStorageFilename);
				}

				//process the action
				if (theAction.equals("l")) 
				{
					//list the current contents of the config file
					writeln("List Contents");
					cle.listData();
					writeln("List completed.");
				}
				else 
				{
					if (theAction.equals("s")) 
					{
						//set the given key value
						if ((theKeyName != null) && (theKeyValue != null)) 
						{
							writeln("Set (" + theKeyName + ")=(" + theKeyValue + ")");
							// With no -t option, the value is stored as a String.
							if (theKeyType == null) 
							{
								theKeyType = "java.lang.String";
							}
							cle.writeData(theKeyName, theKeyValue, theKeyType);
							writeln("Set completed.");
						}
						else 
						{
							writeln("A key name/value pair is required for Set.");
							retval = 1;
						}
					}
					else 
					{
						if (theAction.equals("d")) 
						{
							if (theKeyName == null) 
							{
								writeln("A key name is required for Delete.");
								retval = 1;
							}
							else 
							{
								//delete any matching key values
								writeln("Delete (" + theKeyName + ")");
								// Deleting a missing key throws, and the catch below turns that
								// into exit status 1 with the usage text.
								cle.removeData(theKeyName);
								writeln("Delete completed.");
							}
						}
					}
				}
			}
			catch (StorageEntryException see) 
			{
				//report any errors
				writeln(see.getMessage());
				// Any storage failure from opening, setting, deleting or listing ends here and
				// leads to the usage text.
				retval = 1;
			}
		}

		//report the usage
		if (retval != 0) 
		{
			// Any failure, whether in parsing or in storage, prints the usage summary and exits
			// with status 1; success exits with status 0.
			writeln("");
			writeln("CommandLineConfigEditor:");
			writeln("  Set = -o <output filename> -a s -k <keyname> -v <keyvalue> -t <valuetype> -f <filename>");
			writeln("  Set = -o <output filename> -a s -k \"<keyname>\" -v \"<keyvalue>\" -t \"<valuetype>\" -f <filename>");
			writeln("  Del = -o <output filename> -a d -k <keyname> -f <config filename>");
			writeln("  List= -o <output filename> -a l -f <config filename>");
			System.exit(1);
		}
		else 
		{
			System.exit(0);
		}

		writeln("Stopping Execution.");
	}

	//helper function for formated text output
	private static void writeln(String theText) 
	{
		//write to the terminal
		System.out.println(theText);

		//write to an output file
		if (!theStaticOutputFile.equals(SUPPRESS_OUTPUT)) 
		{
			Writer theWriter = null;
			try 
			{
				// The file is opened in append mode on every call, so output from earlier lines
				// and earlier runs is kept.
				theWriter = new FileWriter(theStaticOutputFile, true);
				try 
				{
					theWriter.write(theText);
					theWriter.write(System.getProperty("line.separator"));
					theWriter.flush();
					theWriter.close();
				}
				catch (IOException ioe) 
				{
					// Write errors are dropped after the writer is closed, and open errors are
					// ignored in the outer catch, so the terminal output still appears.
					theWriter.close();
				}
			}
			catch (IOException ioe) 
			{
			}
		}
	}
}
