/*
 * Keeps sync rules in an XML document loaded from the send-rules file and mirrors them as sync
 * spaces in the space service, keyed by the UID in each rule's options. createRule, updateRule,
 * deleteRule, setRuleEnabled and setPollTime write a backup copy first, change the in-memory
 * document under lock and save it back to the rules file. Each reload checks the rule count
 * against the license, disabling extra rules and creating missing spaces; construction then
 * recreates rules for this user's sync spaces that the file lacks. Passes run from the scheduled
 * RuleProcessorTask or from a thread started by executeRuleAsync. A static processing flag lets
 * only one of them run at a time, and each enabled rule's source folder is scanned through the
 * sync service.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.PreferencesService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.RuleValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Has the logic for processing rules. 
 * 
 * Use getInstance(IService service) to get the single instance of this class.
 * 
 */
public final class SyncRuleManager {
	/**
	 * Shared with RuleProcessorTask, which reaches it through its owner field; it supplies the
	 * license, space, sync, user, contacts and files services used below.
	 */
	IService service;

	/**
	 * In-memory rule document that every read and write below works on; loadRules replaces it
	 * wholesale and writeRulesFile serializes it. Rules are RULE nodes found by the UID under
	 * their options node.
	 */
	private XMLObject rules;

	/**
	 * Main rules file; backups go to the separate file from
	 * DownloadService.getSendRulesBackupFile.
	 */
	private File rulesFile;

	/**
	 * Timestamp of rulesFile at the last load or save. Starting at -1 forces the first load even
	 * when the file is missing, because File.lastModified returns 0 then.
	 */
	private long lastLoaded = -1;

	/**
	 * Guards changes to rules and every file write. Nested use is fine because Java monitors are
	 * reentrant; for example, addRule holds it while validateRule reaches loadAllRules, which
	 * takes it again.
	 */
	private final Object lock = new Object();


	/**
	 * Static, so they are shared by every instance, including one made after reset. processing
	 * keeps processAllRules and executeRuleAsync from overlapping; loading makes a concurrent
	 * loadRules return at once instead of waiting.
	 */
	private static final AtomicBoolean processing = new AtomicBoolean(false), loading = new AtomicBoolean(false);

	/**
	 * Set by getInstance and cleared by reset.
	 */
	private static SyncRuleManager instance;
	/**
	 * Get singleton instace of the class but not thread safe for creating the instance.
	 * @param service
	 * @return
	 */
	public static SyncRuleManager getInstance(final IService service){
		// Later calls ignore their service argument and return the first instance.
		if(instance == null)
			instance = new SyncRuleManager(service);
		return instance;
	}
	
	/**
	 * Reset the intance.
	 */
	public synchronized void reset(){
		// Clearing the flags lets the next manager load and process at once; a pass that is
		// already running is not stopped.
		SyncRuleManager.processing.set(false);
		SyncRuleManager.loading.set(false);
		this.rules = null;
		// The next getInstance builds a fresh manager that reloads the file and restores rules,
		// while this object is left with rules set to null.
		SyncRuleManager.instance = null;
	}

	/**
	 * @param service
	 */
	private SyncRuleManager(final IService service){
		super();
		this.service = service;	
		this.rulesFile = DownloadService.getSendRulesFile();
		// Order matters: restoreSpaceRules looks up rules by UID in the document that loadRules
		// has just built.
		this.loadRules();
		this.restoreSpaceRules();
	}

	private synchronized void loadRules(){
		try{
			// Reads and logs the whole file at FINE level before anything else; any failure here,
			// such as a missing file, is ignored.
			LogService.log("loadXML.location:"+this.rulesFile.getAbsolutePath()+"\nSTRING>"+IOService.readFileIntoString(this.rulesFile), Level.FINE);
		}
		catch (final Exception e) {
		}
		// If another load is in progress, return without waiting and leave rules as they are.
		if(SyncRuleManager.loading.get())
			return;
		SyncRuleManager.loading.set(true);
		try{
			// Reload only when the file's timestamp differs from the last load or save, so the
			// manager's own writes through saveRules don't trigger a reload.
			if(this.lastLoaded != this.rulesFile.lastModified()){
				// Fallback document with a poll time of 10 and no rules, used when the file is
				// missing or cannot be parsed.
				final String xml = "<RULES note=\"BE CAREFUL MAKING CHANGES TO THIS FILE!!! READ THE DOCUMENTATION BEFORE YOU DO SO.\"><POLLTIME><![CDATA[10]]></POLLTIME></RULES>";
				try{
					if(this.rulesFile.exists()){
						final FileInputStream fis = new FileInputStream(this.rulesFile);
						this.rules = new XMLObject(fis);	
					}
					else{
						this.rules = new XMLObject(xml);
					}

				}
				catch (final Exception e) {
					// The failure is logged with the file path, the loaded timestamp and the
					// cause, and the fallback document takes over in memory.
					LogService.log("rules failed to load:"+this.rulesFile.getAbsolutePath()+", lastloaded:"+this.lastLoaded+", xml:"+this.rules+"\nError:"+e.getMessage()+", e1"+(e.getCause() == null ? null : e.getCause().getMessage()), Level.SEVERE);
					this.rules = new XMLObject(xml);
				}
				// The license check runs on each reload, before lastLoaded is updated, and may
				// itself save the file.
				checkRuleLicense();
				this.lastLoaded = this.rulesFile.lastModified();
			}
		}
		catch (final Exception ee) {
		}
		finally{
			// Cleared even after an exception, so later loads are not locked out.
			SyncRuleManager.loading.set(false);
		}
	}

	/**
	 * Check the rules against the rule count allowed by the license. Rules over the count are disabled,
	 * rules missing in the DB are added.
	 */
	private void checkRuleLicense(){
		// Rules are taken in document order: the first N, where N is the licensed rule count, are
		// kept and any others are disabled.
		try{
			/** Check the rule count */
			int currentRuleCount = service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name());
			final List<Node> rls = this.rules.getNodes("//RULE");
			// Only a warning; the loop below does the limiting.
			if(rls.size() > currentRuleCount){
				LogService.log("sync.max rules allowed:"+currentRuleCount+", rules present:"+rls.size(), Level.WARNING);
			}
			for(final Node r : rls){
				final Map<String, Object> rule = this.readRule(this.rules, r);
				try{
					Collection<Map<String, String>> members = null;
					final Map<String, String> options = (Map<String, String>)rule.get("options");
					boolean process = false;
					// Post-decrement: with a licensed count of 2 and three rules, the tests are
					// 2>0, 1>0 and 0>0, so only the third rule is disabled.
					if(currentRuleCount-- > 0)
						process = true;
					if(process){
						final String subject = rule.get(ISpace.SUBJECT).toString();
						final String owner = rule.get(ISpace.OWNER).toString();
						// The space ID is derived by the sync service from the rule's UID option
						// and subject; a rule without options fails here and is recorded as a
						// problem.
						final Map<String, String> ruleDB = service.getSpaceService().getSpaceById(service.getSyncService().getSyncSpaceId(options.get("UID"), subject));
						if(ruleDB.isEmpty()){
							/** Rule doesnt exist in DB yet, create it */
							try{
								// readRule stores "device" only when the rule has devices, so
								// members may stay null here.
								members = (Collection<Map<String, String>>)rule.get("device");
							}
							catch (final Exception e) {
							}
							final boolean isAdminAlert = false, isDeleted = false;
							// Creates the missing space with the rule's devices, an empty second
							// member list and the current time, marked neither as admin alert nor
							// as deleted.
							service.getSpaceService().addSpace(null, service.getSyncService().getSyncSpaceId(options.get("UID"), subject),
									owner, subject,
									"Backup/Sync files", members, new LinkedList<Map<String,String>>(), options, ISpace.SPACE_TYPE_SYNC, new Date().getTime(), isAdminAlert, isDeleted);
							LogService.log("rule db space does not exists.added it. subject: "+subject+", owner:"+this.service.getUserService().getSelfID()+", spaceid:"+service.getSyncService().getSyncSpaceId(options.get("UID"), subject) +", options:"+options+", devices:"+members, Level.WARNING);
						}
					}
					else{
						LogService.log("insufficient license to add rules. allowed:"+service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name()), Level.SEVERE);
						/** Mark it as disabled. */
						final String name = ISpace.SPACE_OPTION_ENABLED;
						final String value = Boolean.FALSE.toString();
						// Sets ENABLED to false on the rule node, saves at once and records a
						// problem under the fixed problem ID.
						this.rules.updateValue(r.getPath(), name, value);
						saveRules();
						service.getSpaceService().addSpaceProblem(getProblemId(), SyncRuleManager.getProblemTitle(), "Insufficient license.");
					}
				}
				catch (final Exception e) {
					// A failure on one rule is logged and recorded, and the loop moves on to the
					// next rule.
					LogService.log("failed to process rule:"+rule+", error:"+e.getMessage(), Level.SEVERE);
					service.getSpaceService().addSpaceProblem(getProblemId(), SyncRuleManager.getProblemTitle(), e.getMessage());
				}
			}
		}
		catch (final Exception e) {
			// Reached when the license or node lookup fails before the loop starts.
			LogService.log("unexpected error processing rules:"+this.rules+", error:"+e.getMessage(), Level.SEVERE);
		}
	}

	/**
	 * Recreates the rule for sync spaces owned by this user that have no rule in the rules file.
	 */
	private void restoreSpaceRules(){
		// Only spaces of the sync type are considered.
		final List<Map<String, String>> spaces = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);
		final String owner = this.service.getUserService().getSelfID();
		int count = 0;
		for(final Map<String, String> m : spaces){
			try{
				final String subject = m.get(ISpace.SUBJECT);
				final String _owner = m.get(ISpace.OWNER);
				final String tempid = m.get(ISpace.SPACEID);
				final Map<String, String> options = service.getSpaceService().getSpaceOptions(tempid);
				final String name = options.get("UID");
				final List<Map<String, String>> members = service.getSpaceService().getMembers(tempid);
				// When no rule has this UID, readRule gets no node and returns an empty map, which
				// is what rl.isEmpty() tests.
				final Map<String, Object> rl = getRuleByProperty("UID", name);
				// A space without a source folder option makes new File throw; the catch below
				// then skips that space.
				final File srcFolder = new File(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
				// Restores only rules that are owned by this user (owner compared ignoring case)
				// and whose source folder still exists.
				if(rl.isEmpty() && owner.equalsIgnoreCase(_owner) && srcFolder.exists()){
					// addRule validates as a new rule, so a license limit or a duplicate folder
					// throws and only that space is skipped.
					addRule(_owner, subject, members, options);
					count ++;
				}
			}
			catch (final Exception e) {
			}
		}
		// Writes only if something was added; the backup file and the rules file then get the same
		// content, restored rules included.
		if(count > 0){
			this.writeRulesFile(DownloadService.getSendRulesBackupFile());
			this.saveRules();
		}
	}

	/**
	 * Reloads first so edits to the file on disk are seen. Then, for each sync space that this
	 * user owns or that syncs two ways, it logs a warning and publishes a PROBLEM event when the
	 * source folder does not exist.
	 */
	public final void removeMissingFolderRules() {
		this.loadRules();
		final List<Map<String, String>> spaces = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);
		for (final Map<String, String> space : spaces) {
			try {
				final Map<String, String> spaceOptions = service.getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
				boolean twoWay = false;
				try {
					// Two-way only when the option reads "true" ignoring case; an absent option or
					// any other text means one-way.
					if(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null && 
							spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("true"))
						twoWay = true;
				} catch (final Exception e) {
				}
				/** No need to check if not owner and not two way */
				if(!space.get(ISpace.OWNER).equalsIgnoreCase(service.getUserService().getSelfID())
						&& !twoWay)
					continue;
				// Any failure for a space, such as a missing owner or folder option, skips that
				// space.
				final File srcFolder = new File(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
				if(!srcFolder.exists()){
					final String sMessage = "Invalid rule. Source folder is missing: " + srcFolder.getAbsolutePath() + ". Rule has been deleted.";
					LogService.log(sMessage, Level.WARNING);
					EventService.publish(IEvent.EVENT.PROBLEM, sMessage);
				}
			} 
			catch (final Exception e) {
			}
		}
	}
	/**
	 * Constant ID used for problems with rules.
	 * @return The constant ID.
	 */
	private static String getProblemId(){
		// Name-based UUID of a fixed string, so every call returns the same ID and all rule
		// problems are filed under one ID.
		return UUID.nameUUIDFromBytes("ProblemWithRules".getBytes()).toString();
	}
	/**
	 * Title of the problem. 
	 * @return
	 */
	private static String getProblemTitle(){
		return "Problem with rules";
	}
	/**
	 * Save the rules to a backup file
	 */
	private void saveBackupFile(){
		writeRulesFile(DownloadService.getSendRulesBackupFile());
	}

	/**
	 * Save the rules to the rules file.
	 */
	public final void saveRules(){
		// Records the timestamp after writing so that loadRules does not treat this write as an
		// outside change.
		writeRulesFile(this.rulesFile);
		this.lastLoaded = this.rulesFile.lastModified();
	}

	/**
	 * Write the rules to passed file. Writes are synchronized on the rules lock.
	 * @param file	 The file to write the respective rules.
	 */
	private void writeRulesFile(final File file){
		synchronized (this.lock) {
			try{
				String s;
				// Refuses a null or empty serialization, so an empty document never overwrites the
				// file.
				if((s = this.rules.toString()) == null || s.isEmpty())
					throw new Exception("Invalid rules data:"+file.getAbsolutePath());
				IOService.writeStringToFile(s, file);
			}
			catch (final Throwable e) {
				// Errors, including the refusal above, are only logged; callers cannot tell
				// whether the write happened.
				LogService.log("error saving rules files. error:"+e.getMessage(), Level.SEVERE);
			}
		}
	}

	/**
	 * Set the xml value for the pollTime setting;
	 * @param pollTime
	 * @throws Exception 
	 */
	private void applyPollTime(final int pollTime) throws Exception{
		// Zero or negative poll times are rejected before anything changes.
		if(pollTime <= 0)
			throw new Exception("Enter number greater than 0");
		synchronized (this.lock) {
			// The empty path targets the document root, where one poll time serves all rules.
			this.rules.updateValue("", ISpace.SPACE_OPTION_SYNC_POLLTIME, Integer.toString(pollTime));
		}
		// Saves first, then schedules the processor with the new period in minutes.
		this.saveRules();
		this.scheduleProcessing(pollTime);
	}
	/**
	 * Set the poll time to pick up the settings
	 * @param pollTime
	 * @throws Exception 
	 */
	public final void setPollTime(final int pollTime) throws Exception{
		// The backup holds the state from before the change.
		this.writeRulesFile(DownloadService.getSendRulesBackupFile());
		this.applyPollTime(pollTime);
	}
	/**
	 * Get the polltime. If it cannot be read returns a default of 10 (minutes)
	 * @return
	 */
	private int readPollTime(){
		int pollTime = 10;
		try{
			final String m = this.rules.getNodeText("/"+ISpace.SPACE_OPTION_SYNC_POLLTIME);
			// Missing or non-numeric text falls back to 10; a stored 0 or negative value is
			// returned as is, since only applyPollTime checks the range.
			pollTime = Integer.parseInt(m);
		}
		catch (final Exception e) {
		}
		return pollTime;
	}
	/**
	 * Get the poll time for the rules. Currently each rule has the same pollTime since its stored at the root.
	 * @return
	 */
	public final int getPollTime(){
		return readPollTime();
	}


	/**
	 * Validate the rule's subject, options and devices, also against the license.
	 * @param subject
	 * @param dev
	 * @param options
	 * @param newRule	 
	 * @throws RuleValidationException 
	 */
	public final void validateRule(final String subject, final Collection<Map<String, String>> dev, final Map<String, String> options, final boolean newRule) throws RuleValidationException{
		// Checks run in order and the first failure throws: subject, options, subject storable as
		// XML, source folder, duplicates for new rules, devices, then license limits.
		if(subject == null || subject.isEmpty()){
			LogService.log("rule has invalid subject:"+subject+", devices:"+dev+", options:"+options, Level.SEVERE);
			throw new RuleValidationException("Rule has invalid 'Subject'.");
		}
		if(options == null || options.isEmpty()){
			throw new RuleValidationException("Rule has invalid options.");
		}
		try{
			// Stores the subject as a value in a throwaway document; any exception from doing so
			// makes the subject invalid.
			final XMLObject test = new XMLObject();
			final Node root = test.createNode("", "a");
			test.addValue("/a", "data", subject);
		}
		catch (final Exception e) {
			throw new RuleValidationException("Rule has invalid 'Subject'.");
		}
		final String sourcefolder = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		if(sourcefolder == null || sourcefolder.isEmpty()){
			throw new RuleValidationException("Rule is missing folder");
		}

		File srcfolder = new File(sourcefolder);
		try{
			// Creates the source folder as a side effect, for updates as well as new rules; an
			// existing folder is left alone.
			srcfolder.mkdirs();
		}
		catch (final Exception e) {
		}
		// A folder that still doesn't exist is only logged and is not rejected.
		if(newRule && !srcfolder.exists()){
			LogService.log(">> rule has invalid source folder:"+subject+", folder:"+srcfolder.getAbsolutePath(), Level.SEVERE);
		}
		
		// The duplicate-folder check runs only for new rules, so an update may keep its own
		// folder.
		if(newRule)
			checkDuplicateFolder(options);
		/** It is a valid rule if there is one device. */
		if(dev == null || dev.isEmpty()){
			LogService.log("rule has no devices:"+subject+", options:"+options, Level.SEVERE);
			throw new RuleValidationException("Rule has no devices.");
		}
		// Each device needs a non-empty user ID and a non-empty device ID.
		for(final Map<String, String> m : dev){
			if(m.get(IUser.USERID) == null || m.get(IUser.USERID).isEmpty()){
				LogService.log("rule has invalid userid. subject:"+subject+", devices:"+dev+", options:"+options, Level.SEVERE);
				throw new RuleValidationException("Rule has invalid userid.");
			}
			if(m.get(IUser.DEVICEID) == null || m.get(IUser.DEVICEID).isEmpty()){
				LogService.log("rule has invalid deviceid. subject:"+subject+", devices:"+dev+", options:"+options, Level.SEVERE);
				throw new RuleValidationException("Rule has invalid deviceid.");
			}
		}
		
		/** Check the rule count allowed by the license. */
		if(newRule && (this.rules.getNodes("//RULE").size() + 1) > service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name())){
			// The new rule is counted too: with a license for 3 rules and 3 already in the file,
			// 3+1>3 throws.
			LogService.log("license allows "+service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name())+" rule(s). ", Level.SEVERE);
			throw new RuleValidationException("License does not allow more than "+service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RuleCount.name())+" rule(s). ");
		}
		// Counts every device passed, including this user's own device, which addRule later leaves
		// out of the file.
		if(dev.size() > service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RecipientCount.name())){
			throw new RuleValidationException("License does not allow more than "+service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RecipientCount.name())+" device(s). ");
		}

		// A minimum file age must be licensed and must parse as an int.
		final boolean hasAgeOption = (options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE) != null && !options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE).isEmpty());
		if(hasAgeOption){
			if(!service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_Age.name()))
				throw new RuleValidationException("License does not allow setting 'Minimum file age'.");
			else{
				try{
					final int cmpval = Integer.parseInt(options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));	
				}
				catch (final Exception e) {
					throw new RuleValidationException("Invalid file age data:"+options.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
				}

			}
		}

		// Any non-empty exclude pattern needs the pattern feature.
		final boolean hasRegEx = (options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE) != null && !options.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE).isEmpty());
		if(hasRegEx && !service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_Pattern.name())){
			throw new RuleValidationException("License does not allow setting 'Exclude pattern'.");
		}

		// Counts as set when non-empty and not "false" ignoring case, so a value such as "no"
		// still needs the license.
		final boolean hasTwoWay = (options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null && !options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).isEmpty() && !options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("false"));
		if(hasTwoWay && !service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_TwoWay.name())){
			throw new RuleValidationException("License does not allow setting 'Two way sync'.");
		}

		// Same test as for two-way: any non-empty value other than "false".
		final boolean hasSyncDeletes = (options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES) != null && !options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES).isEmpty() && !options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES).equalsIgnoreCase("false"));
		if(hasSyncDeletes && !service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_RemoveDeletedFiles.name())){
			throw new RuleValidationException("License does not allow setting 'Remove deleted files...'.");
		}

		final String destinationFolder = options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER);
		final boolean hasDestinationOption = (destinationFolder != null && !destinationFolder.isEmpty());
		if(hasDestinationOption && !service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_SYNC.Sync_Destination.name())){
			throw new RuleValidationException("License does not allow setting 'Destination folder'.");
		}
	}

	/**
	 * Check for duplicate source folder. Rules without options are deleted.
	 * @param options
	 * @throws RuleValidationException
	 */
	private void checkDuplicateFolder(final Map<String, String> options) throws RuleValidationException {
		final String src = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
		// loadAllRules may rewrite default device IDs and save the file while it reads.
		final List<Map<String, Object>> rules = loadAllRules();
		for(final Map<String, Object> rl : rules){
			Map<String, Object> map;
			if((map = rl).containsKey("options")){
				final Map<String, Object> ropts = (Map<String,Object>)Map.class.cast(map.get("options"));
				// Folder paths are compared as strings ignoring case, so "/Data" and "/data"
				// clash, but a path with a trailing separator does not match one without it.
				if(ropts.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER) && ropts.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).toString().equalsIgnoreCase(src)){
					throw new RuleValidationException("Two rules cannot have the same source folder. Exisiting rule: "+rl.get(ISpace.SUBJECT) + ". Folder: "+(src)+".");				
				}
			} else {
				// Rules read without options are logged; deleteRule is called only when the map
				// carries a top-level "UID" entry.
				LogService.log("Invalid rule with no options has been deleted. Rule:"+rl, Level.SEVERE);
				if(rl.get("UID") != null)
					deleteRule(rl.get("UID").toString());	
			}
		}
	}

	/**
	 * Same check as removeMissingFolderRules but without reloading the file first: it logs and
	 * publishes a PROBLEM event for each owned or two-way sync space whose source folder is
	 * missing.
	 */
	private void purgeMissingFolderRules() {
		List<Map<String, String>> spaces = service.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);
		for (Map<String, String> space : spaces) {
			try {
				Map<String, String> spaceOptions = service.getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID));
				boolean twoWay = false;
				try {
					if(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null && 
							spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("true"))
						twoWay = true;
				} catch (Exception e) {
				}
				/** No need to check if not owner and not two way */
				if(!space.get(ISpace.OWNER).equalsIgnoreCase(service.getUserService().getSelfID())
						&& !twoWay)
					continue;
				File srcFolder = new File(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
				if(!srcFolder.exists()){
					final String sMessage = "Invalid rule. Source folder is missing: " + srcFolder.getAbsolutePath() + ". Rule has been deleted.";
					LogService.log(sMessage, Level.WARNING);
					EventService.publish(IEvent.EVENT.PROBLEM, sMessage);
				}
			} 
			catch (Exception e) {
			}
		}
	}

	/**
	 * Validate the rule and add it to the "send" configuration and as a space.
	 * @param owner
	 * @param subject
	 * @param dev
	 * @param options
	 * @throws Exception 
	 */
	private void addRule(final String owner, final String subject, final Collection<Map<String, String>> dev, final Map<String, String> options) throws Exception{
		// Holds lock through the existence test, validation and build, so two adds with the same
		// UID cannot both pass the test.
		synchronized (this.lock) {
			// A rule is identified by the UID under its options node.
			final String isNodeUnique = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+options.get("UID")+"'"+"]";
			if(this.rules.getNode(isNodeUnique) != null){
				throw new Exception("Rule already exists or folder is already used in another rule: "+subject + 
						"\nSource folder:"+options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER) + 
						"\nDestination folder:"+options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));


			}
			// Validated as a new rule, after the UID test.
			this.validateRule(subject, dev, options, true);
			// Appends a new RULE node at the root; the steps below fill it in.
			final Node ruleNode = this.rules.createNode("", "RULE");
			if(this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES) == null)
				this.rules.createNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			if(this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS) == null)
				this.rules.createNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			this.rules.addValue(ruleNode.getPath(), ISpace.SUBJECT, subject.trim());
			this.rules.addValue(ruleNode.getPath(), ISpace.OWNER, owner.trim());
			// MODIFIED is epoch milliseconds, the form ModifiedDateComparator parses.
			this.rules.updateValue(ruleNode.getPath(), "MODIFIED", ""+new Date().getTime());
			// One-element array used as a mutable counter of recipient slots left, starting at the
			// licensed recipient count.
			final int deviceCountTuple[] = {	
					service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_SYNC.Sync_RecipientCount.name())	};
			final Node devicesNode = this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			for(final Map<String, String> m : dev){
				// Skips only the entry that is both this user and this device; other devices of
				// the same user are kept.
				if(!m.get(IUser.USERID).equalsIgnoreCase(this.service.getUserService().getSelfID()) || !m.get(IUser.DEVICEID).equalsIgnoreCase(service.getNetworkService().getSelfDeviceID())){
					// Each kept entry uses a slot, even one with blank IDs that writes nothing.
					// With a limit of 3 and devices self, A and B, self is skipped, A and B are
					// written, and 1 slot is left.
					if(deviceCountTuple[0] <= 0)
						break;
					final String userid = m.get(IUser.USERID);
					final String deviceid = m.get(IUser.DEVICEID);
					if(userid != null && userid.length() > 0 && deviceid != null && deviceid.length() > 0){
						final String xpath = ruleNode.getPath() + "/DEVICES/DEVICE["+IUser.USERID+"='"+userid+"']["+IUser.DEVICEID+"='"+deviceid+"']";
						// An existing DEVICE node with the same IDs is reused, so a repeated
						// device does not add a second node.
						Node memberNode = this.rules.getNode(xpath);
						if(memberNode == null)
							memberNode = this.rules.createNode(devicesNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
						this.rules.updateValue(memberNode.getPath(), IUser.USERID, userid);
						this.rules.updateValue(memberNode.getPath(), IUser.DEVICEID, deviceid);
					}
					deviceCountTuple[0]--;
				}
			}
			final Node optionsNode = this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			// Every option is copied, including UID and the source folder.
			for(final String k : options.keySet()){
				this.rules.addValue(optionsNode.getPath(), k, options.get(k));
			}
			// The space gets the full device list, including this user's own device; nothing is
			// saved here, so callers must save.
			service.getSpaceService().addSpace(null, service.getSyncService().getSyncSpaceId(options.get("UID"), subject), owner, subject, 
					options.get(ISpace.DESCRIPTION), dev, new LinkedList<Map<String,String>>(), options, ISpace.SPACE_TYPE_SYNC, new Date().getTime(), false, false);
		}
	}

	/**
	 * Create and save the rule. A UID is derived from the source folder when missing.
	 * @param owner
	 * @param subject
	 * @param dev
	 * @param options
	 * @throws Exception 
	 */
	public final void createRule(final String owner, final String subject, final Collection<Map<String, String>> dev, final Map<String, String> options) throws Exception{
		// Without a UID, one is derived as a name-based UUID of the source folder string, so the
		// same path always gives the same UID and addRule rejects adding it twice. The caller's
		// options map gains the UID, and a missing source folder fails here with a
		// NullPointerException.
		if(!options.containsKey("UID")){
			String uid = UUID.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString();
			options.put("UID", uid);
		}
		// The backup holds the state from before the add; if addRule throws, nothing is saved.
		this.writeRulesFile(DownloadService.getSendRulesBackupFile());
		addRule(owner, subject, dev, options);
		saveRules();
	}

	/**
	 * Update the Rule for that UID
	 * @param owner
	 * @param subject
	 * @param dev
	 * @param options
	 * @throws Exception 
	 */
	public final void updateRule(final String owner, final String subject, final Collection<Map<String, String>> dev, final Map<String, String> options) throws Exception{
		synchronized (this.lock) {
			final String isNodeUnique = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+(options.get("UID"))+"'"+"]";
			final Node ruleNode = this.rules.getNode(isNodeUnique);
			// An unknown UID is logged and the method returns without error or save.
			if(ruleNode == null){
				LogService.log("rule does not exists. subject: "+subject+", owner:"+owner+" options:"+options, Level.WARNING);
				return;
			}
			// Validated as an existing rule, so there is no duplicate-folder or rule-count check.
			this.validateRule(subject, dev, options, false);
			// The backup is taken only after validation passes, and before any change.
			this.writeRulesFile(DownloadService.getSendRulesBackupFile());
			final String spaceId = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);
			// The whole options node is dropped and rebuilt below, so options missing from the new
			// map disappear from the file, while the space only gets updateSpaceOption for keys
			// that are present.
			this.rules.remove(ruleNode.getPath()+"/"+ISpace.SPACE_OPTION_SYNC_OPTIONS);
			if(this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES) == null)
				this.rules.createNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			if(this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS) == null)
				this.rules.createNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			this.rules.updateValue(ruleNode.getPath(), "MODIFIED", ""+new Date().getTime());
			/** Remove devices not in list. */
			final List<Map<String, String>> members = service.getSpaceService().getMembers(spaceId);
			for(final Map<String, String> m : members){
				try{
					boolean remove = true;
					for(final Map<String, String> v: dev){
						if(v.get(IUser.USERID).equalsIgnoreCase(m.get(IUser.USERID)) && 
								v.get(IUser.DEVICEID).equalsIgnoreCase(m.get(IUser.DEVICEID))){
							remove = false;
							break;
						}
					}
					if(remove){
						service.getSpaceService().deleteMember(spaceId, m.get(IUser.USERID), m.get(IUser.DEVICEID));
						final String xpath = ruleNode.getPath() + "/DEVICES/DEVICE["+IUser.USERID+"='"+(m.get(IUser.USERID))+"']["+IUser.DEVICEID+"='"+(m.get(IUser.DEVICEID))+"']";
						this.rules.remove(xpath);
					}
				}
				catch (final Exception e) {
					LogService.log("error updating rule:"+subject+", members:"+dev+", error:"+e.getMessage(), Level.WARNING);
				}
			}

			// Re-read after the removals, so it holds only members that are also in dev.
			final Collection<Map<String, String>> members1 = service.getSpaceService().getMembers(spaceId);
			Collection<Map<String, String>> newList = new LinkedList<Map<String, String>>();
			// With members1 [A, B] and dev [A, C], A is added once (skipped against A, added
			// against B) and C twice; with no current members each device is added once.
			for(final Map<String, String> m : dev){
				if(members1 != null && !members1.isEmpty()){
					/** The device is listed once for every current member it does not match. */
					for(final Map<String, String> v : members1){
						if(m.get(IUser.USERID).equalsIgnoreCase(v.get(IUser.USERID)) && 
								m.get(IUser.DEVICEID).equalsIgnoreCase(v.get(IUser.DEVICEID)))
							continue;
						newList.add(m);
					}
					continue;
				}
				newList.add(m);
			}
			final Node devicesNode = this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES);
			// This user's own device is left out, as in addRule; the XPath lookup reuses an
			// existing node, but addMember is called for every entry in newList.
			for(final Map<String, String> m : newList){
				if(!m.get(IUser.USERID).equalsIgnoreCase(this.service.getUserService().getSelfID()) || !m.get(IUser.DEVICEID).equalsIgnoreCase(service.getNetworkService().getSelfDeviceID())){
					final String userid = m.get(IUser.USERID);
					final String deviceid = m.get(IUser.DEVICEID);
					if(userid != null && userid.length() > 0 && deviceid != null && deviceid.length() > 0){
						final String xpath = ruleNode.getPath() + "/DEVICES/DEVICE["+IUser.USERID+"='"+userid+"']["+IUser.DEVICEID+"='"+deviceid+"']";
						Node memberNode = this.rules.getNode(xpath);
						if(memberNode == null)
							memberNode = this.rules.createNode(devicesNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
						this.rules.updateValue(memberNode.getPath(), IUser.USERID, userid);
						this.rules.updateValue(memberNode.getPath(), IUser.DEVICEID, deviceid);
						service.getSpaceService().addMember(spaceId, userid, deviceid);
					}
				}
			}
			final Node optionsNode = this.rules.getNode(ruleNode.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);
			// Options are written to the file and pushed to the space one key at a time.
			for(final String k : options.keySet()){
				this.rules.addValue(optionsNode.getPath(), k, options.get(k));
				service.getSpaceService().updateSpaceOption(spaceId, k, options.get(k));

			}
			// Saved inside the lock; the nested lock in writeRulesFile is reentrant.
			this.saveRules();
		}
	}

	/**
	 * Delete the rule with the passed UID and its space.
	 * @param name
	 */
	public final void deleteRule(final String name){
		// The backup is written even when no rule has this UID.
		this.writeRulesFile(DownloadService.getSendRulesBackupFile());
		final String isNodeUnique = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+name+"'"+"]";
		Node node = null;
		if((node = this.rules.getNode(isNodeUnique)) != null){
			try{
				// Failures while deleting the space are ignored, and the rule node is removed from
				// the file regardless.
				final Map<String, Object> rule = this.readRule(this.rules, node);
				final String subject = rule.get(ISpace.SUBJECT).toString();
				final Map<String, Object> options = (Map<String, Object>)rule.get("options");
				final String spaceId = service.getSyncService().getSyncSpaceId((String)options.get("UID"), subject);
				/** Delete the space. */
				service.getSpaceService().deleteSpace(spaceId);
			}
			catch (final Exception e) {
			}
			synchronized (this.lock) {
				this.rules.remove(node.getPath());
			}
			this.saveRules();
		}
	}

	/**
	 * Load all rules. Devices set to "default" are replaced with the user's default device.
	 */
	private List<Map<String, Object>> loadAllRules(){
		final long s = System.currentTimeMillis();
		final List<Map<String, Object>> rules = new LinkedList<Map<String, Object>>();
		try{
			// Reads and repairs every rule under lock, and saves at most once at the end.
			synchronized(this.lock){
				final List<Node> nodeRules = this.rules.getNodes("//RULE");
				boolean save = false;
				for(final Node node : nodeRules){
					try{
						final Map<String, Object> rule = this.readRule(this.rules, node);
						try{
							final Collection<Map<String, String>> members = (Collection<Map<String, String>>)rule.get("device");
							for(final Map<String, String> m : members){
								try{
									String deviceid = m.get(IUser.DEVICEID);
									// Asks for the user's default device only when the stored ID
									// is missing, empty or "default", and uses the answer only
									// when it is a real ID.
									if((deviceid == null || deviceid.isEmpty() || deviceid.equalsIgnoreCase("default")
											) && (deviceid = service.getContactsService().getDeviceDefaultByUserID(m.get(IUser.USERID)).get(IUser.DEVICEID)) != null &&
											!deviceid.isEmpty() && !deviceid.equalsIgnoreCase("default")){

										// The XPath matches only DEVICE nodes whose ID is
										// literally "default"; for a missing or empty ID it finds
										// nothing and the exception is swallowed. The map in the
										// returned list keeps its old ID either way.
										final String afixth = "//"+ISpace.SPACE_OPTION_SYNC_DEVICE+"["+IUser.USERID+"="+"'"+m.get(IUser.USERID)+"'"+"]"+"["+IUser.DEVICEID+"="+"'"+"default"+"'"+"]";
										final Node memberNode = this.rules.getNode(node.getPath(), afixth);
										this.rules.updateValue(memberNode.getPath(), IUser.DEVICEID, deviceid);
										save = true;
									}
								}
								catch (final Exception e) {
								}
							}
						}
						catch (final Exception e) {
						}
						try{
							final Map<String, Object> options = (Map<String, Object>)rule.get("options");
							// SPACEID is added so that callers can act on the space; a rule
							// without options simply lacks it.
							final String spaceId = service.getSyncService().getSyncSpaceId((String)options.get("UID"), rule.get(ISpace.SUBJECT).toString());
							rule.put(ISpace.SPACEID, spaceId);
						}
						catch (final Exception e) {
						}
						// readRule returns an empty map for a node it cannot read, and those maps
						// are dropped.
						if(!rule.isEmpty()){
							rules.add(rule);
						}
					}
					catch (final Exception e) {
						LogService.log("problem with rule"+node.toString()+", err:"+e.getMessage(), Level.SEVERE);
					}
				}
				if(save)
					this.saveRules();
			}
			// Sorted by subject outside the lock; on failure, the list gathered so far is
			// returned.
			sortRules(rules);
		}
		catch (final Exception e) {
			LogService.log("failed to get rules. error:, rules:"+this.rules.toString(), Level.SEVERE);
		}
		final long e = System.currentTimeMillis();
		return rules;
	}
	/**
	 * Read a passed rule node and return the respective Map type.
	 * @param rules
	 * @param rule
	 * @return
	 */
	public final Map<String, Object> readRule(final XMLObject rules, final Node rule){
		// The map gets SUBJECT, OWNER (this user when the attribute is missing), MODIFIED and ENABLED. It
		// gets "device" and "options" only when they are non-empty. A failure returns whatever was
		// gathered so far.
		Map<String, Object> ruleMap = new HashMap<String, Object>();
		try{
			String text = null;
			final Map<String, String> pr = rule.getProperties();
			if((text = pr.get(ISpace.SUBJECT)) != null && !text.isEmpty()){
				ruleMap.put(ISpace.SUBJECT, text);
			}
			if((text = pr.get(ISpace.OWNER)) != null && !text.isEmpty()){
				ruleMap.put(ISpace.OWNER, text);
			}
			else
				ruleMap.put(ISpace.OWNER, service.getUserService().getSelfID());
			if((text = pr.get("MODIFIED")) != null && !text.isEmpty()){
				ruleMap.put("MODIFIED", text);
			}
			if((text = pr.get(ISpace.SPACE_OPTION_ENABLED)) != null && !text.isEmpty()){
				ruleMap.put(ISpace.SPACE_OPTION_ENABLED, text);
			}
			final List<Node> memberlist = rules.getNodes(rule.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICES+"/"+ISpace.SPACE_OPTION_SYNC_DEVICE);
			final Collection<Map<String, String>> devices = new LinkedList<Map<String, String>>();
			for(final Node mem : memberlist){
				final Map<String, String> prop = mem.getProperties();
				// Each device map also gets the user's first name from the contacts service.
				prop.put(IUser.FNAME, service.getContactsService().getFirstName(prop.get(IUser.USERID)));
				devices.add(prop);
			}
			if(!devices.isEmpty())
				ruleMap.put("device", devices);

			// A rule without an options node throws here, so its map has no "options" entry.
			final Map<String, String> options = rules.getNode(rule.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS).getProperties();
			if(!options.isEmpty()){
				ruleMap.put("options", options);
			}
		}
		catch (final Exception e) {
		}
		return ruleMap;
	}

	/**
	 * Return a list of rules sorted by subject. Use the UID property to manipulate any/all of the operations on the list.
	 * @return
	 */
	public final List<Map<String, Object>> getRules(){
		return loadAllRules();
	}
	/**
	 * Return a single rule for the given xpath.
	 * @param path
	 * @return
	 */
	private Map<String, Object> readRuleByPath(final String path){
		// With no matching node, readRule returns an empty map.
		final Map<String, Object> ruleMap = readRule(this.rules, this.rules.getNode(path));
		return ruleMap;
	}
	/**
	 * Return a single rule whose option has the given value.
	 * @param key
	 * @param val
	 * @return
	 */
	public final Map<String, Object> getRuleByProperty(final String key, final String val){
		// key names an element under the rule's options node; the first matching rule is returned.
		return readRuleByPath("//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/"+key+"="+"'"+val+"'"+"]");

	}

	public final void scheduleProcessing(final int pollTimeInMinutes) {
		// Turned off by the STARTSENDRULESWORK preference, which defaults to true.
		if(PreferencesService.getBooleanPref(IPreferences.STARTSENDRULESWORK, true)){
			final Calendar c = Calendar.getInstance();
			// First run two minutes from now, then every pollTimeInMinutes minutes; each call
			// schedules a new task.
			c.add(Calendar.MINUTE, 2);
			final RuleProcessorTask task = new RuleProcessorTask();
			SchedulerService.getInstance().scheduleWork("Rule Processor", task, c, pollTimeInMinutes, TimeUnit.MINUTES);
		}
		else
			LogService.log("!sendrules service not started", Level.WARNING);
	}
	private static boolean isProcessing(){
		return processing.get();
	}

	/**
	 * Timer task for scheduled passes; it holds the outer manager so that run can reach its
	 * services.
	 */
	final class RuleProcessorTask extends TimerTask {
		private SyncRuleManager owner;
		/**
		 * Private, so only the manager creates it, in scheduleProcessing.
		 */
		private RuleProcessorTask(){
			super();
			this.owner = SyncRuleManager.this;
		}
		@Override
		public final void run() {
			// Skips the pass when the user service does not allow transfers or when a pass is
			// already running.
			if(this.owner.service.getUserService().allowTransfers()){
				// A quick check only; processAllRules repeats it atomically with compareAndSet.
				if(SyncRuleManager.isProcessing())
					return;
				Thread.currentThread().setName("B.RULES");
				// Any Throwable is swallowed, so nothing escapes run.
				try{
					this.owner.processAllRules();
				}
				catch (final Throwable e) {
				}
			}
		}
	}

	/**
	 * Process all the active rules that are not manual.
	 */
	public final void processAllRules(){
		// Without the Sync app license, it logs and returns before touching the flag.
		if(!this.service.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Sync.name())){
			service.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.Sync.name());
			return;
		}
		// Claims the shared flag; if a scheduled or async pass is running, this call returns at
		// once.
		if(!SyncRuleManager.processing.compareAndSet(false, true))
			return;
		final long libstart = System.currentTimeMillis();
		try{
			// Rules arrive sorted by subject, so they are processed in that order.
			final List<Map<String, Object>> rules = loadAllRules();
			for(final Map<String, Object> r : rules){
				final long start = System.currentTimeMillis();
				try{
					/** Ignore manual rules */
					boolean isManual = false;
					// A rule without options, or with a manual value other than "true", counts as
					// not manual.
					try{
						final Map<String, String> opts = (Map<String, String>)r.get("options");
						if(opts.containsKey(ISpace.SPACE_OPTION_SYNC_MANUAL))
							isManual = Boolean.parseBoolean(opts.get(ISpace.SPACE_OPTION_SYNC_MANUAL).toString());
					}
					catch (final Exception e) {
					}
					if(isManual){
						LogService.log("Ignoring manual rule:"+r.get(ISpace.SUBJECT), Level.WARNING);
						continue;
					}
					// Both flags are false, so the sync space is not cleared first.
					processRule(r, false, false);
				}
				catch (final Exception e) {
					LogService.log("failed to process rule:"+r+", err:"+e.getMessage(), Level.SEVERE);
				}
			}
		}
		catch (final Exception e) {
		}
		finally{
			// Cleared on every exit path, including exceptions.
			SyncRuleManager.processing.set(false);
		}
	}
	/**
	 * Process the passed rule
	 * @param r
	 * @param shouldDelete	Passed on to the file system change check.
	 * @param skipDeleteCheck	If true the sync space is cleared first.
	 */
	private void processRule(final Map<String, Object> r, final boolean shouldDelete, final boolean skipDeleteCheck) {
		boolean enabled = true;
		try{
			// A missing ENABLED entry means enabled; any text other than "true" ignoring case
			// disables the rule.
			if(r.containsKey(ISpace.SPACE_OPTION_ENABLED))
				enabled = Boolean.parseBoolean(r.get(ISpace.SPACE_OPTION_ENABLED).toString());
		}
		catch (final Exception e) {
		}
		if(!enabled){
			LogService.log("rule has been disabled: "+r.get(ISpace.SUBJECT), Level.WARNING);
			return;
		}

		final long start = System.currentTimeMillis();
		final String subject = r.get(ISpace.SUBJECT).toString();
		// A rule without options throws a NullPointerException below; processAllRules catches and
		// logs it.
		final Map<String, String> options = (Map<String, String>)r.get("options");
		final String spaceId = service.getSyncService().getSyncSpaceId(options.get("UID"), subject);
		/** Clear the sync space. */
		if(skipDeleteCheck){
			// Only reached when skipDeleteCheck is true, and both callers in this class pass
			// false.
			service.getSyncService().clearSyncSpace(spaceId);
		}
		File srcFolder = new File(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
		/** Create the folder in case it doesnt exist */
		if(!srcFolder.exists())
			srcFolder.mkdirs();
		// False only if mkdirs failed above.
		if(srcFolder.exists()){
			// Scans the source folder for changes through the sync service, passing shouldDelete
			// along.
			service.getSyncService().checkChangesFS(spaceId, options, srcFolder, shouldDelete);
			boolean twoWay = false;
			try{
				if(options.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY))
					twoWay = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY));
			}
			catch (final Exception e) {
			}
			// The database-side check runs only when the rule is two-way and also removes deleted
			// files.
			if(twoWay){
				boolean removeDeleted = false;
				try{
					if(options.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))
						removeDeleted = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES));
				}
				catch (final Exception e) {
				}
				if(removeDeleted)
					service.getSyncService().checkChangesDB(spaceId);
			}
			service.getFilesService().updateFilesCount(spaceId);
		}
		else{
			LogService.log("rule folder does not exist:"+r.get(ISpace.SUBJECT), Level.SEVERE);
		}
		boolean deleteAfterSent = false;
		try{
			// Read from the space's options, not the rule map; a missing or unreadable option
			// means false.
			deleteAfterSent = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT));
		}
		catch (final Exception e) {
		}
		if(deleteAfterSent){
			try {
				service.getSpaceService().deleteSentFiles(spaceId);
			} catch (final Exception e) {
				LogService.log(">> Failed to delete sent files because " + e.getMessage(), Level.SEVERE);
			}
		}
		final long end = System.currentTimeMillis();
		final long timetaken = end - start;
		try{
			// Stored in the in-memory rule only; it reaches the file on the next save.
			this.setRuleOption(options.get("UID"), "TIMETAKEN", Long.toString(timetaken));
		}
		catch (final Exception e) {
		}
		// Deleted files are pushed even when the source folder could not be found.
		service.getSyncService().pushDeletedFiles(spaceId);
		// Warns when a rule takes over 60 000 ms; for example, a 90 000 ms run is logged with its
		// elapsed time.
		if((timetaken) > 1 * 60 * 1000)
			LogService.log("sync._processRule.done.!long processing rule: "+subject+". time taken: "+TimeUtil.getElapsedTime(timetaken), Level.WARNING);
	}


	/**
	 * Process the passed rule on a new thread. Throws if rules are already being processed.
	 */
	public final void executeRuleAsync(final Map<String, Object> r, final boolean shouldDelete){
		// A missing license is logged and the method returns quietly, unlike the busy case below.
		if(!this.service.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.Sync.name())){
			service.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.Sync.name());
			return;
		}
		// Unlike processAllRules, a busy state throws instead of returning.
		// The flag is set on the caller's thread before the worker starts, so a second call throws
		// at once. The worker clears it.
		if(!SyncRuleManager.processing.compareAndSet(false, true))
			throw new RuntimeException("Already in process.");
		// The worker clears the flag in finally even if processRule throws; errors are logged with
		// a 20-frame call trace.
		new Thread(){
			private boolean done = false;
			@Override
			public final void run() {
				try{
					SyncRuleManager.this.processRule(r, shouldDelete, false);
				}
				catch (final Exception e) {
					LogService.log("Error. Execute rule. User inited: "+r+", err:"+e.getMessage()+", det:"+LogService.getCallTrace(20), Level.SEVERE);
				}
				finally{
					SyncRuleManager.processing.set(false);
				}

			}
		}.start();
	}

	private void adjustPollTime(final long timeTaken) {
		try{
			// Minutes are truncated, so runs shorter than a minute leave the poll time alone.
			final long minutes = TimeUnit.MILLISECONDS.toMinutes(timeTaken);
			if(minutes > 0){
				final int pollTime = this.readPollTime();
				// A 12-minute run against a poll time of 10 sets 14 through setPollTime, which
				// writes a backup, saves and reschedules.
				if(minutes > pollTime){
					final int updatedPollTime = new Long(minutes + 2).intValue();
					setPollTime(updatedPollTime);
					final String sMessage = "Sync took longer than set time. Adjusted sync poll time to new value:" + updatedPollTime;
					LogService.log(sMessage, Level.WARNING);
				}
			}
		}
		catch (final Exception e) {
		}
	}


	private File findSourceFolder(final String key, final String val){
		File folder = null;
		try{
			// Returns null when no rule matches, the folder option is missing or empty, or any
			// lookup fails.
			final String xpath = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/"+key+"="+"'"+val+"'"+"]";
			final Node ruleNode = this.rules.getNode(xpath);
			final String sourcefolder = this.rules.getNodeText(ruleNode, ISpace.SPACE_OPTION_SYNC_OPTIONS+"/"+ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
			if(sourcefolder == null || sourcefolder.isEmpty())
				throw new Exception();
			folder = new File(sourcefolder);
		}
		catch (final Exception e) {
		}
		return folder;
	}

	private File getSourceFolder(final String key, final String val){
		return findSourceFolder(key, val);
	}
	/**
	 * Set the value on the rule node
	 * @param ruleNode
	 * @param name
	 * @param val
	 */
	private void setRuleValue(final Node ruleNode, final String name, final String val){
		// Changes only the in-memory document; the caller must save.
		this.rules.updateValue(ruleNode.getPath(), name, val);
	}
	/**
	 * Set the value in the options node of the rule.
	 * @param node
	 * @param name
	 * @param val
	 */
	private void setOptionValue(final Node node, final String name, final String val){
		// Holds lock while writing the option under the rule's options node, and does not save; a
		// null node throws a NullPointerException to the caller.
		synchronized (this.lock) {
			final Map<String, Object> rule = this.readRule(this.rules, node);
			final Map<String, Object> options = (Map<String, Object>)rule.get("options");
			final Node optionsNode = this.rules.getNode(node.getPath(), ISpace.SPACE_OPTION_SYNC_OPTIONS);

			this.rules.updateValue(optionsNode.getPath(), name, val);
		}
	}
	/**
	 * Update the passed option for the passed rule
	 * @param ruleid
	 * @param name
	 * @param val
	 */
	public final void setRuleOption(final String ruleid, final String name, final String val){
		final String xpath = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+ruleid+"'"+"]";
		setOptionValue(this.rules.getNode(xpath), name, val);
	}

	private static void doNothing(){
	}

	/**
	 * Replace the default device user added in the rules.
	 * @param userid
	 * @param deviceid
	 */
	private void replaceDefaultDevice(final String userid, final String deviceid){
		try{
			// Matches DEVICE nodes anywhere in the document, so every rule that names this user
			// with a "default" device is updated, then saved once.
			List<Node> memberNodes = this.rules.getNodes("//"+ISpace.SPACE_OPTION_SYNC_DEVICE+"["+IUser.USERID+"="+"'"+userid+"'"+"]"+"["+IUser.DEVICEID+"="+"'"+"default"+"'"+"]");
			if(!memberNodes.isEmpty()){
				for(final Node memberNode : memberNodes)
					this.rules.updateValue(memberNode.getPath(), IUser.DEVICEID, deviceid);
				this.saveRules();
			}
		}
		catch (final Exception e) {
		}
	}

	private void replaceDefaultDeviceLegacy(final String userid, final String deviceid){
		try{
			this.replaceDefaultDevice(userid, deviceid);
		}
		catch (final Exception e) {
		}
	}

	/**
	 * Sort the rules based on subject
	 * @param rules
	 */
	private void sortRules(final List<Map<String, Object>> rules){
		// Sorts in place. subjectComparator is declared last, but field initializers run before
		// the constructor body, so it is already set when construction reaches this.
		Collections.sort(rules, this.subjectComparator);
	}

	/**
	 * Set if enabled
	 * @param rule
	 * @param ruleProps
	 * @param enabled
	 */
	public final void setRuleEnabled(final Map<String, Object> rule, final Map<String, String> ruleProps, final boolean enabled){
		String spaceid = null;
		// With a rule map, the UID comes from its options; a map without options throws a
		// NullPointerException.
		if(rule != null){
			final Map<String, Object> options = (Map<String, Object>)rule.get("options");
			final String uid = options.get("UID").toString();
			final String xpath = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+uid+"'"+"]";
			Node node = null;
			// If no rule has that UID, spaceid stays null and nothing changes.
			if((node = this.rules.getNode(xpath)) != null){
				// Backup first; then ENABLED is set on the rule node under lock and the file is
				// saved.
				this.writeRulesFile(DownloadService.getSendRulesBackupFile());
				try{
					final Map<String, Object> map = this.readRule(this.rules, node);
					final String subject = map.get(ISpace.SUBJECT).toString();
					final Map<String, Object> opts = (Map<String, Object>)map.get("options");
					spaceid = service.getSyncService().getSyncSpaceId((String)opts.get("UID"), subject);
				}
				catch (final Exception e) {
				}
				synchronized (this.lock) {
					this.rules.updateValue(node.getPath(), ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enabled));
				}
				this.saveRules();
			}
		}
		else
			spaceid = ruleProps.get(ISpace.SPACEID);
		// Without a rule map, only the space named by the SPACEID in ruleProps changes; otherwise
		// the space follows the rule whenever its ID was found.
		if(spaceid != null)
			service.getSpaceService().setEnabled(spaceid, enabled);
	}

	/**
	 * Return enabled status
	 * @param rule
	 * @param ruleProps
	 * @return
	 */
	public final boolean isRuleEnabled(final Map<String, Object> rule, final Map<String, String> ruleProps){
		// Defaults to true; a missing rule, a missing ENABLED node or any failure leaves it true.
		boolean enabled = true;
		try{
			if(rule != null){
				final Map<String, Object> options = (Map<String, Object>)rule.get("options");
				final String uid = options.get("UID").toString();
				final String xpath = "//RULE["+ISpace.SPACE_OPTION_SYNC_OPTIONS+"/UID="+"'"+uid+"'"+"]";
				Node node = null;
				if((node = this.rules.getNode(xpath)) != null){
					final Node enabledNode = this.rules.getNode(node.getPath(), ISpace.SPACE_OPTION_ENABLED);

					// Any text other than "true" ignoring case reads as disabled.
					enabled = Boolean.parseBoolean(enabledNode.getTextContent());
				}
			}
			else{
				// Without a rule map, the answer comes from the space service.
				enabled = service.getSpaceService().isEnabled(ruleProps.get(ISpace.SPACEID));
			}
		}
		catch (final Exception e) {
		}
		return enabled;
	}

	/**
	 * Sorts rules by subject.
	 */
	private Comparator<Map<String, Object>> subjectComparator = new SubjectComparator();

	/**
	 * Sorts rules by modified date, newest first.
	 */
	private Comparator<Map<String, Object>> modifiedComparator = new ModifiedDateComparator();


}
