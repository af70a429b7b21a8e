/*
 * Formats a Double with at most two fraction digits, a dot separator and no grouping (3.14159
 * gives "3.14", 2.0 gives "2"); synchronized because the formatter lives in shared static fields.
 */
package social.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DecimalFormatter{

	private static DecimalFormatSymbols unusualSymbols;
	private static DecimalFormat formatNumber;

	public static synchronized String format(Double numberToFormat) {
		
		unusualSymbols = new DecimalFormatSymbols();
		unusualSymbols.setDecimalSeparator('.');
		
		formatNumber = new DecimalFormat("###.##", unusualSymbols);
		
		return formatNumber.format(numberToFormat);
		
	}
	
}
