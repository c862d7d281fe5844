/*
 * Checks whether an email address's domain publishes DNS MX records, using one JNDI DNS context
 * created in the static initializer. Each definite answer is remembered in the static valid or
 * invalid domain set, so a repeated domain skips the lookup.
 */
package com.eldanex.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

import javax.mail.Session;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class MailUtil {
	
	private String domain;
	private Session mailSession;
	private boolean useDnsCheck;
	private final static Hashtable dnsEnv = new Hashtable();
	/**
	 * Stays null if the context could not be created; every later lookup then fails in the generic
	 * catch and reports the domain as valid.
	 */
	private static DirContext dnsContext = null;
	static {
		dnsEnv.put("java.naming.factory.initial",
		"com.sun.jndi.dns.DnsContextFactory");
		try {
		dnsContext = new InitialDirContext(dnsEnv);
		} catch (Exception ex) {
		}
	}
	private static Collection<String> validDomains = new HashSet<String>();
	private static Collection<String> invalidDomains = new HashSet<String>();
	
	/**
	 * check if mail is valid for domain.
	 * @param email
	 * @return true if valid
	 */
	public static boolean isValidEMailDomain(String email){
		boolean validDomain = false;
		try{
			String domain = email.substring(email.indexOf("@")+1, email.length());
			if(validDomains.contains(domain)){
				return true;
			}
			if(invalidDomains.contains(domain)){
				return false;
			}
			// A domain counts as valid only when the MX attribute exists and holds at least one
			// value.
			Attributes attrs = dnsContext.getAttributes(domain,new String[] { "MX" });
			Attribute attr = attrs.get("MX");
			if (attr == null){
				validDomain = false;
			}else{
				if (attr.size() == 0)
					validDomain = false;
				else{
					validDomain = true;
				}
			}
			if(validDomain){
				validDomains.add(domain);
			}else{
				invalidDomains.add(domain);
			}
		}catch(NamingException e){
			validDomain = false;
		}catch(Exception e){
			validDomain = true;
		}
		return validDomain;
	}
	
}
