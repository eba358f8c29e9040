package com.renvetro.dna.util;

import com.renvetro.dna.comm.TransportFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The config file name is taken from a system property (by default "dnatransports.cfg")
 * and transports are prefixed as  "dna.{env}.{transportid}.{key}=value"
 * 
 * call loadConfig() or loadConfig(prop name) to load the config file,
 * call initTransports(env) to create transport by env
 * and then call setDefaultTransportByEnv(env) to init default transport
 * 
 */
public class ConfigManager {
	private static Logger logger = Logger.getLogger(ConfigManager.class.getName());
	/**
	 * Name of the system property that holds the config file path, not the path itself.
	 */
	public final static String PROP_CONFIG_FILE = "dnatransports.cfg";
	private static ConfigManager instance = new ConfigManager();


	private ConfigManager() {
	}

	public static ConfigManager getInstance() {
		return instance;
	}
	
	/**
	 * Reads system property dna.<env>.<property>; for example, env qa with property transports
	 * reads dna.qa.transports.
	 */
	public String get(String env, String property){
		String propName = "dna."+env+"."+property;
		return System.getProperty(propName);
	}
	
	public String getByNameWithPrefix(String env,String prefix, String property){
		String propName = "dna."+env+"."+prefix+"."+property;
		return System.getProperty(propName);
	}

	public String get(String env, String property ,String defaultValue){
		String value = get(env,property);
		if (value==null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * pass in single env or comma sep envs
	 * @param env
	 * @return
	 */
	public String[] getTransportsByenv(String env) {
		// Envs are split on ',' and each env's transports list is appended in order. Duplicates
		// are kept and names are not trimmed, so "a, b" looks up env " b".
		List<String> l = new ArrayList<String>();
		if (env == null || env.isEmpty()) {
			return l.toArray(new String[0]);
		}
		String[] envArray =env.split(",");
		for(String name: envArray){
			String[] transports = toStringList(get(name,"transports"));
			l.addAll(Arrays.asList(transports));
		}
		return l.toArray(new String[0]);
	}
	
	/**
	 * Scans every system property name. The result order follows the property table, not the file.
	 */
	public List<String> getPropertiesForPrefix(String env,String prefix){
		String envPrefix = "dna."+env+"."+prefix+".";
		List<String> names = new ArrayList<String>();
		Enumeration<?> allNames = System.getProperties().propertyNames();
		while (allNames.hasMoreElements()){
			String name = (String)allNames.nextElement();
			if(name.startsWith(envPrefix)){
				names.add(name);
			}
		}
		return names;
	}	

	/**
	 * Returns the part after dna.<env>.<prefix>.; for example, dna.qa.t1.host with env qa and
	 * prefix t1 gives host.
	 */
	public static String removePrefix(String env,String prefix,String propertyName){
		String envPrefix = "dna."+env+"."+prefix+".";
		if(propertyName.startsWith(envPrefix)){
			return propertyName.substring(envPrefix.length(), propertyName.length());
		}
		
		throw new RuntimeException(
				"Property name does not start with the provided prefix: "
						+ "prefix="+ prefix+" propertyName="+propertyName);		
	}
	
	/**
	 * Utility to convert a comma separated list in a property to an array
	 * Produces a zero element array if the listProperty input is null 
	 * @param listProperty
	 * @return
	 */
	public static String[] toStringList(String listProperty) {
		if (null == listProperty) {
			return new String[0];
		}
		
		// StringTokenizer skips empty tokens, so "a,,b" gives two values and "" gives none.
		StringTokenizer tokenizer = new StringTokenizer(listProperty, ",");
		int numValues = tokenizer.countTokens();
		String[] values = new String[numValues];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			values[i] = tokenizer.nextToken();
			i++;
		}
		return values;
	}	
	
	/**
	 * sets up transport, should be called after initTransports to ensure that there is at least one 
	 * transport for provided env 
	 * @param env
	 */
	public void setDefaultTransportByEnv(String env) {
		// With several transports only a warning is logged, and the first one listed becomes the
		// default.
		String[] transports=getTransportsByenv(env);
		if (transports.length == 0) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Unable to set default transport.No transport available.");
			}
			return;
		}
		else if (transports.length > 1) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Unable to set default transport.By default the first transport in the list will become default transport(not advisable).");
			}
		}
		TransportFactory.getInstance().setDefaultTransportID(transports[0]);
	}
	
	public void initTransports(String envs[]) {
		for(String env: envs){
			initTransports(env);
		}
	}
	
	
	/**
	 * deploys all tranports found for provided env env(s)
	 * @param env
	 */
	public void initTransports(String envs) {
		String[] envArr =envs.split(",");
		for (String env:envArr) {
			String[] transports = getTransportsByenv(env);

			for (int i = 0; i < transports.length;i++) {
				String transport = transports[i];
				// Only transports the factory returns null for are built, so repeated calls, or a
				// transport listed under two envs, create it once.
				if (TransportFactory.getInstance().getTransport(transport) == null) {
					if(logger.isLoggable(Level.INFO)) {
						logger.log(Level.INFO,"Adding transport: "+transport);					
					}	
					List<String> props = getPropertiesForPrefix(env, transport);
					Properties transportProperties = new Properties();
					// id is put first, so a dna.<env>.<transport>.id property replaces it in the
					// loop below.
					transportProperties.put("id", transport);
					for(String param:props){
						String name = removePrefix(env, transport, param);
						String value = getByNameWithPrefix(env, transport, name);
						if(logger.isLoggable(Level.INFO)&& !name.contentEquals("password")) {
							logger.log(Level.INFO,"Adding transport property: "+name+"="+value);
						}
						transportProperties.put(name, value);
					}
					// ENV defaults to the env being processed unless the transport's own
					// properties set it.
					if(!transportProperties.containsKey("ENV")){
						transportProperties.put("ENV", env);
					}
					// instantiate and put in cache by name
					TransportFactory.getInstance().getTransport(transportProperties);
				}
			}
		}
	}	
	
	public void loadConfig() throws IOException, Exception {
		loadConfig(PROP_CONFIG_FILE);
	}
	
	/**
	 * propFile names a system property holding the path; it is not itself a path. Loaded entries
	 * replace existing system properties with the same key.
	 */
	public void loadConfig(String propFile) throws IOException, Exception {
		Properties p = System.getProperties();
		String configFile = p.getProperty(propFile);
		if(logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "config file: " + configFile);
		}

		if(configFile == null) {
			throw new RuntimeException("Property File must be specified with -D" + propFile);
		}

		Properties cfg = loadProperties(configFile);
		p.putAll(cfg);
	}
	
	private Properties loadProperties(String file) throws Exception {
		InputStream is = null;
		// The file passes through DecryptionPropSubstInputStream before Properties parses it. The
		// stream is closed even when parsing fails.
		try {
			is = new DecryptionPropSubstInputStream(new FileInputStream(file), 100*1024, logger.isLoggable(Level.FINE));			
			Properties p = new Properties();
			p.load(is);
			return p;
		} finally {
			if(is != null) {
				try { is.close(); } catch(IOException x) {}
			}
		}
	}

}
