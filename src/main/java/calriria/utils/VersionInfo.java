/*
 * Holds the program's current version string as a constant.
 */
package calriria.utils;

public class VersionInfo {
	
    public static final String CURRENT_VERSION = "1.1.0";

}
