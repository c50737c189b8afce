//reports a failure to read, write or remove a stored entry
public class StorageEntryException extends Exception 
{
	/**
	 * only a message is kept; no cause exception is chained here
	 */
	public StorageEntryException(String theMessage) 
	{
		super(theMessage);
	}
}
