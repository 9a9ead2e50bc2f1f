package com.st.microxplorer.plugins.updater.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Connection preferences of the updater, read from a java.util.Properties file.
 * Keys: proxyType (0 none, 1 system, 2 manual), proxyHostname, proxyPort,
 * proxyUsage (not 0: FTP goes over the HTTP proxy), proxyAuthentication (1: the proxy needs the login),
 * userLogin, userPassword.
 * A missing file or key reads as 0 or "".
 */
public class UserPreferencesManager {

	private final File preferencesFile;
	private Properties preferences = new Properties();

	/**
	 * @param preferencesPathName : the path of the preferences file
	 */
	public UserPreferencesManager(String preferencesPathName) throws IOException {
		preferencesFile = new File(preferencesPathName);
		reload();
	}

	/**
	 * Read the preferences file again, so a changed file takes effect on the next connection.
	 */
	public void reload() throws IOException {
		Properties loaded = new Properties();
		if (preferencesFile.isFile()) {
			try (InputStream input = new FileInputStream(preferencesFile)) {
				loaded.load(input);
			}
		}
		preferences = loaded;
	}

	public int getProxyType() {
		return getInt("proxyType");
	}

	public String getProxyHostname() {
		return preferences.getProperty("proxyHostname", "").trim();
	}

	public String getProxyPort() {
		return preferences.getProperty("proxyPort", "").trim();
	}

	public int getProxyUsage() {
		return getInt("proxyUsage");
	}

	public int getProxyAuthentication() {
		return getInt("proxyAuthentication");
	}

	public String getUserLogin() {
		return preferences.getProperty("userLogin", "");
	}

	public String getUserPassword() {
		return preferences.getProperty("userPassword", "");
	}

	private int getInt(String key) {
		String value = preferences.getProperty(key, "").trim();
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
