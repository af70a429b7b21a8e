package configs;

import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigProperties {

	private Properties properties;

	public ConfigProperties() {
		Logger log = Logger.getLogger("ApplicationLog");
		properties = new Properties();
		try {
			properties.load(ConfigProperties.class
					.getResourceAsStream("application.properties"));
		} catch(Exception ex) {
			log.error("application.properties file not found!");
		}
	}

	public String getProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}
}
