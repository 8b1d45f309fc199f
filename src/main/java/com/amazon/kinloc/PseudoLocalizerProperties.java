package com.amazon.kinloc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The tool's own settings, read from the classpath resource /pseudoLocalizer.properties.
 */
public class PseudoLocalizerProperties {
	private static final String RESOURCE = "/pseudoLocalizer.properties";
	private static Properties sProperties;

	/** The value for key, or null when the key or the resource is missing. */
	public static synchronized String get(String key) {
		if (sProperties == null) {
			sProperties = new Properties();
			try (InputStream in = PseudoLocalizerProperties.class.getResourceAsStream(RESOURCE)) {
				if (in != null) {
					sProperties.load(in);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sProperties.getProperty(key);
	}
}
