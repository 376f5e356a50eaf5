/*
 * Holds the config file names and default domain, and builds the HTTPS config URL that
 * ConfigDownloader downloads from a domain.
 */
package cydania.g360.util;

public class ConfigHelper {

	public static String CONFIG_NAME = "MobisConfig.xml";
	public static String CONFIG_TEST_NAME = "MobisConfigTest.xml";
	public static String DEFAULT_DOMAIN = "collector.example";

	public static String getDomainFromURL(String url) {
		String result = url.replace("http://", "");
		result = result.replace("https://", "");
		return result;
	}

	public static String getConfigUrlFromDomain(String domain, boolean testMode) {
		return "https://" + domain.replaceAll(" ", "") + "/" + "config" + "/" + (testMode ? CONFIG_TEST_NAME : CONFIG_NAME) + "?format=xml";
	}
}
