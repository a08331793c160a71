package igpp.util;

/**
 * File name helpers.
 */
public class File 
{
	// Returns the last part of a path or URL: what follows the last "/" or "\".
	public static String getName(String pPath) 
	{
		return pPath.substring(Math.max(pPath.lastIndexOf('/'),pPath.lastIndexOf('\\')) + 1);
	}
}
