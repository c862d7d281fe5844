/*
 * Runs a private cloud on top of the space, contacts, preferences, license and message services
 * reached through the injected IService. Options and members are stored in a per-account space
 * whose id comes from ensureSpace, which each option and member method calls first and which
 * creates the space when it is missing. Access files merge the space options with relay and
 * server-identity properties and are written as encrypted XML; on a client they are read back into
 * preferences. handleRequest routes incoming requests to login, device listing, offline marking or
 * HTTP forwarding, and the login path ends in getLoginSuccessResponse. The dirty and busy flags
 * tie mutations to exportData and importData, so an export runs only after a change and only one
 * export or import runs at a time.
 */
package com.eldanex.core.impl;

import com.eldanex.base.file.PrivateCloudImpex;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class PrivateCloudServiceImpl implements IPrivateCloudService
{
	/**
	 * Source of every collaborating service; each method reaches its services through this
	 * reference at call time.
	 */
	IService service;
	/**
	 * The same key encrypts access files in createAccessFile, decrypts them in
	 * getAccessFileProperties and seeds per-account space ids in ensureSpace, so changing it
	 * orphans existing files and spaces.
	 */
	private final String encKey = IEnc.SK1 + "0oP;!#%8" + IEnc.SK4;
	/**
	 * Callers fill $DETAILS with String.replace, which swaps the text into the template without
	 * escaping it.
	 */
	private final String errorTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"+ XMLUtil.xmlTag("status", "error")+"<details>$DETAILS</details></response>";
	/**
	 * Cached id of the space used when the account id is empty; computed on the first ensureSpace
	 * call and reused afterwards.
	 */
	private String spaceId=null;
	/**
	 * Set by every option or member mutation and cleared by exportData and importData; it decides
	 * whether exportData does any work.
	 */
	private AtomicBoolean dirty=new AtomicBoolean(false);
	/**
	 * Guard taken with compareAndSet by exportData and importData so that at most one of them runs
	 * at a time.
	 */
	private AtomicBoolean busy=new AtomicBoolean(false);
	
	public PrivateCloudServiceImpl(IService service)
	{
		this.service = service;
	}

	/**
	 * The empty default makes ensureSpace fall back to the cached self space when no account
	 * preference is stored.
	 */
	private String getAccountId()
	{
		return service.getPreferencesService().getPref(IUser.ACCOUNTID, "");
	}

	/**
	 * Derives the space id for an account and makes sure the space exists. An empty account id
	 * maps to the cached self space, named after the user's first name and keyed by the node's own
	 * Q value. Any other id maps to a space derived from the account id and encKey plus that id.
	 * The space is then looked up and created when the lookup returns an empty map. The id is
	 * returned even when the lookup or the creation fails, because those exceptions are swallowed.
	 */
	private String ensureSpace(final String accountId)
	{
		// The cached id is filled on the first call for any account, including non-empty ones, so
		// that first call always queries the contacts and network services.
		if(this.spaceId==null)
		{
			this.spaceId=SpaceService.createSpaceID(service.getContactsService().getFirstName(service.getUserService().getSelfID()) + " Private Cloud",ISpace.SPACE_TYPE_PRIVATECLOUD, service.getNetworkService().getSelfQ());
		}

		String spaceId;

		// Only an exactly empty id selects the cached space; a null accountId throws a
		// NullPointerException here, outside the try below.
		if (accountId.equalsIgnoreCase(""))
		{
			spaceId=this.spaceId;
		}
		else 
		{
			spaceId = SpaceService.createSpaceID(accountId + " Private Cloud", ISpace.SPACE_TYPE_PRIVATECLOUD, encKey + accountId);
		}

		//ensure space
		try
		{
			Map<String,String> s;
			
			s=service.getSpaceService().getSpaceById(spaceId);
			
			// An empty map means that no space has this id yet.
			if(s.isEmpty())
			{
				// The space is created with the local user as owner and the current time in
				// milliseconds as its creation stamp.
				service.getSpaceService().addSpace(null, spaceId, service.getUserService().getSelfID(), "Private Cloud", "", ISpace.SPACE_TYPE_PRIVATECLOUD, new Date().getTime());
			}
		}
		catch(Exception e)
		{
		}

		return spaceId;
	}

	@Override
	public final Map<String,String> getOptions()
	{
		return getOptions(getAccountId());
	}
	
	/**
	 * Returns the stored options of the account's space. If the legacy ISSSLENABLED key is
	 * present, its value is copied to RELAYHTTPS both in storage and in the returned map, and the
	 * legacy key is kept. For example, ISSSLENABLED=true yields a map that holds both
	 * ISSSLENABLED=true and RELAYHTTPS=true. A failure during this migration is ignored and the
	 * map is returned as read.
	 */
	@Override
	public final Map<String,String> getOptions(final String accountId)
	{
		Map<String,String> options;
		
		//get options as map
		options=service.getSpaceService().getSpaceOptions(ensureSpace(accountId));
		
		//ensure backward compatibility for https
		try
		{
			if(options.containsKey("ISSSLENABLED"))
			{
				service.getSpaceService().updateSpaceOption(ensureSpace(accountId), INetwork.RELAYHTTPS, options.get("ISSSLENABLED"));
				options.put(INetwork.RELAYHTTPS, options.get("ISSSLENABLED"));
			}
		}
		catch(Exception e)
		{
		}
		
		return options;
	}
	
	/**
	 * Returns null when the option is absent, because the value comes from a plain map lookup.
	 */
	@Override
	public final String getOption(final String accountId,String option) throws Exception
	{
		Map<String,String> options;
		
		options = getOptions(accountId);

		return options.get(option);
	}
	
	/**
	 * The delegate sets dirty again and runs the domain check too, so this path also checks the
	 * domain IP.
	 */
	@Override
	public final void setOptions(final Map<String,String> options) throws Exception
	{
		this.dirty.set(true);
		setOptions(getAccountId(),options);
	}
	
	/**
	 * Each option is written on its own. verifyDomainIp runs only after every write, so when it
	 * throws, the new options are already stored.
	 */
	@Override
	public final void setOptions(final String accountId, final Map<String,String> options) throws Exception
	{	
		this.dirty.set(true);
		for(String optName:options.keySet())
		{
			this.service.getSpaceService().updateSpaceOption(ensureSpace(accountId), optName, options.get(optName));		
		}
		
		verifyDomainIp();
	}
	
	/**
	 * Unlike setOptions, the single-option setters skip verifyDomainIp.
	 */
	@Override
	public final void setOption(final String optionName,final String optionValue) throws Exception
	{
		this.dirty.set(true);
		this.service.getSpaceService().updateSpaceOption(ensureSpace(getAccountId()), optionName, optionValue);	
	}
	
	@Override
	public final void setOption(final String accountId,final String optionName,final String optionValue) throws Exception
	{
		this.dirty.set(true);
		this.service.getSpaceService().updateSpaceOption(ensureSpace(accountId), optionName, optionValue);	
	}
	
	/**
	 * Resolves the configured domain through DNS and throws when its address differs from the
	 * detected external IP. If the preference lookup falls back to the external IP passed as its
	 * default, getByName parses that literal and the comparison passes. A null or empty domain
	 * skips the check.
	 */
	private void verifyDomainIp() throws Exception
	{
		final String domainName;
		InetAddress inetAddress;
		
		if((domainName=getDomain())!=null && !domainName.isEmpty())
		{
			// An unresolvable name throws UnknownHostException, which reaches the caller of
			// setOptions.
			inetAddress = java.net.InetAddress.getByName(domainName);
			if (!inetAddress.getHostAddress().equalsIgnoreCase(this.service.getNetworkService().getSelfExternalIP()))
			{
				throw new Exception("The IP address of Domain is not same as your external IP.\nDomain: " + domainName + ".\nDomain IP: " + inetAddress.getHostAddress() + "\nDetected IP: " + this.service.getNetworkService().getSelfExternalIP());
			}
		}
	}
	
	@Override
	public final String getMemberDeviceID(final String userid)
	{
		return getMemberDeviceID(getAccountId(), userid);
	}
	
	/**
	 * Member device ids are derived from the account and user id, never stored, so each call with
	 * the same pair yields the same id.
	 */
	@Override
	public final String getMemberDeviceID(final String accountId,final String userid)
	{
		return NetworkService.getDeviceIdFromUserId(accountId, userid);
	}

	@Override
	public final void addMembers(final String members)
	{
		addMembers(getAccountId(),members);
	}
	
	/**
	 * Treats the text as one user id per line. Each line is trimmed and its tabs become spaces
	 * before addMember runs. A failing line is skipped and the rest are still added. Blank lines
	 * are passed on as well.
	 */
	@Override
	public final void addMembers(final String accountId,final String members)
	{
		BufferedReader r;
		String line;

		r=new BufferedReader(new StringReader(members));

		try
		{
			while((line=r.readLine())!=null)
			{
				try
				{
					line=line.trim().replaceAll("\t", " ");
				}
				catch(Exception e)
				{
				}

				try
				{
					addMember(accountId,line);
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * Adds the user to the space of the default account.
	 */
	private void addDefaultMember(final String userid)
	{
		addMember(getAccountId(),userid);
	}

	/**
	 * Normalizes the user id to trimmed lower case and adds it with its derived device id. The
	 * license limit is compared with the member count from getMembers(), which reads the default
	 * account's space whatever accountId is given. For example, with 5 allowed clients and 5
	 * members, a PROBLEM event is published and nothing is added.
	 */
	@Override
	public final void addMember(final String accountId,String userid)
	{
		int allowedPrivateCloudMembers;
		
		// Dirty is set before the license check, so an add refused by the license still marks the
		// data for export.
		this.dirty.set(true);
		
		userid=userid.trim().toLowerCase();
		
		allowedPrivateCloudMembers = this.service.getLicenseService().getFeatureAllowedInteger(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name());
		
		if(getMembers().size()>=allowedPrivateCloudMembers)
		{
			EventService.publish(IEvent.EVENT.PROBLEM, "License allows "+allowedPrivateCloudMembers+" clients.");
			return;
		}
	
		// The device id is derived from the normalized id, so it matches the one isMember and
		// removeMember compute for the same user.
		this.service.getSpaceService().addMember(ensureSpace(accountId), userid, getMemberDeviceID(accountId, userid));
	}

	@Override
	public final void removeMember(final String userid)
	{
		removeMember(getAccountId(), userid);
	}
	
	/**
	 * Does nothing unless this node is the server. Otherwise it deletes the member from the space,
	 * removes the member's contact entry and asks the member's device to drop its access file.
	 */
	@Override
	public final void removeMember(final String accountId,final String userid)
	{
		if(!isServer())
		{
			return;
		}
		
		this.dirty.set(true);
		
		// The device id is derived again for each call; the member record and the contact are
		// removed under the same id pair.
		this.service.getSpaceService().deleteMember(ensureSpace(accountId), userid, getMemberDeviceID(accountId, userid));

		//delete contact
		this.service.getContactsService().removeMyContact(userid, getMemberDeviceID(accountId, userid));
		
		//send messages to ask contacts to remove from their contact list
		if(isServer())
		{
			try
			{
				// A failed send is ignored, because the member is already removed locally.
				this.service.getMessageService().sendMessage(userid,getMemberDeviceID(accountId, userid), IMessage.MSG_REMOVEPCFILE, "<empty/>");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			StringBuilder m;
			
			m=new StringBuilder();
			m.append(XMLUtil.xmlTag(IUser.USERID, this.service.getUserService().getSelfID()));
			try
			{
				this.service.getMessageService().sendMessage(userid,getMemberDeviceID(accountId, userid), IMessage.MSG_REMOVECONTACT, m.toString());
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * A server asks the member's device to drop its access file. Any other node sends
	 * MSG_REMOVECONTACT carrying its own user id. The device id is derived for the default
	 * account, and send failures are swallowed.
	 */
	private void notifyRemoved(final String memberId)
	{
		//send messages to ask contacts to remove from their contact list
		if(isServer())
		{
			try
			{
				this.service.getMessageService().sendMessage(memberId,getMemberDeviceID(memberId), IMessage.MSG_REMOVEPCFILE, "<empty/>");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			StringBuilder m;
			
			m=new StringBuilder();
			m.append(XMLUtil.xmlTag(IUser.USERID, this.service.getUserService().getSelfID()));
			try
			{
				this.service.getMessageService().sendMessage(memberId,getMemberDeviceID(memberId), IMessage.MSG_REMOVECONTACT, m.toString());
			}
			catch (Exception e)
			{
			}
		}
	}
	
	@Override
	public final List<Map<String,String>> getMembers()
	{
		return getMembers(getAccountId());
	}
	
	/**
	 * The member list is read twice, once for the log line and once for the result, so the logged
	 * count can differ from the returned list if members change in between.
	 */
	@Override
	public final List<Map<String,String>> getMembers(final String accountId)
	{
		LogService.log("PC members.accountid:" + accountId+ ", spaceid:" + ensureSpace(accountId)+ ", members:" + this.service.getSpaceService().getMembers(ensureSpace(accountId)).size(), Level.INFO);
		
		return this.service.getSpaceService().getMembers(ensureSpace(accountId));
	}

	@Override
	public final boolean isMember(final String userid)
	{
		return isMember(getAccountId(), userid);
	}
	
	/**
	 * A non-server node reports no members, so every membership-gated path here fails on a client.
	 */
	@Override
	public final boolean isMember(final String accountId,final String userid)
	{
		if(!isServer())
		{
			return false;
		}

		return this.service.getSpaceService().isMember(ensureSpace(accountId), userid, getMemberDeviceID(accountId, userid));
	}

	@Override
	public final File getAccessFilesLocation()
	{
		return DownloadService.getPCAccessFilesDir();
	}

	/**
	 * Returns at once without the PrivateCloud_Clients feature. Otherwise it empties the access
	 * file directory and writes one file per member of the default account, so files of removed
	 * members disappear. A member whose file fails is skipped.
	 */
	@Override
	public final void createAccessFiles()
	{
		String userid;
		
		if(!this.service.getLicenseService().hasFeature(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()))
		{
			return;
		}
		
		FileService.deleteRecursive(getAccessFilesLocation().getAbsolutePath());
		
		for(Map<String,String> m:getMembers())
		{
			try
			{
				userid=m.get(IUser.USERID);
				createAccessFile(getAccountId(), userid);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Prefers the configured domain and falls back to the external IP when getDomain yields null.
	 */
	private String getRelayHost()
	{
		String relay;
		
		relay=getDomain();

		if (relay == null || relay.isEmpty())
		{
			relay = this.service.getNetworkService().getSelfExternalIP();
		}
		
		return relay;
	}

	/**
	 * Reads the domain preference with the external IP as default. A null or empty value clears
	 * the preference and returns null, so this getter can write preferences.
	 */
	private String getDomain()
	{
		String relay;
		
		relay=this.service.getPreferencesService().getPref(INetwork.DOMAIN, this.service.getNetworkService().getSelfExternalIP());
		
		if (relay == null || relay.isEmpty())
		{
			relay=null;
			this.service.getPreferencesService().setPref(INetwork.DOMAIN, null);
		}
		
		return relay;
	}
	
	/**
	 * Falls back to the node's own HTTP port, both as the preference default and when the stored
	 * value is empty.
	 */
	private String getDomainPort()
	{
		String port;
		
		port=this.service.getPreferencesService().getPref(INetwork.DOMAINPORT, Integer.toString(this.service.getNetworkService().getSelfHttpPort()));
		
		if (port == null || port.isEmpty())
		{
			port=Integer.toString(this.service.getNetworkService().getSelfHttpPort());
		}
		
		return port;
	}
	
	private boolean isDomainHttps()
	{
		return this.service.getPreferencesService().getBooleanPref(INetwork.DOMAINHTTPS,false);
	}
	
	private String getProtocolPrefix()
	{
		boolean isHttps=false;
		
		try
		{
			isHttps=this.service.getPreferencesService().getBooleanPref(INetwork.DOMAINHTTPS,false);
		}
		catch(Exception e)
		{
		}
		
		return isHttps?"https://":"http://";
	}
	
	/**
	 * Reads RELAYID from the default account's space and returns an empty string instead of null.
	 */
	private String getRelayId()
	{
		String id;
		
		id=this.service.getSpaceService().getSpaceOption(ensureSpace(getAccountId()), INetwork.RELAYID);

		if (id == null || id.isEmpty())
		{
			id = "";
		}
		
		return id;
	}
	
	private void writeAccessFile(final String memberId) throws Exception
	{
		createAccessFile(getAccountId(), memberId);
	}
	
	/**
	 * Builds the connection settings a member needs: account, user and derived device id, where
	 * DEVICEID_FORCE repeats the device id, plus the relay host, domain, port, scheme and relay id
	 * from this node's preferences, auto-login flags and the server's identity and addresses.
	 * RELAYDN is null when no domain is set.
	 */
	private Map<String,String> buildAccessProperties(final String accountId,final String memberId)
	{
		Map<String,String> accessProperties;
		
		accessProperties=new HashMap<String,String>();
		
		accessProperties.put(IUser.ACCOUNTID, accountId);
		accessProperties.put(IUser.USERID, memberId);
		accessProperties.put(IUser.DEVICEID, getMemberDeviceID(accountId, memberId));
		accessProperties.put(IUser.DEVICEID+"_FORCE", getMemberDeviceID(accountId, memberId));
		accessProperties.put(INetwork.RELAYIP, getRelayHost());
		accessProperties.put(INetwork.RELAYDN, getDomain());
		accessProperties.put(INetwork.RELAYPORT, getDomainPort());
		accessProperties.put(INetwork.RELAYHTTPS, Boolean.toString(isDomainHttps()));
		accessProperties.put(INetwork.RELAYPROTOCOL, getProtocolPrefix());
		accessProperties.put(INetwork.RELAYID, getRelayId());
		accessProperties.put(INetwork.ISPRIVATECLOUD, "true");
		accessProperties.put(IPreferences.AUTOLOGIN, "true");
		accessProperties.put(IPreferences.REMEMBER, "true");
		accessProperties.put("SERVER_USERID", this.service.getUserService().getSelfID());
		accessProperties.put("SERVER_DEVICEID", this.service.getNetworkService().getSelfDeviceID());
		accessProperties.put(INetwork.PCSERVER_INTERNALIP, this.service.getNetworkService().getSelfInternalIP());
		accessProperties.put(INetwork.PCSERVER_EXTERNALIP, this.service.getNetworkService().getSelfExternalIP());
		accessProperties.put(INetwork.PCSERVER_HTTPPORT, Integer.toString(this.service.getNetworkService().getSelfHttpPort()));
		
		return accessProperties;
	}
	
	/**
	 * Requires the member to belong to the account's space, so on a non-server node it always
	 * throws. Stored options are merged with the access properties and written as preferences
	 * nodes into memberId.pc, encrypted with encKey.
	 */
	@Override
	public final File createAccessFile(final String accountId,final String memberId) throws Exception
	{
		File accessFile;
		XMLObject x;
		Node preferences;
		Map<String,String> prefs;

		if(!isMember(accountId,memberId))
		{
			throw new Exception(memberId+" is not a member");
		}

		prefs=getOptions(accountId);
		
		// putAll lets the access properties override stored options with the same key, so relay
		// settings always reflect current preferences.
		prefs.putAll(buildAccessProperties(accountId,memberId));
		
		x=new XMLObject("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root/>");
		preferences=x.createNode("","preferences");
		for(String prefName:prefs.keySet())
		{
			try
			{
				String prefValue;
				
				prefValue=prefs.get(prefName);
				
				// Null and empty values, such as a missing RELAYDN, are left out of the file.
				if(prefValue!=null && !prefValue.isEmpty())
				{
					x.addValue(preferences.getPath(), prefName, prefValue);
				}
			}
			catch(Exception e)
			{
			}
		}

		// The member id is used as given in the file name, and the parent directory is created if
		// missing.
		accessFile=new File(getAccessFilesLocation(),memberId+".pc");
		accessFile.getParentFile().mkdirs();

		FileOutputStream fos;
		
		fos=new FileOutputStream(accessFile);
		try
		{
			// The stream is closed in finally, so a failed encryption still releases the file
			// handle.
			EncryptionService.writeEnc(fos, x.toString(), encKey);
		}
		finally
		{
			fos.close();
		}

		return accessFile;
	}

	/**
	 * Builds the login reply: status, version mismatch flag, the member's own devices, the server
	 * as sole contact, and the contact devices. Those are the server's own devices, then one entry
	 * per contact named in the request, then private cloud endpoint devices not owned by the
	 * member or already listed. Licenses and preferences follow. On an exception, an error status
	 * and details are appended after whatever was already written.
	 */
	@Override
	public final String getLoginSuccessResponse(final XMLObject mesg)
	{
		String memberId;
		StringBuilder res;
		final Collection<String> users;

		memberId = mesg.getNodeText("/" + IUser.USERID);
		users = new HashSet<String>();

		res = new StringBuilder();
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		try
		{
			boolean isVersionMismatch;
			String deviceId;
			Map<String,String> options;
			
			res.append(XMLUtil.xmlTag("status", "success"));
			
			isVersionMismatch = isVersionMismatch(mesg);
			res.append("<isversionmismatch>"+isVersionMismatch+"</isversionmismatch>");
			
			//add my devices
			res.append("<mydevices>");
			res.append(this.service.getContactsService().getDevicesAsXML(memberId));
			res.append("</mydevices>");

			//add contacts
			res.append("<contacts>");
			res.append("<contact><USERID>" + this.service.getUserService().getSelfID() + "</USERID><DEVICEID>" + this.service.getNetworkService().getSelfDeviceID() + "</DEVICEID></contact>");
			res.append("</contacts>");

			//add contact devices
			res.append("<contactdevices>");
			res.append(this.service.getContactsService().getDevicesAsXML(this.service.getUserService().getSelfID()));
			// Seeding the set with the server id keeps the server's devices from being listed
			// twice by the loops below.
			users.add(this.service.getUserService().getSelfID());
			try
			{
				Node device;
				String userId;

				// Each contact node's text is read as a user id, and repeated ids are listed only
				// once.
				for (Node node2 : mesg.getNodes("/contacts/contact"))
				{
					device = node2;
					userId = device.getTextContent();
					if (!users.contains(userId))
					{
						users.add(userId);
						deviceId=this.service.getContactsService().getDevicesAsXML(userId);
						
						// When the contacts service knows no devices for a contact, a stub device
						// with the derived device id is emitted instead.
						if(deviceId==null || deviceId.isEmpty())
						{
							deviceId="<device>";
							deviceId+="<USERID><![CDATA[" + userId + "]]></USERID>";
							deviceId+="<DEVICEID><![CDATA[" + getMemberDeviceID(userId) + "]]></DEVICEID>";
							deviceId+="</device>";
						}
						res.append(deviceId);
					}
				}
			}
			catch (Exception e)
			{
			}
			
			List<Map<String, String>> devices;
			String deviceUserId;
			Map<String,String> properties;
			
			//add private cloud endpoint devices
			devices=this.service.getContactsService().getDevices(true);
			this.service.getNetworkService().getSelfInternalIP();
			for (Map<String, String> deviceInfo : devices)
			{
				properties=deviceInfo;
				
				deviceUserId=properties.get(IUser.USERID);
				
				// A device map without USERID throws here, outside the inner try, which moves the
				// whole reply to the error branch.
				if(deviceUserId.equalsIgnoreCase(memberId))
				{
					continue;
				}
				if(users.contains(properties.get(IUser.USERID)))
				{
					continue;
				}
				
				//add device node to response
				StringBuilder deviceNode;
				
				deviceNode=new StringBuilder();
				
				try
				{
					// A device missing the endpoint flag throws inside the try and is skipped.
					if((properties.get(INetwork.ISPRIVATECLOUD_ENDPOINT)).equalsIgnoreCase(IStrings.STR_TRUE))
					{
						deviceNode.append(XMLUtil.xmlStartTag("device"));
						
						deviceNode.append(XMLUtil.mapToXML(properties));
						
						deviceNode.append(XMLUtil.xmlEndTag("device"));
						
						res.append(deviceNode.toString());
					}
				}
				catch (Exception e)
				{
				}
			}
			res.append("</contactdevices>");
			
			//add licenses
			res.append(this.service.getLicenseService().getLicensesAsXML());
			
			//add preferences
			res.append("<preferences>");

			//add options
			options=getOptions();
			// Options come from the default account's space, and the relay keys are then
			// overwritten with current preference values.
			options.put(INetwork.RELAYIP, getRelayHost());
			options.put(INetwork.RELAYDN, getDomain());
			options.put(INetwork.RELAYPORT, getDomainPort());
			options.put(INetwork.RELAYHTTPS, Boolean.toString(isDomainHttps()));
			options.put(INetwork.RELAYPROTOCOL, getProtocolPrefix());
			options.put(INetwork.RELAYID, getRelayId());

			String accountId;
			
			// The request's account id, or the default one, is used only to derive the member's
			// DEVICEID below.
			accountId = mesg.getNodeText("/" + IUser.ACCOUNTID);
			if (accountId == null || accountId.isEmpty())
			{
				accountId=getAccountId();
			}
			
			// A server reports its own identity; a client passes on the server identity it stored
			// from its access file.
			if(isServer())
			{
				options.put("SERVER_USERID", this.service.getUserService().getSelfID());
				options.put("SERVER_DEVICEID", this.service.getNetworkService().getSelfDeviceID());
			}
			else
			{
				options.put("SERVER_USERID", this.service.getPreferencesService().getPref("SERVER_USERID", ""));
				options.put("SERVER_DEVICEID", this.service.getPreferencesService().getPref("SERVER_DEVICEID", ""));
			}
		
			options.put(IUser.DEVICEID, getMemberDeviceID(accountId, memberId));
			
			//set member preferences
			String prefValue;
			
			// Null or empty values are omitted, as in createAccessFile.
			for(String prefName:options.keySet())
			{
				try
				{
					prefValue=options.get(prefName);
					if(prefValue!=null && !prefValue.isEmpty())
					{
						res.append(XMLUtil.xmlTag(prefName, prefValue));
					}
				}
				catch(Exception e)
				{
				}
			}
			res.append("</preferences>");
		}
		catch (Exception e)
		{
			res.append("<status>error</status>");
			res.append("<details>"+e.getMessage()+"</details>");
			LogService.log("failed to get response:"+e.getMessage(),Level.SEVERE);
		}

		res.append("</response>");

		return res.toString();
	}

	/**
	 * Starts a background thread that waits 10 seconds and then sends the member one
	 * MSG_REMOVECONTACT for each listed contact other than the server user and the member. Send
	 * failures are ignored. The log line is written if at least one send was attempted.
	 */
	private void notifyContacts(final String memberId,final List<Node> contactsNodes)
	{
		new Thread()
		{
			public void run()
			{
				StringBuilder m;
				String contactId;
				boolean removed;
				StringBuilder deleted;
				
				try
				{
					// The 10 000 ms sleep is a static call reached through the current thread; an
					// interruption just ends the wait early.
					Thread.currentThread().sleep(10000l);
				}
				catch(Exception e)
				{
				}
				
				removed=false;
				deleted=new StringBuilder();
				for(Node contactNode:contactsNodes)
				{
					try
					{
						contactId=contactNode.getTextContent();
						if (contactId.equalsIgnoreCase(PrivateCloudServiceImpl.this.service.getUserService().getSelfID()) || contactId.equalsIgnoreCase(memberId))
						{
							continue;
						}
						
						m=new StringBuilder();
						m.append(XMLUtil.xmlTag(IUser.USERID, contactId));
						try
						{
							// The flag is set before the send, so a failed send still counts
							// toward the log.
							removed=true;
							PrivateCloudServiceImpl.this.service.getMessageService().sendMessage(memberId, getMemberDeviceID(memberId), IMessage.MSG_REMOVECONTACT, m.toString());
							Thread.currentThread().yield();
						}
						catch (Exception e)
						{
						}
						
						// The contact is recorded as deleted whether or not its send succeeded.
						deleted.append(contactId);deleted.append(",");
					}
					catch(Exception e)
					{
					}
				}
				
				if(removed)
				{
					LogService.log(">>> PC.contact login:" + memberId +", connected "+ "contacts:"+contactsNodes.size()+", deleted:"+deleted, Level.WARNING);
				}
			};
		}.start();
	}

	/**
	 * Deletes the local .pc files, clears the pcfile preference and publishes FORCELOGOUT so the
	 * session ends.
	 */
	@Override
	public final void leavePC()
	{
		removeAccessFile();
		this.service.getPreferencesService().setPref("pcfile", null);
		LogService.log("leaving pc network",Level.SEVERE);
		EventService.publish(IEvent.EVENT.FORCELOGOUT, "Private Cloud Access Removed");
	}

	/**
	 * Decrypts the file with encKey and returns the children of /preferences as a map. Any
	 * failure, including a missing file, a wrong key or bad XML, returns null instead of throwing.
	 */
	@Override
	public final Map<String,String> getAccessFileProperties(final File accessdatafile) throws Exception
	{
		Map<String,String> properties;

		try
		{
			XMLObject x;
			FileInputStream fis;
			
			fis = new FileInputStream(accessdatafile);
			try
			{
				x = new XMLObject(EncryptionService.readEnc(fis, encKey));
			}
			finally
			{
				fis.close();
			}
			
			properties=x.getProperties("/preferences");
		}
		catch (Exception e)
		{
			//ignore
			properties=null;
		}
		
		return properties;
	}
	
	/**
	 * Copies each stored property into preferences, which is how a client takes on the server's
	 * relay and identity settings.
	 */
	@Override
	public final void loadAccessFile(final File accessdatafile) throws Exception
	{
		Map<String,String> properties;
		
		properties=getAccessFileProperties(accessdatafile);

		if(properties==null)
		{
			throw new Exception("Unable to read access file");
		}

		for(String key:properties.keySet())
		{
			this.service.getPreferencesService().setPref(key, properties.get(key));
		}
	}

	/**
	 * Scans the system directory, not the access files directory, and deletes each .pc file there.
	 * listFiles returns null when the directory cannot be listed, and the loop then throws.
	 */
	@Override
	public final void removeAccessFile()
	{
		for(File file : DownloadService.getSystemDirectory().listFiles())
		{
			try
			{
				if(file.isFile() && file.getName().endsWith(".pc"))
				{
					file.delete();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Dispatches on the case-insensitive request name: l logs in, gd lists devices, lo marks a
	 * device offline. u answers success before forwarding and ignores the forward result. Any
	 * other name is forwarded. An exception becomes the error template, with String.valueOf
	 * turning a null message into the text null.
	 */
	@Override
	public final String handleRequest(final String requestName,final XMLObject mesg)
	{
		try
		{
			if(requestName.equalsIgnoreCase("l"))
			{
				return authenticateClient(mesg);
			}
			else if (requestName.equalsIgnoreCase("gd"))
			{
				return getContactDevices(mesg);
			}
			else if (requestName.equalsIgnoreCase("lo"))
			{
				return handleOffline(mesg);
			}
			else if (requestName.equalsIgnoreCase("u"))
			{
				final String resp;
				
				resp=successResponse();
				try
				{
					forwardRequest(requestName, mesg);
				}
				catch(Exception e)
				{
				}
				return resp;
			}
			else
			{
				return forwardRequest(requestName, mesg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return this.errorTemplate.replace("$DETAILS", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Takes the account from the request or the default one. A non-member is tried as a guest; if
	 * that throws, the refusal is logged and returned as an error. For a member, the request
	 * properties are merged with server-built access properties, stamped with the login time and
	 * online state, stored against the device id from the request, and announced by event before
	 * the login reply is built.
	 */
	@Override
	public final String authenticateClient(final XMLObject mesg)
	{
		String memberId;
		String deviceId;
		String accountId;
		
		accountId = mesg.getNodeText("/" + IUser.ACCOUNTID);
		
		if (accountId == null || accountId.isEmpty())
		{
			accountId=getAccountId();
		}
		
		memberId = mesg.getNodeText("/" + IUser.USERID);
		deviceId = mesg.getNodeText("/" + IUser.DEVICEID);
		
		if(!isMember(accountId,memberId))
		{
			try
			{
				return authenticateGuest(accountId, memberId, mesg);
			}
			catch(Exception e)
			{
			}
			
			LogService.log("no such member.accountId:"+accountId+", user:" + memberId +"#"+ mesg.getNodeText("/" + IUser.DEVICEID),Level.SEVERE);
			return this.errorTemplate.replace("$DETAILS", "no such member.accountId:"+accountId+", user:" + memberId +"#"+ mesg.getNodeText("/" + IUser.DEVICEID));
		}
		
		Map<String,String> properties;
		
		properties=mesg.getProperties("");
		// Server-built values replace any client-sent values with the same keys.
		properties.putAll(buildAccessProperties(accountId, memberId));
		properties.put(INetwork.LASTLOGINDATE,new Date().getTime()+"");
		properties.put(INetwork.ISONLINE,IStrings.STR_TRUE);
		
		this.service.getContactsService().updateContactInfo(memberId, deviceId, properties,true);
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, this.service.getContactsService().getDevice(memberId, deviceId));
		
		return getLoginSuccessResponse(mesg);
	}

	/**
	 * Guests are allowed unless PC_OPTION_ALLOW_GUEST holds a non-empty value; parseBoolean turns
	 * any value other than a case-insensitive true into false. The request must also flag itself
	 * as a private cloud endpoint; a missing flag throws, and authenticateClient turns that into
	 * the no-such-member error. The guest is stored under the derived device id, not the one sent.
	 */
	private String authenticateGuest(final String accountId, final String memberId, final XMLObject mesg) throws Exception
	{
		boolean allowGuest;
		String deviceId;
		Map<String,String> properties;
		
		allowGuest = true;
		
		String pref;
		
		pref = getOptions(accountId).get("PC_OPTION_ALLOW_GUEST");
			
		if (pref!=null && !pref.isEmpty())
		{
			allowGuest = Boolean.parseBoolean(pref);
		}
			
		properties=mesg.getProperties("");

		if(allowGuest && properties.get(INetwork.ISPRIVATECLOUD_ENDPOINT).equalsIgnoreCase("true"))
		{
			deviceId=getMemberDeviceID(accountId, memberId);
			
			properties.putAll(buildAccessProperties(accountId, memberId));
			properties.put(INetwork.LASTLOGINDATE,new Date().getTime()+"");
			properties.put(INetwork.ISONLINE,IStrings.STR_TRUE);
			
			this.service.getContactsService().updateContactInfo(memberId, deviceId, properties,true);
			EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, this.service.getContactsService().getDevice(memberId, deviceId));
			
			return getLoginSuccessResponse(mesg);
		}
		else
		{
			throw new Exception("Guest not allowed");
		}
	}
	
	/**
	 * Android clients never mismatch. Other clients mismatch only when BIN_VER and BIN_REV are
	 * both present and are not 5.9 and 0.0. For example, 5.9 with 0.1 gives true, while a missing
	 * BIN_REV gives false. Any read failure also gives false.
	 */
	private static boolean isVersionMismatch(final XMLObject mesg)
	{
		boolean isVersionMismatch;
		
		isVersionMismatch=false;
		try
		{
			if (mesg.getNodeText("/" + IUser.CLIENT) == null || !mesg.getNodeText("/" + IUser.CLIENT).equalsIgnoreCase(IUser.DEVICETYPE_ANDROID))
			{
				final String app_version;
				final String app_revision;

				app_version = mesg.getNodeText("/" + "BIN_VER");
				app_revision = mesg.getNodeText("/" + "BIN_REV");

				if (app_version != null && !app_version.isEmpty() && app_revision != null && !app_revision.isEmpty())
				{
					isVersionMismatch = !(app_version.equalsIgnoreCase("5.9") && app_revision.equalsIgnoreCase("0.0"));
				}
			}
		}
		catch (Exception e)
		{
			isVersionMismatch = false;
		}
		
		return isVersionMismatch;
	}
	
	/**
	 * Membership is checked against the default account, and the reply lists only the requesting
	 * user's devices.
	 */
	private String getContactDevices(final XMLObject mesg)
	{
		if (isMember(mesg.getNodeText("/" + IUser.USERID)))
		{
			StringBuilder res;
			
			res = new StringBuilder();
			res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
			res.append("<status>success</status>");
			res.append("<contactdevices>");
			res.append(this.service.getContactsService().getDevicesAsXML(mesg.getNodeText("/" + IUser.USERID)));
			res.append("</contactdevices>");
			res.append("</response>");
			
			return res.toString();
		}
		else
		{
			return this.errorTemplate.replace("$DETAILS", "No devices");
		}
	}

	/**
	 * Marks the device offline without a membership check, publishes a connection event and a
	 * contact event, and always replies success.
	 */
	private String handleOffline(final XMLObject mesg)
	{
		StringBuilder res;
		String userId;
		String deviceId;
		
		userId = mesg.getNodeText("/" + IUser.USERID);
		deviceId = mesg.getNodeText("/" + IUser.DEVICEID);
			
		//mark device offline
		this.service.getContactsService().setOnlineStatus(userId, deviceId, false);

		final Map<String, String> properties;
				
		properties = new HashMap<String, String>();
		properties.put(IUser.USERID, userId);
		properties.put(IUser.DEVICEID, deviceId);
		// The peer type is read from stored device data so listeners of the connection event get
		// it along with the offline flag.
		properties.put(INetwork.PEERTYPE, this.service.getContactsService().getDeviceProperty(properties.get(IUser.USERID), properties.get(IUser.DEVICEID),INetwork.PEERTYPE));
		properties.put(INetwork.ISONLINE, Boolean.FALSE.toString());
		
		EventService.publish(IEvent.EVENT.CONNECTIONSTATUSCHANGED, properties);
		EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, this.service.getContactsService().getDevice(userId, deviceId));
		
		res = new StringBuilder();
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		res.append("<status>success</status>");
		res.append("</response>");

		return res.toString();
	}
	
	private static String successResponse()
	{
		return buildStatusResponse(true);
	}
	
	/**
	 * Reads each file node's fields. A failed status parse skips the rest of that node. The reply
	 * is success unless reading the file nodes itself throws.
	 */
	@Deprecated
	private static String validateFiles(final XMLObject mesg)
	{
		try
		{
			Node fileNode;
			
			for (Node node : mesg.getNodes("/" + "file"))
			{
				fileNode = node;
				try
				{
					//validate
					Byte.parseByte(mesg.getNodeText(fileNode, IFile.STATUS));
					try
					{
						Long.parseLong(mesg.getNodeText(fileNode, IFile.SIZE));
					}
					catch (Exception e)
					{
					}
					
					try
					{
						Integer.parseInt(mesg.getNodeText(fileNode, IUser.BW));
					}
					catch (Exception e)
					{
					}
					
					try
					{
						mesg.getNodeText(fileNode, ISpace.SUBJECT);
					}
					catch (Exception e)
					{
					}
					mesg.getNodeText(fileNode, ISpace.SPACEID);
					mesg.getNodeText(fileNode, IFile.FILENAME);
					mesg.getNodeText(fileNode, IFile.FILEID);
					mesg.getNodeText(fileNode, IUser.FROM);
					mesg.getNodeText(fileNode, IUser.DEVICEIDFROM);
					mesg.getNodeText(fileNode, IUser.FROMIP);
					mesg.getNodeText(fileNode, IUser.TO);
					mesg.getNodeText(fileNode, IUser.DEVICEIDTO);
					mesg.getNodeText(fileNode, IUser.TOIP);
				}
				catch (Exception e)
				{
				}
			}
			
			return successResponse();
		}
		catch (Exception e)
		{
			return buildStatusResponse(false);
		}
	}
	
	/**
	 * Posts the request XML to the FILETRANSFERURL property plus a fixed path, with a name-based
	 * UUID derived from IEnc.SK2 as the last argument. Only the en request gets the remote reply
	 * back; every other name, and any failed post, gets the No handler error.
	 */
	private String forwardRequest(final String requestName, final XMLObject mesg)
	{
		String res;
		Map<String,String> params;
		
		res = null;
		try
		{
			params=new HashMap<String,String>();
			params.put("a", requestName);
			res = NetworkService.post(EldanexProperties.getProperty("FILETRANSFERURL", "https://www.vendor.example")+"/b4/x/a?a="+requestName, params, mesg.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
			
			if(requestName.equalsIgnoreCase("en"))
			{
				return res;
			}
		}
		catch (Exception e)
		{
		}
		
		return this.errorTemplate.replace("$DETAILS", "No handler for request");	
	}

	/**
	 * Builds a ping URL from the scheme prefix, the relay host and the domain port. The port is
	 * appended only when it is not 80, even with https; port 8443 adds ":8443" before
	 * "/b4/rdx?ping=true".
	 */
	@Override
	public final String getAccessURL()
	{
		StringBuilder url;
		String port;
		
		url=new StringBuilder();
		url.append(getProtocolPrefix());
		url.append(getRelayHost());
		port=getDomainPort();
		if(!port.equalsIgnoreCase("80"))
		{
			url.append(":");
			url.append(port);
		}
		url.append("/b4/rdx?ping=true");
		
		return url.toString();
	}

	@Override
	public final boolean isServer()
	{
		// Server status depends only on holding the private cloud server license.
		return this.service.getLicenseService().hasLicense(ILicense.FEATURES_LICENSE_PRIVATECLOUD.Features_PrivateCloud_Server.name());
	}

	/**
	 * A node counts as a client when either private cloud preference is true; a failing read
	 * counts as false.
	 */
	@Override
	public final boolean isClient()
	{
		boolean isPC1, isPC2;
		
		isPC1=false;
		try
		{
			isPC1 = this.service.getPreferencesService().getBooleanPref(INetwork.ISPRIVATECLOUD, false);
		}
		catch (Exception e1)
		{
		}
		
		isPC2=false;
		try
		{
			isPC2 = this.service.getPreferencesService().getBooleanPref(INetwork.ISPRIVATECLOUD_ENDPOINT, false);
		}
		catch (Exception e)
		{
		}
		
		if(isPC1 || isPC2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public final boolean isEndpoint(final String memberId)
	{
		return isEndpoint(getAccountId(), memberId);
	}
	
	/**
	 * Reads the endpoint flag stored for the member's derived device; missing, empty or failing
	 * reads give false.
	 */
	@Override
	public final boolean isEndpoint(final String accountId,final String memberId)
	{
		String deviceId;
		String option;
		boolean isEndpoint;
		
		deviceId = getMemberDeviceID(accountId,memberId);
		isEndpoint = false;

		try
		{
			option = this.service.getContactsService().getDeviceProperty(memberId, deviceId, INetwork.ISPRIVATECLOUD_ENDPOINT);
			if(option!=null && !option.isEmpty())
			{
				isEndpoint = Boolean.parseBoolean(option);
			}
		}
		catch (Exception e)
		{
		}
		return isEndpoint;
	}
	
	/**
	 * Reports this node's own endpoint preference, with false on failure.
	 */
	@Override
	public final boolean isEndpoint()
	{
		boolean isPC2;
		
		isPC2 = false;
		
		try
		{
			isPC2 = this.service.getPreferencesService().getBooleanPref(INetwork.ISPRIVATECLOUD_ENDPOINT, false);
		}
		catch(Exception e)
		{
		}
		
		return isPC2;
	}
	
	private void sendVersionMismatch(final String userId,final String deviceId)
	{
		try
		{
			// Send failures are swallowed.
			this.service.getMessageService().sendMessage(userId, deviceId, IMessage.MSG_VERSIONMISMATCH, "<empty/>");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Runs only on a server and for members of the default account. The device counts as active
	 * when its MODIFIED stamp is under one hour old: modified 30 minutes ago it is active, 61
	 * minutes ago it is skipped, and an unparseable stamp also skips it. Active devices trigger an
	 * email to the server user when SENDDEVICEOFFLINEEMAIL is true; a missing option throws inside
	 * the try, so no email is sent.
	 */
	@Override
	public final void sendPrivateCloudOfflineNotification(String userId,String deviceId)
	{
		long d1;
		boolean isActiveMember;
		
		if(!isServer() || !isMember(userId))
		{
			return;
		}
		
		isActiveMember=true;
		
		try
		{
			d1=Long.parseLong(this.service.getContactsService().getDeviceProperty(userId, deviceId, "MODIFIED"));
			
			if(new Date().getTime()-d1>=TimeUnit.HOURS.toMillis(1))
			{
				isActiveMember=false;
			}
		}
		catch(Exception e)
		{
			isActiveMember=false;
		}

		if(!isActiveMember)
		{
			LogService.log("member not active. not sending member offline email:"+userId+"#"+deviceId, Level.WARNING);
			return;
		}
		
		try
		{
			if (getOptions().get(IPreferences.SENDDEVICEOFFLINEEMAIL).equalsIgnoreCase("true"))
			{
				Set<String> recipients;
				
				recipients = new HashSet<String>();
				recipients.add(this.service.getUserService().getSelfID());

				this.service.getMessageService().sendEmail(recipients, userId + " is offline", userId + " (" + deviceId + ") went offline around " + new Date());
			}
		}
		catch (Exception e)
		{
		}	
	}
	
	/**
	 * Same email rule as the offline notice, without the membership and activity checks.
	 */
	private void sendOnlineEmail(String userId,String deviceId)
	{
		if(!isServer())
		{
			return;
		}
		
		try
		{
			if(getOptions().get(IPreferences.SENDDEVICEONLINEEMAIL).equalsIgnoreCase("true"))
			{
				Set<String> recipients;
				
				recipients=new HashSet<String>();
				recipients.add(this.service.getUserService().getSelfID());

				this.service.getMessageService().sendEmail(recipients,userId+" is online",userId+" ("+deviceId+") came online around "+new Date());
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Returns a bare response whose status is success or error.
	 */
	private static String buildStatusResponse(final boolean isOk)
	{
		StringBuilder res;
		
		res=new StringBuilder();
		res.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		res.append("<status>"+(isOk?"success":"error")+"</status>");
		res.append("</response>");
		
		return res.toString();
	}

	/**
	 * Returns when nothing changed or another export or import is running. Dirty is cleared before
	 * exporting, so a change made during the export sets it again and the next call exports once
	 * more. If the export throws, dirty stays cleared, and busy is still released in finally.
	 */
	@Override
	public final void exportData() throws Exception 
	{
		if(!this.dirty.get() || !this.busy.compareAndSet(false, true))
		{
			return;
		}
		
		this.dirty.set(false);
		
		try
		{
			PrivateCloudImpex pcBackup=new PrivateCloudImpex(this.service);
			pcBackup.exportSettings(getAccountId());
		}
		finally
		{
			busy.set(false);
		}
	}

	/**
	 * Imported settings replace local state, so dirty is cleared, and access files are regenerated
	 * from the imported members.
	 */
	@Override
	public final void importData() throws Exception
	{
		if(!busy.compareAndSet(false, true))
		{
			return;
		}
		this.dirty.set(false);
		try
		{
			PrivateCloudImpex pcBackup=new PrivateCloudImpex(this.service);
			pcBackup.importSettings(getAccountId());
			
			createAccessFiles();
		}
		finally
		{
			busy.set(false);
		}
	}

	/**
	 * Copies relay options from the default account's space back into the domain preferences.
	 */
	@SuppressWarnings("unused")
	private void syncDomainPrefs()
	{
		try
		{
			final Map<String, String> prefs;
			
			prefs=getOptions();
			if(prefs.isEmpty())
			{
				return;
			}
			
			if(prefs.containsKey(INetwork.RELAYDN))
			{
				this.service.getPreferencesService().setPref(INetwork.DOMAIN, prefs.get(INetwork.RELAYDN));
			}
			
			if(prefs.containsKey(INetwork.RELAYPORT))
			{
				this.service.getPreferencesService().setPref(INetwork.DOMAINPORT, prefs.get(INetwork.RELAYPORT));
			}
			
			if(prefs.containsKey(INetwork.RELAYHTTPS))
			{
				this.service.getPreferencesService().setPref(INetwork.DOMAINHTTPS, prefs.get(INetwork.RELAYHTTPS));
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Clients return the server id stored from their access file, which may be null; other nodes
	 * return their own id.
	 */
	@Override
	public final String getServerUserID()
	{
		String serverUser=null;
		
		try
		{
			if(isClient())
			{
				serverUser=this.service.getPreferencesService().getPref("SERVER_USERID", null);
			}
			else
			{
				serverUser=this.service.getUserService().getSelfID();
			}
		}
		catch(Exception e)
		{
			
		}
		
		return serverUser;
	}
	
	/**
	 * Same role split as getServerUserID, for the device id.
	 */
	@Override
	public final String getServerDeviceID()
	{
		String serverDevice=null;
		
		try
		{
			if(isClient())
			{
				serverDevice=this.service.getPreferencesService().getPref("SERVER_DEVICEID", null);
			}
			else
			{
				serverDevice=this.service.getNetworkService().getSelfDeviceID();
			}
		}
		catch(Exception e)
		{
			
		}
		
		return serverDevice;
	}
	
	/**
	 * Clients read the stored server password; other nodes return their own password.
	 */
	private String getServerPassword()
	{
		String serverPassword=null;
		
		try
		{
			if(isClient())
			{
				serverPassword = this.service.getPreferencesService().getPref("SERVER_PASSWORD", null);
			}
			else
			{
				serverPassword = this.service.getUserService().getSelfPassword();
			}
		}
		catch(Exception e)
		{
		}
		
		return serverPassword;
	}

	/**
	 * Compares the user id case-insensitively and the password exactly against the stored server
	 * credentials; a failing read gives false.
	 */
	@Override
	public final boolean authenticateAsClient(String userid, String pw)
	{
		boolean match=false;
		
		try
		{
			if (this.service.getPreferencesService().getPref("SERVER_USERID", "").equalsIgnoreCase(userid) && this.service.getPreferencesService().getPref("SERVER_PASSWORD", "").equals(pw))
			{
				match=true;
			}
		}
		catch(Exception e)
		{
		}
		
		return match;
	}
}
