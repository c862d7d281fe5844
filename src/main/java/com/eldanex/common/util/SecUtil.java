/*
 * Provides reversible transforms for bytes, strings, objects and streams: gzip compression
 * combined with a repeating XOR keystream, JCE keys derived from seed strings, SealedObject
 * encryption to objects and files, cipher-wrapped streams, a hand-written Base64 codec, and
 * AES-CBC over Base64 text. Each transform comes as a pair, and the two halves must get the same
 * seed, key, algorithm and mode/padding: enCryptXOR with deCryptXOR, encrypt with decrypt,
 * secureIOWrite with secureIORead, encryptAES with decryptAES, xorEncode with xorDecode. Key
 * builders seed a SHA1PRNG with the caller's string, so that string stands in for stored key
 * material. The private static methods print provider data or run round trips through the XOR and
 * AES helpers.
 */
package com.eldanex.common.util;

import com.eldanex.base.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecUtil {
	private String firstString ;
	private String secondString ;
	private String thirdString ;
	private String fourthString ;
	
	/**
	 * Compression runs before the XOR so that deCryptXOR can undo the XOR first and then get valid
	 * gzip back; both directions use the platform default charset.
	 */
	public byte[] enCryptXOR(String data, String seed) throws Exception{
		byte[] compByte = compress(data.getBytes());
    	// cryptXOR changes compByte in place, so the same array is the result.
    	cryptXOR(compByte,seed);
    	return compByte;
	}
	
	/**
	 * Undoes enCryptXOR in reverse order and overwrites the caller's array. With a wrong seed the
	 * XOR yields bytes that are not gzip, so uncompress hands them back unchanged and the result
	 * is unreadable text rather than an exception.
	 */
	public String deCryptXOR(byte[] data, String seed) throws Exception{
    	cryptXOR(data,seed);
    	data = uncompress(data);
    	
    return new String(data);
	}
	
	 /**
	  * The keystream is the 36-character text form of the name-based UUID of the seed, repeated;
	  * for example, byte 40 is XORed with keyBytes[4]. XOR is its own inverse, so the same call
	  * both encrypts and decrypts. seed+"" turns a null seed into the text "null" rather than
	  * failing.
	  */
	 public void cryptXOR(byte[] data, String seed) throws Exception {
	      UUID key = UUID.nameUUIDFromBytes((seed+"").getBytes());      
	      byte[] keyBytes = key.toString().getBytes();
	      int keyLength = keyBytes.length;
	      for (int i = 0; i < data.length; i++) {
	          data[i] = (byte)(data[i] ^ keyBytes[i % keyLength]);
	      }
	    }
	 
	 /**
	  * Any exception returns the input unchanged, so callers cannot tell compressed output from a
	  * failure.
	  */
	 public byte[] compress(byte[] input){
			byte[] output;
			try{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(bos);
				gzos.write(input, 0, input.length);
				// Closing the gzip stream writes the trailer; calling toByteArray before this
				// would give truncated, undecodable output.
				gzos.close();
				bos.close();
				output = bos.toByteArray();
			}catch(Exception e){
				return input;
			}
			return output;
		}
		
		/**
		 * Reads the inflated data in 1024-byte chunks until read returns -1. Only IOException is
		 * caught: input that is not gzip fails in the GZIPInputStream constructor and comes back
		 * as is. The output buffer starts at input.length and grows as needed.
		 */
		public byte[] uncompress(byte[] input){
			
			byte[] output;
			
			try{
				ByteArrayInputStream bais = new ByteArrayInputStream(input);
				GZIPInputStream gzis = new GZIPInputStream(bais);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
				byte[] buf = new byte[1024];
				int len = 0;
				while(len != -1){
					len = gzis.read(buf, 0, 1024);
					if(len != -1){
						bos.write(buf,0,len);
					}
				}
				gzis.close();
				bos.close();
				output = bos.toByteArray();
				
			}catch(IOException io){
				return input;
			}
		return output;
		}
	/**
	        * algorithm is the cipher transformation. such as RSA
	        * 
	        *        cipher transformations is 
	        *        1)algorithm 
	        *        2)algorithm/modes 
	        *        3)algorithm/modes/padding padding is PKCS5Padding
	        */

	

	// crate both public and private keys
	public KeyPair createKeyPair(String algorithm, String seedStr, int keyLength) throws Exception {
		// The SHA1PRNG is seeded before its first output, so with the default implementation the
		// same seed, algorithm and length give the same key pair each time.
		KeyPairGenerator keyMaster = KeyPairGenerator.getInstance(algorithm);
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(seedStr.getBytes());
		keyMaster.initialize(keyLength, random);
		return keyMaster.generateKeyPair();
	}

	// create a single key used for simulatanious
	// encryption and decryption
	public Key createSecretKey(String algorithm, String seedStr, int keyLen) throws Exception {

		// Same seeding scheme as createKeyPair, so the same seedStr and keyLen rebuild the same
		// secret key for decryption.
		KeyGenerator aesSpec = javax.crypto.KeyGenerator.getInstance(algorithm);
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(seedStr.getBytes());
		aesSpec.init(keyLen, random);
		return aesSpec.generateKey();

	}

	/**
	 * Same as the String overload, but it seeds with the raw bytes and so skips the charset
	 * conversion.
	 */
	public Key createSecretKey(String algorithm, byte[] key, int keyLen) throws Exception {
		KeyGenerator aesSpec = javax.crypto.KeyGenerator.getInstance(algorithm);
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(key);
		aesSpec.init(keyLen, random);
		return aesSpec.generateKey();
	}

	// encrypt object with either public key or
	// secret key (depends on algorithm)
	public SealedObject encrypt(Serializable myObject, Key key, String algorithm, String modePadding) throws Exception {
		// The transformation is algorithm + "/" + modePadding; for example, "AES" and
		// "ECB/PKCS5Padding" give "AES/ECB/PKCS5Padding". SealedObject serializes and encrypts
		// myObject when it is built.
		Cipher cipher = Cipher.getInstance(algorithm + "/" + modePadding);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return new SealedObject(myObject, cipher);
	}

	// decrypt the object with the public key if asymetric
	// encryption is being used or the secret key if
	// secret key encryption is being used
	public Object decrypt(Object myObject, Key key, String algorithm, String modePadding) throws Exception {
		// Must get the key, algorithm and modePadding used to seal; an argument that is not a
		// SealedObject fails the cast with ClassCastException.
		Cipher cipher = Cipher.getInstance((algorithm + "/" + modePadding));
		cipher.init(Cipher.DECRYPT_MODE, key);
		return ((SealedObject) myObject).getObject(cipher);

	}

	// write an object to a file encrypted with a key
	public void secureIOWrite(Serializable writeObject, Key key, String algorithm, String modepadding, File writeToFile)throws Exception {

		// The file holds one Java-serialized SealedObject, which secureIORead reads back with the
		// same key and transformation.
		SealedObject myEncryptedObj = encrypt(writeObject, key, algorithm, modepadding);
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(writeToFile));
		oos.writeObject(myEncryptedObj);
		oos.close();

	}

	// read an object from a file encrypted with a key
	public Object secureIORead(Key key, String algorithm, String modepadding, File readFromFile) throws Exception {
		
		// Reads exactly one object and expects it to be a SealedObject.
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(readFromFile));
		SealedObject readSealedObject = (SealedObject) ois.readObject();
		ois.close();
		return (decrypt(readSealedObject, key, algorithm, modepadding));

	}
	
	public OutputStream getEncryptedOutStream(OutputStream os,String key){
		try{
			String algoritm = "";
			 
			// This IV must stay identical to the array in getDecryptedInStream, or the streams
			// will not round-trip.
			byte[] iv = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			
			Cipher cipher = Cipher.getInstance(algoritm);
			// The 128-bit key comes from createSecretKey seeded with the key string, so the same
			// string on both sides gives the same key; any checked failure is wrapped in
			// IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE , createSecretKey("AES",key,128),ivspec);
			// The caller must close the returned stream, since closing it finishes the cipher and
			// writes the final block.
			return  new CipherOutputStream(os, cipher);
			
		}catch(Exception e){ 
			throw new IllegalStateException(e);
		}
	}
	
	public InputStream getDecryptedInStream(InputStream is,String key){
		try{
			String algoritm = "";
			byte[] iv = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
			 
			IvParameterSpec ivspec = new IvParameterSpec(iv);
						
			Cipher cipher = Cipher.getInstance(algoritm);
			cipher.init(Cipher.DECRYPT_MODE , createSecretKey("AES",key,128),ivspec);
			// Mirrors getEncryptedOutStream with the same IV and a key derived the same way, so
			// the same string must be passed in.
			return new CipherInputStream(is, cipher);
		}catch(Exception e){ 
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Generates a key pair from a fixed-seeded SecureRandom and runs a two-byte array through one
	 * Cipher, which is reinitialised between the encrypt and decrypt steps.
	 */
	private static void runDesedeDemo() throws Exception {
		byte[] test = { -66, -17 };

		Cipher cipher = Cipher.getInstance("DESede", "");
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "");
		kpg.initialize(1024, new SecureRandom(("aaaa").getBytes()));
		KeyPair kp = kpg.generateKeyPair();
		java.security.PublicKey publicKey = kp.getPublic();
		java.security.PrivateKey privateKey = kp.getPrivate();		
		System.out.println("input : " + String.valueOf(test));		
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] cipherText = cipher.doFinal(test);
		System.out.println("cipher: " + String.valueOf(cipherText));

		// now decrypt
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] plainText = cipher.doFinal(cipherText);
		System.out.println("plain : " + String.valueOf(plainText));

	}
	
	/**
	 * Builds a PropertyMap with two list-valued entries, seals it under the public key and unseals
	 * it under the private key.
	 */
	private void runSealedObjectDemo() throws Exception {
		
		
		// Simulated
		// object
		// that will
		// be
		// encrypted
		PropertyMap myTestObject = new PropertyMap();
		myTestObject.entries.put("fname", java.util.List.of("jane"));
		myTestObject.entries.put("lname", java.util.List.of("doe"));
		
		
		
		// Our
		// asymertic
		// keys
		KeyPair myKeyPair = createKeyPair("DSA", "MAGARE", 512);
		
		
		// encrypt
		// the
		// object
		// with
		// the
		// public
		// key
		Cipher encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, myKeyPair.getPublic());
		SealedObject encryptedObj = new SealedObject(myTestObject, encryptCipher);
		
		// get the
		// algorithm
		// used to
		// encrypt
		// object
		encryptedObj.getAlgorithm();
		
		// decrypt
		// the
		// object
		// with
		// the
		// private
		// key
		Cipher decrypt = Cipher.getInstance("DES");
		decrypt.init(Cipher.DECRYPT_MODE, myKeyPair.getPrivate());
		myTestObject = (PropertyMap) encryptedObj.getObject(decrypt);
		System.out.println("TestObject:" + myTestObject);
	}

	/**
	 * The object is sealed under a secret key. That key's encoded bytes are sealed as a String
	 * under the RSA public key, recovered with the private key and rebuilt as a SecretKeySpec.
	 * getObject(Key) then takes the transformation from the sealed object itself.
	 */
	private void runSealedKeyDemo() throws Exception {
		
		// Our
		// asymertic
		// keys
		KeyPair myKeyPair = createKeyPair("RSA", "jane", 1024);
		
		String algorithm = "";
		String modePadding = "";
		
		Key aesKey = createSecretKey(algorithm, "jane123456", 1024);
		// Simulated
		// object
		// that will
		// be
		// encrypted
				
		PropertyMap myTestObject = new PropertyMap();
		myTestObject.entries.put("fname", java.util.List.of("jane"));
		myTestObject.entries.put("lname", java.util.List.of("doe"));

		SealedObject encryptedTestObject = encrypt(myTestObject, aesKey, algorithm, modePadding);
		SealedObject encryptedKey = encrypt(new String(aesKey.getEncoded()), myKeyPair.getPublic(), "RSA", "");
		String dbAESKey = (String) decrypt(encryptedKey, myKeyPair.getPrivate(), "RSA", "");
		Key decAesKey = new SecretKeySpec(dbAESKey.getBytes(), algorithm);
		System.out.println("UnEncrypted object:" + encryptedTestObject.getObject(decAesKey));
	}

	/**
	 * Writes a sealed PropertyMap that readSecureFile reads back with a key rebuilt from the same
	 * seed and length.
	 */
	private void writeSecureFile() {
		try {
			String algorithm = "";
			String modePadding = "";
			Key key = createSecretKey(algorithm, "jane123456", 128);
			PropertyMap myTestObject = new PropertyMap();
			myTestObject.entries.put("fname", java.util.List.of("jane"));
			myTestObject.entries.put("lname", java.util.List.of("doe"));
			secureIOWrite(myTestObject, key, algorithm, modePadding, new File("c:/temp/secureddata.txt"));
		} catch (Exception e) {
			
		}
	}

	private void readSecureFile() {
		try {
			String algorithm = "";
		
			Key key = createSecretKey(algorithm, "jane123456", 128);
			Object obj = secureIORead(key, algorithm, "ECB/PKCS5Padding", new File("c:/temp/secureddata.txt"));
			System.out.println("testSecureIORead.data:" + obj.toString());
		} catch (Exception e) {
			
		}
	}

	/**
	 * The position of each character is its 6-bit value, so indexOf in decode is the inverse of
	 * charAt in encode.
	 */
	private static final String base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	/**
	 * Packs each 3-char group into a 24-bit integer and emits four 6-bit alphabet characters. For
	 * example, "Man" gives 77<<16 + 97<<8 + 110 = 5071214, which splits into 19, 22, 5 and 46,
	 * giving "TWFu".
	 */
	public static String encode(String raw) {
		StringBuilder encoded = new StringBuilder();
		String encoding = "";
		
		// Determine more or less equals to fill byte array
		if (raw.length() % 3 > 0) {
			// Must be either 1 or 2 more
			for (int i = (raw.length() % 3); i < 3; i++) {
				// Pad with equals
				encoding += "=";
				raw += "";
			}
		}
		
		// Encode every 3 characters
		for (int i = 0; i < raw.length(); i+=3) {
			// break at 76 characters
			if (i > 0 && (((i/3)*4) % 76 == 0)) {
				// A CRLF goes before each group whose output offset (i/3)*4 is a multiple of 76,
				// so lines hold 76 characters; for example, i=57 gives offset 76.
				encoded.append("\r\n");
			}
			
			// integer value of the 3 bytes
			int threeBytes = (raw.charAt(i) << 16) + (raw.charAt(i+1) << 8) + raw.charAt(i+2);
			
			int index1 = (threeBytes >> 18) & 0x3F;	// First 6 bit
			int index2 = (threeBytes >> 12) & 0x3F;	// Second 6 bit
			int index3 = (threeBytes >> 6) & 0x3F;	// Third 6 bit
			int index4 = threeBytes & 0x3F;			// Forth 6 bit
			
			encoded.append(base64Alphabet.charAt(index1));
			encoded.append(base64Alphabet.charAt(index2));
			encoded.append(base64Alphabet.charAt(index3));
			encoded.append(base64Alphabet.charAt(index4));
		}
		
		// Chop off the garbage at the end
		return encoded.substring(0, encoded.length() - encoding.length()) + encoding;
	}
	
	/**
	 * Strips every character outside the alphabet and '=', including the CRLFs from encode. One or
	 * two trailing '=' become "A" or "AA", which decode to zero bits, and that many trailing
	 * characters are dropped from the result. For example, "TWE=" becomes "TWEA", which decodes to
	 * "Ma\0" and is cut to "Ma". Empty input throws StringIndexOutOfBoundsException at charAt(-1).
	 */
	public static String decode(String base64Encoded) {
		// Remove extra characters
		base64Encoded = base64Encoded.replaceAll("[^ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=]", "");
		String decoding = base64Encoded.charAt(base64Encoded.length() - 1) == '=' ? 
				base64Encoded.charAt(base64Encoded.length() - 2) == '=' ? 
						"AA" : "A" : "";
		StringBuilder decoded = new StringBuilder();
		
		// Chop off the decoding blanks at the end
		base64Encoded = base64Encoded.substring(0, base64Encoded.length() - decoding.length()) + decoding;
		
		for (int i = 0; i < base64Encoded.length(); i+=4) {
			// Four base64 characters
			int unit = (base64Alphabet.indexOf(base64Encoded.charAt(i)) << 18) + 
					(base64Alphabet.indexOf(base64Encoded.charAt(i+1)) << 12) +
					(base64Alphabet.indexOf(base64Encoded.charAt(i+2)) << 6) +
					base64Alphabet.indexOf(base64Encoded.charAt(i+3));
			
			// Three chars
			decoded.append((char)((unit >>> 16) & 0xFF));
			// Each output char carries one byte value from 0 to 255, which mirrors encode taking
			// one byte per input char.
			decoded.append((char)((unit >>> 8) & 0xFF));
			decoded.append((char)(unit & 0xFF));
		}
		
		// Chop off the decoding chars at the end
		return decoded.substring(0, decoded.length() - decoding.length());
	}
	
	
	/**
	 * Prints each property key of each installed provider, one per line.
	 */
	private static void printProviders(){
	    Set builtIns = new HashSet();
	    Provider[] provs = Security.getProviders();
	    for (int i = 0; i < provs.length; i++) { 
	        Iterator entrySet = provs[i].keySet().iterator(); 
	        while (entrySet.hasNext()) {
	            System.out.println((String) entrySet.next());
	        } 
	    }
	}
       /**
        * Provider keys such as "Cipher.AES" are split at their first dot into service type and
        * algorithm name. A 10-character "Alg.Alias." prefix is stripped first, so
        * "Alg.Alias.Cipher.Rijndael" prints "Cipher: Rijndael". A key with no dot makes substring
        * throw.
        */
       private static void printAlgorithms()
     {
          Provider provider = Security.getProvider("");       
          Set algorithms = provider.keySet();

          for (Iterator it = algorithms.iterator(); it.hasNext();)
          {
               String algString = (String) it.next();

               // Strip the alias prefix, if present.
               algString = (algString.startsWith("Alg.Alias."))
                    ? algString.substring(10)
                    : algString;

               // Display info.
               String serviceType =
                    algString.substring(0, algString.indexOf('.'));
               String algName =
                    algString.substring(serviceType.length() + 1);

               System.out.println(serviceType + ": " + algName);
          }
     }
       
	
	/**
	 * Creates a key pair with createKeyPair, then encrypts and decrypts one short byte array with
	 * a single Cipher.
	 */
	private void runDsaDemo() throws Exception {
		String str = "beef";
		byte[] test = str.getBytes();

		Cipher cipher = Cipher.getInstance("DSA", "");
		java.security.SecureRandom rnd = java.security.SecureRandom.getInstance("", "");
		KeyPair kp = createKeyPair("RSA", "haha", 1024);
		java.security.PublicKey publicKey = kp.getPublic();
		java.security.PrivateKey privateKey = kp.getPrivate();
		
		System.out.println("input : " + new String(test));
		cipher.init(Cipher.ENCRYPT_MODE, publicKey,rnd);
		byte[] cipherText = cipher.doFinal(test);
		System.out.println("cipher: " + new String(cipherText));

		// now decrypt
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] plainText = cipher.doFinal(cipherText);
		System.out.println("plain : " + new String(plainText));

	}
	private static void printChars(String str) {
		for(int i=0;i<str.length();i++){
			System.out.print(str.charAt(i));
		}
		System.out.println();
	}
	
	/**
	 * XORs the UTF-8 bytes of the data with the UTF-8 key bytes, cycling keyCount back to 0 at the
	 * key's end; for example, 'A' (0x41) with key 'k' (0x6B) gives 0x2A. The result is read as
	 * ISO-8859-1 so that each byte value becomes exactly one char and xorDecode can recover the
	 * bytes.
	 */
	public static String xorEncode(String inStr,String delKey) throws Exception{
		System.out.println("xorEncode, data:"+inStr.length());
			byte[] bStr= inStr.getBytes("UTF-8");
			byte[]  strKey= delKey.getBytes("UTF-8");
			int keyCount = 0;
			for(int ind=0; ind<bStr.length;ind++)
			{
	
				
				bStr[ind] = (byte) ((byte)bStr[ind] ^ (byte)strKey[keyCount]);
				keyCount++;
				if( keyCount >= strKey.length)
				{	
					keyCount=0;
	
				}
			}
			
			return new String(bStr, "ISO-8859-1");
	  }
	/**
	 * Reverses xorEncode: ISO-8859-1 gives back the same bytes one-for-one, the same XOR restores
	 * them, and the result is decoded as UTF-8.
	 */
	public static String xorDecode(String inStr,String delKey) throws Exception{
		System.out.println("xorDecode, data:"+inStr.length());
			byte[] bStr= inStr.getBytes("ISO-8859-1");
			byte[]  strKey= delKey.getBytes("UTF-8");
			int keyCount = 0;
			for(int ind=0; ind<bStr.length;ind++)
			{
	
				
				bStr[ind] = (byte) ((byte)bStr[ind] ^ (byte)strKey[keyCount]);
				keyCount++;
				if( keyCount >= strKey.length)
				{	
					keyCount=0;
	
				}
			}
			
			return new String(bStr, "UTF-8");
	  }
	
	/**
	 * XORs char by char with the key, with j wrapping to 0 at the key's end. The operation is its
	 * own inverse, so xorString(xorString(s, k), k) returns s, and the result can hold any 16-bit
	 * char value.
	 */
	private static String xorString(String s,String key)throws Exception{
		StringBuilder sb = new StringBuilder(s);
		int keyLen = key.length();
		int dataLen = s.length();
		for (int i = 0, j = 0; i < dataLen; i++, j++) {
			if (j >= keyLen) {
				j = 0;
			}
			sb.setCharAt(i, (char) (s.charAt(i) ^ key.charAt(j)));
		}
		return sb.toString();
	}
	private static String xorWithKey(String data, String key) throws Exception {
		return xorString(data, key);
	}
	
	
	
	/**
	 * Uses AES/CBC/PKCS5Padding with the key from buildAesKey and an IV identical to decryptAES's,
	 * then Base64-encodes the result. Padding rounds the output up to whole 16-byte blocks: 5
	 * input bytes give 16, and 16 give 32.
	 */
	public static String encryptAES(String data, String pwd) throws Exception {
		Key key = buildAesKey(pwd);
		byte[] iv = new byte[] {8, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		
		Cipher c =Cipher.getInstance("AES/CBC/PKCS5Padding"); 
	    c.init(Cipher.ENCRYPT_MODE, key,ivspec);                
	    byte[] b = c.doFinal(data.getBytes());
	    return new String(new Base64().encode(b));
	}
	/**
	 * Needs the same pwd as encryptAES; a wrong key usually makes doFinal fail its padding check
	 * with BadPaddingException.
	 */
	public static String decryptAES(String data , String pwd) throws Exception {
		Key key = buildAesKey(pwd);
		byte[] iv = new byte[] {8, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		 
		Cipher c =Cipher.getInstance("AES/CBC/PKCS5Padding"); 
	    c.init(Cipher.DECRYPT_MODE, key,ivspec);        
	    byte[] dec = c.doFinal(new Base64().decode(data.toCharArray()));
	    return new String(dec);
	}
	
	
	private static  String padding ="";
	 // Cuts or pads the password to a 16 byte AES key
	 private static Key buildAesKey( String pwd) throws Exception {
	        String keyBuilder = "";
	        
	        if(pwd.length() > 16){
	        	keyBuilder = pwd.substring(0, 16);
	        }else{
		        int padSize = 16 - pwd.length();
		        keyBuilder = pwd + padding.substring(0,padSize);
	        }
	        System.out.println(keyBuilder.length()+"");
	        return new SecretKeySpec(keyBuilder.getBytes(), "AES");
	    }
	 /**
	  * Round-trips file text through xorEncode, a file write, a file read and xorDecode. If the
	  * first read fails, str keeps its initial value and the run continues.
	  */
	 private static void testXorFiles() throws Exception {
		  String str = "";
		  String pwd="";
		  try{
		   pwd = "";
		  str =FileUtil.readFileIntoString(new File("E:\\Workspace\\log.txt"));
		  }catch(Exception e){
			  
		  }
		  
		  
		  String xorStr = xorEncode(str,pwd);
		  printChars(xorStr);	  
		  
		  FileUtil.writeStringtoFile(xorStr, new File("E:\\Workspace\\prefe.txt"));
		  String decStr="";
		  decStr =FileUtil.readFileIntoString(new File("E:\\Workspace\\prefe.txt"));
		  decStr = xorDecode(decStr,pwd);
		
		  printChars(decStr);
		}
	 /**
	  * Checks the xorString round trip twice: once in memory, and once after writing the encoded
	  * text to a file and reading it back.
	  */
	 private static void runPrefXorTest() throws Exception{
		  String str = "";
		  String pwd="";
		  try{
		   pwd = "";
		  str =FileUtil.readFileIntoString(new File("E:\\Workspace\\pref.txt"));
		  }catch(Exception e){
			  
		  }
		  
		  
		  String xorStr = xorString(str,pwd);
		  FileUtil.writeStringtoFile(xorStr, new File("E:\\Workspace\\prefe.txt"));
		  printChars(xorStr);
		  
		  
		  String decStr = xorWithKey(xorStr, pwd);
		  printChars(decStr);
		  decStr="";
		  decStr =FileUtil.readFileIntoString(new File("E:\\Workspace\\prefe.txt"));
		  decStr = xorWithKey(decStr,pwd);
		
		  printChars(decStr);
	 }
	 /**
	  * Encrypts the file text with encryptAES and decrypts it with the same pwd, printing both
	  * results.
	  */
	 private static void testAesFile() throws Exception{
		  String str = "";
		  String pwd="";
		  try{
		  pwd ="";
		  str =FileUtil.readFileIntoString(new File("E:\\Workspace\\log1.txt"));
		  }catch(Exception e){
			  
		  }
		  String encstr = encryptAES(str, pwd);
		  printChars(encstr);
		  
		  String decstr = decryptAES(encstr, pwd);
		  printChars(decstr);
		  
	  }
	 
	/**
	 * Runs the same in-memory and file round trips through xorString and xorWithKey as
	 * runPrefXorTest.
	 */
	public static void main(String[] args) throws Exception{
	  String str = "";
	  String pwd="";
	  try{
	  pwd = "";
	  str =FileUtil.readFileIntoString(new File("E:\\Workspace\\pref.txt"));
	  }catch(Exception e){
		  
	  }
	  
	  
	  String xorStr = xorString(str,pwd);
	  FileUtil.writeStringtoFile(xorStr, new File("E:\\Workspace\\prefe.txt"));
	  printChars(xorStr);
	  
	  
	  String decStr = xorWithKey(xorStr, pwd);
	  printChars(decStr);
	  decStr="";
	  decStr =FileUtil.readFileIntoString(new File("E:\\Workspace\\prefe.txt"));
	  decStr = xorWithKey(decStr,pwd);
	
	  printChars(decStr);
	}
}
