/*
 * Exports FESA documents (class designs, deploy units, instantiation units and their generated
 * subset variants) to one of three configuration databases through FesaDataManagementService
 * handles, choosing the handle from the static environment string that setReleaseDatabase sets.
 * Before production or integration exports of designs and deploy units, designVersionDBCheck
 * queries a REST API over HTTP and refuses the export when the same or a newer version is already
 * stored. After an instance is inserted, the stored unit is extracted again and updateLocalEntity
 * copies database device IDs back into the local file. When any related class design defines
 * subsets, both export methods hand the document to generateSubsetsAndExport, which has a
 * Synchronizer write subset files and sends those through exportAllSubsets instead of the document
 * itself.
 */
package cern.fesa.control.database;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements DataBaseManager for the lab database setup. The environment is held in a static
 * field, so every instance and every caller shares the same target database once
 * setReleaseDatabase has run.
 */
public class LabDataBaseManager implements DataBaseManager, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);
    /**
     * The last DbEnvironment selected by setReleaseDatabase. It is only compared there to decide
     * whether the service handles need rebuilding, and it never chooses the export target; the
     * environment string does that.
     */
    private FesaDataManagementClient.DbEnvironment dbEnvironment;
    /**
     * Supplies the user name passed to every insert call, so it must be set before any export is
     * attempted.
     */
    private CredentialProvider             credentialProvider;
    /**
     * Passed as the mode argument to every insertInstantiationUnit call; class and deploy-unit
     * inserts pass the cpu string in that position instead.
     */
    private final static String            MODE           = "NORMAL";
    /**
     * Attribute that prepareForExport writes onto each non-string design constant, holding the
     * value computed by ConstantsView.
     */
    private static final String            EVALUATED_VALUE_ATTR = "evaluated-value";
    
    /**
     * One handle per database. All three are rebuilt at the start of each export call and by
     * updateDataManagementService, and the environment string decides which one is used.
     */
    private FesaDataManagementService dataManagementServiceDev;
    private FesaDataManagementService dataManagementServiceInt;
    private FesaDataManagementService dataManagementServicePro;

    /**
     * Read from an instantiation document only to derive the FEC name shown in the final log line
     * of export.
     */
    private final static String XPATH_SERVER_NAME = "instantiation-unit/information/server-name";
    /**
     * Read from an instantiation document in isSubsetDefined to locate the deploy-unit file that
     * lists the classes to inspect.
     */
    private final static String XPATH_DU_NAME = "instantiation-unit/information/deploy-unit-name";
    /**
     * getSubsetDefinition treats a class design as subset-defining as soon as this path matches at
     * least one node.
     */
    private static final String XPATH_SUBSETS = "equipment-model/interface/subset-interfaces/subset";
    
	/**
	 * Static and defaulting to "Development", so until setReleaseDatabase is called exports go to
	 * the development database and every REST check is skipped. The values in use are
	 * "Development", "Integration" and "Production"; "inUse" is also checked by the branches
	 * below.
	 */
	private static String environment = "Development";

    /**
     * Sends one GET with a new DefaultHttpClient per call. A 503 or 408 status is only logged and
     * the response is still returned, so callers make the status decision. When execute throws,
     * the method returns null, and callers read the status line straight away, so that case
     * reaches their own catch blocks as an exception.
     */
    private static HttpResponse getUrl(String url) {
    	HttpResponse response = null;
        try {
            LOGGER.debug("Check FESA database REST API: " + url);
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            // Execute and get the response.
            response = client.execute(request);
            // The status code is logged but does not change the return value. Only the two
            // server-side statuses below get a dedicated error message.
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.debug("FESA DB REST request status code: " +statusCode);
            if(statusCode == 503) {
                LOGGER.error("FESA DB REST server unavailable: " + url);                
            }else
            if(statusCode == 408) {
                LOGGER.error("FESA DB REST server request time-out: " + url);                
            }
        }
        catch (Exception e) {
        	LOGGER.info("Error accessing REST interface of FESA database: " + url);
        	LOGGER.error(e.getMessage());
        	return response;
        }        
        return response;
    }

    /**
     * Turns a REST response into the stored version. On status 200 it reads the whole body, parses
     * it as a JSON array of objects with name, versionMajor, versionMinor, versionTiny and
     * fesaVersion, and builds the version from the last element. Null means the body was "[]", the
     * status was not 200, or reading or parsing failed. The non-200 exception is thrown inside the
     * try and caught below, so callers never see it. Example: a body with one object whose version
     * parts are 2, 1 and 0 yields Version(2, 1, 0).
     */
    private static Version evaluateResponse(HttpResponse response, Version currentVersion) {
        try {
        	Version versionInDB = null;
            String res = "";
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.debug("FESA DB REST request status code: " +statusCode);
            if(statusCode == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                while ((line = rd.readLine()) != null) {
                  // Lines are joined with no separator, which is harmless for JSON because line
                  // breaks are only whitespace there.
                  res += line;
                }
                LOGGER.debug(res);
                String name = "";
                String fesaVersion = "";
                int versionMajor = -1;
                int versionMinor = -1;
                int versionTiny = -1;
                // Only the exact text "[]" counts as empty. Any other body is parsed, and an array
                // that turns out to have no elements leaves all three parts at -1, giving
                // Version(-1, -1, -1).
                if (!res.equals("[]")) {
                    JSONArray arr = new JSONArray(res);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        name = obj.getString("name");
                        versionMajor = obj.getInt("versionMajor");
                        versionMinor = obj.getInt("versionMinor");
                        versionTiny = obj.getInt("versionTiny");
                        fesaVersion = obj.getString("fesaVersion");
                        // Every element is logged, but each pass overwrites the same variables, so
                        // only the last element is carried into the returned version.
                        LOGGER.info("Found in DB: " + name + " (" + versionMajor + "."+ versionMinor + "." + versionTiny + ")" + ", FESA version: " + fesaVersion);
                    }
                    // Built from the values of the final loop pass, so with several rows the array
                    // order decides which version is compared.
                    versionInDB = new Version(versionMajor, versionMinor, versionTiny);
                } else {
                    // Empty result
                    LOGGER.error("FESA design {} ({}.{}.{}) is not in the database ({}).", new Object[] {name, 
                    																					currentVersion.major, 
                    																					currentVersion.minor, 
                    																					currentVersion.tiny,
                    																					environment});
                }
                return versionInDB;
            } else {
                LOGGER.error("REST server connection problem: {}", statusCode);
                // Thrown inside the surrounding try, so the catch below logs it and returns null.
                // A connection problem therefore looks the same to callers as "not in the
                // database".
                throw new FesaException("REST server connection problem: " + statusCode);
            }          
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * Blocks an export when the stored version is not older than the workspace version, according
     * to Version.greaterOrEqual. A null stored version always passes, so a failed lookup never
     * blocks an export.
     */
    private static void evaluateVersions(String name, Version versionInDB, Version currentVersion) throws FesaException {
        if (versionInDB != null && versionInDB.greaterOrEqual(currentVersion)) {
            // the same or a newer version is already in the database
            LOGGER.error("FESA design {} ({}.{}.{}) is already in the database ({}).", new Object[] {name, 
            																					versionInDB.major, 
            																					versionInDB.minor, 
            																					versionInDB.tiny,
            																					environment});
            LOGGER.error("Please adapt the versions in the current FESA design in the workspace prior to the database export.");
            // The message uses the workspace version while the log above uses the database
            // version, so the two lines can show different numbers for the same refusal.
            throw new FesaException("FESA design " + name + " (" + currentVersion.major + "."+ currentVersion.minor + "." + currentVersion.tiny + ") is already in the database (" + environment + ").");
        }
    }
    
    /**
     * Checks one design class or deploy unit against the REST API before it is inserted. The
     * environment parameter shadows the static field; callers pass the field itself. Development
     * returns at once. Integration and production read their base URL from a system property with
     * a built-in default. Any other value leaves the base URL as "", so the request path becomes
     * relative.
     */
    private static void designVersionDBCheck(FesaDocument fesaDocument, String environment) throws FesaException {
    	String baseURL = "";
    	if(environment == "Development") {
            LOGGER.info("No REST API for database checks in development environment available.");
            return;
    	}
    	else {
    		if(environment == "Integration") {
    			baseURL	= System.getProperty("fesa.db.rest.int.url", "https://dbapi-int.example/");
    		}
    		else if(environment == "inUse" || environment == "Production") {
    			baseURL = System.getProperty("fesa.db.rest.pro.url", "https://dbapi-pro.example/");
    		}    		
    	}    	
        // check consistency in database (fesaDocument is class or deploy unit)
        // versions in database must be below versions of fesaDocument
        // connection with database required
        // HTML/JSON evaluation       
        
        try {
        	// Build URL
        	String url		= baseURL;
        	// At most one of these is set, depending on whether the document reads as a design
        	// class or a deploy unit.
        	DesignClass fesaClass = null;
        	DeployUnit 	fesaDU = null;
            FesaEntity entity = fesaDocument.read();
            Version currentVersion = entity.getVersion();

            String 	name = "";
            int		major = -1;
            int		minor = -1;
            int		tiny = -1;        
            // The URL is base + "fesa/client/v1/equipment-model/" + name and then major, minor and
            // tiny, each after File.separator. Example: class Foo at 1.2.3 on a system where the
            // separator is '/' gives base + "fesa/client/v1/equipment-model/Foo/1/2/3".
            if(fesaDocument.isDesignClass()) {
            	fesaClass 	= (DesignClass) entity;
                url = url + "fesa/client/v1/equipment-model/";
                name = fesaClass.getName();
                url = url + name;
                url = url + File.separator;
            	major = fesaClass.getVersion().major;
            	url = url + Integer.toString(major);
                url = url + File.separator;
                minor = fesaClass.getVersion().minor;
                url = url + Integer.toString(minor);
                url = url + File.separator;
                tiny = fesaClass.getVersion().tiny;
                url = url + Integer.toString(tiny);            	
            }
            else if(fesaDocument.isDeployUnit()) {
            	fesaDU = (DeployUnit) entity;
                url = url + "fesa/client/v1/deploy-unit/";
                name = fesaDU.getName(); 
                url = url + name;
                url = url + File.separator;
                major = fesaDU.getVersion().major;
            	url = url + Integer.toString(major);
                url = url + File.separator;
                minor = fesaDU.getVersion().minor;
                url = url + Integer.toString(minor);
                url = url + File.separator;
                tiny = fesaDU.getVersion().tiny;
                url = url + Integer.toString(tiny);        
                
                // Each referenced class URL is rebuilt from baseURL on every pass. The class
                // results are only logged and are never passed to evaluateVersions, so a stored
                // class version does not block the deploy-unit export.
                String classUrl = baseURL;
                List<DesignClassHeader> fesaClasses = fesaDU.getClasses();
                for(DesignClassHeader classHeader: fesaClasses) {
                    classUrl = baseURL + "fesa/client/v1/equipment-model/";
                    classUrl += classHeader.getName();
                    classUrl += File.separator;
                    classUrl += Integer.toString(classHeader.getVersion().major);
                    classUrl += File.separator;
                    classUrl += Integer.toString(classHeader.getVersion().minor);
                    classUrl += File.separator;
                    classUrl += Integer.toString(classHeader.getVersion().tiny);
                    LOGGER.trace("Check class URL: " + classUrl);
                    // A class lookup that finds nothing makes evaluateResponse log an error and
                    // return null, and the loop then moves on to the next class.
                    HttpResponse response = getUrl(classUrl);
                    Version versionInDB = evaluateResponse(response, classHeader.getVersion());
                    if(versionInDB!=null) {
                        LOGGER.info("FESA class design is in database: " + classHeader.getName() + " ("+ versionInDB.major + "." + versionInDB.minor + "." + versionInDB.tiny + ")");
                    }
                }
            }
                      
            // For documents that are neither a design class nor a deploy unit, url is still just
            // baseURL and name is "", so the request goes to the base address.
            HttpResponse response = getUrl(url);
            Version versionInDB = evaluateResponse(response, currentVersion);
            if(versionInDB!=null) {
                // This is the only call here that can block the export. Its FesaException is
                // caught below and rethrown as a new FesaException carrying only the message.
                evaluateVersions(name, versionInDB, currentVersion);
            }
            
        }
        catch (Exception e) {
            // Every failure, including the refusal from evaluateVersions, leaves this method as a
            // FesaException built from the message alone, without the original cause.
            LOGGER.error(e.getMessage());
            throw new FesaException(e.getMessage());
        }
    }
    
    // *** Query database content ***
    public class DesignInfo {
    	/**
    	 * The field initialisers are overwritten by the only constructor, so they only matter for
    	 * code in this class that reads the fields directly.
    	 */
    	String name = "";
    	Version version = null;
    	Version fesaVersion = null;
    	String description = "";
    	
    	DesignInfo(String name, Version version, Version fesaVersion, String description) {
    		this.name = name;
    		this.version = version;
    		this.fesaVersion = fesaVersion;
    		this.description = description;
    	}

    	public String getName() {
			return name;
		}

		public Version getVersion() {
			return version;
		}

		public Version getFesaVersion() {
			return fesaVersion;
		}

		public String getDescription() {
			return description;
		}
    }

    /**
     * Lists every stored version of a design class (plus its subsets) or of a deploy unit, logs
     * them as a table and returns them keyed by "major.minor.tiny". Development returns an empty
     * map without a request. Non-200 statuses are logged and skipped, not thrown. Parse and
     * network failures become a FesaException carrying only the message.
     */
    public Map<String, DesignInfo> listFESADesignsInDB(FesaDocument fesaDocument) throws FesaException {
    	// A TreeMap sorts the keys as strings, so "1.10.0" comes before "1.2.0". Rows from
    	// different URLs that share a version string replace each other, for example a class and
    	// one of its subsets both at 1.0.0 leave only the row read last.
    	Map<String, DesignInfo> versionsInDB = new TreeMap<String, DesignInfo>();
    	String baseURL = "";
    	if(environment == "Development") {
            LOGGER.info("No REST API for database checks in development environment available.");
            return versionsInDB;
    	}
    	else {
    		if(environment == "Integration") {
    			baseURL	= System.getProperty("fesa.db.rest.int.url", "https://dbapi-int.example/");
    		}
    		else if(environment == "inUse" || environment == "Production") {
    			baseURL = System.getProperty("fesa.db.rest.pro.url", "https://dbapi-pro.example/");
    		}    		
    	}    	
        try {
        	// Build URL
        	String url		= baseURL;
        	DesignClass fesaClass = null;
        	DeployUnit 	fesaDU = null;
            FesaEntity entity = fesaDocument.read();

            String 	name = "";
            // A sorted set removes duplicate URLs and fixes the request order alphabetically, so a
            // subset URL can be queried before the main class URL.
            Set<String> urls = new TreeSet<String>();

            if(fesaDocument.isDesignClass()) {
            	fesaClass 	= (DesignClass) entity;
                // Unlike the version check, these URLs carry no version segments, so each request
                // returns every stored version of that name.
                url = url + "fesa/client/v1/equipment-model/";
                name = fesaClass.getName();
                url = url + name;
                urls.add(url);
                
                // get subset class names from design class
                SortedSet<String> subsets = fesaClass.getSubsetNames();
                // getSubsetNames may return null; in that case only the main class is queried.
                if (subsets != null) {
                	for(String s: subsets) {            	   
                		 // Each subset URL is rebuilt from baseURL rather than extended from the
                		 // previous one.
                		 url = baseURL;
                		 url = url + "fesa/client/v1/equipment-model/";
                		 url = url + s;
                		 urls.add(url);
                	}

                }
            }
            else if(fesaDocument.isDeployUnit()) {
            	fesaDU = (DeployUnit) entity;
                url = url + "fesa/client/v1/deploy-unit/";
                name = fesaDU.getName(); 
                url = url + name;
                urls.add(url);
            }                       
            
          for(String u: urls) {        
            LOGGER.info("");
            LOGGER.info("Check FESA DB via REST API: {}", u);
            HttpResponse response = getUrl(u);

            String res = "";
            // When getUrl returned null, this line throws, and the outer catch turns that into a
            // FesaException, so the remaining URLs are not queried.
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.debug("FESA DB REST request status code: " +statusCode);
            if(statusCode == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                while ((line = rd.readLine()) != null) {
                  res += line;
                }
                LOGGER.debug(res);
                
                if (!res.equals("[]")) {
                	// Header columns match the row format at the table print below: name, version,
                	// FESA version and description, with fixed widths so the log lines up.
                	String msg = String.format("%-30s %-8s | FESA3 %-7s | %-100s", "Name", "Version", "Version", "Description");
                	LOGGER.info(msg);
                	
                    JSONArray arr = new JSONArray(res);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // name is reused across URLs and rows, so after the loop it holds the last
                        // row's name, which the empty-result message for a later URL will show.
                        name = obj.getString("name");
                        int versionMajor = obj.getInt("versionMajor");
                        int versionMinor = obj.getInt("versionMinor");
                        int versionTiny = obj.getInt("versionTiny");
                        // Both fesaVersion and description are read with getString, so a row that
                        // lacks either key throws and ends the whole listing.
                        String fesaVersion = obj.getString("fesaVersion");
                        String description = obj.getString("description");
                        String version = versionMajor + "." + versionMinor + "." + versionTiny;
                        // Put into the shared map, so a later URL's row with the same version
                        // string replaces this one.
                        versionsInDB.put(version, new DesignInfo(name, 
                        									new Version(versionMajor, versionMinor, versionTiny),
                        									new Version(fesaVersion),
                        									description));
                    }
                	// Prints the whole accumulated map, not just this URL's rows, so with several
                	// URLs the earlier rows are logged again under each later header.
                	for(Map.Entry<String, DesignInfo> entry : versionsInDB.entrySet()){
                		msg = String.format("%-30s %-7s | FESA3 %-7s | %-100s", entry.getValue().getName(), entry.getValue().getVersion(), entry.getValue().getFesaVersion(), entry.getValue().getDescription());
                		LOGGER.info(msg);
                    }                 
                  } else {
                    // Empty result
                      LOGGER.info("No result for "+u+".");
                    // name may come from the document or from the last row of an earlier URL,
                    // depending on which requests have already returned data.
                    LOGGER.info("Nothing found in the database for " + name + ".");
                  }
            } else {
                LOGGER.error("Bad result for "+u+". (Status code: "+statusCode+")");
                LOGGER.error("Please check availability of REST service with the ACO services group");
            }         
          }
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new FesaException(e.getMessage());
        }
    	return versionsInDB;
    }

    /**
     * Logs the devices that the database holds for the instance's deploy unit and FEC. It queries
     * base + "fesa/client/v1/instance-unit/" + deploy unit + separator + FEC name + separator +
     * "device". It returns nothing, and non-200 statuses and empty results are logged only;
     * network or parse failures become a FesaException.
     */
    public void listFESADeviceInformationInDB(InstantiationClass instance) throws FesaException {
    	String baseURL = "";
    	if(environment == "Development") {
            LOGGER.info("No REST API for database checks in development environment available.");
            return;
    	}
    	else {
    		if(environment == "Integration") {
    			baseURL	= System.getProperty("fesa.db.rest.int.url", "https://dbapi-int.example/");
    		}
    		else if(environment == "inUse" || environment == "Production") {
    			baseURL = System.getProperty("fesa.db.rest.pro.url", "https://dbapi-pro.example/");
    		}    		
    	}    	
        try {
        	// Build URL
        	String url		= baseURL;
            // The deploy-unit and FEC names come straight from the instance entity and are
            // appended as they are, with no encoding.
            url = url + "fesa/client/v1/instance-unit/";
            String duName = instance.getDeployUnitName();
            url = url + duName;
            String fecName = instance.getFecName();
            url = url + File.separator;
            url = url + fecName;
            url = url + File.separator;
            url = url + "device";

            LOGGER.info("");
            LOGGER.info("Check FESA DB via REST API: {}", url);
            HttpResponse response = getUrl(url);

            String res = "";
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.debug("FESA DB REST request status code: " +statusCode);
            if(statusCode == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                while ((line = rd.readLine()) != null) {
                  res += line;
                }
                LOGGER.debug(res);
                
                if (!res.equals("[]")) {
                	// Header for the per-device lines logged below; the version columns M, m and t
                	// stand for major, minor and tiny.
                	String msg = String.format("%-50s [%-8s]: %-10s %-30s| %-20s (%-2s.%-2s.%-2s)| %-15s| %-15s| %-15s", 
                									"Nomen", "DB ID", "FEC", "Servername", "FESA class", "M", "m", "t", "accelerator", "acceleratorZone", "timingDomain");
                	LOGGER.info(msg);
                	
                    JSONArray arr = new JSONArray(res);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Null array entries are skipped, so one bad row does not stop the
                        // listing.
                        if( obj != null ) {
                            // Every field starts at "" or -1 and is replaced only when the key is
                            // present and not JSON null, so missing data shows up as blanks or -1
                            // in the log line.
                            String deviceName = "";
                            String serverName = "";
                            String deviceFecName = "";
                            String className = "";
                            String accelerator = "";
                            String acceleratorZone = "";
                            String timingDomain = "";
                            int     dbId = -1;
                            int classVersionMajor = -1;
                            int classVersionMinor = -1;
                            int classVersionTiny = -1;
                            if(!obj.isNull("deviceName")) {
                          	deviceName = obj.getString("deviceName");
                            }
                            if(!obj.isNull("serverName")) {
                            	serverName = obj.getString("serverName");
                            }
                            if(!obj.isNull("fecName")) {
                            	deviceFecName = obj.getString("fecName");
                            }
                            if(!obj.isNull("className")) {
                            	className = obj.getString("className");
                            }
                            if(!obj.isNull("classVersionMajor")) {
                            	classVersionMajor = obj.getInt("classVersionMajor");
                            }
                            if(!obj.isNull("classVersionMinor")) {
                            	classVersionMinor = obj.getInt("classVersionMinor");
                            }
                            if(!obj.isNull("classVersionTiny")) {
                            	classVersionTiny = obj.getInt("classVersionTiny");
                            }
                            if(!obj.isNull("accelerator")) {
                            	accelerator = obj.getString("accelerator");
                            }
                            if(!obj.isNull("acceleratorZone")) {
                            	acceleratorZone = obj.getString("acceleratorZone");
                            }
                            if(!obj.isNull("timingDomain")) {
                            	timingDomain = obj.getString("timingDomain");
                            }
                            if(!obj.isNull("dbId")) {
                            	dbId = obj.getInt("dbId");
                            }                            
                        	
                        	// Each device is logged in the header's column order, with dbId and
                        	// the three class version parts printed as integers.
                        	msg = String.format("%-50s [%-8d]: %-10s| %-30s| %-20s (%2d.%-2d%-2d)| %-15s| %-15s| %-15s", 
            									deviceName, dbId, deviceFecName, serverName, className, 
            									classVersionMajor, classVersionMinor, classVersionTiny, 
            									accelerator, acceleratorZone, timingDomain);
                        	LOGGER.info(msg);
                        }
                    }                   
                  } else {
                    // Empty result
                 	LOGGER.error("No devices found for deploy-unit " + duName + " in the " + environment + " database with " + url + ": " + res);
                  }
            } else {
            	LOGGER.error("Bad result for "+url+". (Status code: "+statusCode+")");
            }
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new FesaException(e.getMessage());
        }
    }
    // *** Configuration of the database ***
    public void setReleaseDatabase(String releaseDatabase) {
        FesaDataManagementClient.DbEnvironment newEnv = null;
        switch (releaseDatabase) {
            case "PRO_GSI": newEnv = FesaDataManagementClient.DbEnvironment.PRO_GSI;  environment = "Production"; break;
            case "SEMI_PRO_GSI": newEnv = FesaDataManagementClient.DbEnvironment.PRO_GSI; environment = "Production"; break;
            case "INT_GSI": newEnv = FesaDataManagementClient.DbEnvironment.INT_GSI; environment = "Integration"; break;
            case "DEV_GSI": newEnv = FesaDataManagementClient.DbEnvironment.DEV_GSI;	environment = "Development"; break;
            default: newEnv = FesaDataManagementClient.DbEnvironment.DEV_GSI; environment = "Development";
        }
        // dbEnvironment starts as null, so the first call always rebuilds the handles. Switching
        // between PRO_GSI and SEMI_PRO_GSI changes neither value, so it does not rebuild them.
        if(newEnv!=dbEnvironment) {
            dbEnvironment = newEnv;
            updateDataManagementService();
        }
    }

    /**
     * Builds all three handles at once whatever the current environment is, so the later choice
     * between them depends only on the environment string.
     */
    protected void updateDataManagementService() {
        dataManagementServiceDev = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI)
                .getDataManagementService();
        dataManagementServiceInt = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI)
                .getDataManagementService();
        dataManagementServicePro = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI)
                .getDataManagementService();
    	
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    // *** Class ***
    @Override
    public boolean export( FesaDocument fesaDocument ) throws FesaException {
        // Preparing WS
        dataManagementServiceDev = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI)
                .getDataManagementService();
        dataManagementServiceInt = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI)
                .getDataManagementService();
        dataManagementServicePro = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI)
                .getDataManagementService();
        
        // The subset check runs before the DEV-version check, so a subset-defining document
        // reaches subset generation even when its own version is DEV.
        if(isSubsetDefined(fesaDocument)) {
        	generateSubsetsAndExport(fesaDocument, "");
        	return true;
        }
        
        LOGGER.debug("Exporting {} to FESA3 database", fesaDocument.getName());
        try {
            if (fesaDocument.isInstantiationClass()) {
                InstantiationClass entity = (InstantiationClass) fesaDocument.read();

                if (entity.getVersion().isDev()) {
                    throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
                }

                // The raw file text is what gets inserted, not the in-memory entity, so unsaved
                // entity changes are not sent.
                String xml = FileUtils.readFile(fesaDocument);

                List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
                String fecName ="";
                // The FEC name is the text after the last '.'. Example: "srv.zone.fec01" gives
                // "fec01". With no dot, lastIndexOf returns -1 and substring(0) keeps the whole
                // text. It is used only in the final log line.
                if (nl.size() > 0) {
                    fecName = nl.get(0).getTextContent();
                    int pos = fecName.lastIndexOf(".");
                    fecName = fecName.substring(pos + 1, fecName.length());                }


                if ("Production".equals(environment) || "inUse".equals(environment)) {
                	LOGGER.debug("Exporting {} to operational FESA3 database", fesaDocument.getName());
                    // The insert happens before the sync try block, so an insert failure goes to
                    // the outer catch and aborts the export, while sync failures below are only
                    // logged.
                    dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                    // sync local instance with the database:
                    try {
                    	String extractedXml = dataManagementServicePro.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
                    	// Only a warning: updateLocalEntity still gets the null or empty text, and
                    	// its parse failure is caught by the catch below.
                    	if (extractedXml==null || extractedXml.isEmpty()) {
                            LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
                            		entity.getServerName(), entity.getDeployUnitName());
                    	}
                    	// The local file is rewritten only when at least one device ID was copied
                    	// from the database, so an unchanged instance keeps its file untouched.
                    	if(updateLocalEntity(entity, extractedXml)) {
                    		fesaDocument.write(entity);                        
                    		LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
                    	}
                    }
                    catch(Exception e) {
                    	LOGGER.error(e.getMessage());
                        LOGGER.error("Error synchronizing local instance file with database information.", e);                    
                    }                    
                } else if ("Development".equals(environment)) {
                    LOGGER.debug("Exporting {} to development FESA3 database", fesaDocument.getName());
                    // Same insert-then-sync sequence as production, using the development handle.
                    dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                    try {
                    	String extractedXml = dataManagementServiceDev.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
                    	if (extractedXml==null || extractedXml.isEmpty()) {
                            LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
                            		entity.getServerName(), entity.getDeployUnitName());
                    	}
                        if(updateLocalEntity(entity, extractedXml)) {
                        	fesaDocument.write(entity);
                            LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
                        }
                    }
                    catch(Exception e) {
                    	LOGGER.error(e.getMessage());
                        LOGGER.error("Error synchronizing local instance file with database information.", e);                    
                    }                    
                } else if ("Integration".equals(environment)) {
                	LOGGER.debug("Exporting {} to integration system FESA3 database", fesaDocument.getName());
                    // Same insert-then-sync sequence, against the integration handle.
                    dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                    try {
                        String deploymentUnitName = entity.getDeployUnitName();
                        String unitFecName = entity.getFecName();
                        String serverName = entity.getServerName();
                        String deploymentUnitVersion = entity.getDeployUnitVersion().toString();

                        new InstantiationUnitDefinition(deploymentUnitName, unitFecName, serverName, deploymentUnitVersion);
                    	// Extraction uses the deploy-unit and server names read from the local
                    	// entity, so both must match what the insert stored for the lookup to find
                    	// the unit.
                    	String extractedXml = dataManagementServiceInt.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
                    	if (extractedXml==null || extractedXml.isEmpty()) {
                            LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
                            		entity.getServerName(), entity.getDeployUnitName());
                    	}
                        if(updateLocalEntity(entity, extractedXml)) {
                        	fesaDocument.write(entity);
                            LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
                        }
                    }
                    catch(Exception e) {
                    	LOGGER.error(e.getMessage());
                        LOGGER.error("Error synchronizing local instance file with database information.", e);                    
                    }
                }
                // Logged after whichever branch ran, using the FEC name derived from the server
                // name above.
                LOGGER.info("FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
                
            } else if (fesaDocument.getName().endsWith(".instancesubset")) {
                FesaEntity entity = fesaDocument.read();

                if (entity.getVersion().isDev()) {
                    throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
                }

                String xml = FileUtils.readFile(fesaDocument);
                // The cast assumes the subset file reads as an InstantiationClass; otherwise the
                // ClassCastException reaches the outer catch and becomes a FesaException.
                InstantiationClass instance = (InstantiationClass) entity;
                String fecName = instance.getFecName();

                if ("Production".equals(environment) || "inUse".equals(environment)) {
                    LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
                    dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                } else if ("Development".equals(environment)) {
                    LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
                    dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                } else if ("Integration".equals(environment)) {
                    LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
                    dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
                }
                LOGGER.info("Subset FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
            }            
            else {
                // Thrown inside the try, so the outer catch wraps it again and callers see the
                // generic "Could not export to database" message with this one as the cause.
                throw new FesaException("Could not export " + fesaDocument.getName() + ". Document is not an instantiation class");
            }
            return true;
        } catch (Exception e) {
        	LOGGER.error("Could not export to database: " + fesaDocument.getName());
        	LOGGER.error(e.getMessage());
            throw new FesaException("Could not export to database: " + fesaDocument.getName(), e);
        }
    }

    @Override
    public boolean export( FesaDocument fesaDocument, String cpu ) throws FesaException {
    	LOGGER.debug("Exporting {} for cpu {} to FESA3 database", fesaDocument.getName(), cpu);
        // Preparing and sending

        FesaEntity entity = fesaDocument.read();
        if (entity.getVersion().isDev()) {
            throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
        }

        // Preparing WS
        dataManagementServiceDev = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI)
                .getDataManagementService();
        dataManagementServiceInt = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI)
                .getDataManagementService();
        dataManagementServicePro = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI)
                .getDataManagementService();

        if(isSubsetDefined(fesaDocument)) {
        	generateSubsetsAndExport(fesaDocument, cpu);
        	return true;
        }

        try {
            // Read for every branch, although design classes send the constant-evaluated text from
            // prepareForExport instead.
            String xml = FileUtils.readFile(fesaDocument);
            if (fesaDocument.isDesignClass()) {
                // Non-string constants are written into the in-memory design as evaluated values
                // before sending; the design file on disk is left as it is.
                String xmlDesign = prepareForExport(fesaDocument);
                
            	try {
            		boolean isExported = false;
            		
            		if("Production".equals(environment) || "inUse".equals(environment)) {
            			// The version check is skipped in development, so the development database
            			// accepts re-exports of the same version from this method.
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
            			dataManagementServicePro.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
            		}
            		else if("Development".equals(environment)) {
                        LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
            			dataManagementServiceDev.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
            		}
            		else if("Integration".equals(environment)) {
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
            			dataManagementServiceInt.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
            		}    					
            	}
            	catch(Exception e) {
            		LOGGER.error(e.getMessage());
            		throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
            	}   		                 
                LOGGER.info("Class " + fesaDocument.getName() + " inserted into database.");
            } else if ( fesaDocument.isDeployUnit() ) {
                try {
            		if("Production".equals(environment) || "inUse".equals(environment)) {
            			// Production additionally requires the deploy unit's FESA version to be at
            			// least 4.2.0 by Version.greaterOrEqual; older versions are logged and
            			// refused without any REST request.
            			if(entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
                			designVersionDBCheck(fesaDocument, environment);
                            LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
                			dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);            				
                		}
            			else {
            				LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.", fesaDocument.getName());
            				throw new FesaException("Could not export " + fesaDocument.getName() + " to productive FESA3 database: must be FESA3 4.2.0 or above.");
            			}
            		}
            		else if("Development".equals(environment)) {
                        LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
            			dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if("Integration".equals(environment)) {
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
            			dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		}    					
            	}
            	catch(Exception e) {
            		LOGGER.error(e.getMessage());
            		throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
            	}      		                
                LOGGER.info("Deploy-unit " + fesaDocument.getName() + " inserted into database.");
            }
            
            
            else if(fesaDocument.getName().endsWith(".subset")) {
                try {
            		if("Production".equals(environment) || "inUse".equals(environment)) {
            			// Depends on how designVersionDBCheck treats a subset document. If it
            			// reads as neither a design class nor a deploy unit, the request goes to
            			// the bare base URL.
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
            			dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if("Development".equals(environment)) {
                        LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
            			dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if("Integration".equals(environment)) {
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
            			dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}    					
            	}
            	catch(Exception e) {
            		LOGGER.error(e.getMessage());
            		throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
            	}
                LOGGER.info("Subset class " + fesaDocument.getName() + " inserted into database.");
            }
            else if(fesaDocument.getName().endsWith(".deploysubset")) {   
                try {
            		if("Production".equals(environment) || "inUse".equals(environment)) {
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
            			dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if("Development".equals(environment)) {
                        LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
            			dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if("Integration".equals(environment)) {
            			designVersionDBCheck(fesaDocument, environment);
                        LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
            			dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		}    					
            	}
            	catch(Exception e) {
            		LOGGER.error(e.getMessage());
            		throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
            	}
                LOGGER.info("Subset deploy-Unit " + fesaDocument.getName() + " inserted into database.");
            }
            
            return true;
        } catch (Exception e) {
        	LOGGER.error(e.getMessage());
            // Also catches the FesaExceptions thrown by the inner blocks, so callers get a cause
            // chain two levels deep with the same message at both levels.
            throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
        }
    }
    
    /**
     * Sends generated subset documents in list order and syncs database device IDs back into
     * originalDocument after each instance subset. All documents are prepared before any insert,
     * so a preparation failure aborts the call with nothing sent. An insert failure aborts the
     * remaining documents, and earlier inserts stay in the database.
     */
    public boolean exportAllSubsets(FesaDocument originalDocument, 
    								List<FesaDocument> fesaDocuments, 
    							    String cpu) throws FesaException {     
    	List<String> xmls = new ArrayList<String>();
    	
    	LOGGER.debug("Exporting FESA designs for cpu {} to FESA3 database", cpu);
        // Preparing and sending
        
        for (FesaDocument fesaDoc : fesaDocuments) {
            try {
				// xmls is filled in the same order as fesaDocuments, which lets the loop below use
				// index i to find the document for each text.
				xmls.add(prepareForExport(fesaDoc));
				LOGGER.info("{} prepared for DB export.", fesaDoc.getName());
			} catch (FesaException | IOException e) {
				throw new FesaException("Could not prepare " + fesaDoc.getName() + " for the database export", e);
			}
        }
        
        // Declared outside the loop, so when extraction throws for a later instance subset, the
        // text from the previous one is still passed to updateLocalEntity.
        String extractedXml = "";
        
        String 	deploymentUnitName = ""; 
        String 	unitFecName = ""; 
        String 	serverName = "";
        String	deploymentUnitVersion = "";
        
        FesaEntity entity = originalDocument.read();
        
        // Only an instantiation document provides these names. For other originals they stay "",
        // and updateLocalEntity returns false for non-instances, so no file is written.
        if(entity instanceof InstantiationClass) {
        	InstantiationClass ic = (InstantiationClass)entity;
            deploymentUnitName = ic.getDeployUnitName(); 
            unitFecName = ic.getFecName(); 
            serverName = ic.getServerName();
            deploymentUnitVersion = ic.getDeployUnitVersion().toString();
        }
        
        // Index into fesaDocuments that runs parallel to xmls; it is increased only after a
        // document has been handled without an exception.
        int i = 0;
        for (String xml : xmls) {
            try {
        		if ("Production".equals(environment) || "inUse".equals(environment)) {
            		// The test asks whether the document's extension is contained in the literal,
            		// so an extension of "subset" or ".subset" matches here and "deploysubset"
            		// falls through to the next test.
            		if (".subset".contains(fesaDocuments.get(i).getExtension())) {
            			// Only class subsets get the REST version check in this method;
            			// deploy-unit and instance subsets are inserted without it.
            			designVersionDBCheck(fesaDocuments.get(i), environment);
                        LOGGER.info("Exporting FESA class design {} to operational FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to operational FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to operational FESA3 database", fesaDocuments.get(i).getName());
            			// The insert failure propagates to the catch at the end of the loop body,
            			// while the extraction and sync failures below are only logged.
            			dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
            			try {
                            try {
            					// The extraction uses the deploy-unit and server names of the
            					// original instance, not names read from the subset file.
            					new InstantiationUnitDefinition(deploymentUnitName, 
            													unitFecName, 
            													serverName, 
            													deploymentUnitVersion);
                            	extractedXml = dataManagementServicePro.extractInstantiationUnit(deploymentUnitName, serverName);
        						if(extractedXml==null || extractedXml.isEmpty()) {
        	                        LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
        	                        		serverName, deploymentUnitName);
        						}
                            }
                            catch(Exception e) {
                            	LOGGER.error(e.getMessage());
                            }
            				// Repeats the emptiness warning outside the inner try, so it also
            				// fires when extraction threw and left the text from a previous pass
            				// or "".
            				if(extractedXml==null || extractedXml.isEmpty()) {
            	                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from production database)",
            	                		serverName, deploymentUnitName);
            				}                           
                        	// The sync updates the original instance entity read once before the
                        	// loop, so IDs gathered over several instance subsets build up in one
                        	// entity, and each write saves the state reached so far.
                        	if(updateLocalEntity(entity, extractedXml)) {
                            	originalDocument.write(entity);
                        	}
            			}
            			catch(Exception e) {
            				LOGGER.error(e.getMessage());
            				LOGGER.error("Error synchronizing local instance file with production database information.", e);
            			}
            		}
            		
        		}
        		else if ("Development".equals(environment)) {
            		if (".subset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA class design {} to development FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to development FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to development FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
            			try {
                            try {
            					new InstantiationUnitDefinition(deploymentUnitName, 
									unitFecName, 
									serverName, 
									deploymentUnitVersion);
                            	extractedXml = dataManagementServiceDev.extractInstantiationUnit(deploymentUnitName, serverName);
            					if(extractedXml==null || extractedXml.isEmpty()) {
            	                    LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
            	                    		serverName, deploymentUnitName);
            					}
                            }
                            catch(Exception e) {
                            	LOGGER.error(e.getMessage());
                            }
            				if(extractedXml==null || extractedXml.isEmpty()) {
                                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from development database)",
                                		serverName, deploymentUnitName);
            				}           				                           
                        	if(updateLocalEntity(entity, extractedXml)) {
                            	originalDocument.write(entity);
                        	}
            			}
            			catch(Exception e) {
            				LOGGER.error(e.getMessage());
            				LOGGER.error("Error synchronizing local instance file with development database information.", e);
            			}
            		}            		
        		}
        		else if ("Integration".equals(environment)) {
            		if (".subset".contains(fesaDocuments.get(i).getExtension())) {
            			designVersionDBCheck(fesaDocuments.get(i), environment);
                        LOGGER.info("Exporting FESA class design {} to integration FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
            		}
            		else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to integration FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
            		} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to integration FESA3 database", fesaDocuments.get(i).getName());
            			dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
            			try {
                            try {
            					InstantiationUnitDefinition iud = new InstantiationUnitDefinition(deploymentUnitName, 
            																					unitFecName, 
            																					serverName, 
            																					deploymentUnitVersion);
                            	// Integration uses the overload that takes an
                            	// InstantiationUnitDefinition, while production and development
                            	// pass the two names directly.
                            	extractedXml = dataManagementServiceInt.extractInstantiationUnit(iud);
            					if(extractedXml ==null || extractedXml.isEmpty()) {
            	                    LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
            	                    		serverName, deploymentUnitName);
            					}
                            }
                            catch(Exception e) {
                            	LOGGER.error(e.getMessage());
                            }
            				if(extractedXml==null || extractedXml.isEmpty()) {
                                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from integration database)",
                                		serverName, deploymentUnitName);
            				}                          
            				if(updateLocalEntity(entity, extractedXml)) {
                        		originalDocument.write(entity);
                        	}
            			}
            			catch(Exception e) {
            				LOGGER.error(e.getMessage());
            				LOGGER.error("Error synchronizing local instance file with integration database information.", e);
            			}
            		}            		
        		}        		
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            	// Raised for any document type, not just instances, and it stops the loop, so
            	// later subsets are not exported.
            	throw new FesaException("Could not export FESA instantiation unit to database for cpu " + cpu, e);
            }
            i++;
        }
        
        
        return true;    	
    }

    // *** Instance ***
    public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {
        return null;
    }

    // *** Export from database ***
    public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException {
        return null;
    }

    public String extractFesa210Class(String className, String classVersion) {
        return null;
    }

    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Decides whether export should go through subset generation. A design class checks its own
     * file. A deploy unit checks each referenced class at
     * projectPath/../<class>/src/<class>.design. An instance first opens projectPath/src/<deploy
     * unit>.deploy and then checks that unit's classes the same way. Any exception gives false, so
     * unreadable files lead to a normal export.
     */
    private boolean isSubsetDefined(FesaDocument document) {
    	try {
        	// The entity is read first even for design classes, so an unreadable document lands in
        	// the catch and returns false.
        	FesaEntity entity = document.read();
        	
        	if (document.isDesignClass()) {
        		return getSubsetDefinition(document.getAbsolutePath());
        	}
        	else if (document.isDeployUnit()) {
        		DeployUnit d = (DeployUnit)entity;
                List<DesignClassHeader> lc = d.getClasses();
                String className = "";
                for(DesignClassHeader h: lc) {
                	className = h.getName();
                	// Example: project path "/ws/MyDU" and class "Foo" give
                	// "/ws/MyDU/../Foo/src/Foo.design", so each class is expected in a sibling
                	// project named after it.
                	String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src" + File.separator + className + ".design";
                	// Returns at the first class that defines subsets; the remaining classes are
                	// not read.
                	if (getSubsetDefinition(path2Class)) return true;
                }
                return false;
        	}
        	else if (document.isInstantiationClass()) {
                List<Node> nl = entity.getNodes(XPATH_DU_NAME);
                String duName ="";
                // With no deploy-unit name node, duName stays "" and the file ".deploy" is opened,
                // whose read failure returns false through the catch.
                if (nl.size() > 0) {
                    duName = nl.get(0).getTextContent();
                }
                String duFile = document.getProjectPath() + File.separator + "src" + File.separator + duName + ".deploy";
                FesaDocument duDesign = new FesaDocument(duFile);
                FesaEntity duEntity = duDesign.read();
               DeployUnit d = (DeployUnit)duEntity;
                List<DesignClassHeader> lc = d.getClasses();
                String className = "";
                for(DesignClassHeader h: lc) {
                	className = h.getName();
                	String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src" + File.separator + className + ".design";
                	if (getSubsetDefinition(path2Class)) return true;
                }
                return false;
        	}
        }
        catch(Exception e) {           	
        	LOGGER.error(e.getMessage());
        	return false;
        }    	
    	return false;
    }
    
    /**
     * Package-private so other code in the package can test a design file directly. Any read or
     * XPath failure is logged and treated as "no subsets".
     */
    boolean getSubsetDefinition(String path2Class) {
    	try {
            FesaDocument classDesign = new FesaDocument(path2Class);
            FesaEntity classEntity = classDesign.read();
            List<Node> subsets = classEntity.getNodes(XPATH_SUBSETS);
            if (subsets.size() > 0) {
            	return true;
            }
    	}
        catch(Exception e) {           	
        	LOGGER.error(e.getMessage());
        	return false;
        }    	
    	return false;    	
    }    
    
    /**
     * Has the Synchronizer for the document's FESA version generate subset files, then exports
     * those found in the subset folder. A null result from synchronizeSubsets ends the method
     * without exporting anything.
     */
    private void generateSubsetsAndExport(FesaDocument fesaDocument, String cpu) throws FesaException {
    	FesaEntity entity = fesaDocument.read();
        Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
        
        if (synchronizer.synchronizeSubsets(fesaDocument)!=null) {
        	// Designs and deploy units keep subsets two directories up in "subset"; an ".instance"
        	// document uses its own parent directory's "subset" folder instead.
        	String path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator + "subset";
        	if(fesaDocument.getName().endsWith(".instance")) {
            	path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
            	// The message mixes a placeholder with string concatenation, so the path appears
            	// after a literal "{}".
            	LOGGER.trace("Path of instance subset: {} " + path);
        	}
        	else {
            	LOGGER.trace("Path of subset file: {}" + path);
        	}
        	LOGGER.info("Subset(s) for {} are created in {}.", fesaDocument.getName(), path);
        	File subsetDirectory = new File(path);
        	// The filter keeps any name containing "subset", and the loop below narrows that to
        	// the three exported suffixes, so other matching files are ignored.
        	File[] subsetFiles = subsetDirectory.listFiles(new FilenameFilter() {
        	    @Override
        	    public boolean accept(File dir, String name) {
        	        if(name.contains("subset")) return true;
        	        return false;
        	    }
        	});
        	// listFiles returns null when the folder does not exist or cannot be read. The check
        	// only covers an empty folder.
        	if(subsetFiles.length!=0) {
            	// Export subsets
            	List<FesaDocument> subset_xmls = new ArrayList<>();
            	// File.listFiles gives no order guarantee, so the subset documents are exported in
            	// whatever order the file system returns them.
            	for(File sFile: subsetFiles) {
                	FesaDocument f = new FesaDocument(sFile);
                	if(f.getName().endsWith(".subset")) subset_xmls.add(f);
                	if(f.getName().endsWith(".deploysubset")) subset_xmls.add(f);
                	if(f.getName().endsWith(".instancesubset")) subset_xmls.add(f);
            	}
            	if(subset_xmls.size()>0) exportAllSubsets(fesaDocument, subset_xmls, cpu);
            }
        }
    }  

    /**
     * Delegates to getLabSpecificCriticalWarnings and wraps any failure with the document name.
     */
    public String[] getLabSpecificWarnings( FesaDocument fesaDocument ) throws FesaException {
        try {
            String[] labSpecificWarnings = getLabSpecificCriticalWarnings( fesaDocument );
            return labSpecificWarnings;
        } catch (Exception e) {
            throw new FesaException("Could not export " + fesaDocument.getName(), e);
        }
    }
    
    /**
     * The list is created empty and nothing is added, so this always returns an empty array.
     */
    public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException {
        try {
            List<String> specificCriticalWarnings = new ArrayList<>();
            if (specificCriticalWarnings.isEmpty()) {
                String[] specific = {};
                return specific;
            } else {
                return specificCriticalWarnings.toArray(new String[specificCriticalWarnings.size()]);
            }
        } catch (Exception e) {
            throw new FesaException("Could not export " + fesaDocument.getName(), e);
        }
    }

	/**
	 * For an instantiation entity, parses the database XML and copies the database ID onto every
	 * local device element that has no ID attribute, matching devices by name. Devices that
	 * already have an ID are left alone even if the database holds a different one. Returns true
	 * when at least one ID was copied, which tells the caller to rewrite the file. Non-instance
	 * entities return false, and parse failures are thrown to the caller. Example: local "DEV1"
	 * without ID, database ID "42" gives ID="42" and true.
	 */
	private boolean updateLocalEntity(FesaEntity localEntity, String databaseDocument) throws Exception {
		boolean modified = false;
        if (localEntity instanceof InstantiationClass) {
            InstantiationClass localInstance = (InstantiationClass)localEntity;
            InstantiationClass databaseInstance = new InstantiationClass(XmlUtils.buildDocument(databaseDocument));
            List<Element> localDevices = localInstance.getAllDeviceElements();
            for (Element localDevice: localDevices) {
            	if (!localDevice.hasAttribute("ID")) {
            		String deviceName = localDevice.getAttribute("name");
            		// Lookup is by the local name attribute, so a device renamed locally since the
            		// last export is reported as not found.
            		Element databaseDevice = databaseInstance.getAnyDeviceElement(deviceName);
            		String databaseId = "";
            		if (databaseDevice!=null) {
            			databaseId = databaseDevice.getAttribute("ID");
            			// DOM getAttribute returns "" for a missing attribute, so the isEmpty test
            			// also covers database devices that have no ID.
            			if (databaseId!=null && !databaseId.isEmpty()) {
            				localDevice.setAttribute("ID", databaseId);
            				modified = true;
                            LOGGER.info("Set device \"{}\" ID to {}", deviceName, databaseId);
            			}
            			else {
                            LOGGER.warn("Device \"{}\" has no ID in database instance", deviceName);
            			}
            		}
            		else {
                        LOGGER.warn("Device \"{}\" not found in database instance", deviceName);
            		}
            	}
            }
        }
        return modified;
	}

	public void removeInstantiationUnit(String serverName) {
	}

	public void promoteInstance(String serverName, String targetVersion, boolean allowUnusedMapping,
			boolean allowDefaultEvent, boolean allowChangeCustomTypes) {
	}
	
    /**
     * Produces the XML text to send. For a design class it writes each non-string constant's
     * evaluated value into the evaluated-value attribute and serialises the in-memory document,
     * leaving the file unchanged. If ConstantsView cannot be built, or for any other document
     * type, the file text is returned as it is.
     */
    private String prepareForExport( FesaDocument fesaDocument ) throws FesaException, IOException {
        if (fesaDocument.isDesignClass()) {
        	DesignClass designClass = (DesignClass) fesaDocument.read();
        	ConstantsView constantsView = null;
            try {
            	// A failure here is only logged, and the method then falls back to the raw file,
            	// so the export still proceeds without evaluated constants.
            	constantsView = new ConstantsView(designClass, fesaDocument.getProjectPath());
            }
            catch (Exception e) {
            	LOGGER.error(e.getMessage());
            }
        	if(constantsView!=null) {
                for (Element constant : constantsView.getDesignConstants()) {
                    // Types are compared as strings against the STRING constant's toString, so
                    // only non-string constants receive an evaluated value.
                    if (constantsView.getType(constant).equals(DesignClass.ConstantType.STRING.toString())) {
                        // string constants are left unchanged
                    } else {
                        constant.setAttribute(EVALUATED_VALUE_ATTR, constantsView.getEvaluatedValue(constant));
                    }
                }
                try {
                	return XmlUtils.nodeToString(designClass.getXmlDocument());
                }
                catch (Exception e) {
                	// Serialisation failures are rethrown with an empty message, so the cause
                	// carries the only description.
                	throw new FesaException("", e);
                }        	           
        	}
        	else {
        		return FileUtils.readFile(fesaDocument);
        	}
        }
        else {
            return FileUtils.readFile(fesaDocument);
        }      
    }

    /**
     * Removes the ID attribute from every device of an instantiation document and writes the
     * document back; other document types are left untouched. The next export's sync then refills
     * missing IDs from the database through updateLocalEntity.
     */
    public static void removeDeviceInstanceIDs(FesaDocument fesaDocument) throws FesaException {
        try {
            if (fesaDocument.isInstantiationClass()) {
            	FesaEntity entity = fesaDocument.read();
            	InstantiationClass instanceDesign  =(InstantiationClass) entity;
            	String  instanceName = fesaDocument.getName();
                List<Element> deviceInstances = instanceDesign.getAllDeviceElements();
                for(Element d: deviceInstances) {
                    // Read before the presence check so the removed value can be logged; for
                    // devices without an ID this is "" and nothing is removed.
                    String deviceID = d.getAttribute("ID");
                    if(d.hasAttribute("ID")) {
                        d.removeAttribute("ID");
                        LOGGER.info("Remove ID " + deviceID + " from device-instance " + instanceName);
                    }
                }
                // Written even when no device had an ID, so the file is rewritten on every call
                // for an instantiation document.
                fesaDocument.write(entity);
            }                    	            
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new FesaException("Could not remove the device IDs from " + fesaDocument.getName(), e);
        }    	
    }

}
