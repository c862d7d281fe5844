/*
 * Brings a user session up and down over several login paths, each of which builds an Eldanex
 * service, copies EldanexProperties into its preferences and calls initServices. The overloaded
 * login methods first put credentials or arguments into EldanexProperties and set isPCClient. The
 * no-argument login then picks loginPCClient, which takes the account from a file, or
 * loginStandard, which uses a user id and password; the endpoint login builds its service
 * directly. The ready flag is set after a successful start and cleared by logout, and
 * logininProcess marks an attempt in progress. Static helpers post account creation and password
 * reset requests, and the profile setters write preference presets.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Email;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.Eldanex;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class LoginManager {
	protected 	IPlatformService 		platformService;
	protected 	IPersistenceService 	persistenceService;
	
	protected	IService 				service;

	/**
	 * Chooses the branch that login() takes: true for the file-based login, false for the user id
	 * and password login.
	 */
	protected 	boolean 				isPCClient 				= false;
	
	public 		String					errorMessage;
	/**
	 * Set only after initServices succeeds. Both login branches return early while it is true, and
	 * logout does nothing while it is false.
	 */
	public 		boolean 				ready 					= false;

	private 	String               	userid;
	/**
	 * Marks a login attempt from its start to its end; a second call made while it is set only
	 * logs a warning and returns.
	 */
	private 	AtomicBoolean        	logininProcess 			= new AtomicBoolean(false);

	LoginManager(){}

	protected LoginManager(IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
		this.platformService 		= platformService;
		this.persistenceService 	= persistenceService;
		// The logger is pointed at the system directory before any login runs, so login messages
		// are written there.
		LogService.setLogger(DownloadService.getSystemDirectory(), "eldanex", IEldanex.defaultLevel);
	}
	
	/**
	 * Credentials are saved into EldanexProperties first because loginStandard reads them back from
	 * there.
	 */
	protected void login(String userid, String password, boolean isAutoLogin) throws Exception {
		EldanexProperties.setProperty(IUser.USERID, userid);
		EldanexProperties.setProperty(IUser.PASSWORD, password);
		EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.toString(isAutoLogin));
		EldanexProperties.save();

		// Forcing the flag off makes login() take loginStandard, whatever a previous call set.
		isPCClient = false;
		login();
	}
	
	protected void login(Map<String, String> args) throws Exception {
		// Standard login is chosen only when INSTALLTYPE matches the SERVER name, ignoring case; a
		// missing key or any other value gives the file-based login.
		if(args.containsKey(IPreferences.INSTALLTYPE) && args.get(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.SERVICE_TYPE.SERVER.name()))
			isPCClient = false;
		else
			isPCClient = true;
		
		EldanexProperties.loadFromArgs(args);
		
		login();
	}

	protected void login(String[] args) throws Exception {
		// Needs at least two arguments, because args[1] is read directly. "Server" in any letter
		// case selects the standard login, and anything else selects the file-based one.
		if(args[1].equalsIgnoreCase("Server"))
			isPCClient = false;
		else
			isPCClient = true;

		EldanexProperties.loadFromArgs(args);
		login();
	}

	protected void login() throws Exception {
		if(isPCClient)
			loginPCClient();
		else
			loginStandard();
	}


	protected synchronized void loginStandard() throws Exception {
		// A repeated call returns normally rather than throwing, so the outcome alone does not
		// show whether the attempt was skipped or finished.
		if(logininProcess.get()) {
			LogService.log("login is already in process.", Level.WARNING);
			return;
		}

		logininProcess.set(true);
		File newUserDir = null;

		try {

			// Returning here still runs the finally block, so the in-process flag is cleared.
			if(ready) {
				LogService.log("system is already in ready state", Level.WARNING);
				return;
			}

			userid = EldanexProperties.getProperty(IUser.USERID);
			String password = EldanexProperties.getProperty(IUser.PASSWORD);

			// Missing credentials are reported through errorMessage and the log rather than by an
			// exception. The password itself never enters the message, only "****" or "null".
			if(userid == null || password == null) {
				errorMessage = "EXPN: no user authentication or pc file does not exists. userid:" + userid + ", password:" + (password == null ? "null" : "****");
				LogService.log(errorMessage, Level.WARNING);
				return;
			}

			File userDir = new File(DownloadService.getSystemDirectory(), userid);
			// Recorded only when the user's folder is absent before this attempt, so the cleanup
			// below never deletes a folder that an earlier login made.
			if(!userDir.exists()) newUserDir = userDir;
			service = new Eldanex(userid, password, persistenceService, platformService);
			// Needs service to be assigned already, because the copy writes through
			// service.getPreferencesService().
			saveEldanexPropertiesToDB();
			service.initServices();
			ready = true;
			logininProcess.set(false);
			isPCClient = false;
			LogService.log("login done:" + userid + "#" + service.getNetworkService().getSelfDeviceID() + ", release:5.9.0.0.121721.1619", Level.WARNING);
		}catch(Exception e) {
			// a half-started service would keep the local server's port and the refused id's
			// database from the next login, which opens its own; the log stays open for it. A
			// database folder that this attempt made goes too.
			if(service != null) {
				service.getNetworkService().stopHTTP();
			}
			persistenceService.close();
			if(service != null) {
				if(newUserDir != null) FileService.deleteRecursive(newUserDir.getPath());
			}
			throw e;
		} finally {
			logininProcess.set(false);
		}

	}

	/**
	 * The in-process flag is cleared on every path, a failed login's too.
	 */
	protected synchronized void loginPCClient() throws Exception {
		if(logininProcess.get()) {
			LogService.log("login is already in process.", Level.WARNING);
			return;
		}

		logininProcess.set(true);
		// The properties as they stand at entry are kept so that the account, user and device ids
		// can be written back if this attempt fails.
		Properties before = EldanexProperties.getProperties();
		try {
		if(!ready) {
			File file = null;
			// The account comes from the file named by the pcfile property. A path that does not
			// exist, or one that names a directory, fails with PC_FILE_NOT_FOUND and the file's
			// absolute path. Because this is inside the try, it also goes through the cleanup
			// below.
			String pcFile = EldanexProperties.getProperty("pcfile");
			if(!(file = new File(pcFile)).exists() || file.isDirectory()) {
				errorMessage = "WARNING: pc file does not existor is invalid";
				logininProcess.set(false);
				LogService.log(errorMessage, Level.WARNING);
				throw new ErrorException(IErrors.CODE.PC_FILE_NOT_FOUND, "Check expected location: " + file.getAbsolutePath(), null);
			}

			service = new Eldanex(file, persistenceService, platformService);
			saveEldanexPropertiesToDB();
			service.initServices();
			logininProcess.set(false);
			ready = true;

			// The user id recorded for later log messages is the name of the pc file.
			userid = file.getName();
			LogService.log("login done:" + file.getName() + "#" + service.getNetworkService().getSelfDeviceID() + ", release:5.9.0.0.121721.1619", Level.WARNING);
		}
		} catch(Exception e) {
			// as in loginStandard: the next login opens its own database and local server, and
			// does not take the refused file's account and device as its own
			if(service != null) {
				service.getNetworkService().stopHTTP();
			}
			persistenceService.close();
			for(String key : new String[] {IUser.ACCOUNTID, IUser.USERID, IUser.DEVICEID})
				EldanexProperties.setProperty(key, before.getProperty(key));
			EldanexProperties.save();
			throw e;
		} finally {
		logininProcess.set(false);
		}
	}

	public void login(String endpointUrl, Map<String, String> config) throws Exception {
		userid = config.get(IUser.USERID);

		// A null or empty user id is refused before anything is written. The id is lowercased
		// before the device id is derived from it and the account id.
		if(userid == null || userid.isEmpty()) {
			throw new Exception("Please define a valid userid");
		}

		userid = userid.toLowerCase();
		String currentPlatformAccountDeviceID = NetworkService.getDeviceIdFromUserId(config.get(IUser.ACCOUNTID), userid);
		// The caller's config map is modified: DEVICEID and the private-cloud flag are added, then
		// every entry is copied into EldanexProperties.
		config.put(IUser.DEVICEID, currentPlatformAccountDeviceID);
		config.put(INetwork.ISPRIVATECLOUD_ENDPOINT, Boolean.TRUE.toString());

		for(String name : config.keySet()) {
			String currentValue = config.get(name);
			EldanexProperties.setProperty(name, currentValue);
		}

		EldanexProperties.save();

		service = new Eldanex(endpointUrl, config, persistenceService, platformService);
		saveEldanexPropertiesToDB();
		service.initServices();
		ready = true;
		logininProcess.set(false);
		// Marks the session as a PC client, so a later call to login() takes the file-based
		// branch.
		isPCClient = true;
		LogService.log("login done:" + userid + "#" + service.getNetworkService().getSelfDeviceID() + ", release:5.9.0.0.121721.1619", Level.WARNING);
	}
	
	/**
	 * Login as a proxy client with limited functionality
	 */
	@Deprecated
	public void loginAsProxy(String userid, String deviceid) throws Exception {
		try {
			NetworkInfo selfNetworkInfo = NetworkService.getSelfNetworkInfo();

			StringBuilder temp = new StringBuilder();
			temp.append(XMLUtil.xmlTag(IUser.USERID, userid));
			temp.append(XMLUtil.xmlTag(IUser.DEVICEID, deviceid));

			// Asks the service for the contact's details by sending the user and device ids. The
			// password in the reply's /contact properties is Base64-encoded and is decoded before
			// it is stored.
			String ret = NetworkService.serverAction("Eldanex", IEldanex.eldanexSystemDeviceId, "ci", temp.toString());

			Map<?, ?> contactInfo = new XMLObject(ret).getProperties("/contact");

			String password = (String) contactInfo.get(IUser.PASSWORD);

			EldanexProperties.setProperty(IUser.USERID, userid);
			// The stored device id is this machine's own, taken from the network info; the
			// deviceid argument is only sent in the request.
			EldanexProperties.setProperty(IUser.DEVICEID, selfNetworkInfo.deviceID);
			EldanexProperties.setProperty(IUser.PASSWORD, new Base64().decodeToStr(password));
			EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.FALSE.toString());

			EldanexProperties.save();

			isPCClient = false;

			// These presets go to the static PreferencesService before login. Profile value 2
			// differs from the 1 that setProfileDesktop writes and the 0 that setProfilePhone
			// writes.
			PreferencesService.setPref(IPreferences.DEVICEPROFILE, Byte.toString((byte) 2));
			PreferencesService.setPref(IPreferences.DO_AUTO_UPDATES, Boolean.FALSE.toString());
			PreferencesService.save();

			login();

			// These settings go to the logged-in service's preferences, so they must come after
			// login(), which creates that service.
			service.getPreferencesService().setPref(IPreferences.DEVICEHIDDEN, "true");
			service.getPreferencesService().setPref("DOWNLOAD_FOLDER_INC_SELFID", Boolean.FALSE.toString());
			service.getPreferencesService().setPref("DOWNLOAD_FOLDER_ALGO", Integer.toString(3));
		}catch(Exception e) {
			throw e;
		}
	}

	private void saveEldanexPropertiesToDB() {
		// Every key is copied as a preference; a key whose write throws is skipped and the rest
		// still go through.
		Properties properties = EldanexProperties.getProperties();

		for(Object key : properties.keySet()) {
			try {
				service.getPreferencesService().setPref(key.toString(), properties.getProperty(key.toString()));
			} catch (Exception e) {}
		}
	}

	protected synchronized void logout() {
		if(!ready)
			return;

		try{
			// ready is cleared before service.logout runs. Even when logout throws, the manager
			// counts as logged out, so a later login is not stopped by the ready check.
			ready = false;
			service.logout();
			
			LogService.log("logout done:" + userid, Level.WARNING);
		} catch (Exception e) {
			LogService.log("logout failed. err:" + e.getMessage(), Level.WARNING);
		}
	}

	protected static boolean createAccount(String firstName, String lastName, String email, String password, String reminderQuestion, String reminderAnswer) throws Exception {
		/**validate*/
		email = email.trim().toLowerCase();
		// The email is trimmed and lowercased before validation and is then sent as the user id.
		// The reminder question is not validated and goes into the request as given.
		FieldValidator.validateLength("First Name", firstName, 2);
		FieldValidator.validateLength("Last Name", lastName, 2);
		FieldValidator.validateLength("Password", password, 4);
		FieldValidator.validateLength("Reminder Answer", reminderAnswer, 2);

		Email myEmail = new Email(email);
		if(!myEmail.isValidEmail())
			throw new Exception("Email is invalid");
		/**end-validate*/

		StringBuilder temp = new StringBuilder();
		temp.append(XMLUtil.xmlTag(IUser.USERID, email));
		temp.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		temp.append(XMLUtil.xmlTag(IUser.FNAME, firstName));
		temp.append(XMLUtil.xmlTag(IUser.LNAME, lastName));
		temp.append(XMLUtil.xmlTag(IUser.REMQ, reminderQuestion));
		temp.append(XMLUtil.xmlTag(IUser.REMA, reminderAnswer));

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<request>");
		xml.append(temp);
		xml.append("</request>");

		Map<String, String> params = new HashMap<String, String>();
		params.put("a", "ca");
		// The action code "ca" is sent both in the query string and in the params map. The last
		// argument is a name-based UUID built from the bytes of IEnc.SK2, so the same value is
		// sent on every call.
		String ret = NetworkService.post(EldanexProperties.getProperty("SERVICEURL", "https://www.service.example") + "/b4/x/a?a=ca", params, xml.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());

		XMLObject xmlObject = new XMLObject(ret);
		String statusCode = xmlObject.getNodeText("/status");
		String status = xmlObject.getNodeText("/details");

		// Only a status of "error", in any letter case, counts as failure, and the details text
		// becomes the exception message. Every other status returns true, so the method never
		// returns false.
		if(statusCode.equalsIgnoreCase("error"))
			throw new Exception(status);

		return true;
	}

	protected static boolean resetPassword(String email, String password, String reminderQuestion, String reminderAnswer, boolean sendEmail) throws Exception {
		// Unlike createAccount, no field is validated here; the email is only trimmed and
		// lowercased.
		email = email.trim().toLowerCase();

		StringBuilder temp = new StringBuilder();
		temp.append(XMLUtil.xmlTag(IUser.USERID, email));
		temp.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		temp.append(XMLUtil.xmlTag(IUser.REMQ, reminderQuestion));
		temp.append(XMLUtil.xmlTag(IUser.REMA, reminderAnswer));
		temp.append(XMLUtil.xmlTag(IUser.REME, Boolean.toString(sendEmail)));

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<request>");
		xml.append(temp);
		xml.append("</request>");

		Map<String, String> params = new HashMap<String, String>();
		params.put("a", "rp");
		// Uses the same request shape as createAccount, with action "rp", and the same handling of
		// the reply.
		String ret = NetworkService.post(EldanexProperties.getProperty("SERVICEURL", "https://www.service.example") + "/b4/x/a?a=rp", params, xml.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());

		XMLObject xmlObject = new XMLObject(ret);
		String statusCode = xmlObject.getNodeText("/status");
		String status = xmlObject.getNodeText("/details");

		if(statusCode.equalsIgnoreCase("error"))
			throw new Exception(status);

		return true;
	}

	protected void setDownloadLocation(String directoryPath) throws Exception {
		File f = new File(directoryPath);
		// Only existence is checked. The path is then saved to EldanexProperties before
		// DownloadService is switched to it.
		if(!f.exists())
			throw new Exception("Download location does not exist");

		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, directoryPath);
		EldanexProperties.save();
		DownloadService.setDataDirectory(f);
	}
	
	protected IService getService() {
		return service;
	}
	
	/**
	 * set application consistent with a desktop environment
	 */
	protected void setProfileDesktop() {
		// Writes go to the static PreferencesService and are saved together at the end; this
		// preset uses profile value 1.
		PreferencesService.setPref(IPreferences.DEVICEPROFILE, Byte.toString((byte) 1));
		PreferencesService.setPref(IPreferences.STARTSERVERBG, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.STARTPUSHPULLWORK, Boolean.TRUE.toString());
		PreferencesService.save();
	}

	protected void setProfilePhone() {
		// This flag goes to EldanexProperties; the rest below go to PreferencesService, and each
		// store is saved separately.
		EldanexProperties.setProperty(IPreferences.STARTSERVER, Boolean.FALSE.toString());
		EldanexProperties.save();

		PreferencesService.setPref(IPreferences.DEVICEPROFILE, Byte.toString((byte) 0));
		PreferencesService.setPref(IPreferences.STARTSERVERBG, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.STARTPUSHPULLWORK, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.STARTREPORTWORK, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.STARTSENDRULESWORK, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.STARTCONVSYNCWORK, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.SENDDEVICEOFFLINEEMAIL, Boolean.FALSE.toString());
		PreferencesService.setPref(IPreferences.SENDDEVICEONLINEEMAIL, Boolean.FALSE.toString());
		PreferencesService.save();
	}

	public boolean isLoggedIn() {
		return ready;
	}
}
