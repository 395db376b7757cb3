/*
 * Static input checks; each pattern must match the whole string, and a null argument throws.
 */
package com.priberel.mdrecharge.utilsgcm;

import android.util.Patterns;

public class InputValidations
{

	public static boolean validateName(String name) {
		// The star quantifier lets an empty string pass as valid.
		return name.matches("[a-zA-Z]*");
	}
	
	public static boolean validateEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

    public static boolean validateAlphaNumeric(String inputString) {
        return inputString.matches("[a-zA-Z0-9]*");
    }
}
