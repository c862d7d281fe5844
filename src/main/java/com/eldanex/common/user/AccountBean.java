/*
 * Keeps a user account's fields as named properties on an ItemBean, keyed by IUserInfo.USERPROPS
 * names plus PROPS.DESCRIPTION. Most getters turn a missing or unreadable property into "" (or -1
 * for the id) instead of throwing. getRole is the exception and returns null when no role is set.
 * Equality and hashing depend only on the email, compared without regard to case.
 */
package com.eldanex.common.user;

import com.eldanex.common.util.ItemBean;

public class AccountBean extends ItemBean implements IUserInfo {
	
	public AccountBean()
	{ 	
		
	}
	
	public AccountBean(String email, String pw)
	{
		setEmail(email);
		setPassword(pw);
		// The id comes from String.hashCode of the email as given, which is case-sensitive unlike
		// this class's hashCode; email must not be null here.
		setUserId(email.hashCode());
	}
	
	public String getFirstName() {
		try{
			// A missing FNAME makes toString throw, and the catch falls back to getName() or "".
			return getProperty(IUserInfo.USERPROPS.FNAME.toString()).toString();
		} catch(Exception e){
			if(getName()==null)
				return "";
			return getName();
		}
	}

	public void setFirstName(String fName) {
		setProperty(IUserInfo.USERPROPS.FNAME.toString(), fName);
		
	}

	public String getLastName() {
		try{
			return getProperty(IUserInfo.USERPROPS.LNAME.toString()).toString();
		} catch(Exception e){
			return "";
		}
	}

	public void setLastName(String lName) {
		setProperty(IUserInfo.USERPROPS.LNAME.toString(), lName);		
	}

	public String getEmail() {
		try{
			return getProperty(IUserInfo.USERPROPS.EMAIL.toString()).toString();
		} catch(Exception e){
			return "";
		}
	}

	public void setEmail(String email) {
		setProperty(IUserInfo.USERPROPS.EMAIL.toString(), email);
	}

	public String getPassword() {
		try{
			return getProperty(IUserInfo.USERPROPS.PASSWORD.toString()).toString();
		} catch(Exception e){
			return "";
		}
	}

	public void setPassword(String pwd) {
		setProperty(IUserInfo.USERPROPS.PASSWORD.toString(), pwd);		
	}

	public String getPasswordUnencrypted() {
		try{
			return getProperty(IUserInfo.USERPROPS.PASSWORD_UNENC.toString()).toString();
		} catch(Exception e){
			return "";
		}
	}

	public void setPasswordUnencrypted(String pwd) {
		setProperty(IUserInfo.USERPROPS.PASSWORD_UNENC.toString(), pwd);		
	}
	
	
	@Override
	public String getDescription() {
		try{
			return getProperty(PROPS.DESCRIPTION.toString()).toString();
		} catch(Exception e){
			return "";
		}	
	}

	public void setDescription(String description) {
		setProperty(PROPS.DESCRIPTION.toString(), description);
		
	}
	
	public void setRole(String role){
		setProperty(USERPROPS.ROLE.toString(), role);
	}
	
	public String getRole(){
		return getProperty(USERPROPS.ROLE.toString())!=null?getProperty(USERPROPS.ROLE.toString()).toString():null;
	}

	public void setUserId(long id) {
		setProperty(IUserInfo.USERPROPS.USERID.toString(), id);		
	}

	public long getUserId() {
		try{
			// A missing or non-Long value makes the cast fail, and the catch turns that into -1.
			return (Long)getProperty(IUserInfo.USERPROPS.USERID.toString());
		} catch(Exception e){
			return -1;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof AccountBean) )
			return false;
		AccountBean userBean = (AccountBean)obj;
		// A missing email reads as "", so two beans without an email compare equal.
		return getEmail().equalsIgnoreCase(userBean.getEmail());
	}

	@Override
	public int hashCode() {
		String email = getEmail();
		int h = 0;
		for(int i = 0; i < email.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(email.charAt(i)));
		return h;
	}
}
