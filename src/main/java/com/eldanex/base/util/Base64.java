/*
 * Encodes bytes to standard Base64 characters with '=' padding, and decodes characters back to
 * bytes while skipping characters outside the alphabet. The constructor fills the reverse table
 * that decode relies on.
 */
package com.eldanex.base.util;

import java.util.Arrays;

/**
 * Base64 encoder,
 * encode from byte[]
 * decode from chars to byte[] (invalid chars such as " " will be ignored)
 */
public class Base64 {
	private final char[] alphabet = ("ABCDEFGHIJKLMNOPQRSTUVWXYZab"
			+ "cdefghijklmnopqrstuvwxyz0123456789+/")
			.toCharArray();

	/**
	 * Maps each char code below 256 to its 6-bit value, or -1 for characters outside the alphabet.
	 */
	private final int[] reverseTable = new int[256];

	
	public Base64() {
		Arrays.fill(reverseTable, -1);
		for (int i = 0, iS = alphabet.length; i < iS; i++){
			reverseTable[alphabet[i]] = i;
		}
		// Mapping '=' to 0 lets padding count as a valid character and decode as zero bits.
		reverseTable['='] = 0;
	}

 
	/**
	 * encode byte[]
	 */
	public char[] encode(byte[] encoded) {
        int lengthDataBits = ((encoded != null) ? encoded.length : 0);

        if (lengthDataBits == 0){
            return (new char[0]);
        }
        int fewerThan24bits = lengthDataBits % 3;
        int numberTriplets = lengthDataBits / 3;
        // Every started 3-byte group yields 4 chars, e.g. 5 bytes: one full triplet plus a
        // remainder of 2 gives (1+1)*4 = 8 chars.
        int lengthDataChars = (fewerThan24bits > 0 ? numberTriplets + 1: numberTriplets) << 2;
        char encodedData[] = new char[lengthDataChars];
        int byte1, byte2, byte3, i, j, k;
       
        for(i=0,j=0;i < (numberTriplets * 3);){
            byte1 = encoded[i++]&0xFF;
            byte2 = encoded[i++]&0xFF;
            byte3 = encoded[i++]&0xFF;
            k = byte1 << 16 | byte2 << 8 | byte3;
            encodedData[j++] = alphabet[k>>>18 & 0x3F];
            encodedData[j++] = alphabet[k>>>12 & 0x3F];
            encodedData[j++] = alphabet[k>>>6  & 0x3F];
            encodedData[j++] = alphabet[k      & 0x3F];
        }

        if (fewerThan24bits > 0){
            byte1  = encoded[i++]&0xFF ;
            byte2  = (fewerThan24bits == 2) ? encoded[i]&0xFF : 0;
            // Packs the remaining one or two bytes into 18 bits. Example for the single byte 0x4D:
            // k = 0x13400, k>>12 = 19 gives 'T', (k>>>6)&0x3F = 16 gives 'Q', so the output is
            // "TQ==".
            k = (byte1 << 10) | (byte2 << 2);
            encodedData[j++] = alphabet[k >> 12 ];
            encodedData[j++] = alphabet[(k>>>6)  & 0x3F];
            encodedData[j++] = (fewerThan24bits == 2)?alphabet[k&0x3F]:'=';
            encodedData[j++] = '=';
        }
        return encodedData;
    }

	/**
	 * Decode base64 string
	 */
	public  String decodeToStr(String b64str) { 
		try {
			// Bytes are turned into text with the platform default charset. Any failure, including
			// null input, yields an empty string.
			return new String(decode(b64str.toCharArray()));
		}catch(Exception e) {
			return "";
		}
	}
	
    public  byte[] decode(char[] encodedData) {
    	try {

    	
        byte decodedData[] = null;
        int lengthDataBits = encodedData != null ? encodedData.length : 0;
        if (lengthDataBits == 0){
            return new byte[0];
        }

        int numberQuadruple = 0;
        {
        	// Counts characters with no table value so they can be skipped. The valid characters
        	// left must form whole groups of four, otherwise null is returned.
        	for (int i=0;i<lengthDataBits;i++)
        		if (reverseTable[encodedData[i]]<0) //invalid char
        			numberQuadruple++;
	        if ((lengthDataBits-numberQuadruple) % 4 != 0){
	            return null;
	        }
        }

        // count trailing padding to adjust size
        int delta = 0;
        // Walks back from the end until a character with a value above 0. Only '=' adds to delta,
        // so skipped characters and 'A' (value 0) are passed over.
        for(int i=lengthDataBits; i>1 ;){
            i--;
            if (reverseTable[encodedData[i]] > 0) {
            	break;
            }
            if(encodedData[i] == '=') {
            	delta++;
            }
        }

        // Every 4 valid characters give 3 bytes, e.g. 8 valid characters ending in one '=': 8*6>>3
        // = 6, minus 1 gives 5 bytes.
        decodedData = new byte[((lengthDataBits - numberQuadruple) * 6 >> 3) - delta];

        int i = 0;
        for(int j=0; j < decodedData.length; ){            
            int lv = 0;
    		for (int k=0;k<4;k++) {
    			int j2;
    			if ((j2=reverseTable[encodedData[i++]])>=0)
    				lv |= j2<<(18-k*6);
    			else k--; //skip invalid char  
    		}
    		decodedData[j++] = (byte)(lv >>16);
    		// The length checks drop the zero bytes that padding would otherwise produce.
    		if (j<decodedData.length) {	
    			decodedData[j++] = (byte)(lv>> 8);
    			if (j<decodedData.length) {
    				decodedData[j++] = (byte) lv;
    			}
    		}    		
        }

        return decodedData; 
    	
    	}catch(Exception e) {
    		//treat incorrect text
    		return (new String(encodedData)).getBytes();
    	}
    }
	
    public static void main(String[] args) {
    	final String SS="PLACEHOLDER_SECRET";
		
    	Base64 en=new Base64();		
		
    	String s=new String(en.encode(SS.getBytes()));
    	System.out.println(String.valueOf(s));
	}
    
}
