/*
 * Parses a MIME mail message that is fed in one line at a time through decode, and hands the
 * decoded body bytes to a subclass. Parts are kept as a tree of DataSets rooted at partR: each
 * level's current part is the last child in its parent's PARTS set, and PART_LEVEL on the root
 * tells how deep the current part is. Each part's STATUS picks the handler for the next line, and
 * the handlers move between header, preamble, body and post-part states as blank lines and
 * boundary delimiters arrive. The boundarys list works as a stack with the innermost boundary on
 * top, and oddData carries leftover base64 characters from one line to the next. The subclass gets
 * start when the top-level header ends, startPart when any part's header ends, parse for each body
 * line, and endPart at each delimiter and at endData.
 */
package lib.net;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.util.DataSet;
import lib.util.Util;

/**
 * MIME形式のデータを解析する。
 */
public abstract class MIMEDecoder {
	/** ヘッダデータの終端 */
	private static final String LINE_END = "\r\n";
	/** パートのレベル */
	private static final String PART_LEVEL = "PART_LEVEL";
	/** パートの情報 */
	private static final String PARTS = "PARTS";
	/** このデータセットの解析状況 */
	private static final String STATUS = "STATUS";
	/** 解析状況その1:ヘッダの解析中 */
	private static final int STATUS_HEADER = 0;
	/** 解析状況その2:塊が始まった */
	private static final int STATUS_FIRST_PART = 1;
	/** 解析状況その3:塊の終わり */
	private static final int STATUS_UPPER_PART = 2;
	/** 解析状況その4:本文を解析 */
	private static final int STATUS_BODY =3;
	/** 送信者のメールアドレス */
	private static final String FROM = "FROM";
	/** 受信者のメールアドレス */
	private static final String TO = "TO";
	/** メールの件名 */
	private static final String SUBJECT= "SUBJECT";
	/** メールの受信日 */
	private static final String DATE = "DATE";
	/** 本文のコンテントタイプ */
	private static final String CONTENT_TYPE = "CONTENT-TYPE";
	/** 本文のコンテントディスポジション */
	private static final String CONTENT_DISPOSITION = "CONTENT-DISPOSITION";
	/** データのエンコード方式 */
	private static final String CONTENT_TRANSFER_ENCODING = "CONTENT-TRANSFER-ENCODING";
	/** 文字セットの内部的な格納先 */
	private static final String CHARSET2 = "CHARSET";
	/** 直前に解析したヘッダの名前 */
	private static final String NAME_B = "NAME_B";
	/** この分割データがファイルデータだったときのファイル名 */
	private static final String FILE_NAME = "FILE_NAME";
	/** 区切り文字列を示すパラメータ名 */
	private static final String BOUNDARY = "boundary";
	/** データのエンコード方式に base 64を指定したときのキー */
	private static final String BASE64 = "base64";
	/** データのエンコード方式に Quoted Printableを指定したときのキー */
	private static final String QUOTED_PRINTABLE = "quoted-printable";
	/** MIME でBase64を指定したときのキー */
	private static final String BASE64_B = "b";
	/** MIME でQuotedPrintableを指定したときのキー */
	private static final String QUOTED_PRINTABLE_B = "q";
	/** このデータセットを分割して扱うときのタイプ */
	private static final String MULTIPART = "multipart";
	/** データの文字セットに関するキー */
	private static final String CHARSET = "charset";
	/** ファイル名に関するキー */
	private static final String FILENAME = "filename";
	/** iso-2022-jpで記載されたデータの文字セット名 */
	private static final String ISO_2022_JP = "iso-2022-jp";
	
	/** メールの送信者 */
	private String from;
	/** メールの受信者  */
	private List<String> toList = new ArrayList<String>();
	/** メールの受信時刻 */
	private long date;
	/** メールの件名 */
	private String subject;
	/** 処理中のデータ */
	private DataSet partR = newPart();
	/** 区切り文字列 */
	private List<String> boundarys;
	/** base64で前の行から未処理のデータ */
	private StringBuffer oddData;
	
	/**
	 * メールの送信者を設定する。
	 * @param from
	 */
	public void setFrom(String from) {
		// A non-null sender set before the top-level header ends takes precedence, because
		// parseHeader reads the From header only while this is still null.
		this.from = from;
	}
	
	/**
	 * 送信者を返す。
	 * @return
	 */
	public String getFrom() {
		return from;
	}
	
	/**
	 * メールの受信者を設定する。
	 * @param to
	 */
	public void setTo(String to) {
		// Null or empty values are ignored, and a value equal to one already listed is skipped, so
		// entries added here stay in first-seen order with no repeats.
		if(to == null || to.length() == 0) {
			return;
		}
		for(int i = 0; i < toList.size(); i++) {
			if(toList.get(i).equals(to)) {
				return;
			}
		}
		toList.add(to);
	}
	
	/**
	 * 受信者のリストを返す。
	 * @return
	 */
	public List<String> getToList() {
		// Returns the field itself rather than a copy, so changes made by the caller also change
		// what start receives.
		return toList;
	}

	/**
	 * メールの件名を設定する。
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * メールの件名を返す。
	 * @return
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * メールの受信時刻を設定する。
	 * @param date
	 */
	public void setDate(long date) {
		// Zero means unset: parseHeader replaces only a zero date with the parsed Date header.
		this.date = date;
	}
	
	/**
	 * 受信時刻を返す。
	 * @return
	 */
	public long getDate() {
		return date;
	}

	/**
	 * コンストラクタ
	 */
	public MIMEDecoder() {
		//パートのレベル
		this.partR.setInteger(PART_LEVEL, 0);
		// partR already holds a part in STATUS_HEADER from its field initializer, so level 0 makes
		// the root the current part; the boundary stack and the base64 carry-over start empty.
		boundarys = new ArrayList<String>();
		oddData = new StringBuffer();
	}
	
	/**
	 * 指定行を解析する。
	 * <br>
	 * fromやtoを設定したい場合はこのメソッドをコールする前に{@link #setFrom(String)}や{@link #setTo(String)}を
	 * 呼出すようにする。
	 * @param line 1行分のデータ。データは"iso-8859-1"にする。
	 * @throws IOException
	 */
	public void decode(String line) throws IOException {
		//処理中のデータを参照する。
		DataSet part = getCurrentPart(partR.getInteger(PART_LEVEL));
		// The status of the part at the current level decides the handler, and a handler may
		// change the level or a status, which then redirects the next line; any other status value
		// drops the line.
		switch(part.getInteger(STATUS)) {
		case STATUS_HEADER : parseHeader(line); break;
		case STATUS_FIRST_PART : parseFirstPart(line); break;
		case STATUS_UPPER_PART : parseUpperPart(line); break;
		case STATUS_BODY:parseBody(line); break;
		}
	}
	
	/**
	 * データ解析を開始する。
	 * @param from 送信者のメールアドレス
	 * @param toList　受信者のメールアドレスリスト
	 * @param subject 件名
	 * @param date メールの受信時刻
	 */
	public abstract void start(String from, List<String> toList, String subject,
			long date);
	/**
	 * MIMEで添付されているデータの一単位をこのメソッドがコールされたときから開始する。
	 * @param level
	 * @param index
	 * @param filename
	 */
	public abstract void startPart(int level, int index, String filename);
	
	/**
	 * MIMEで添付されているデータの一単位に対して本文部へデータを追加する。
	 * @param data
	 * @param level
	 * @param index
	 */
	public abstract void parse(byte[] data, int level, int index);
	
	/**
	 * MIMEで添付されているデータの一単位をこのメソッドがコールされたときに終了する。
	 * @param level
	 * @param index
	 */
	public abstract void endPart(int level, int index);

	/**
	 * データの追加を終了する。
	 */
	public void endData() {
		// Needed after the last line, because the final part of a message is not always closed by
		// a delimiter, and without this call the subclass would never get endPart for it.
		endPart(getCurrentPartLevel(), getCurrentPartIndex());
	}
	
	/**
	 * 指定されたヘッダのフィールドデータを取得する
	 * @param name name of the header
	 * @return field data
	 */
	public String getCurrentHeader(String name) {
		// The null case covers a negative level. The name is uppercased because parseHeader stores
		// names that way, so "Content-Type" finds "CONTENT-TYPE". Repeated headers come back
		// joined by tabs.
		DataSet part = getCurrentPart();
		if(part == null) {
			return "";
		}
		return part.getString(name.toUpperCase());
	}
	
	/**
	 * MIMEのパート情報(このメールにおける)を格納する新しいデータセットを返す。
	 * 各種パラメータのデフォルト値を設定している。
	 * @return
	 */
	private DataSet newPart() {
		// Children in PARTS are keyed "0", "1", ... by the set's size at insertion, so the
		// last-added child always has the highest index.
		DataSet part = new DataSet();
		part.setInteger(STATUS, STATUS_HEADER);
		part.setDataSet(PARTS, new DataSet());
		return part;
	}
	
	/**
	 * 本文部分を解析している時点での部品のIndexを取得する。Indexは0から振られる。
	 * @return
	 */
	private int getCurrentPartIndex() {
		// Follows the same path as getCurrentPart and keeps the position of the last child taken
		// at the deepest step; this is 0 at the root and -1 for a negative level. Example: at
		// level 2, if the root has 3 children and the last of them has 2, the result is 1.
		DataSet part = null;
		int currentLevel = partR.getInteger(PART_LEVEL);
		int index = -1;
		if(currentLevel >= 0) {
			part = partR;
			index = 0;
		}
		for(int i = 0; i < currentLevel; i++) {
			DataSet parts = part.getDataSet(PARTS);
			part = parts.getDataSet(parts.getSize() - 1);
			index = parts.getSize() - 1;
		}
		return index;
	}
	
	/**
	 * 本文部分を解析している時点での部品のレベルを取得する。レベルは0から振られる。
	 * @return
	 */
	private int getCurrentPartLevel() {
		return partR.getInteger(PART_LEVEL);
	}

	/**
	 * 本文部分を解析している時点での部品を示すデータセットを返す
	 * @return
	 */
	private DataSet getCurrentPart() {
		return getCurrentPart(partR.getInteger(PART_LEVEL));
	}

	/**
	 * 指定したレベルのデータセットを返す。
	 * 各レベルでは、PARTSに格納された最後のデータセットをたどる。
	 * <pre>
	 * 0 name1 value1
	 *   PARTS:DataSet 
	 *          1 name1.1
	 *            name2.1
	 *       PARTS
	 *            1..
	 * </pre>
	 * @param level
	 * @return
	 */
	private DataSet getCurrentPart(int level) {
		// Level 0 gives partR itself. Each deeper level steps into the last-added child, so every
		// level up to the requested one must already have at least one child.
		DataSet part = null;
		if(level >= 0) {
			part = partR;
		}
		for(int i = 0; i < level; i++) {
			DataSet parts = part.getDataSet(PARTS);
			part = parts.getDataSet(parts.getSize() - 1);
		}
		return part;
	}
	
	/**
	 * 本文部分を解析しているときの現在のファイル名を返す。
	 * @return
	 */
	private String getCurrentFileName() {
		// Null only when there is no current part, that is, when the level is negative.
		String fileName = null;
		DataSet part = getCurrentPart();
		if(part != null) {
			fileName = part.getString(FILE_NAME);
		}
		return fileName;
	}

	/**
	 * ヘッダの解析を行う。
	 * @throws IOException 
	 */
	private void parseHeader(String line) throws IOException {
		int currentPartLevel = partR.getInteger(PART_LEVEL);
		//処理中のデータを参照する。
		DataSet part = getCurrentPart(currentPartLevel);
		
		// A blank line ends the header, and the status set here decides how the following lines
		// are read.
		if(line.equals("")) {//行のないものは区切りなのでヘッダの終わりである
			//本文がまだ存在するステータスに変更する。
			part.setInteger(STATUS, STATUS_BODY);
			//本文のコンテントタイプ
			String contentType = part.getString(CONTENT_TYPE);
			// The test is a case-sensitive substring match; for "multipart/mixed; boundary=abc",
			// the boundary read below is "abc".
			if(contentType.indexOf(MULTIPART) != -1) {
				//区切り文字
				String boundary = getFieldParameter(contentType, BOUNDARY);
				// A multipart type with no boundary parameter stays in STATUS_BODY, so its lines
				// are passed to parse as plain body text.
				if(boundary.length() > 0) {
					//本文のステータスも変更する。
					part.setInteger(STATUS, STATUS_FIRST_PART);
					//次の塊部分のデータセットを生成する。
					addBoundary(boundary);
					// The child added here is an empty placeholder for the first subpart;
					// parseFirstPart descends into it when the first delimiter line arrives.
					DataSet parts = part.getDataSet(PARTS);
					parts.setDataSet(parts.getSize() + "", newPart());
				}
			}else {
				// Charset and file name are recorded only for leaf parts, since a multipart part
				// has no body of its own.
				String charset = getFieldParameter(contentType, CHARSET);
				if(charset.length() > 0) {
					part.setString(CHARSET2, charset.toLowerCase());
				}
				//この文字列の後に、；が入ってそのあとにfilename="...."が入ってくる。
				String contentDisposition = part.getString(CONTENT_DISPOSITION);
				String filename = getFileName(contentDisposition);
				if(filename.length() > 0) {
					part.setString(FILE_NAME, filename);
				}
			}
			
			//メールの第一の塊が開始されるときの1回限りの処理
			if(currentPartLevel == 0) {
				// Only the end of the top-level header fills the message fields from the root's
				// headers, and a value already set through a setter is kept.
				if(subject == null) {
					subject = partR.getString(SUBJECT);
				}
				//受信日
				if(date == 0) {
					// parseDate returns 0 on any failure, so an unreadable Date header leaves the
					// date unset.
					date = parseDate(partR.getString(DATE));
				}
				//送信者アドレス
				if(from == null) {
					from = getEmailAddress(partR.getString(FROM));
				}
				if(toList.size() == 0) {
					//送信先のアドレス
					String toListStr = partR.getString(TO);
					getEmailAddressList(toList, toListStr);
				}
				// start comes before startPart, so the subclass has the message fields before the
				// first part begins.
				start(from, toList, subject, date);
			}
			//塊開始の通知をおこなう。
			startPart(getCurrentPartLevel(), getCurrentPartIndex(), getCurrentFileName());			
			return;
		}

		//ヘッダ解析中である
		//２行以上のcontentTypeなどの情報を１行にする。
		String nameB = part.getString(NAME_B);
		// The blank line was handled above, so the line has at least one character here. A line
		// that starts with a space or tab is a folded continuation of the header named by NAME_B.
		char startChar = line.charAt(0);
		if(startChar == ' ' || startChar == '\t') {
			//現在のフィールド本文を取得する。
			String value = part.getString(nameB);
			String append = line.substring(1).trim();
			String sep = " ";
			// An encoded word is appended with no separator, so an encoded value split across
			// folded lines decodes as one joined text.
			if(append.startsWith("=?")) {//MIME B encodingの場合
				sep = "";
			}
			append = Util.replace("\t", " ", decodeMimeB(append));
			part.setString(nameB, value + sep + append);
			return;
		}
		// Header lines without a colon are ignored.
		int p = line.indexOf(":");
		if(p == -1) {
			return; 
		}
		// Names are uppercased so that later lookups by name do not depend on case.
		String name = line.substring(0, p).trim().toUpperCase();
		String value = line.substring(p + 1).trim();
		//MIME B encodingを未エンコード時に戻す。
		value = Util.replace("\t", " ", decodeMimeB(value));
		//２度以上の記載がある場合の処理
		String oldValue = part.getString(name);
		// A header that appears more than once keeps every value, joined by a tab; tabs inside
		// values were already replaced with spaces, so a tab marks only the joins. Example: two
		// headers with values "a" and "b" give "a\tb".
		if(oldValue.length() > 0) {
			value = oldValue + "\t" + value;
		}
		part.setString(name, value);
		// Remembered so that a following continuation line is appended to this header.
		part.setString(NAME_B, name);
	}
	
	/**
	 * メールアドレスを解析する。
	 * 形式が定まっていない場合も想定してできるだけ推測して取り出すようにしている。
	 * @param address
	 * @return
	 */
	private static String getEmailAddress(String address) {
		// Keeps the text inside the first <...> pair if there is one, then drops everything up to
		// and including the first colon, then lowercases and trims it. A display name followed by
		// an angle-bracketed address yields only the bracketed text.
		String text = address;
		try {
			int p0 = text.indexOf("<");
			if(p0 > -1){
				//<...>のような形式(前に表示名があってもよい)
				int p = text.indexOf(">", p0);
				if(p > -1){
					text = text.substring(p0 + 1, p).trim();
				}
			}
			int p = text.indexOf(":");
			if(p > -1) {//コメントをもとに処理
				text = text.substring(p + 1);
			}
			return text.toLowerCase().trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * カンマで区切られたメールアドレスを解析する。
	 * ,区切りだけでは不十分であるため、その判定を行っている。
	 * @param list
	 * @param addresses
	 */
	private static void getEmailAddressList(List<String> list, String addresses) {
		// Splits at commas, but skips a comma that falls in a display name before "<" when the
		// text so far has no "@". Example: "A, B <c@d>, e@f" skips the first comma, takes " B
		// <c@d>" (reduced to "c@d"), and then takes "e@f".
		try{
			int start = 0;
			while(true){
				int p1 = addresses.indexOf("<", start);
				int p = addresses.indexOf(",", start);
				if(p == -1){//存在しないときは追加処理を終了する。
					String address = addresses.substring(start, addresses.length());
					address = getEmailAddress(address);
					if(address.length() > 0){
						list.add(address);
					}
					return;
				}else if(p1 == -1 || p1 < p || addresses.substring(start, p).indexOf("@") > -1){/*,によるもの*/
					String address = addresses.substring(start, p);
					address = getEmailAddress(address);
					if(address.length() > 0){
						list.add(address);
					}
					start = p + 1;
					continue;
				}else{/*<より前の表示名の中の,は読み飛ばす*/
					start = p + 1;
				}
			}
		} catch (Exception e) {
			// An exception, such as a null list of addresses, leaves whatever was added before it
			// in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * 分割データの先頭行の解析を行う。<br>
	 * boundaryを探して次の行にいく。
	 */
	private void parseFirstPart(String line) {
		//処理中のデータを参照する。
		String boundary = getBoundary();
		// Lines before the first delimiter, the preamble, are dropped.
		if(boundary == null) {//境界文字列が発見できていない。
			return;
		}
		//"--"で区切りを認識する。
		if(line.equals("--" + boundary)) {
			// Stepping one level down makes the placeholder child from parseHeader the current
			// part. startPart is not called here; it comes when that child's header ends.
			int level = partR.getInteger(PART_LEVEL);
			//次のレベルに移動する。
			level++;
			partR.setInteger(PART_LEVEL, level);
			DataSet part = getCurrentPart(level);
			part.setInteger(STATUS, STATUS_HEADER);
			return;
		}
		return;
	}

	/**
	 * 下位の塊が終わった後に、同レベルの次の塊を追加する。
	 * @throws IOException
	 */
	private void parseUpperPart(String line) throws IOException {
		//処理中のデータを参照する。
		String boundary = getBoundary();
		// Reached after a nested multipart has closed. Lines that do not match the enclosing
		// boundary are dropped.
		if(boundary == null) {//境界文字列が発見できていない。
			return;
		}
		//"--"で区切りを認識する。
		if(line.equals("--" + boundary)) {
			// Adding a new child to the parent one level up makes it the last child at the current
			// level, so getCurrentPart reaches the new sibling while PART_LEVEL stays the same;
			// its STATUS_HEADER then routes the next lines to parseHeader.
			endPart(getCurrentPartLevel(), getCurrentPartIndex());
			int level = partR.getInteger(PART_LEVEL);
			//1つ上のレベルを参照する。
			level--;
			DataSet part = getCurrentPart(level);
			DataSet parts = part.getDataSet(PARTS);
			//次の塊を扱う。
			parts.setDataSet(parts.getSize() + "", newPart());
			return;
		}else if(line.equals("--" + boundary + "--")) {
			//分割データの終わり
			endPart(getCurrentPartLevel(), getCurrentPartIndex());
			// Popping the inner boundary makes getBoundary return the enclosing one for the levels
			// above.
			removeBoundary();
			//1つ上のレベルに戻る。
			int level = partR.getInteger(PART_LEVEL);
			level--;
			partR.setInteger(PART_LEVEL, level);
			DataSet part = getCurrentPart(level);
			part.setInteger(STATUS, STATUS_UPPER_PART);
			return;
		}
		return;
	}

	/**
	 * 本文の解析を行う。
	 * @throws IOException 
	 */
	private void parseBody(String line) throws IOException {
		// Delimiter lines are checked first so they are never passed to parse. A top-level message
		// that is not multipart has no boundary, so all of its lines are body.
		String boundary = getBoundary();
		if(boundary != null) 
		{
			if(line.equals("--" + boundary)) {
				//同レベルの次の塊を追加する。
				{
					// Closes this part and adds a sibling in the same way as parseUpperPart,
					// keeping PART_LEVEL unchanged.
					endPart(getCurrentPartLevel(), getCurrentPartIndex());
					int level = partR.getInteger(PART_LEVEL);
					//1つ上のレベルを参照する。
					level--;
					DataSet part = getCurrentPart(level);
					DataSet parts = part.getDataSet(PARTS);
					//次の塊を扱う。
					parts.setDataSet(parts.getSize() + "", newPart());
				}
				return;
			}else if(line.equals("--" + boundary + "--")) {
				//分割データの終わり
				{
					endPart(getCurrentPartLevel(), getCurrentPartIndex());
					removeBoundary();
					//1つ上のレベルに戻る。
					int level = partR.getInteger(PART_LEVEL);
					level--;
					partR.setInteger(PART_LEVEL, level);
					DataSet part = getCurrentPart(level);
					part.setInteger(STATUS, STATUS_UPPER_PART);
				}
				return;
			}
		}
		DataSet part = getCurrentPart(partR.getInteger(PART_LEVEL));
		//Content-Transfer-Encoding
		String encode = part.getString(CONTENT_TRANSFER_ENCODING);
		byte[] data = null; //バイト配列として各アプリケーションへ引き渡す。
		// Base64 is decoded only in groups of 4 characters, so any remainder waits in oddData for
		// the next line. Example: a carried "AB" plus the line "CDEFG" gives 7 characters; "EFG"
		// is kept and "ABCD" is decoded.
		if(encode.equalsIgnoreCase(BASE64)) {//base64コンテンツの生成
			//前の行の残りと現在の行をつなげ、4で割り切れる分だけを変換する。
			line = oddData.toString() + line;
			oddData.delete(0, oddData.length());
			//余りを取り出す。
			int mod = line.length() % 4;
			if(mod > 0) {
				String newOddData = line.substring(line.length() - mod);
				oddData.append(newOddData);
				line = line.substring(0, line.length() - mod);
			}
			//byte列に変換
			data = Util.decodeBase64(line);
		}else if(encode.equalsIgnoreCase(QUOTED_PRINTABLE)) {
			//行の末尾に＝が含まれているものは１行にまとめる。
			if(line.endsWith("=") == true) {//１行にする。
				line = line.substring(0, line.length() - 1);
			}else {
				//改行を付加する。
				line = line + LINE_END;
			}
			line = decodeQuotedPrintable(line);
			// ISO-8859-1 maps each char below 256 back to the byte of the same value, which
			// matches the iso-8859-1 form in which lines are given.
			data = line.getBytes("ISO8859_1");
		}else {
			//改行を付加する。
			line = line + LINE_END;
			data = line.getBytes("ISO8859_1");
		}
		// The level and index match those given to startPart for this part.
		parse(data, getCurrentPartLevel(), getCurrentPartIndex());
	}
	/**
	 * Content-Dispositionのヘッダからfile nameを取得する。
	 * RFC2231の拡張形式(filename*)にも対応する。
	 * @param contentDisposition
	 * @return
	 */
	private String getFileName(String contentDisposition) {
		// Tries "filename" first, then "filename*", then the numbered pieces filename*0* or
		// filename*0, filename*1* or filename*1, and so on, joined until a piece is missing.
		// Example: "attachment; filename*0=ab; filename*1=cd" gives "abcd".
		String fileName = "";
		try {
			fileName = getFieldParameter(contentDisposition, FILENAME);
			if(fileName.length() == 0) {
				fileName = getFieldParameter(contentDisposition, FILENAME + "*");
				if(fileName.length() == 0) {
					for(int i = 0; fileName != null; i++) {
						String part = getFieldParameter(contentDisposition, FILENAME + "*" + i + "*");
						if(part.length() == 0) {
							part = getFieldParameter(contentDisposition, FILENAME + "*" + i);
						}
						if(part.length() == 0) {
							break;
						}
						fileName += part;
					}
				}
				// The extended forms have the layout charset'language'value. Text before the first
				// quote is taken as the charset, and only when a second quote exists is the rest
				// percent-decoded and converted; with a single quote the name is left as it is.
				int pChar = fileName.indexOf("'"); 
				if(pChar > -1) {
					//extension of RFC2231
					//filename*=ISO-2022-JP'japan'%c6%fc%cb%dc.jpg
					//filename*="ISO-8859-1''The sea(sample).jpg"
					String charSet = fileName.substring(0, pChar);
					pChar = fileName.indexOf("'", pChar + 1);
					if(pChar > -1) {
						fileName = fileName.substring(pChar + 1);
						fileName = decodeExtOctet(fileName);
						fileName = Util.toUNICODE(fileName, charSet);
					}
				}
			}else {
				// A plain filename parameter may hold encoded words instead, so it goes through
				// the encoded-word decoding.
				fileName = decodeMimeB(fileName);
			}
		} catch (Exception e) {
			// On an exception the name is returned as far as it had been built, which can be
			// empty.
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * boundary=abc; charset=utf-8 の場合に、指定された名前の値を返す
	 * @param c
	 * @param name
	 * @return
	 */
	private String getFieldParameter(String c, String name) {
		// The key match is case-sensitive, and the key must follow a ";" with only spaces between,
		// so the main value and names like "xboundary=" are not matched. Example: in
		// "multipart/mixed; boundary=\"abc\"; x=1" the quoted value gives "abc".
		String value = "";
		try {
			String key = name + "=";
			int p = c.indexOf(key);
			//名前の前は";"(と空白)であること。
			while(p > -1 && !c.substring(0, p).trim().endsWith(";")) {
				p = c.indexOf(key, p + 1);
			}
			if(p == -1) {
				return value;
			}
			int s = p + key.length();
			// A key at the very end with nothing after it gives an empty value.
			if(c.length() <= s) {
				return value;
			}
			// An unquoted value runs to the next ";" or to the end of the text.
			int e = c.indexOf(";", s);
			if(e == -1) {
				e = c.length();
			}
			//引用符で囲まれている場合は閉じ引用符までを値とする。
			char c1 = c.charAt(s);
			if(c1 == '"' || c1 == '\'') {
				s++;
				e = c.indexOf(c1, s);
			}
			value = c.substring(s, e);
			//念のため、前後の空白を削除する。
			value = value.trim();
		} catch (Exception e) {
			// Any exception, such as a null field or a quote with no closing quote, leaves the
			// value empty.
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * RFC2047の記述がある場合の処理を行う。
	 * =?iso-2022-jp?B?XXXXX?= → UNICODE
	 * @param data
	 * @return
	 */
	private static String decodeMimeB(String data) {
		// Replaces each encoded word of the form =?charset?encoding?text?= with its decoded text
		// and copies plain text between words unchanged. A gap that is only whitespace before a
		// word is dropped, so two words separated by a space join with no space between them.
		try {
			if(data == null || data.length() == 0) {
				return "";
			}
			StringBuffer returnData = new StringBuffer();
			int point = 0;
			while(true) {
				int p = data.indexOf("=?", point);
				if(p == -1) {//MIME Bの指定を検出できなかった場合
					returnData.append(data.substring(point, data.length()));
					break;
				}
				//文字セットとエンコード方式の後の"?="を終端とする。
				int p2 = data.indexOf("?", p + 2);
				if(p2 > -1) {
					p2 = data.indexOf("?", p2 + 1);
				}
				if(p2 > -1) {
					p2 = data.indexOf("?=", p2 + 1);
				}
				// An encoded word with no end marker leaves the rest of the text copied as it is.
				if(p2 == -1) {
					returnData.append(data.substring(point, data.length()));
					break;
				}
				//先頭に空白しかなければ、データに変換するときに削除する。
				int start = 0;
				boolean isWhitespace = true;
				for(int i = point; i < p; i++) {
					char c = data.charAt(i);
					if(c != ' ' && c != '\t' && c != '\r' && c != '\n') {
						isWhitespace = false;
						break;
					}
				}
				if(isWhitespace == true) {
					start = p - point;
				}
				returnData.append(data.substring(point, p - start));
				
				// The inner text is split at "?" into charset, encoding and payload.
				String[] token = Util.split(new String[]{"", "", ""}, "?", data.substring(p + 2, p2));
				String charSetName = token[0].toLowerCase();
				String encodeName = token[1].toLowerCase();
				//encode
				String mimeB = token[2];
				// Base64 bytes are held as ISO-8859-1 chars so that toUNICODE can read them again
				// in the named charset. A payload with any other encoding name is passed on
				// without change.
				if(encodeName.equals(BASE64_B)) {//base64コンテンツの生成
					byte[] b = Util.decodeBase64(mimeB);
					mimeB = new String(b, 0, b.length, "ISO8859_1");
				}
				if(encodeName.equals(QUOTED_PRINTABLE_B)) {
					//Q encodingでは"_"が空白を表す。
					mimeB = decodeQuotedPrintable(mimeB.replace('_', ' '));
				}
				String uniCode = Util.toUNICODE(mimeB, charSetName);
				returnData.append(uniCode);
				point = p2 + 2;
			}
			return returnData.toString();
		} catch (Exception e) {
			return data;
		}
	}

	/**
	 * Quoted Printableで記載されている文字列を解析する。
	 * @param line
	 * @return
	 */
	private static String decodeQuotedPrintable(String line) {
		// Decodes =XX hex escapes with the shared helper, which decodeExtOctet also uses with "%".
		return Util.decodeHexEscape(line, '=');
	}

	/**
	 * 拡張Octetのプレフィックスである%で始まるデータを処理する。
	 * @param line
	 * @return
	 */
	private static String decodeExtOctet(String line) {
		return Util.decodeHexEscape(line, '%');
	}
	/**
	 * Expects a weekday, day, English month name, year, time and zone; Locale.US keeps the day and
	 * month names in English whatever the default locale is. A null date, a missing weekday or any
	 * other failure gives 0, which parseHeader treats as unset.
	 */
	private static long parseDate(String dateData) 
	{
		try{
			String format = "EEE, d MMM yyyy HH:mm:ss z";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			java.util.Date d = sdf.parse(dateData);
			return d.getTime();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * 検出されたboundaryを返す。boundaryがない場合はnull
	 * 
	 * @return
	 */
	private String getBoundary() 
	{
		// Null means the current part is not inside any multipart. Otherwise the last entry, the
		// innermost boundary, is returned.
		if(boundarys.size() == 0){
			return null;
		}else{
			return boundarys.get(boundarys.size() - 1);
		}
	}
	/**
	 * boundaryを追加処理する。
	 * @param boundary
	 */
	private void addBoundary(String boundary) 
	{
		// Pushed when a multipart header ends, and popped by the matching close-delimiter.
		boundarys.add(boundary);
	}
	
	/**
	 * 最後に追加されたboundaryを削除する。
	 */
	private void removeBoundary() 
	{
		// Popping an empty stack does nothing.
		if(boundarys.size() == 0){
			return;
		}else{
			boundarys.remove(boundarys.size() - 1);
		}
	}
}
