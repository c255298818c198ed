/*
 * Resolves the service's startup settings from the Spring Environment at call time, so the next
 * getter call sees any value changed there. Each getter returns the property when its key is
 * present and the field default otherwise. The listener method records the port the web server
 * actually bound. getWeight and getOrderedWeight read indexed host/weight keys into a priority
 * map, and getVpnServerHosts reads indexed VPN hosts. getPidFileFullPath joins the pid path and
 * file name for the startup runner.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

/**
 * 服务的启动配置类
 * 
 * 这里的数值可以由配置文件获取，也可以由配置中心获取。
 *
 */
@Configuration
public class ApplicationConfig implements ApplicationListener<WebServerInitializedEvent> {
	@Autowired
	private Environment env;
	
	/**
	 * Null until the WebServerInitializedEvent arrives.
	 */
	private String port;
	
	// 注册中心配置
	/**
	 * 动态设定权重
	 */
	public static final String ribbonProxyKey="app.ribbon-proxy";  //是否打开动态权重的 proxy，默认为打开。
	private boolean ribbonProxy = true;
	//  设置动态权重的时候，是否切换到local
	public static final String ribbonLocalProxyKey="app.ribbon-local-proxy";
	private boolean ribbonLocalProxy  = true;
	//  指定权重的时候，可以将高权重的移到最前面
	public static final String weightHostKey="app.weights[%s].host";
	public static final String weightWeightKey="app.weights[%s].weight";
	// VPN 配置
	// vps 服务器链接
	public static final String vpnServerHostKey="app.vpn.server.host[%s]";
	// 客户端网段地址
	public static final String vpnClientNetworkAddressKey="app.vpn.client.network.address";
	// 客户端网段掩码
	public static final String vpnClientNetworkMaskKey="app.vpn.client.network.mask";
	// 信息配置
	public static final String pidFilePathKey="app.pid-file-path"; //pid文件存放路劲
	/**
	 * Computed once at construction as the path of the default class loader's root resource, which
	 * is the classpath root.
	 */
	private String pidFilePath = ClassUtils.getDefaultClassLoader().getResource("").getPath();
	
	public static final String pidFileKey="app.pid-file"; //pid文件
	private String pidFile;
	
	public static final String nameKey="spring.application.name";
	private String name;

	public static final String ipAddressKey="spring.cloud.client.ip-address";
	private String ipAddress;
	
	//获取服务id,不存在时，设置默认值为'lc'。
	public static final String idKey="app.id";
	private String id;
	
	public static final String prefixKey="app.prefix";
	
	public static final String portKey="server.port";
	
	public static final String versionKey = "app.version";
	
	private String version;
	
	public static final String permissionModeKey="app.permission-mode"; //权限模式排除
	public static final String permissionModeExclusion="exclusion";
	
	public static final String permissionModeUnExclusion="un-exclusion";
	
	/**
	 * Returned by getPermissionMode when app.permission-mode is absent; the other defined value is
	 * "un-exclusion".
	 */
	private String permissionMode = permissionModeExclusion;
	
	public static final String resolveLazilyKey="app.resolve-lazily";
	private boolean resolveLazily = true;
	
	public static final String limitKey="app.limit";
	private boolean limit = true;
	
	// 文件上传
	public static final String maxUploadSizeKey="app.max-upload-size";
	/**
	 * 104857600 is 100 × 1024 × 1024.
	 */
	private long maxUploadSize = 104857600l;

	public static final String maxInMemorySizeKey="app.max-in-memory-size";
	private int maxInMemorySize = 1024;
	
	public ApplicationConfig() {
		
	}
	
	@Override
	public void onApplicationEvent(WebServerInitializedEvent event) {  // 监听端口号
		// Stores the bound port as a decimal string, e.g. 8080 becomes "8080"; getPort falls back
		// to it when server.port is absent or 0.
		port = event.getWebServer().getPort()+ "";
	}

	/**
	 * The Boolean getters use true only when the key exists but resolves to null; when the key is
	 * absent they return the field default.
	 */
	public boolean isRibbonProxy() {
		if(env.containsProperty(ribbonProxyKey))
			return env.getProperty(ribbonProxyKey, Boolean.class, true);
		return ribbonProxy;
	}

	public boolean isRibbonLocalProxy() {
		if(env.containsProperty(ribbonLocalProxyKey))
			return env.getProperty(ribbonLocalProxyKey, Boolean.class, true);
		return ribbonLocalProxy;
	}
	
	public Map<String, Integer> getOrderedWeight(){
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		Map<String, Integer> map = getWeight();
		map.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue().reversed())
		.forEachOrdered(x -> result.put(x.getKey(), x.getValue()));
		return result;
	}
	
	public Map<String, Integer> getWeight() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Both loopback hosts start with the top weight; a configured entry for the same host
		// replaces that value.
		map.put("localhost", Integer.MAX_VALUE);
		map.put("127.0.0.1", Integer.MAX_VALUE);
		int i = 0;
		String host = null;
		// Reads app.weights[0].host, [1].host and so on, stopping at the first blank or missing
		// host, so a gap in the indexes ends the list. A missing weight counts as 0, and a
		// repeated host keeps the value from its last index.
		do{
			host = env.getProperty(String.format(weightHostKey, i));
			if(StringUtil.isNotBlank(host)){
				map.put(host, env.getProperty(String.format(weightWeightKey, i), Integer.class, 0));
			}
			i++;
		} while(StringUtil.isNotBlank(host));
		return map;
	}
	
	public static class Weight{
		private String host;
		private Integer weight;
		
		public Weight() {
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public Integer getWeight() {
			return weight;
		}

		public void setWeight(Integer weight) {
			this.weight = weight;
		}
	}
	
	/**
	 * 获取VPN服务器地址
	 * 
	 * @return
	 */
	public Set<String> getVpnServerHosts(){
		Set<String> hosts = new HashSet<>();
		int i = 0;
		String host = null;
		do{
			// Uses the same index scan as getWeight and stops at the first blank
			// app.vpn.server.host[i]; the set drops duplicate hosts and keeps no order.
			host = env.getProperty(String.format(vpnServerHostKey, i));
			if(StringUtil.isNotBlank(host)) {
				hosts.add(host);
			}
			i ++;
		} while(StringUtil.isNotBlank(host));
		return hosts;
	}
	
	/**
	 * 客户端的网络地址
	 * @return
	 */
	public String getVpnClientNetworkAddress() {
		if(env.containsProperty(vpnClientNetworkAddressKey))
			return env.getProperty(vpnClientNetworkAddressKey, "0.0.0.0");
		return "0.0.0.0";
	}
	
	public String getVpnClientNetworkMask() {
		if(env.containsProperty(vpnClientNetworkMaskKey))
			return env.getProperty(vpnClientNetworkMaskKey, "255.255.255.0");
		return "255.255.255.0";
	}

	// ------ Component ------
	/**
	 * 获取pid文件路径，默认为类路径根目录
	 * @return
	 */
	public String getPidFilePath() {  //pid文件路径
		if(env.containsProperty(pidFilePathKey))
			return env.getProperty(pidFilePathKey, ClassUtils.getDefaultClassLoader().getResource("").getPath());
		return pidFilePath;
	}	
	
	public String getPermissionMode() {
		if(env.containsProperty(permissionModeKey))
			return env.getProperty(permissionModeKey, permissionModeExclusion);
		return permissionMode;
	}
	
	public String getPidFile() {
		if(env.containsProperty(pidFileKey))
			return env.getProperty(pidFileKey, "pid");
		return pidFile;
	}
	
	public String getId() {
		if(env.containsProperty(idKey))
			return env.getProperty(idKey, "lc");
		return id;
	}

	public String getPrefix() {
		// With the active profile "dev", the default prefix is "ibps.dev"; app.prefix replaces it
		// when present.
		String df = "ibps." + env.getProperty("spring.profiles.active");
		if(env.containsProperty(prefixKey))
			return env.getProperty(prefixKey, df);
		return df;
	}
	
	public String getVersion() {
		// As with getId, an absent key returns the field, which starts as null; the literal
		// default applies only when the key resolves to null. getName and getIpAddress behave the
		// same way.
		if(env.containsProperty(versionKey))
			return env.getProperty(versionKey, "3.0");
		return version;
	}

	public String getName() {
		if(env.containsProperty(nameKey))
			return env.getProperty(nameKey, "ibps-v3");
		return name;
	}
	
	public String getIpAddress() {
		if(env.containsProperty(ipAddressKey))
			return env.getProperty(ipAddressKey, "127.0.0.1");
		return ipAddress;
	}
	
	public String getPort() {
		// The configured server.port is preferred over the port captured at startup, unless it is 0
		// (a random port); before the web server starts this may still be null.
		if(env.containsProperty(portKey) && !"0".equals(env.getProperty(portKey)))
			return env.getProperty(portKey, "-1");
		return port;
	}
	
	public boolean isResolveLazily() {
		if(env.containsProperty(resolveLazilyKey))
			return env.getProperty(resolveLazilyKey, Boolean.class, true);
		return resolveLazily;
	}

	public boolean isLimit() {
		if(env.containsProperty(limitKey))
			return env.getProperty(limitKey, Boolean.class, true);
		return limit;
	}

	public long getMaxUploadSize() {
		if(env.containsProperty(maxUploadSizeKey))
			return env.getProperty(maxUploadSizeKey, Long.class, maxUploadSize);
		return maxUploadSize;
	}

	public int getMaxInMemorySize() {
		if(env.containsProperty(maxInMemorySizeKey))
			return env.getProperty(maxInMemorySizeKey, Integer.class, maxInMemorySize);
		return maxInMemorySize;
	}
	
	/**
	 * 完整的PID文件路径
	 * 
	 * @return
	 */
	public String getPidFileFullPath() {
		// For example, the path "/opt/app" and app.pid-file "app.pid" give "/opt/app/app.pid"; a
		// null or empty pid file name gives "/opt/app/pid".
		String fullFilePath = getPidFilePath();
		fullFilePath = StringUtil.trimSufffix(fullFilePath, "/");
		String defaultPidFile = "pid";
		
		if(null != getPidFile() && !"".equals(getPidFile())){
			return fullFilePath+"/"+getPidFile();
		}else{
			return fullFilePath+"/"+defaultPidFile;
		}
	}  
}
