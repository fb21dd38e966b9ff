/*
 * Once, at class initialization, loads the properties file at a fixed path, configures log4j from
 * the file named by logger.config, and keeps the config and a logger named by app.name in static
 * fields.
 */
package id.ish.sysdev.resignsap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class AppStatic {
	// configuration file

	protected static PropertiesConfiguration config;
	protected static Logger logger;

	static {
		try {
			config = new PropertiesConfiguration();
			config.load("/var/www/html/rekrut/app/commands/resignsap/config/config.properties");
			PropertyConfigurator.configure(config.getString("logger.config"));
			logger = Logger.getLogger(config.getString("app.name"));

		} catch (Exception e) {
			// Any failure here only prints a stack trace, so the fields set before the failing
			// step keep their values and the later ones stay unset.
			e.printStackTrace();
		} 
	}

	private AppStatic() {
		// Throwing keeps the class from being instantiated even through reflection.
		throw new AssertionError();
	}

}
