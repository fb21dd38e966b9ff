package id.ish.sysdev.resignsap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Hands AppStatic's configuration and logger on to the workers.
 */
public abstract class AppBase {

	protected static PropertiesConfiguration config = AppStatic.config;
	protected static Logger logger = AppStatic.logger;

}
