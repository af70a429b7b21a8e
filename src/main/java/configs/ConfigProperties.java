/*
 * Loads application.properties, resolved next to this class's package on the classpath, once per
 * instance and serves lookups by key; if loading fails, this is only logged, and every lookup
 * returns null.
 */
package configs;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigProperties {

	private Properties properties;

	public ConfigProperties() {
		Logger log = Logger.getLogger("ApplicationLog");
		properties = new Properties();
		try (InputStream in = ConfigProperties.class
				.getResourceAsStream("application.properties")) {
			properties.load(in);
		} catch(Exception ex) {
			log.error("application.properties file not found!");
		}
	}

	public String getProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}
}
