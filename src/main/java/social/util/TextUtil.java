package social.util;

/**
 * This class is an utility class to arrange strings and texts. It provides static methods to retrieve adjusted or shortened 
 * text or strings.
 * 
 */
public class TextUtil {

	/**
	 * Adjust text input by replacing commas with spaces, removing apostrophes and substituting semicolons with a point
	 * and a space.
	 * 
	 * @param text String that needs to be adjusted.
	 * @return Return adjusted string.
	 */
	public static String adjustText(String text) {
		// replaceAll takes a regular expression, but these characters have no special meaning
		// there and match literally. For example, "a,b;c's" becomes "a b;c's", then "a b;cs", then
		// "a b. cs".
		String tempText = text.replaceAll(",", " ");
		tempText = tempText.replaceAll("\'", "");
		tempText = tempText.replaceAll(";", ". ");
		
		return tempText;
	}
	
	/**
	 * Truncate the string input taking only the first 'numChar' characters and appending " ...". In the case the input
	 * string is brief enough that truncation is not necessary the input string is returned unchanged. An empty input
	 * returns a "no text available" message.
	 * 
	 * @param text String that needs to be shorten.
	 * @param numChar Number of characters used to shorten the input string.
	 * @return Return shortened string.
	 */
	public static String subsequenceText(String text, int numChar) {
		// The text must not be null, because equals is called on it directly.
		if(text.equals("")){
			return "   Sorry. No text available!";
		}
		else{
			if (text.length() > numChar) {
				// The result is numChar plus 4 characters long: "abcdef" with 3 gives "abc ...". A
				// negative numChar throws StringIndexOutOfBoundsException.
				return text.substring(0, numChar) + " ...";
			}
			else {
				return text;
			}
		}
	}
	
	/**
	 * Removes characters that cause problem at SQL level. These characters are apostrophes and quotation marks. If input 
	 * string is empty or not present return the value "Text not available"
	 * 
	 * @param text String that needs to be adjusted.
	 * @return Return adjusted string.
	 */
	public static String removeSqlSpecialChar(String text){
		String tempText;
		
		// Null and empty input both give the placeholder text.
		if(text == null || text.equals("")){
			tempText = "Text not available";
		}
		else{
			tempText = text.replaceAll("\"", "");
			tempText = tempText.replaceAll("'", "");
		}	
		return tempText;
	}
}
