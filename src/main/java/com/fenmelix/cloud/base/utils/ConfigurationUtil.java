/*
 * Loads configuration.properties from the classpath once, as UTF-8, when the class is initialized,
 * and serves its entries through getValue, which gives null for an absent key, and through
 * constants read at that same moment. The static block must stay above those constants, because
 * static initializers run in textual order and the constants would otherwise read an empty
 * Properties.
 */
package com.fenmelix.cloud.base.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 配置项：读取类路径下的 configuration.properties
 */
public class ConfigurationUtil {
	private static final Properties properties = new Properties();

	static {
		// A missing file makes the reader throw on a null stream, and the catch turns that into
		// ExceptionInInitializerError, which leaves the class unusable.
		try (InputStream in = ConfigurationUtil.class.getClassLoader().getResourceAsStream("configuration.properties")) {
			properties.load(new InputStreamReader(in, "UTF-8"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// FastDFS 客户端配置文件路径（文件系统或类路径）
	public static final String FDFS_CLIENT_CONF_PATH = getValue("FDFS_CLIENT_CONF_PATH");
	// FastDFS 存储服务器的 HTTP 端口
	public static final String FDFS_STORAGE_HTTP_PORT = getValue("FDFS_STORAGE_HTTP_PORT");
	// 文件服务器地址：_N 为内网地址，_W 为外网地址
	public static final String STORAGE_ONE_SERVER_IP_N = getValue("STORAGE_ONE_SERVER_IP_N");
	public static final String STORAGE_ONE_SERVER_IP_W = getValue("STORAGE_ONE_SERVER_IP_W");
	public static final String STORAGE_TWO_SERVER_IP_N = getValue("STORAGE_TWO_SERVER_IP_N");
	public static final String STORAGE_TWO_SERVER_IP_W = getValue("STORAGE_TWO_SERVER_IP_W");
	public static final String TRACKER_SERVER_IP_N = getValue("TRACKER_SERVER_IP_N");
	public static final String TRACKER_SERVER_IP_W = getValue("TRACKER_SERVER_IP_W");

	public static String getValue(String key) {
		return properties.getProperty(key);
	}
}
