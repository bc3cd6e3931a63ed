/*
 * Static helpers for byte-oriented protocol and text work: block-grown arrays for objects, bytes
 * and ints, comparison and numeric parsing over byte ranges, and JIS (ISO-2022-JP escapes) to and
 * from Shift_JIS on strings holding one byte per char. They also cover string replace, split and
 * count, date formatting and parsing, lenient number conversion, hex and Base64 codecs, IPv4, host
 * and mail address checks, a process launcher and thread naming. Most methods stand alone: the
 * append methods grow their buffer through expand, each isValidDate pairs a parse with the
 * matching format, and the address checks slice their input with split into an array sized by the
 * caller. Shared state is the public, mutable DEFAULT_TIME_ZONE_ID, read on each call, and the two
 * Base64 tables, whose decode side is filled once in the static initializer.
 */
package lib.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Util {
	
	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private Util() {}
	
	/**
	 * Growth block for the Object and int expand overloads that take no increment.
	 */
	private static final int LIST_SIZE = 8;
	/**
	 * Growth block for the byte expand and append overloads that take no increment.
	 */
	private static final int READ_BYTE_SIZE = 1024;
	public static String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Public and not final, so assigning it changes the zone used by every one-argument
	 * formatDate, parseDate and isValidDate call, and by createID when it gets no zone.
	 */
	public static String DEFAULT_TIME_ZONE_ID = "GMT+0900";
	
	public static Object[] expand(int lastIndex, Object[] original) throws IllegalArgumentException {			
		return expand(LIST_SIZE, lastIndex, original);
	}
	
	/**
	 * Grows original so that lastIndex is a valid index and never shrinks it. When the array is
	 * already long enough, the same reference comes back. Otherwise a new array receives the old
	 * elements at the same positions and the rest stay null. A null original counts as length 0,
	 * so the first call allocates. increment must be positive, because zero makes the length
	 * division throw ArithmeticException. Callers must keep the returned array, since it may
	 * differ from the one passed in.
	 */
	public static Object[] expand(int increment, int lastIndex, Object[] original) throws IllegalArgumentException {
		
		if (lastIndex < 0) throw new IllegalArgumentException("index is 0 and over.");
		
		int originalLength = 0;
		if (original != null) originalLength = original.length;
		
		// This is the smallest multiple of increment strictly above lastIndex + 1, so at least one
		// slot always follows lastIndex. With increment 8, lastIndex 6 gives (7/8+1)*8 = 8 and
		// lastIndex 7 gives (8/8+1)*8 = 16.
		int newArrayLength = ((lastIndex +1) / increment + 1) * increment;
		
		if (originalLength < newArrayLength) {
			Object[] newArray = new Object[newArrayLength];
			if (original != null) {
				for (int i = 0; i < original.length; i++) {
					newArray[i] = original[i];
				}
			}
			return newArray;
		}
		
		return original;
		
	}
	
	public static byte[] expand(int lastIndex, byte[] original) throws IllegalArgumentException {			
		return expand(READ_BYTE_SIZE, lastIndex, original);
	}
	
	/**
	 * Byte form of the Object version above, with the same length rule and reuse of a long-enough
	 * array; new slots are zero.
	 */
	public static byte[] expand(int increment, int lastIndex, byte[] original) throws IllegalArgumentException {
		
		if (lastIndex < 0) throw new IllegalArgumentException("index is 0 and over.");
		
		int originalLength = 0;
		if (original != null) originalLength = original.length;
		
		int newArrayLength = ((lastIndex +1) / increment + 1) * increment;
		
		if (originalLength < newArrayLength) {
			byte[] newArray = new byte[newArrayLength];
			if (original != null) {
				for (int i = 0; i < original.length; i++) {
					newArray[i] = original[i];
				}
			}
			return newArray;
		}
		
		return original;
		
	}
	
	public static byte[] append(byte[] original, int lastIndex, byte b) throws IllegalArgumentException {
		return append(READ_BYTE_SIZE, original, lastIndex, b);
	}
	
	/**
	 * Stores one byte at lastIndex, growing the buffer first, and returns the buffer, which may be
	 * new. The caller tracks the fill position itself and passes it back on the next call.
	 * increment is checked here because expand would otherwise fail inside its division.
	 */
	public static byte[] append(int increment, byte[] original, int lastIndex, byte b) throws IllegalArgumentException {
		
		if (lastIndex < 0) throw new IllegalArgumentException("last index is 0 and over.");
		if (increment < 1) throw new IllegalArgumentException("increment is 1 and over.");
		
		byte[] newArray = expand(increment, lastIndex, original);
		newArray[lastIndex] = b;
		
		return newArray;
		
	}
	
	public static byte[] append(byte[] original, int lastIndex, byte[] b, int offset, int length) throws IllegalArgumentException {
		return append(READ_BYTE_SIZE, original, lastIndex, b, offset, length);
	}
	
	/**
	 * Copies length bytes of b, starting at offset, into the buffer from lastIndex onward.
	 * Capacity is computed from the whole of b rather than from length, so the buffer holds any
	 * length up to b.length - offset. A range past the end of b throws
	 * ArrayIndexOutOfBoundsException while copying, and a null b throws NullPointerException.
	 */
	public static byte[] append(int increment, byte[] original, int lastIndex, byte[] b, int offset, int length) throws IllegalArgumentException {
		
		if (lastIndex < 0) throw new IllegalArgumentException("last index is 0 and over.");
		if (increment < 1) throw new IllegalArgumentException("increment is 1 and over.");
		
		byte[] newArray = expand(increment, lastIndex + b.length, original);
		
		for (int i = 0; i < length; i++) {
			newArray[lastIndex + i] = b[i + offset];
		}
		
		return newArray;
		
	}
	
	/**
	 * Int arrays grown through this overload get 0 in their new slots.
	 */
	public static int[] expand(int lastIndex, int[] original) throws IllegalArgumentException {			
		return expand(LIST_SIZE, lastIndex, original, 0);
	}
	
	public static int[] expand(int lastIndex, int[] original, int fill) throws IllegalArgumentException {			
		return expand(LIST_SIZE, lastIndex, original, fill);
	}
	
	/**
	 * Uses the same length rule as the Object version, but every slot from the old length upward
	 * is set to fill. Unused entries can then be told from stored ones, for example by filling
	 * with -1 when 0 is a valid value.
	 */
	public static int[] expand(int increment, int lastIndex, int[] original, int fill) throws IllegalArgumentException {
		
		if (lastIndex < 0) throw new IllegalArgumentException("index is 0 and over.");
		
		int originalLength = 0;
		if (original != null) originalLength = original.length;
		
		int newArrayLength = ((lastIndex +1) / increment + 1) * increment;
		
		if (originalLength < newArrayLength) {
			int[] newArray = new int[newArrayLength];
			if (original != null) {
				for (int i = 0; i < original.length; i++) {
					newArray[i] = original[i];
				}
				for (int i = originalLength; i < newArrayLength; i++) {
					newArray[i] = fill;
				}
			} else {
				for (int i = 0; i < newArray.length; i++) {
					newArray[i] = fill;
				}
			}
			return newArray;
		}
		
		return original;
		
	}
	
	/**
	 * Compares two ranges byte by byte. Differing lengths give false at once, and two zero-length
	 * ranges give true without touching either array. Ranges outside the arrays throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean equalsBytes(byte[] b1, int offset1, int length1, byte[] b2, int offset2, int length2) {
		
		boolean equals = true;
		
		if (length1 == length2) {
			for (int i = 0; i < length1; i++) {
				if (b1[offset1 + i] != b2[offset2 + i]) {
					equals = false;
					break;
				}
			}
		} else {
			equals = false;
		}
		
		return equals;
		
	}
	
	/**
	 * Reads length bytes as an unsigned big-endian number, so bytes 0x01 0x02 give (1 << 8) + 2 =
	 * 258. The 0xff mask makes negative bytes count as 128 to 255. Past four bytes the earliest
	 * ones shift out of the int, and length 0 yields 0.
	 */
	public static int calcBytes2Int(byte[] b, int offset, int length) {
		
		int result = 0;
		
		for (int i = offset; i < offset + length; i++) {
			result = (result << 8) + (b[i] & 0xff);
		}
		
		return result;
		
	}
	
	/**
	 * Long form of calcBytes2Int; it holds eight bytes before the first ones shift out.
	 */
	public static long calcBytes2Long(byte[] b, int offset, int length) {
		
		long result = 0;
		
		for (int i = offset; i < offset + length; i++) {
			result = (result << 8) + (b[i] & 0xff);
		}
		
		return result;
		
	}
	
	/**
	 * Parses ASCII hex digits from the last byte backward, so digit i is shifted left by 4*i.
	 * Letters are accepted in either case, and any other byte, including a sign or space, throws
	 * NumberFormatException. For "1F", 'F' at i 0 gives 15 and '1' adds 1 << 4, for 31. More than
	 * eight digits shift the leading ones out.
	 */
	public static int parseIntegerHex(byte[] b, int offset, int length) throws NumberFormatException {
		
		int result = 0;
		
		for (int i = 0; i < length; i++) {
			int digit = b[offset + length -1 - i] & 0xff;
			if (0x30 <= digit && 0x39 >= digit) {
				digit = digit - 0x30;
			} else if (0x41 <= digit && 0x46 >= digit) {
				// 0x37 is 'A' minus 10, so 'A' to 'F' map to 10 to 15; 0x57 does the same for
				// lower case.
				digit = digit - 0x37;
			} else if (0x61 <= digit && 0x66 >= digit) {
				digit = digit - 0x57;
			} else {
				throw new NumberFormatException("invalid hex. " + (char)b[offset+length-1-i]);
			}
			result = result + (digit << (4 * i));
		}
		
		return result;
		
	}
	
	/**
	 * Parses unsigned ASCII decimal from the last byte backward, multiplying each digit by its
	 * place value: "305" gives 5 + 0*10 + 3*100 = 305. A sign or any non-digit throws
	 * NumberFormatException. Values beyond the int range wrap without error, and length 0 yields
	 * 0.
	 */
	public static int parseInteger(byte[] b, int offset, int length) throws NumberFormatException {
		
		int result = 0;
		int digits = 1;
		
		for (int i = 0; i < length; i++) {
			int digit = b[offset + length -1 - i] & 0xff;
			if (0x30 <= digit && 0x39 >= digit) {
				digit = digit - 0x30;
			} else {
				throw new NumberFormatException("invalid decimal. " + (char)b[offset+length-1-i]);
			}
			result = result + digit * digits;
			digits = digits * 10;
		}
		
		return result;
		
	}
	
	/**
	 * Left-pads a non-negative number with zeros to width; a number with width digits or more
	 * comes back as is. For (42, 5) the loop counts 2 digits, so three zeros are added, giving
	 * "00042".
	 */
	public static String formatNumber(int i, int width) {
		
		if (i < 0) {
			throw new IllegalArgumentException("number is 0 and over. " + i);
		}
		
		if (width < 1) {
			throw new IllegalArgumentException("digit is 1 and over. " + width);
		}
		
		int im = i;
		int digit = 1;
		// Counts decimal digits by repeated division; digit starts at 1 so the value 0 still has
		// one digit.
		while ((im = im / 10) > 0) {
			digit++;
		}
		
		if (digit >= width) {
			return "" + i;
		}
		
		int digitDiff = width - digit;
		
		StringBuffer zeroPadding = new StringBuffer();
		for (int j = 0; j < digitDiff; j++) {
			zeroPadding.append('0');
		}
		zeroPadding.append("" + i);
		
		return zeroPadding.toString();
		
	}
	
	/**
	 * Compares a string with a byte range by casting each char to byte, which keeps only its low
	 * eight bits, so it suits single-byte text. A null or empty string, null array, negative
	 * offset, non-positive length or any index outside the array gives false rather than an
	 * exception.
	 */
	public static boolean equals(String s1, byte[] b, int b_offset, int b_length) {
		
		if (s1 == null || s1.length() == 0) {
			return false;
		}
		
		if (b == null || b_offset < 0 || b_length <= 0) {
			return false;
		}
		
		if (s1.length() != b_length) {
			return false;
		}
		
		for (int i = 0; i < s1.length(); i++) {
			
			int b_index = b_offset + i;
			
			if (b_index <= -1 || b_index >= b.length) {
				return false;
			}
			
			byte b2 = (byte) s1.charAt(i);
			
			if (b[b_index] != b2) return false;
			
		}
		
		return true;
		
	}
	
	public static boolean startsWith(String s1, byte[] b, int b_offset, int b_length) {
		
		return startsWith(s1, b, b_offset, b_length, 0);
		
	}
	
	/**
	 * Checks whether the range begins with s1, with b_around moving the compared window by that
	 * many bytes, possibly backward. A string longer than b_length, or a window reaching outside
	 * the array, gives false.
	 */
	public static boolean startsWith(String s1, byte[] b, int b_offset, int b_length, int b_around) {
		
		if (s1 == null || s1.length() == 0) {
			return false;
		}
		
		if (b == null || b_offset < 0 || b_length <= 0) {
			return false;
		}
		
		for (int i = 0; i < s1.length(); i++) {
			
			if (i >= b_length) return false;
			
			int b_index = b_offset + i + b_around;
			
			if (b_index <= -1 || b_index >= b.length) {
				return false;
			}
			
			byte b2 = (byte) s1.charAt(i);
			
			if (b[b_index] != b2) return false;
			
		}
		
		return true;
		
	}
	
	public static boolean endsWith(String s1, byte[] b, int b_offset, int b_length) {
		
		return endsWith(s1, b, b_offset, b_length, 0);
		
	}
	
	/**
	 * Matches s1 from its last char backward against the range ending at b_offset + b_length - 1,
	 * shifted by b_around. For s1 "\r\n" and a 10-byte range at offset 0, b[9] is checked against
	 * '\n' and b[8] against '\r'.
	 */
	public static boolean endsWith(String s1, byte[] b, int b_offset, int b_length, int b_around) {
		
		if (s1 == null || s1.length() == 0) {
			return false;
		}
		
		if (b == null || b_offset < 0 || b_length <= 0) {
			return false;
		}
		
		int b_endsWithOffset = b_offset + b_length - 1;
	
		for (int i = 0; i < s1.length(); i++) {
			
			if (i >= b_length) return false;
			
			int b_index = b_endsWithOffset - i + b_around;
			
			if (b_index <= -1 || b_index >= b.length) {
				return false;
			}
			
			byte b2 = (byte) s1.charAt(s1.length() - 1 - i);
			
			if (b[b_index] != b2) return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * Treats each char of original as one raw byte, through ISO8859_1, which maps chars 0 to 0xFF
	 * one to one, then decodes those bytes with charset. Chars above 0xFF are replaced by the
	 * encoder. An unknown charset throws UnsupportedEncodingException, an IOException, and null or
	 * empty input comes back unchanged.
	 */
	public static String toUNICODE(String original, String charset) throws IOException{
		
		if (original == null || original.length() == 0 || charset == null || charset.length() == 0) return original;
		
		return new String(original.getBytes("ISO8859_1"), charset);
		
	}
	
	/**
	 * Reverse of toUNICODE: encodes with charset and carries each resulting byte as one char from
	 * 0 to 0xFF, so the pair round-trips text the charset can represent.
	 */
	public static String fromUNICODE(String original, String charset) throws IOException{

		if (original == null || original.length() == 0 || charset == null || charset.length() == 0) return original;
		
		return new String(original.getBytes(charset), "ISO8859_1");
		
	}
	
	/**
	 * Converts JIS text to Shift_JIS, both carried as one byte per char. status is a state
	 * machine: 0 is plain text, 1 follows ESC, 2 follows ESC $, 3 follows ESC (, and 4 is inside a
	 * two-byte run. ESC $ B or ESC $ @ opens a run and ESC ( B or ESC ( J closes it; these
	 * sequences are dropped, while other ESC sequences are copied through.
	 */
	public static String convertJIStoSJIS(String original){
		
		if (original == null || original.length() == 0) return original;
		
		StringBuffer sb = new StringBuffer();

		int status = 0;

		char ch;
		for (int i = 0 ; i < original.length(); i++) {
			ch = original.charAt(i);
			if (status == 0) { // 通常文字
				if (ch == '\033') {
					status = 1;
				} else {
					sb.append(ch);
				}
			} else if (status == 1) { // ESCAPE
				if (ch == '$') {
					status = 2;
				} else if (ch == '(') {
					status = 3;
				} else {
					sb.append('\033');
					sb.append(ch);
					status = 0;
				}
			} else if (status == 2) { // ESC$ までの処理
				if (ch == 'B' || ch == '@') {
					status = 4; //JIS2バイト
				} else {
					sb.append('\033');
					sb.append('$');
					sb.append(ch);
					status = 0;
				}
			} else if (status == 3) { // ESC( までの処理
				if (ch == 'B' || ch == 'J') {
					status = 0;
				} else {
					sb.append('\033');
					sb.append('(');
					sb.append(ch);
					status = 0;
				}
			} else if (status == 4) { // 2バイト文字 (ESC$B から ESC(B の間まで )
				if (ch == '\033') {
					status = 1;
					continue;
				}
				// A run ending on a single char has no partner byte, so that char is copied raw.
				if (i + 1 == original.length()) {
					sb.append(ch);
					break;
				}
				// JIS to Shift_JIS arithmetic on one pair. For 0x30 0x21, 0x30 is even, so b =
				// 0x21 + 0x7D = 0x9E, then incremented to 0x9F for being at or above 0x7F, and a =
				// ((0x30 - 0x21) >> 1) + 0x81 = 0x88. For the odd 0x31 0x21, b = 0x40 and a =
				// 0x89.
				int a = ch;
				int b = original.charAt(i+1);
				if ((a & 0x01) != 0) {
					b = b + 0x1F;
				} else {
					b = b + 0x7D;
				}
				if (b >= 0x7f) {
					b++;
				}
				a = ((a - 0x21) >> 1) + 0x81;
				// Lead bytes above 0x9F move up by 0x40 to skip the gap between the two Shift_JIS
				// lead-byte blocks.
				if (a > 0x9f) {
					a = a + 0x40;
				}
				sb.append((char) a);
				sb.append((char) b);
				// Consumes the second byte of the pair.
				i++;
			}
		}

		return sb.toString();

	}
	
	/**
	 * Converts Shift_JIS text to JIS, both carried one byte per char. Here status 1 means
	 * single-byte mode and 0 means inside a two-byte run, the reverse of convertJIStoSJIS. The
	 * first char at or above 0x80 emits ESC $ B, and the next char below 0x80 emits ESC ( B before
	 * itself. Every char at or above 0x80 is taken as the lead byte of a pair.
	 */
	public static String convertSJIStoJIS(String original){

		if (original == null || original.length() == 0) return original;
		
		StringBuffer sb = new StringBuffer();
		int status = 1;
		char ch;
		for (int i = 0 ; i < original.length(); i++){
			ch = original.charAt(i);
			if (status != 0) {
				if (ch < 0x80) {
					sb.append(ch);
					continue;
				}
				sb.append('\033');
				sb.append('$');
				sb.append('B');
				status = 0;
			} else {
				if (ch < 0x80) {
					sb.append('\033');
					sb.append('(');
					sb.append('B');
					sb.append(ch);
					status = 1;
					continue;
				}
			}
			if (i + 1 == original.length()) {
				sb.append(ch);
				break;
			}
			// Inverse of the pair arithmetic in convertJIStoSJIS. For 0x88 0x9F, a = ((0x88 -
			// 0x71) << 1) + 1 = 0x2F and b drops to 0x9E; being at least 0x9E, b becomes 0x21 and
			// a becomes 0x30. For 0x89 0x40, a = 0x31 and b = 0x40 - 0x1F = 0x21.
			int a = ch;
			int b = original.charAt(i + 1);
			if (a <= 0x9f) {
				a = a - 0x71;
			} else {
				a = a - 0xB1;
			}
			a = (a << 1) + 1;
			if (b > 0x7F) {
				b--;
			}
			if (b >= 0x9E) {
				b = b - 0x7D;
				a++;
			} else {
				b = b - 0x1F;
			}
			sb.append((char) a);
			sb.append((char) b);
			i++;
		}
		// Text ending inside a run is closed with ESC ( B so the output ends in single-byte mode.
		if (status == 0) {
			sb.append('\033');
			sb.append('(');
			sb.append('B');
		}
		return sb.toString();
		
	}
	
	/**
	 * Replaces each non-overlapping occurrence of target in in with src, scanning left to right. A
	 * null or empty target, a null src, or no match returns in itself, since the buffer is only
	 * made on the first hit. For replace("ab", "X", "aabab"), hits at 1 and 3 give "aXX".
	 */
	public static String replace(String target, String src, String in) {
		
		if (target == null || target.length() == 0 || src == null || in == null) return in;
		
		StringBuffer sb = null;
		int c = 0;
		int res = 0;
		
		while ((res = in.indexOf(target, c)) != -1) {
			if (sb == null) sb = new StringBuffer();
			for (int i = c; i < res; i++) {
				sb.append(in.charAt(i));
			}
			sb.append(src);
			// Resuming after the match keeps overlaps from being replaced twice: "aaa" with target
			// "aa" gets one replacement.
			c = res + target.length();
		}
		
		if (sb == null) return in;
		
		for (int i = c; i < in.length(); i++) {
			sb.append(in.charAt(i));
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Splits in at each non-overlapping occurrence of target into the caller's array and returns
	 * that same array. The array needs one slot more than the number of matches, which count
	 * supplies, or ArrayIndexOutOfBoundsException is thrown. Slots past the last piece keep their
	 * old contents. For split(new String[3], ",", "a,,b") the result is {"a", "", "b"}, and a
	 * trailing separator leaves a final empty piece.
	 */
	public static String[] split(String[] result, String target, String in) {
		
		// Null or empty input, or an empty array, returns result untouched.
		if (in == null || in.length() == 0 || result == null || result.length == 0) return result;
		
		if (target == null || target.length() == 0) {
			result[0] = in;
			return result;
		}
		
		int in_length = in.length();
		int t_length = target.length();
		
		int c = 0;
		int r = 0;
		for (int i = 0; i < in_length; i++) {
			
			boolean match = true;
			
			for (int j = 0; j < t_length; j++) {
				
				if (i + j >= in_length) {
					match = false;
					break;
				}
				
				if (in.charAt(i + j) != target.charAt(j)) {
					match = false;
					break;
				}
				
			}
			
			if (match) {
				result[r] = in.substring(c, i);
				c = i + t_length;
				// Together with the loop increment, this moves i to the first char after the
				// match.
				i = (i + t_length)-1;
				r++;
			}
			
		}
		
		// The text after the last match, or all of in when nothing matched, fills the next slot.
		result[r] = in.substring(c, in_length);
		
		return result;
		
	}
	
	/**
	 * Renders the exception line and then one line per stack frame, each ended by nl. If building
	 * the text throws, for instance because e is null, the inner handler appends that exception
	 * instead. Only a failure inside that handler falls back to printing e to standard error.
	 */
	public static String toStackTrace(Exception e, String nl) {
		
		StringBuffer info = new StringBuffer();
		
		try {
			try {

				StackTraceElement[] sts;

				sts = e.getStackTrace();

				info.append("[exception]: " + e + nl);

				for (int i = 0; i < sts.length; i++) {

					info.append("\t[trace]: " + sts[i].toString() + nl);

				}
			} catch (Exception ex) {
				info.append("[exception]: " + ex + "\n");
			}
		} catch (Exception fatal) {
			e.printStackTrace();
		}

		return info.toString();
		
	}
	
	/**
	 * Adds up each char's UTF-16 code, so "AB" gives 65 + 66 = 131; a null id throws
	 * NullPointerException.
	 */
	public static int sum(String id) {
		
		int sum = 0;
		for (int i = 0; i < id.length(); i++) {
			sum += id.charAt(i);
		}
		
		return sum;
		
	}
	
	/**
	 * Returns a value from 0 to 999,999,999, which fits the nine digits that createID pads it to.
	 * Every call seeds a fresh Random from nanoTime plus the thread id.
	 */
	public static int random() {
		
		int id = 0;
		
		try {
			
			Random random = new Random(System.nanoTime() + Thread.currentThread().getId());
			
			id = random.nextInt(1000000000);
			
		} catch (Exception e) {
			
		}
		
		return id;
		
	}
	
	public static String createID() {
		
		return createID(null);
		
	}
	
	/**
	 * Builds a 23-char id: the current time as yyyyMMddHHmmss in the given zone, or
	 * DEFAULT_TIME_ZONE_ID when none is given, then the random value padded to nine digits. Ids
	 * made in the same second differ only in their random part.
	 */
	public static String createID(String timeZoneID) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		
		if (timeZoneID == null || timeZoneID.length() == 0) timeZoneID = DEFAULT_TIME_ZONE_ID;
		
		formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		String time = formatter.format(new Date());
		
		String random = formatNumber(random(), 9);
		
		return time + random;
		
	}
	
	/**
	 * Computes the same sum as sum(): the UTF-16 codes of all chars added up.
	 */
	public static int calcString(String value) {
		
		int result = 0;
		
		for (int i = 0; i < value.length(); i++) {
			
			int c = value.charAt(i);
			
			result += c;
			
		}
		
		return result;
		
	}
	
	/**
	 * Counts the pieces split would produce, so its array can be sized first. Null or empty in
	 * gives 0, and null or empty src gives 1. Otherwise a match never ends past in_length, so the
	 * final check always adds one, and the result is the match count plus one: count(",", "a,,b")
	 * gives 3.
	 */
	public static int count(String src, String in) {
		
		if (in == null || in.length() == 0) return 0;
		
		if (src == null || src.length() == 0) return 1;
		
		int result = 0;
		
		int in_length = in.length();
		int src_length = src.length();
		
		int max = 0;
		for (int i = 0; i < in_length; i++) {
			
			boolean match = true;
			
			for (int j = 0; j < src_length; j++) {
				
				if (i + j >= in_length) {
					match = false;
					break;
				}
				
				if (in.charAt(i + j) != src.charAt(j)) {
					match = false;
					break;
				}
				
			}
			
			if (match) {
				result++;
				max = i + src_length;
				i = (i + src_length) - 1;
			}
			
		}
		
		if (max <= in_length) {
			result++;
		}
		
		return result;
		
	}
	
	public static String formatDate(long timestamp) {
		
        return formatDate(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	/**
	 * Formats milliseconds since the epoch as yyyyMMddHHmmss. A null or empty zone leaves the
	 * formatter on the JVM default zone, unlike the one-argument overload, which passes
	 * DEFAULT_TIME_ZONE_ID. Each call makes its own SimpleDateFormat because that class is not
	 * thread-safe.
	 */
	public static String formatDate(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static String formatDate1(long timestamp) {
		
        return formatDate1(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	/**
	 * Zone handling is the same as in formatDate; only the pattern differs, here and in
	 * formatDate2 to formatDate5.
	 */
	public static String formatDate1(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static String formatDate2(long timestamp) {
		
        return formatDate2(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static String formatDate2(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static String formatDate3(long timestamp) {
		
        return formatDate3(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static String formatDate3(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static String formatDate4(long timestamp) {
		
        return formatDate4(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static String formatDate4(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static String formatDate5(long timestamp) {
		
        return formatDate5(timestamp, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static String formatDate5(long timestamp, String timeZoneID) {
    	
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        
        return formatter.format(new Date(timestamp));
        
    }
	
	public static long parseDate(String date) {
		
        return parseDate(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	/**
	 * Parses yyyyMMddHHmmss into milliseconds since the epoch, in the given zone or the JVM
	 * default when it is null or empty. Any failure, including a null date or text the pattern
	 * rejects, returns 0. The formatter is lenient and parse may stop before the end of the text,
	 * so out-of-range fields roll over and trailing text is ignored.
	 */
	public static long parseDate(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	public static long parseDate1(String date) {
		
        return parseDate1(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	/**
	 * Follows the same rules as parseDate with the yyyy-MM-dd pattern; parseDate2 to parseDate5 do
	 * likewise with their own patterns.
	 */
	public static long parseDate1(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	public static long parseDate2(String date) {
		
        return parseDate2(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static long parseDate2(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	public static long parseDate3(String date) {
		
        return parseDate3(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static long parseDate3(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	public static long parseDate4(String date) {
		
        return parseDate4(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static long parseDate4(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	public static long parseDate5(String date) {
		
        return parseDate5(date, DEFAULT_TIME_ZONE_ID);
        
    }
	
	public static long parseDate5(String date, String timeZoneID) {
    	
        long result = 0;
        
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");   
            if (timeZoneID != null && timeZoneID.length() > 0) formatter.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            result = formatter.parse(date).getTime();
        } catch (Exception e) {
            result = 0;
        }
        
        return result;
        
    }
	
	/**
	 * Accepts a date only if it parses and formatting the result in the same zone gives back
	 * identical text. A month of 13 rolls into the next year and trailing characters are dropped
	 * by the lenient parse; both change the reformatted text, so they are rejected. A null date
	 * returns false through the 0 from parseDate.
	 */
	public static boolean isValidDate(String date) {
		
		long time = parseDate(date);
		if (time == 0) return false;
		if (date.equals(formatDate(time))) return true;
		
		return false;
		
	}
	
	/**
	 * Applies the same check for the yyyy-MM-dd form; the numbered variants below pair parseDateN
	 * with formatDateN the same way.
	 */
	public static boolean isValidDate1(String date) {
		
		long time = parseDate1(date);
		if (time == 0) return false;
		if (date.equals(formatDate1(time))) return true;
		
		return false;
		
	}
	
	public static boolean isValidDate2(String date) {
		
		long time = parseDate2(date);
		if (time == 0) return false;
		if (date.equals(formatDate2(time))) return true;
		
		return false;
		
	}
	
	public static boolean isValidDate3(String date) {
		
		long time = parseDate3(date);
		if (time == 0) return false;
		if (date.equals(formatDate3(time))) return true;
		
		return false;
		
	}
	
	public static boolean isValidDate4(String date) {
		
		long time = parseDate4(date);
		if (time == 0) return false;
		if (date.equals(formatDate4(time))) return true;
		
		return false;
		
	}
	
	public static boolean isValidDate5(String date) {
		
		long time = parseDate5(date);
		if (time == 0) return false;
		if (date.equals(formatDate5(time))) return true;
		
		return false;
		
	}
	
	/**
	 * Parses a decimal int and returns 0 for null, non-numeric or out-of-range text, so a result
	 * of 0 may mean either.
	 */
	public static int toInteger(String value) {
		
		int intValue = 0;
		
		try {
			
			intValue = Integer.parseInt(value);

		} catch (Exception e) {
			
			intValue = 0;
		
		}
		
		return intValue;
		
	}
	
	public static long toLong(String value) {
		
		long longValue = 0;
		
		try {
			
			longValue = Long.parseLong(value);

		} catch (Exception e) {
			
			longValue = 0;
		
		}
		
		return longValue;
		
	}
	
	/**
	 * Goes through BigDecimal, which accepts forms like "1.5E3" but not "NaN", "Infinity" or
	 * surrounding spaces; those, and null, give 0. A value beyond float range becomes infinity
	 * rather than failing.
	 */
	public static float toFloat(String value) {
		
		float floatValue = 0;
		
		try {
			
			floatValue = (new BigDecimal(value)).floatValue();

		} catch (Exception e) {
			
			floatValue = 0;
		
		}
		
		return floatValue;
		
	}
	
	/**
	 * Performs the same conversion as toFloat at double precision.
	 */
	public static double toDouble(String value) {
		
		double doubleValue = 0;
		
		try {
			
			doubleValue = (new BigDecimal(value)).doubleValue();

		} catch (Exception e) {
			
			doubleValue = 0;
		
		}
		
		return doubleValue;
		
	}
	
	/**
	 * Shows a size in units of type, such as 1024 or 1000, with a K, M or G suffix. Below type the
	 * plain double text comes back, like "512.0". Otherwise the scaled value gets 0.05 added and
	 * is cut one digit after the point, which rounds to one decimal. With type 1024, 1536 gives
	 * 1.55 and "1.5K", and 1100 gives 1.124 and "1.1K". Values of type cubed and above all use G.
	 */
	public static String formatByteUnit(double start, int type) {
		
		StringBuffer result = new StringBuffer();
		
		try {
			
			if (start < type) {
				result.append("" + start);
			} else if (start < type * type) {
				String kb_byte = "" + ((start / type) + 0.05);
				int point = kb_byte.indexOf(".");
				if (point != -1) {
					kb_byte = kb_byte.substring(0, point + 2);
				}
				result.append(kb_byte + "K");
			} else if (start < type * type * type) {
				String mb_byte = "" + ((start / type / type) + 0.05);
				int point = mb_byte.indexOf(".");
				if (point != -1) {
					mb_byte = mb_byte.substring(0, point + 2);
				}
				result.append(mb_byte + "M");
			} else {
				String gb_byte = "" + ((start / type / type / type) + 0.05);
				int point = gb_byte.indexOf(".");
				if (point != -1) {
					gb_byte = gb_byte.substring(0, point + 2);
				}
				result.append(gb_byte + "G");
			}
			
		} catch (Exception e) {
			return "" + start;
		}
		
		return result.toString();
		
	}
	
	/**
	 * Matches the whole string against a regular expression compiled on each call. A null or empty
	 * argument, or an invalid pattern, returns false instead of throwing.
	 */
	public static boolean match(String pattern, String src) {
		
		try {
			
			if (src == null || src.length() == 0) return false;
			if (pattern == null || pattern.length() == 0) return false;
			
			return Pattern.compile(pattern).matcher(src).matches();
			
        } catch (Exception e) {
        	
			return false;
        	
        }
		
	}
	
	/**
	 * Groups digits with the default locale's NumberFormat, so the separator follows the JVM
	 * locale.
	 */
	public static String formatCommaNumber(int value) {
		
		return NumberFormat.getInstance().format(value);
		
	}
	
	/**
	 * Text that is not an int comes back unchanged rather than formatted.
	 */
	public static String formatCommaNumber(String value) {
		
		int number = 0;
		
		try {
			number = Integer.parseInt(value);
		} catch (Exception e) {
			return value;
		}
		
		return formatCommaNumber(number);
		
	}
	

	public static String formatCommaNumber(long value) {
		
		return NumberFormat.getInstance().format(value);
		
	}
	
	/**
	 * Sorts in ascending order through the two-argument sort.
	 */
	public static String[] sort(String[] src) {
		return sort(src, 0);
	}
	
	/**
	 * 0 == asc, 1 == desc
	 */
	public static String[] sort(String[] src, int type) {
		
		// Exchange sort in place by String.compareTo, quadratic in length. After each outer pass,
		// src[i] holds the smallest or largest remaining string. Any type other than 0 or 1 leaves
		// the order as it was, and a null element throws NullPointerException once compared. The
		// same array is returned.
		for (int i = 0; i < src.length; i++) {
			
			for (int j = i + 1; j < src.length; j++) {
				
				if (type == 0) {
				
					if (src[i].compareTo(src[j]) > 0) {
						
						String tmp = src[i];
						src[i] = src[j];
						src[j] = tmp;
						
					}
					
				} else if (type == 1) {
					
					if (src[i].compareTo(src[j]) < 0) {
						
						String tmp = src[j];
						src[j] = src[i];
						src[i] = tmp;
						
					}
					
				}

			}
		}
		
		return src;
	}
	
	/**
	 * Writes each char as lowercase hex, adding a leading zero only to one-digit codes, so "A\n"
	 * gives "410a". Chars above 0xFF produce three or four digits, which toText, reading fixed
	 * pairs, does not reverse.
	 */
	public static String toHex(String src) {
	
		if (src == null || src.length() == 0) return "";
		
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			String hexString = Integer.toHexString(src.charAt(i));
			if (hexString.length() == 1) {
				result.append('0');
			}
			result.append(hexString);
		}
		return result.toString();

	}
	
	/**
	 * Reads two hex digits per char. An odd final digit is ignored, and invalid hex throws
	 * NumberFormatException to the caller.
	 */
	public static String toText(String src) {
		
		if (src == null || src.length() == 0) return "";
		
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < src.length()/2; i++) {
			result.append((char)Integer.parseInt(src.substring(i * 2, (i * 2) + 2), 16));
		}
		return result.toString();

	}
	
	/**
	 * Runs a command without a shell. cmd is cut at whitespace into program and arguments, so
	 * quotes are not understood and no argument can contain spaces. Standard error is merged into
	 * standard output, and both are discarded. The child's input is closed at once, so a program
	 * reading it sees end of input. With wait set, the call blocks until exit, but the exit code
	 * is not returned.
	 */
	public static void exec(String cmd, boolean wait) throws Exception {

		try {

			ArrayList<String> cmdList = new ArrayList<String>();

			StringTokenizer st = new StringTokenizer(cmd);

			while (st.hasMoreTokens()) {

				String value = st.nextToken();

				cmdList.add(value);

			}

			// An empty or all-blank cmd yields an empty array, which ProcessBuilder.start rejects
			// with IndexOutOfBoundsException.
			String[] cmdArray = new String[cmdList.size()];

			for (int i = 0; i < cmdArray.length; i++) {

				cmdArray[i] = cmdList.get(i);

			}

			Process proc = new ProcessBuilder(cmdArray).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			proc.getOutputStream().close();

			if (wait) {

				proc.waitFor();

			}

		} catch (Exception e) {

			throw e;

		}

	}
	
	public static String encodeHexEscape(String original, char escape) {
		return encodeHexEscape(original, escape, null);
	}
	
	/**
	 * Escapes every char up to 0xFF except ASCII letters, digits and the given safe chars
	 * as the escape char followed by the two hex digits of the char; chars above 0xFF are kept.
	 */
	public static String encodeHexEscape(String original, char escape, char[] safe) {
		
		// With escape '%' and no safe chars, "a b" becomes "a%20b" and '%' itself becomes "%25",
		// so decodeHexEscape can tell escapes from literal text. Any exception returns original
		// unchanged.
		try {
			
			if (original == null || original.length() == 0) {
				return "";
			}
			
			StringBuffer result = new StringBuffer();
			
			for (int i = 0; i < original.length(); i++) {
				
				char c = original.charAt(i);
				
				// number of '0' to '9', or upper case of 'A' to 'Z', or lower case of 'a' to 'z', or above 0xFF
				if (c >= 0x30 && c <= 0x39 || c >= 0x41 && c <= 0x5A || c >= 0x61 && c <= 0x7A || c > 0xFF) {
					result.append(c);
					continue;
				}
				
				// except safe char
				if (safe != null && safe.length != 0) {
					// Safe chars are found by a linear scan for every char that is not a letter or
					// digit.
					boolean isSafe = false;
					for (int j = 0; j < safe.length; j++) {
						if (safe[j] == c) {
							isSafe = true;
							break;
						}
					}
					if (isSafe) {
						result.append(c);
						continue;
					}
				}
				
				result.append(escape);
				
				// Codes here are 0xFF or less, so the hex has one or two lowercase digits and is
				// padded to two.
				String hex = Integer.toHexString(original.charAt(i));
				if (hex.length() == 1) {
					result.append('0');
				}
				result.append(hex);
			}
			
			return result.toString();
			
		} catch (Exception e) {
			
			return original;
			
		}
		
	}
	
	/**
	 * Reverses encodeHexEscape: each escape char followed by two hex digits becomes the char with
	 * that code. When fewer than two chars follow, or they are not hex, the escape char is kept
	 * literally and scanning goes on. "a%20b" gives "a b", while "%zz" stays "%zz".
	 */
	public static String decodeHexEscape(String original, char escape) {
		
		try {
			
			if (original == null || original.length() == 0) {
				return "";
			}
			
			StringBuffer result = new StringBuffer();
			
			for (int i = 0; i < original.length(); i++) {
				char c = original.charAt(i);
				if (c != escape) {
					result.append(c);
					continue;
				}
				try {
					result.append((char)Integer.parseInt(original.substring(i + 1, i + 1 + 2), 16));
					// Skips the two digits just consumed; the loop increment then moves past them.
					i += 2;
				} catch (Exception e) {
					result.append(c);
				}
			}
			
			return result.toString();
			
		} catch (Exception e) {
			
			return original;
			
		}
		
	}
	
	/**
	 * Maps each 6-bit value, 0 to 63, to its output byte for Base64 encoding.
	 */
	private static byte[] base64EncMap = new byte[]{
			65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,
			81,82,83,84,85,86,87,88,89,90,97,98,99,100,101,102,
			103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,
			119,120,121,122,48,49,50,51,52,53,54,55,56,57,43,47
	};
	/**
	 * Inverse of base64EncMap, indexed by char code. With 128 entries, only codes below 128 can be
	 * looked up, and codes missing from the encode table map to 0.
	 */
	private static byte[] base64DecMap = new byte[128];
	
	static {
		
		// Fills the inverse table once, when the class loads, before any decode call.
		for (int i = 0; i < base64EncMap.length; i++) {
			base64DecMap[base64EncMap[i]] = (byte)i;
		}
		
	}
	
	/**
	 * Decodes Base64 text whose length is a multiple of four, with '=' padding at the end. Each
	 * group of four chars yields three bytes, and the steps after the loop write the last one or
	 * two bytes. If anything throws, such as a char code of 128 or more or text made only of '=',
	 * the raw ISO8859_1 bytes of code are returned undecoded instead of an error. Null or empty
	 * input gives an empty array.
	 */
	public static byte[] decodeBase64(String code) {
		
		try {
			
			if (code == null || code.length() == 0) return new byte[0];
	
			// Afterwards, pad is the count of chars before the trailing run of '='.
			int pad = code.length();
			for (; code.charAt(pad-1) == '='; pad--) {
			}
			
			// Output is three bytes per group minus one per '=': 8 chars ending in one '=' give
			// pad 7, and 7 - 8/4 = 5 bytes.
			byte[] dec = new byte[pad - code.length()/4];
			byte[] tmp = new byte[code.length()];
	
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = base64DecMap[code.charAt(i)];
			}
			
			int sp = 0;
			int j = 0;
			// Each step packs four 6-bit values into three bytes, split as 6+2, 4+4 and 2+6 bits.
			for (j = 0; j < dec.length -2; j+=3) {
				dec[j] = (byte)(((tmp[sp] << 2) & 0xFF) | ((tmp[sp+1] >>> 4) & 0x3) );
				dec[j+1] = (byte)(((tmp[sp+1] << 4) & 0xFF) | ((tmp[sp+2] >>> 2) & 0xF) );
				dec[j+2] = (byte)(((tmp[sp+2] << 6) & 0xFF) | (tmp[sp+3] & 0x3F) );
				sp+=4;
			}
			// With 5 output bytes the loop stops at j 3, and these two steps write bytes 3 and 4
			// from the next group.
			if (j < dec.length) {
				dec[j] = (byte)(((tmp[sp] << 2) & 0xFF) | ((tmp[sp+1] >>> 4) & 0x3) );
			}
			if (++j < dec.length) {
				dec[j] = (byte)(((tmp[sp+1] << 4) & 0xFF) | ((tmp[sp+2] >>> 2) & 0xF) );
			}
			
			return dec;
			
		} catch (Exception e) {
			
			try {
				
				return code.getBytes("ISO8859_1");
				
			} catch (Exception ex) {
			
				return new byte[0];
			
			}
			
		}
		
	}
	
	/**
	 * Encodes bytes as Base64 with '=' padding into ((n + 2) / 3) * 4 chars, so 5 bytes give 8.
	 * The loop turns full 3-byte groups into 4 chars. A remaining 1 or 2 bytes give 2 or 3 chars,
	 * and '=' fills the rest. Null or empty input gives "".
	 */
	public static String encodeBase64(byte[] in) {
		
		if (in == null || in.length == 0) return "";

		byte[] enc = new byte[((in.length+2)/3)*4];

		int sp = 0;
		// sl is n - 2, so the loop runs only while three input bytes remain.
		int sl = in.length - 2;
		int dp = 0;
		
		while (sp < sl) {
			// Bytes are signed and >>> works on the sign-extended int, so each shift is masked
			// back to the bits that belong in the 6-bit index.
			enc[dp++] = base64EncMap[(in[sp] >>> 2) & 0x3F];
			enc[dp++] = base64EncMap[((in[sp+1] >>> 4) & 0xF) | ((in[sp] << 4) & 0x3F)];
			enc[dp++] = base64EncMap[((in[sp+2] >>> 6) & 0x3) | ((in[sp+1] << 2) & 0x3F)];
			enc[dp++] = base64EncMap[in[sp+2] & 0x3F];
			sp += 3;
		}
		if (sp < in.length) {
			enc[dp++] = base64EncMap[(in[sp] >>> 2) & 0x3F];
			if (sp < in.length -1) {
				enc[dp++] = base64EncMap[((in[sp+1] >>> 4) & 0xF) | ((in[sp] << 4) & 0x3F)];
				enc[dp++] = base64EncMap[(in[sp+1] << 2) & 0x3F];
			} else {
				enc[dp++] = base64EncMap[(in[sp] << 4) & 0x3F];
			}
		}
		while (dp < enc.length) {
			enc[dp++] = (byte)'=';
		}
		
		return new String(enc, 0, enc.length);
		
	}
	
	/**
	 * Converts dotted text a.b.c.d into a*2^24 + b*2^16 + c*2^8 + d. Parts that are missing or not
	 * numbers count as 0 through toLong. A fifth part overflows the four-slot split array, which
	 * is caught, printed and answered with -1. Parts above 255 are added unmasked, so they carry
	 * into the next higher part.
	 */
	public static long convertAddr(String addr) {
		
		try {
			
			long value = 0;
			
			String ip[] = Util.split(new String[4], ".", addr);
			
			value += Util.toLong(ip[0])<<24;
			value += Util.toLong(ip[1])<<16;
			value += Util.toLong(ip[2])<<8;
			value += Util.toLong(ip[3]);
			
			return value;
			
		} catch (Exception e) {
		
			e.printStackTrace();
			
		}
		
		return -1;
		
	}
	
	/**
	 * Formats the low 32 bits of addr as dotted text, most significant byte first; higher bits are
	 * ignored.
	 */
	public static String convertAddr(long addr) {
		
		String value = "";
		
		try {
			
			value += "" + ((addr >>> 24) & 0xFF) + ".";
			value += "" + ((addr >>> 16) & 0xFF) + ".";
			value += "" + ((addr >>> 8) & 0xFF) + ".";
			value += "" + (addr & 0xFF);
			
		} catch (Exception e) {
		
			e.printStackTrace();
			
		}
		
		return value;
		
	}
	
	/**
	 * Tells whether target and ownAddr share their first netmaskcount bits of a 32-bit address;
	 * counts outside 1 to 32 give false.
	 */
	public static boolean validNetwork(long target, long ownAddr, int netmaskcount) {
		
		try {
			
			if (netmaskcount < 1 || netmaskcount > 32) return false;

		} catch (Exception e) {
		
			e.printStackTrace();
			return false;
			
		}
		
		// For a count of 24 the shift is 8, so the mask covers bits 8 to 39. For addresses within
		// 32 bits, only their top 24 bits decide.
		long netmask = 0xFFFFFFFFL<<(32 - netmaskcount);
		
		return (target & netmask) == (ownAddr & netmask);
		
	}
	
	/**
	 * Returns true when text is non-empty and every char lies between start and end inclusive.
	 */
	public static boolean matchRangeChars(char start, char end, String text) {
		
		try {
		
			if (text == null || text.length() == 0) return false;
			
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c < start || c > end) return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Returns true when text is non-empty and holds only ASCII letters and digits.
	 */
	public static boolean matchHalfChars(String text) {
		
		try {
		
			if (text == null || text.length() == 0) return false;
			
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Accepts exactly four dot-separated decimal parts, each from 0 to 255. Fewer parts leave a
	 * null slot and more overflow the split array; both throw inside the try and give false.
	 */
	public static boolean matchIpAddr(String text) {
		
		try {
			
			if (text == null || text.length() == 0) return false;
			
			String[] tokens = Util.split(new String[4], ".", text);
			
			for (int i = 0; i < tokens.length; i++) {
				int value = Integer.parseInt(tokens[i]);
				if (value < 0 || value > 255) {
					return false;
				}
			}

		} catch (Exception e) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Checks a dotted host name of at most 20 labels: no leading or trailing dot, no trailing
	 * hyphen and no empty label. The first and last labels may hold only letters and digits, while
	 * inner labels may also hold hyphens. "a.b-c.d" passes, but "a-b.c" fails on its first label.
	 */
	public static boolean matchHost(String text) {
		
		try {
		
			if (text == null || text.length() == 0) return false;

			if (text.startsWith(".") || text.endsWith(".") || text.endsWith("-")) {
				return false;
			}
			
			String[] tokens = Util.split(new String[20], ".", text);
			
			for (int i = 0; i < tokens.length; i++) {
				
				if (tokens[i] == null) {
					break;
				}
				
				if (tokens[i].length() == 0) return false;
				
				// Evaluated left to right, the i == tokens.length - 1 test keeps tokens[i + 1]
				// from indexing past a full 20-slot array. Otherwise a null next slot marks the
				// last label.
				if (i == 0 || i == tokens.length - 1 || tokens[i + 1] == null) {
					
					for (int j = 0; j < tokens[i].length(); j++) {
						
						char c = tokens[i].charAt(j);
						
						if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
							
							return false;
							
						}
						
					}

				} else {
				
					for (int j = 0; j < tokens[i].length(); j++) {
						
						char c = tokens[i].charAt(j);
						
						if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-')) {
							
							return false;
							
						}
						
					}
					
				}
				
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Splits at '@' into exactly two parts; no '@' leaves the host null and a second '@' overflows
	 * the array, both giving false. The local part must be non-empty, must not start or end with a
	 * dot, and may use any printable ASCII char but space. The host must pass matchHost.
	 */
	public static boolean matchMailAddress(String text) {
		
		try {
		
			if (text == null || text.length() == 0) return false;
			
			String[] tokens = Util.split(new String[2], "@", text);
			
			String id = tokens[0];
			String host = tokens[1];
			
			if (id == null || id.length() == 0) return false;
			if (host == null || host.length() == 0) return false;
			
			if (id.startsWith(".") || id.endsWith(".")) {
				return false;
			}
			if (host.startsWith(".") || host.endsWith(".")) {
				return false;
			}

			if (!matchRangeChars('!', '~', id)) return false;
			
			return matchHost(host);
			
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * XORs the range's bytes into a running check value. preBcc -1 starts a new value from the
	 * first byte, and any other value continues from it, so a message can be fed in pieces. Bytes
	 * 0x01 0x03 from -1 give 0x02, and length 0 returns the -1 unchanged.
	 */
	public static int calcBcc(int preBcc, byte[] b, int offset, int length) {
		
		for (int i = offset; i < offset + length; i++) {
			int value = b[i] & 0xff;
			if (preBcc == -1) {
				preBcc = value;
			} else {
				preBcc = preBcc ^ value;
			}
		}
		
		return preBcc;
		
	}
	
	/**
	 * Appends " ~" and the class name of o without its package to the thread's name. Any earlier "
	 * ~" suffix is removed first, so repeated calls replace the tag instead of stacking it. Nested
	 * classes keep their "Outer$Inner" form. Null arguments and any exception leave the name as it
	 * was.
	 */
	public static void setThreadName(Thread t, Object o) {
		
		try {
			
			if (t == null || o == null) return;
			
			String name = t.getName();
			
			if (name == null) return;
			
			int pos = name.indexOf(" ~");
			if (pos != -1) {
				name = name.substring(0, pos);
			}
			
			String cname = o.getClass().getName();
			int cpos = cname.lastIndexOf(".");
			if (cpos != -1) {
				cname = cname.substring(cpos + 1, cname.length());
			}
			
			t.setName(name + " ~" + cname);
			
		} catch (Exception e) {}
		
	}
	
}
