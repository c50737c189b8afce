package com.apcc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

//reads objects saved by an older build, where a stored class has another serialVersionUID than here
public class CompabilityObjectInputStream extends ObjectInputStream 
{
	public CompabilityObjectInputStream(InputStream theInputStream) throws IOException 
	{
		super(theInputStream);
	}

	//use the local class descriptor where only the serialVersionUID differs
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException 
	{
		ObjectStreamClass theStreamDescriptor = super.readClassDescriptor();
		try 
		{
			ObjectStreamClass theLocalDescriptor = ObjectStreamClass.lookup(Class.forName(theStreamDescriptor.getName()));
			// lookup gives null for a class that is not Serializable, so its stream descriptor
			// passes through unchanged
			if (theLocalDescriptor != null && theLocalDescriptor.getSerialVersionUID() != theStreamDescriptor.getSerialVersionUID()) 
			{
				// the stream's field data is then read with the local class's field list, so both
				// must still match
				return theLocalDescriptor;
			}
		}
		catch (ClassNotFoundException cnfe) 
		{
			//leave it to resolveClass to report
		}
		return theStreamDescriptor;
	}
}
