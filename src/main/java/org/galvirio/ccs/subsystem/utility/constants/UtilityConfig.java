/*
 * Holds a single public static string constant, the category name "Util".
 */
package org.galvirio.ccs.subsystem.utility.constants;

public class UtilityConfig {

	public static final String CATEGORY_UTIL = "Util";

}
