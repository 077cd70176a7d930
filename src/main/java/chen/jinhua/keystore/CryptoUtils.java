/*
 * Turns a 32-character key into a 16-character code using two character tables, and hashes strings
 * to hex MD5. encodeKey maps each character to an index with charToIndex. It then joins adjacent
 * pairs into numbers by adding or multiplying them, and maps each number mod 36 back through
 * indexToChar. md5Hex returns 32 lowercase hex characters, which is the length encodeKey accepts,
 * and charToIndex has an index for every hex character.
 */
package chen.jinhua.keystore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {
    /**
     * Maps 0..35 to 36 different characters; any other index keeps the initial '0'. encodeKey only
     * passes values that are already reduced mod 36.
     */
    public static char indexToChar(int index)
    {
        char result = '0';
        switch (index)
        {
            case 0: result = 'b';break;
            case 1: result = 'Z'; break;
            case 2: result = 'H'; break;
            case 3: result = 'i'; break;
            case 4: result = '1'; break;
            case 5: result = 'O'; break;
            case 6: result = '9'; break;
            case 7: result = '6'; break;
            case 8: result = 'a'; break;
            case 9: result = 'e'; break;
            case 10: result = 'L'; break;
            case 11: result = '5'; break;
            case 12: result = 'm'; break;
            case 13: result = '8'; break;
            case 14: result = '3'; break;
            case 15: result = 'y'; break;
            case 16: result = '4'; break;
            case 17: result = 'D'; break;
            case 18: result = 'r'; break;
            case 19: result = 'S'; break;
            case 20: result = '2'; break;
            case 21: result = 'k'; break;
            case 22: result = 'p'; break;
            case 23: result = 'f'; break;
            case 24: result = 'n'; break;
            case 25: result = 'J'; break;
            case 26: result = '7'; break;
            case 27: result = 'T'; break;
            case 28: result = '0'; break;
            case 29: result = 'G'; break;
            case 30: result = 'w'; break;
            case 31: result = 'X'; break;
            case 32: result = 'v'; break;
            case 33: result = 'Q'; break;
            case 34: result = 'u'; break;
            case 35: result = 'c'; break;
        }

        return result;
    }

    // Digits map to a shuffled 0..9, letters map case-insensitively to 10..35, anything else to 0
    public static int charToIndex(char ch)
    {
        // '2' breaks without assigning a value, so it keeps this 0, the same result as every
        // unlisted character.
        int result = 0;
        switch (ch)
        {
            case '0':result = 9; break;
            case '1':result = 6; break;
            case '2':break;
            case '3':result = 1; break;
            case '4':result = 4; break;
            case '5':result = 3; break;
            case '6':result = 2; break;
            case '7':result = 5; break;
            case '8':result = 8; break;
            case '9':result = 7; break;
            case 'A': case 'a':result = 10; break;
            case 'B': case 'b':result = 11; break;
            case 'C': case 'c':result = 12; break;
            case 'D': case 'd':result = 13; break;
            case 'E': case 'e':result = 14; break;
            case 'F': case 'f':result = 15; break;
            case 'G': case 'g':result = 16; break;
            case 'H': case 'h':result = 17; break;
            case 'I': case 'i':result = 18; break;
            case 'J': case 'j':result = 19; break;
            case 'K': case 'k':result = 20; break;
            case 'L': case 'l':result = 21; break;
            case 'M': case 'm':result = 22; break;
            case 'N': case 'n':result = 23; break;
            case 'O': case 'o':result = 24; break;
            case 'P': case 'p':result = 25; break;
            case 'Q': case 'q':result = 26; break;
            case 'R': case 'r':result = 27; break;
            case 'S': case 's':result = 28; break;
            case 'T': case 't':result = 29; break;
            case 'U': case 'u':result = 30; break;
            case 'V': case 'v':result = 31; break;
            case 'W': case 'w':result = 32; break;
            case 'X': case 'x':result = 33; break;
            case 'Y': case 'y':result = 34; break;
            case 'Z': case 'z':result = 35; break;
        }
        return result;
    }


    public static String encodeKey(String key)
    {
        // Any length other than 32, including an empty key, returns an empty string; a null key
        // throws here.
        int len = key.length();
        if (len != 32)
        {
            return "";
        }

        int[] keys = new int[32];
        for (int i = 0; i < 32; i++)
        {
            keys[i] = charToIndex(key.charAt(i));
        }

        int x = 0;

        // Slot i of the 16 comes from keys 2i and 2i+1, so every key feeds exactly one slot.
        int[] nums = new int[16];

        // Pairs in 0..7 and 16..23 are added, giving 0..70; pairs in 8..15 and 24..31 are
        // multiplied, giving 0..1225.
        for (int i = 0; i < 8; i+=2)
        {
            x = keys[i] + keys[i+1];
            nums[i/2] = x;
        }

        for (int i = 8; i < 16; i+=2)
        {
            // For example, two 'z' characters give 35 * 35 = 1225, which reduces below to 1225 %
            // 36 = 1.
            x = keys[i] * keys[i+1];
            nums[i/2] = x;
        }

        for (int i = 16; i < 24; i+=2)
        {
            x = keys[i] + keys[i+1];
            nums[i / 2] = x;
        }

        for (int i = 24; i < 32; i+=2)
        {
            x = keys[i] * keys[i+1];
            nums[i/2] = x;
        }

        char[] result = new char[16];
        for (int i = 0; i < 16; i++)
        {
            // Indexes are never negative, so the remainder is always in 0..35. For example, 'a'
            // and 'b' in an added pair give 10 + 11 = 21, which stays 21.
            int index = nums[i] % 36;
            result[i] = indexToChar(index);
        }

        return String.valueOf(result);
    }

    public static String md5Hex(String s){
        try{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            for(int i=0;i<messageDigest.length;i++){
                // 0xFF & turns the signed byte into 0..255; a single-digit value gets a leading
                // "0" so every byte becomes two characters.
                if(Integer.toHexString(0xFF & messageDigest[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & messageDigest[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & messageDigest[i]));
            }

            return md5StrBuff.toString();
        }catch(NoSuchAlgorithmException e){
        }catch(UnsupportedEncodingException e){
        }
        // Reached only when MD5 or UTF-8 is unavailable, so the caller gets an empty string
        // instead of an exception.
        return "";
    }

}
