package igpp.util;

/**
 * Text helpers.
 */
public class Text 
{
	// True when both strings are equal, ignoring case; false for null.
	public static boolean isMatch(String pText, String pMatch) 
	{
		if(pText == null) return false;
		return pText.equalsIgnoreCase(pMatch);
	}
}
