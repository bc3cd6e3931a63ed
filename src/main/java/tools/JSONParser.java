/*
 * Parses JSON-like text byte by byte into nested DataSet trees, and writes such trees back out as
 * JSON text. parse runs a state machine whose status says what the next byte may be, and it keeps
 * a stack of the open objects and arrays. Each new container is attached to its parent as soon as
 * it opens, so the tree grows while reading. Arrays are DataSets keyed #0, #1 and so on, every
 * scalar is kept as a string, and names and values may also appear without quotes. format reverses
 * this mapping and uses the #i keys to choose between array and object brackets.
 */
package tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.io.IOHandler;
import lib.util.DataSet;
import lib.util.Util;

public class JSONParser{
	/**
	 * Parser states; OBJECT_END is also the starting state and means that no name or value is
	 * being read.
	 */
	public final static int OBJECT_END      = 0;
	public final static int PAIR_START      = 1;
	public final static int PAIR_NAME_START = 2;
	public final static int PAIR_NAME_END   = 3;
	public final static int PAIR_VALUE_START= 4;
	public final static int PAIR_VALUE_END  = 5;
	public final static int ARRAY_START     = 6;
	public final static int ARRAY_VALUE_START=7;
	public final static int ARRAY_VALUE_END  =8;

	/**
	 * debug prints each byte with its state, plus every name and value read; source echoes the
	 * whole input after parsing.
	 */
	public static boolean debug  = false;
	public static boolean source = false;

	private InputStream ins;
	private String encoding;
	/**
	 * When true, pair names are lower-cased after decoding; values are left as they are.
	 */
	private boolean toLower;

	public JSONParser(InputStream ins,String encoding,boolean toLower){
		this.ins=ins;
		this.encoding=encoding;
		this.toLower=toLower;

	}

	/**
	 * Returns a root DataSet whose entries #0, #1 and so on hold each top-level container in input
	 * order, and a bare scalar at top level throws. Text is gathered one byte per char and then
	 * decoded by Util.toUNICODE with the given encoding. A stream that ends inside a value returns
	 * what was stored so far, because the unfinished value is never stored.
	 */
	public DataSet parse() throws IOException{
		// Open containers with the innermost last; its top is the parent of the next container
		// that opens.
		List stack    = new ArrayList();
		DataSet root   = new DataSet();
		int status    = OBJECT_END;
		StringBuffer name  = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer sourceText = null;
		int b;
		DataSet  current=null;
		boolean escape=false;
		boolean doubleQUOT=false;
		String  unicode=null;
		int readsize=-1;
		while((b=ins.read())!=-1){
			if(debug) System.out.println("#b="+(char)b+" status="+status);
			if(source){
				if(sourceText==null) sourceText=new StringBuffer();
				sourceText.append((char)b);
			}
			DataSet parent;
			switch(status){
			case OBJECT_END:
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				||		(char)b == ','
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == '{'){
					status = PAIR_START;
					// With no container open the new one goes into root, as #0 for the first.
					parent=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : root;
					current=new DataSet();
					stack.add( current );
					parent.setDataSet("#" + parent.getSize(),current);
				}else if((char)b == '['){
					status = ARRAY_START;
					parent=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : root;
					current=new DataSet();
					stack.add( current );
					parent.setDataSet("#" + parent.getSize(),current);
				}else if(stack.size()==0){
					String hex=Integer.toHexString(b);
					if(hex.length()==1)hex="0"+hex;
					// The error text shows the byte as two hex digits (7 gives 0x07), followed by
					// what root holds so far.
					throw new IOException("invalid value 0x"+hex+" "+root);
				}else if((char)b == '}'){
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else if((char)b == ']'){
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else if((char)b == '"'){
					status = PAIR_NAME_START;
					doubleQUOT=true;
				}else{
					String hex=Integer.toHexString(b);
					if(hex.length()==1)hex="0"+hex;
					throw new IOException("invalid value 0x"+hex+" "+root);
				}
				break;
			case PAIR_START:
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				||		(char)b == ','
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == '"'){
					status = PAIR_NAME_START;
					doubleQUOT=true;
				}else if((char)b == '}'){
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else {
					// Any other byte starts an unquoted name; a leading backslash begins an escape
					// and is not kept.
					status = PAIR_NAME_START;
					doubleQUOT=false;
					if ((char)b == '\\'){
						escape = true;
					}else{
						name.append((char)b);
					}
				}
				break;
			case PAIR_NAME_START:
				if(!escape){
					if((char)b == '\\'){
						escape = true;
					}else{
						if(unicode!=null){
							unicode=unicode+(char)b;
							if(unicode.length()==4){
								name.append((char)Integer.parseInt(unicode,16));
								unicode=null;
							}
						}else{
							if(doubleQUOT){
								if((char)b == '"') {
									status = PAIR_NAME_END;
								}else{
									name.append((char)b);
								}
							} else {
								// An unquoted name ends at whitespace or a colon; a colon that
								// comes later is skipped by PAIR_NAME_END.
								if(	(char)b == ' '  ||
									(char)b == '\t' ||
									(char)b == '\r' ||
									(char)b == '\n' ||
									(char)b == ':'
									){
									status = PAIR_NAME_END;
								}else{
									name.append((char)b);
								}
							}
						}
					}
				}else{
					// The escape letters b, f, n, r and t map to control chars and u starts a
					// four-digit code; any other char, such as a quote or a slash, is kept as it
					// is.
					if((char)b=='b'){
						name.append('\b');
					}else if((char)b=='f'){
						name.append('\f');
					}else if((char)b=='n'){
						name.append('\n');
					}else if((char)b=='r'){
						name.append('\r');
					}else if((char)b=='t'){
						name.append('\t');
					}else if((char)b=='u'){
						unicode="";
					}else{
						name.append((char)b);
					}
					escape=false;
				}
				break;
			case PAIR_NAME_END:
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				||		(char)b == ':'
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == '"'){
					status = PAIR_VALUE_START;
					doubleQUOT=true;
					break;
				}else if((char)b == '{'){
					// A nested object or array takes the pending name as its key and clears it, so
					// the pairs inside start with an empty name.
					status = PAIR_START;
					parent=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : root;
					current=new DataSet();
					stack.add( current );

					String pairName=Util.toUNICODE(name.toString(),encoding);
					if (toLower) pairName=pairName.toLowerCase();
					if(debug)System.out.println("#PAIR_NAME="+pairName);
					name.delete(0,name.length());
					parent.setDataSet(pairName,current);
				}else if((char)b == '['){
					status = ARRAY_START;
					parent=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : root;
					current=new DataSet();
					stack.add( current );

					String pairName=Util.toUNICODE(name.toString(),encoding);
					if (toLower) pairName=pairName.toLowerCase();
					if(debug)System.out.println("#PAIR_NAME="+pairName);
					name.delete(0,name.length());
					parent.setDataSet(pairName,current);
				}else {
					// Any other byte starts an unquoted value such as a number, true or null,
					// which is stored as text.
					status = PAIR_VALUE_START;
					doubleQUOT=false;
					if ((char)b == '\\'){
						escape = true;
					}else{
						value.append((char)b);
					}
				}
				break;
			case PAIR_VALUE_START:
				if(!escape){
					if((char)b == '\\'){
						escape = true;
					}else{
						if(unicode!=null){
							unicode=unicode+(char)b;
							if(unicode.length()==4){
								value.append((char)Integer.parseInt(unicode,16));
								unicode=null;
							}
						}else{
							if(doubleQUOT){
								if((char)b == '"') {
									// A closing quote stores the pair in the current container,
									// with the name decoded and lower-cased if asked, and clears
									// both buffers.
									status = PAIR_VALUE_END;

									String pairName =Util.toUNICODE(name.toString(),encoding);
									if (toLower) pairName=pairName.toLowerCase();
									if(debug)System.out.println("#PAIR_NAME="  +pairName);
									name.delete(0,name.length());

									String pairValue=Util.toUNICODE(value.toString(),encoding);
									current.setObject(pairName,pairValue);
									if(debug)System.out.println("#PAIR_VALUE=" +pairValue);
									value.delete(0,value.length());
								}else{
									value.append((char)b);
								}
							}else {
								if(	(char)b == ' '  ||
									(char)b == '\t' ||
									(char)b == '\r' ||
									(char)b == '\n' ||
									(char)b == ','  ||
									(char)b == '}'
									){
									// The comma or brace that ends an unquoted value is acted on
									// here, because this byte is not read again: {a:1} stores a =
									// 1 and closes the object in one step.
									status = PAIR_VALUE_END;

									String pairName =Util.toUNICODE(name.toString(),encoding);
									if (toLower) pairName=pairName.toLowerCase();
									if(debug)System.out.println("#PAIR_NAME="  +pairName);
									name.delete(0,name.length());

									String pairValue=Util.toUNICODE(value.toString(),encoding);
									current.setObject(pairName,pairValue);
									if(debug)System.out.println("#PAIR_VALUE=" +pairValue);
									value.delete(0,value.length());
									if ((char)b == ',') {
										status = PAIR_START;
									} else if ((char)b == '}') {
										status = OBJECT_END;
										stack.remove(stack.size() - 1);
										current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
									}
								}else{
									value.append((char)b);
								}
							}
						}
					}
				}else{
					if((char)b=='b'){
						value.append('\b');
					}else if((char)b=='f'){
						value.append('\f');
					}else if((char)b=='n'){
						value.append('\n');
					}else if((char)b=='r'){
						value.append('\r');
					}else if((char)b=='t'){
						value.append('\t');
					}else if((char)b=='u'){
						unicode="";
					}else{
						value.append((char)b);
					}
					escape=false;
				}
				break;
			case PAIR_VALUE_END:
				// After a quoted value only a comma or a closing brace may follow, apart from
				// whitespace.
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == ','){
					status = PAIR_START;
				}else if((char)b == '}'){
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else{
					String hex=Integer.toHexString(b);
					if(hex.length()==1)hex="0"+hex;
					throw new IOException("invalid value 0x"+hex+" "+root);
				}
				break;
			case ARRAY_START:
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == '"'){		//値の始まり
					status = ARRAY_VALUE_START;
					doubleQUOT = true;
				}else if((char)b == '{'){	//オブジェクトの開始
					// An object inside an array is keyed by its position, such as #1 for the
					// second element.
					status = PAIR_START;
					parent=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : root;
					current=new DataSet();
					stack.add( current );
					parent.setDataSet("#" + parent.getSize(),current);
				}else if((char)b == ']'){	//配列の終了
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else {						//それ以外の文字はすべて連続した値
					status = ARRAY_VALUE_START;
					doubleQUOT=false;
					if ((char)b == '\\'){
						escape = true;
					}else{
						value.append((char)b);
					}
				}
				break;
			case ARRAY_VALUE_START:
				if(!escape){
					if((char)b == '\\'){
						escape = true;
					}else{
						if(unicode!=null){
							unicode=unicode+(char)b;
							if(unicode.length()==4){
								value.append((char)Integer.parseInt(unicode,16));
								unicode=null;
							}
						}else{
							if(doubleQUOT){
								if((char)b == '"') {
									status = ARRAY_VALUE_END;
									String arrayValue=Util.toUNICODE(value.toString(),encoding);
									if(debug)System.out.println("#ARRAY_VALUE=" +arrayValue);
									// Array elements are keyed by index: the third element of
									// ["a","b","c"] is stored as #2.
									current.setObject("#" + current.getSize(),arrayValue);
									value.delete(0,value.length());
								}else{
									value.append((char)b);
								}
							}else{
								if(	(char)b == ' '  ||	//値の終わり
									(char)b == '\t' ||
									(char)b == '\r' ||
									(char)b == '\n' ||
									(char)b == ','  ||	//連続した値の次は ,
									(char)b == ']'		//配列の終了
									){
										// As with pairs, the ending comma or bracket is handled at
										// once: [1,2] stores #0=1, moves to ARRAY_START on the
										// comma, then stores #1=2 and closes on the bracket.
										status = ARRAY_VALUE_END;
										String arrayValue=Util.toUNICODE(value.toString(),encoding);
										if(debug)System.out.println("#ARRAY_VALUE=" +arrayValue);
										current.setObject("#" + current.getSize(),arrayValue);
										value.delete(0,value.length());
										if ((char)b == ',') {
											status = ARRAY_START;
										} else if ((char)b == ']') {	//配列の終了
											status = OBJECT_END;
											stack.remove(stack.size() - 1);
											current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
										}
								}else{
									value.append((char)b);
								}
							}
						}
					}
				}else{
					if((char)b=='b'){
						value.append('\b');
					}else if((char)b=='f'){
						value.append('\f');
					}else if((char)b=='n'){
						value.append('\n');
					}else if((char)b=='r'){
						value.append('\r');
					}else if((char)b=='t'){
						value.append('\t');
					}else if((char)b=='u'){
						unicode="";
					}else{
						value.append((char)b);
					}
					escape=false;
				}
				break;
			case ARRAY_VALUE_END:
				// After a quoted element only a comma or a closing bracket may follow, apart from
				// whitespace.
				if(
						(char)b == ' '
				||		(char)b == '\t'
				||		(char)b == '\r'
				||		(char)b == '\n'
				){
					//スペース・タブ・CR・LFは無視
				}else if((char)b == ','){
					status = ARRAY_START;
				}else if((char)b == ']'){
					status = OBJECT_END;
					stack.remove(stack.size() - 1);
					current=(stack.size() > 0)? (DataSet)stack.get(stack.size() - 1) : null;
				}else{
					String hex=Integer.toHexString(b);
					if(hex.length()==1)hex="0"+hex;
					throw new IOException("invalid value 0x"+hex+" "+root);
				}
				break;
			default:
				break;
			}
		}

		// Echoed only when source is set, decoded as a whole with the parser's encoding.
		if(source && sourceText!=null)System.out.println(Util.toUNICODE(sourceText.toString(),encoding));

		return root;
	}

	/**
	 * A null or empty set is written as {}. An entry whose key equals #i at position i is written
	 * as an array element; any other entry gets a quoted name and a colon. Nested DataSets
	 * recurse, and everything else is written as a quoted, escaped string, so numbers come back as
	 * strings. Parsing {"a":1} and formatting the returned root gives [{"a":"1"}], because root
	 * holds the object under #0.
	 */
	public static void format(DataSet data,OutputStream ous)throws IOException{
		if(data==null || data.getSize()==0){
			IOHandler.write(ous,"{}");
			return;
		}
		// Any key that matches its index clears this, which picks ] rather than } for the closing
		// bracket.
		boolean hashmode=true;
		for(int i=0;i<data.getSize();i++){
			String name=data.getKey(i);
			DataSet sub=null;
			// A failed lookup leaves sub null, so the entry is written as a string.
			try{sub=data.getDataSet (i);}catch(Exception e){}

			if(name.equals("#"+i)){
				hashmode=false;
				if(i==0){
					ous.write('[');
				}else{
					ous.write(',');
				}
			}else{
				if(i==0){
					ous.write('{');
				}else{
					ous.write(',');
				}

				IOHandler.write(ous,"\""+escape(name)+"\":");
			}
			if(sub==null){
				String text=data.getString(i);
				IOHandler.write(ous,"\""+escape(text)+"\"");
			}else{
				format(sub,ous);
			}
		}
		if(hashmode){
			ous.write('}');
		}else{
			ous.write(']');
		}

	}
	private static String escape(String text){
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<text.length();i++){
			char c=text.charAt(i);
			if(c=='"' || c=='\\'){
				sb.append('\\').append(c);
			}else if(c=='\n'){
				sb.append("\\n");
			}else if(c=='\r'){
				sb.append("\\r");
			}else if(c=='\t'){
				sb.append("\\t");
			}else if(c < 0x20){
				String hex=Integer.toHexString(c);
				if(hex.length()==1)hex="0"+hex;
				sb.append("\\u00"+hex);
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Parses the file named by the first argument with debug output on, reading bytes as 8859_1
	 * (one char per byte) and lower-casing names, then prints the result.
	 */
	public static void main(String args[]){
		InputStream ins=null;
		try{
			debug=true;
			String filename=args[0];
			ins = new BufferedInputStream(
					new FileInputStream(
							filename
					)
			);

			DataSet result=new JSONParser(ins,"8859_1",true).parse();
			System.out.println("result="+result);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(ins!=null)ins.close();
			}catch(Exception e){}
		}
	}
}
