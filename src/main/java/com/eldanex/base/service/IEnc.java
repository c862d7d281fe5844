/*
 * Copies values from SecretKey2 entries into String constants, which are read once when the
 * interface is initialized. ENCMODE tells encryption apart from decryption.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.SecretKeys;

public interface IEnc extends SecretKeys
{
	public enum ENCMODE
	{
		ENCRYPT, DECRYPT
	}

	public String	SK1		= SecretKey2.SK1.getValue();

	public String	SK2		= SecretKey2.SK2.getValue();

	public String	SK3		= SecretKey2.SK3.getValue();

	public String	SK4		= SecretKey2.SK4.getValue();
	
	
	public String	k1		= SecretKey2.k1.getValue();

	public String	k2		= SecretKey2.k2.getValue();

	public String	k3		= SecretKey2.k3.getValue();
	
	
	public String DB_P1 = SecretKey2.DB_P1.getValue();

	public String DB_P2 = SecretKey2.DB_P2.getValue();
}
