/*
 * Rounds a double to a given number of decimal places, with halves rounded away from zero.
 */
package com.torteren.utils;

import java.math.BigDecimal;

public class MathUtils {
	
	public static double round(double unrounded, int precision) {
	    // The exact binary value is used, so 2.675, stored slightly below that, rounds to 2.67 at
	    // precision 2.
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
	     
	    return rounded.doubleValue();
	}
}
