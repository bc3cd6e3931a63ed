package lib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lib.io.IOHandler;

/**
 * <pre>
 * Ordered key/value set that can be read from and written to text files.
 *
 * Without headers, each line is "key=value".
 * With headers, the file consists of sections:
 *
 * [header]
 * key1=value1
 * key2=value2
 *
 * and each value is stored under the key "header;key".
 * Lines that are empty or start with "#" are ignored.
 * </pre>
 */
public class DataSet
{

    public static final int NULL = -1;
    public static final int INTEGER = 0;
    public static final int LONG = 1;
	public static final int STRING = 2;
	public static final int DATE = 3;
	public static final int TIMESTAMP = 4;
	public static final int OBJECT = 5;
	public static final int EMPTY = 6;
	public static final int DATA_SET = 7;
	public static final int SQL_FUNC = 8;

	protected static final String DELIM = ";";

	private static final int DEFAULT_LIST_SIZE = 8;

	private static final String EMPTY_STRING = "";

	private static final String LINE_END = "\r\n";


	private Object[] keys = new Object[ DEFAULT_LIST_SIZE ];
	private Object[] values = new Object[ DEFAULT_LIST_SIZE ];

	private int lastIndex = -1;
	private Map keyIndexMap = new HashMap();

	private Map properties;

	private String filePath;
	private long lastModified;
	private long fileLength;
	private String encoding;
	private boolean withHeader;


	public DataSet() { }


	private void expand()
	{
		keys = Util.expand( DEFAULT_LIST_SIZE, values.length, keys );
		values = Util.expand( DEFAULT_LIST_SIZE, values.length, values );
	}


	private int registerKey( String key )
	{
		Integer num = (Integer)keyIndexMap.get( key );
		if( num != null )
		{
			return num.intValue();
		}

		lastIndex++;
		keyIndexMap.put( key, new Integer( lastIndex ) );

		if( lastIndex < keys.length )
		{
			keys[ lastIndex ] = key;
			return lastIndex;
		}

		expand();
		keys[ lastIndex ] = key;
		return lastIndex;
	}


	private int searchKey( String key )
	{
		Integer num = (Integer)keyIndexMap.get( key );
		if( num != null )
		{
			return num.intValue();
		}

		return -1;
	}


	/**
	 * Returns the number of elements in this set.
	 *
	 * @return the number of elements in this set.
	 */
	public int getSize()
	{
		return lastIndex + 1;
	}


	/**
	 * Clears all values. The keys stay registered.
	 */
	public void clear()
	{
		for( int i = 0; i < keys.length; i++ )
		{
			if( keys[ i ] == null )
			{
				break;
			}

			values[ i ] = null;
		}
	}


	/**
	 * Returns the key of the element at the specified position in this set.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the key of the element at the specified position in this set.
	 */
	public String getKey( int index )
	{
		if ( index < 0 || keys.length <= index ) { return null; }

		if ( keys[ index ] == null ) { return null; }

		return (String)keys[ index ];
	}


	/**
	 * Returns the variable name of the element at the specified position in this set.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the name of the element at the specified position in this set.
	 */
	public String getName( int index )
	{
		String name = getKey( index );
		if( name == null ) { return null; }

		int sp = name.indexOf( DELIM );
		if( sp == -1 ) { return null; }

		return name.substring( sp + 1 );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setInteger( String key, int value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setInteger( id, value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setInteger( String key, String value )
	{
		try
		{
			Integer.parseInt( value );
			setInteger( key, Util.toInteger( value ) );
		}
		catch( Exception e )
		{
			setString( key, value );
		}
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setLong( String key, long value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setLong( id, value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setString( String key, String value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setString( id, value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setDate( String key, java.sql.Date value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setDate( id, value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setDate( String key, String value, String datePattern )
	{
		setDate( key, value, datePattern, null );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setDate( String key, String value, String datePattern, String timeZoneId )
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat( datePattern );
			if ( timeZoneId == null || timeZoneId.length() == 0 ) { timeZoneId = Util.DEFAULT_TIME_ZONE_ID; }
			sdf.setTimeZone( TimeZone.getTimeZone( timeZoneId ) );
			java.util.Date ret = sdf.parse( value );
			java.sql.Date date = new java.sql.Date( ret.getTime() );
			setDate( key, date );
		}
		catch( Exception e )
		{
			setNull( key, DATE );
			return;
		}
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setTimestamp( String key, long value )
	{
		setTimestamp( key, new Timestamp( value ) );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 *
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setTimestamp( String key, Timestamp value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setTimestamp( id, value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 * @param timestampPattern
	 *         Suppose you write a yyyyMMddhhmmss
	 */
	public void setTimestamp( String key, String value, String timestampPattern )
	{
		setTimestamp( key, value, timestampPattern, null );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 * @param timestampPattern
	 *         Suppose you write a yyyyMMddhhmmss
	 */
	public void setTimestamp( String key, String value, String timestampPattern, String timeZoneId )
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat( timestampPattern );
			if ( timeZoneId == null || timeZoneId.length() == 0 ) { timeZoneId = Util.DEFAULT_TIME_ZONE_ID; }
			sdf.setTimeZone( TimeZone.getTimeZone( timeZoneId ) );
			java.util.Date ret = sdf.parse( value );
			Timestamp date = new Timestamp( ret.getTime() );
			setTimestamp( key, date );
		}
		catch( Exception e )
		{
			setString( key, value );
			return;
		}
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setObject( String key, Object value )
	{
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setObject( id, value );
	}


	/**
	 * Sets empty according to a data type.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param dataType
	 *         data type.
	 */
	public void setEmpty( String key, int dataType )
	{
		DataSet.Empty empty = new DataSet.Empty( dataType );
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setObject( id, empty );
	}


	/**
	 * Sets null according to a data type.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param dataType
	 *         data type.
	 */
	public void setNull( String key, int dataType )
	{
		DataSet.Null nullValue = new DataSet.Null( dataType );
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setObject( id, nullValue );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 * If the key does not have a pair of key,
	 * a new pair of key is added to the end of the set.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setSqlFunc( String key, String func, String value )
	{
		DataSet.SqlFunc sqlFunc = new DataSet.SqlFunc( key, func, value );
		int id = registerKey( key );
		if ( id == NULL ) { return; }

		setObject( id, sqlFunc );
	}


	/**
	 * Returns the object to which the specified key is mapped,
	 * or an empty string if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the object to which the specified key is mapped,
	 *         or an empty string if this map contains no mapping for the key.
     */
	public String getString( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return EMPTY_STRING; }

		return getString( id );
	}


	/**
	 * Returns the value to which the specified key is mapped,
	 * or 0 if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the value to which the specified key is mapped,
	 *         or 0 if this map contains no mapping for the key.
	 */
	public int getInteger( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return 0; }

		return getInteger( id );
	}


	/**
	 * Returns the value to which the specified key is mapped,
	 * or the default value if the value is empty.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @param defaultValue
	 *         value returned when the value is empty.
	 */
	public int getInteger( String key, int defaultValue )
	{
		if( isEmptyString( key ) ) return defaultValue;

		return getInteger( key );
	}


	/**
	 * Returns the value to which the specified key is mapped,
	 * or 0 if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 */
	public long getLong( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return 0L; }

		return getLong( id );
	}


	/**
	 * Returns the value to which the specified key is mapped,
	 * or the default value if the value is empty.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @param defaultValue
	 *         value returned when the value is empty.
	 */
	public long getLong( String key, long defaultValue )
	{
		if( isEmptyString( key ) ) return defaultValue;

		return getLong( key );
	}


	/**
	 * Returns the object to which the specified key is mapped,
	 * or null if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the object to which the specified key is mapped,
	 *         or null if this map contains no mapping for the key.
     */
	public java.sql.Date getDate( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return null; }

		return getDate( id );
	}


	/**
	 * Returns the object to which the specified key is mapped,
	 * or null if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the object to which the specified key is mapped,
	 *         or null if this map contains no mapping for the key.
     */
	public Timestamp getTimestamp( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return null; }

		return getTimestamp( id );
	}


	/**
	 * Returns the object to which the specified key is mapped,
	 * or null if this map contains no mapping for the key.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the object to which the specified key is mapped,
	 *         or null if this map contains no mapping for the key.
     */
	public Object getObject( String key )
	{
		int id = searchKey( key );
		if ( id == NULL ) { return null; }

		return getObject( id );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setString( int index, String value )
	{
		values[ index ] = value;
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setInteger( int index, int value )
	{
		values[ index ] = new Integer( value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setLong( int index, long value )
	{
		values[ index ] = new Long( value );
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setDate( int index, java.sql.Date value )
	{
		values[ index ] = value;
	}


	/**
	 *
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setTimestamp( int index, Timestamp value )
	{
		values[ index ] = value;
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param value
	 *         new value to be object stored.
	 */
	public void setObject( int index, Object value )
	{
		values[ index ] = value;
	}


	/**
	 * Sets empty at the position.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param dataType
	 *         data type.
	 */
	public void setEmpty( int index, int dataType )
	{
		DataSet.Empty empty = new DataSet.Empty( dataType );
		values[ index ] = empty;
	}


	/**
	 * Sets null at the position.
	 *
	 * @param index
	 *         position of the object to replace.
	 * @param dataType
	 *         data type.
	 */
	public void setNull( int index, int dataType )
	{
		DataSet.Null nullValue = new DataSet.Null( dataType );
		values[ index ] = nullValue;
	}


	/**
	 * Replaces the sets object stored in the specified key with the specified object.
	 *
	 * @param key
	 *         key with which the specified value is associated.
	 * @param value
	 *         value to be associated with the specified key.
	 */
	public void setSqlFunc( int index, String key, String func, String value )
	{
		DataSet.SqlFunc sqlFunc = new DataSet.SqlFunc( key, func, value );
		values[ index ] = sqlFunc;
	}


	/**
	 * Returns the object to which the specified index is mapped,
	 * or an empty string if this map contains no mapping for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the object to which the specified index is mapped,
	 *         or an empty string if this map contains no mapping for the index.
     */
	public String getString( int index )
	{
		if ( index < 0 || values.length <= index ) { return EMPTY_STRING; }

		if ( values[ index ] == null ) { return EMPTY_STRING; }
		if ( values[ index ] instanceof DataSet.Null ) { return EMPTY_STRING; }
		if ( values[ index ] instanceof DataSet.Empty ) { return EMPTY_STRING; }

		if( values[ index ] instanceof String )
		{
			return (String)values[ index ];
		}
		else if( values[ index ] instanceof java.sql.Date )
		{
			return Util.formatDate1( ( (java.sql.Date)values[ index ] ).getTime() );
		}
		else if( values[ index ] instanceof Timestamp )
		{
			return Util.formatDate2( ( (Timestamp)values[ index ] ).getTime() );
		}

		return values[ index ].toString();
	}


	/**
	 * Returns the value at the specified index,
	 * or 0 if this map contains no value for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the value at the specified index,
	 *         or 0 if this map contains no value for the index.
	 */
	public int getInteger( int index )
	{
		if ( index < 0 || values.length <= index ) { return 0; }

		if ( values[ index ] == null ) { return 0; }
		if ( values[ index ] instanceof DataSet.Null ) { return 0; }
		if ( values[ index ] instanceof DataSet.Empty ) { return 0; }

		if ( values[ index ] instanceof String )
		{
			if ( getString( index ).length() == 0 ) { return 0; }

			return Integer.parseInt( getString( index ) );
		}

		return ( (Integer)values[ index ] ).intValue();
	}


	/**
	 * Returns the value at the specified index,
	 * or 0 if this map contains no value for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the value at the specified index,
	 *         or 0 if this map contains no value for the index.
	 */
	public long getLong( int index )
	{
		if ( index < 0 || values.length <= index ) { return 0; }

		if ( values[ index ] == null ) { return 0L; }
		if ( values[ index ] instanceof DataSet.Null ) { return 0; }
		if ( values[ index ] instanceof DataSet.Empty ) { return 0; }

		if ( values[ index ] instanceof String )
		{
			if ( getString( index ).length() == 0 ) { return 0L; }
			return Long.parseLong( getString( index ) );
		}
		else if ( values[ index ] instanceof java.sql.Date )
		{
			return ( (java.sql.Date)values[ index ] ).getTime();
		}
		else if ( values[ index ] instanceof Timestamp )
		{
			return ( (Timestamp)values[ index ] ).getTime();
		}

		return ( (Number)values[ index ] ).longValue();
	}


	/**
	 * Returns the object to which the specified index is mapped,
	 * or NULL if this map contains no mapping for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the object to which the specified index is mapped,
	 *         or NULL if this map contains no mapping for the index.
     */
	public Object getObject( int index )
	{
		if ( index < 0 || values.length <= index ) { return null; }

		return values[ index ];
	}


	/**
	 * Returns the object to which the specified index is mapped,
	 * or NULL if this map contains no mapping for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the object to which the specified index is mapped,
	 *         or NULL if this map contains no mapping for the index.
     */
	public java.sql.Date getDate( int index )
	{
		if ( index < 0 || values.length <= index ) { return null; }

		if ( values[ index ] == null ) { return null; }
		if ( values[ index ] instanceof DataSet.Null ) { return null; }
		if ( values[ index ] instanceof DataSet.Empty ) { return null; }

		if ( values[ index ] instanceof String )
		{
			return new java.sql.Date( Util.parseDate1( (String)values[ index ] ) );
		}

		return (java.sql.Date)values[ index ];
	}


	/**
	 * Returns the object to which the specified index is mapped,
	 * or NULL if this map contains no mapping for the index.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the object to which the specified index is mapped,
	 *         or NULL if this map contains no mapping for the index.
     */
	public Timestamp getTimestamp( int index )
	{
		if ( index < 0 || values.length <= index ) { return null; }

		if ( values[ index ] == null ) { return null; }
		if ( values[ index ] instanceof DataSet.Null ) { return null; }
		if ( values[ index ] instanceof DataSet.Empty ) { return null; }

		if ( values[ index ] instanceof String )
		{
			return new Timestamp( Util.parseDate2( (String)values[ index ] ) );
		}


		return (Timestamp)values[ index ];
	}


	/**
	 * Rewrites the entire set into the file it was read from.
	 *
	 * @throws IOException
	 */
	public void write()
		throws IOException
	{
		if ( filePath == null || filePath.length() == 0 )
		{
			throw new IOException( "does not have been read from file." );
		}

		write( this.filePath, this.encoding, this.withHeader );
	}


	/**
	 * Returns the file path, or null if none is set.
	 *
	 * @return the file path
	 */
	public String getFilePath()
	{
		if ( filePath == null || filePath.length() == 0 )
		{
			return null;
		}

		return filePath;
	}


	/**
	 * Sets the file path and records its current modification time and length.
	 *
	 * @param filePath
	 */
	public void setFilePath( String filePath )
	{
		this.filePath = filePath;
		File file = new File( this.filePath );
		this.lastModified = file.lastModified();
		this.fileLength = file.length();
	}


	/**
	 * Updated or not.
	 *
	 * @return true if updated, false if not updated.
	 */
	public boolean updated()
	{
		if ( filePath == null || filePath.length() == 0)  { return false; }

		synchronized ( this )
		{
			File f = new File( filePath );

			long lastModified = f.lastModified();
			long fileLength = f.length();

			if( lastModified == 0 || fileLength == 0 )
			{
				return false;
			}

			if ( this.lastModified != lastModified || this.fileLength != fileLength )
			{
		        return true;

			}

		}

		return false;
	}


	/**
	 * Reads the file, retrying while it changes during parsing.
	 *
	 * @param file
	 * @param encoding
	 * @param withHeader
	 * @throws IOException
	 */
	public void parse( String file, String encoding, boolean withHeader )
		throws IOException
	{
		filePath = file;
		this.encoding = encoding;
		this.withHeader = withHeader;
		InputStream is = null;

		try
		{
			synchronized ( this )
			{
				int retry = 10;

				for( int i = 0; i < retry; i++ )
				{
					File f = new File( filePath );
					lastModified = f.lastModified();
					fileLength = f.length();

					is = new BufferedInputStream( new FileInputStream( file ) );

					parse( is, encoding, withHeader );
					is.close();

					f = new File( filePath );

					long lm = f.lastModified();
					long fileLen = f.length();

					if ( lastModified == lm && fileLength == fileLen )
					{
						break;
					}

					int sleepTime = 10 * i;
					if( sleepTime > 0 )
					{
						Thread.sleep( sleepTime );
					}

					if( i == retry -1 )
					{
						throw new IOException( "failed to parse the file" );
					}
				}
			}
		}
		catch( IOException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new IOException( ""+ e );
		}
		finally
		{
			try
			{
				if ( is != null )
				{
					is.close();
				}
			}
			catch( Exception e ) { }
		}
	}


	/**
	 * Reads "key=value" lines from the stream.
	 *
	 * @param is
	 *
	 * @throws IOException
	 */
	public void parse( InputStream is, String encoding, boolean withHeader )
		throws IOException
	{
		synchronized ( this )
		{
			if( encoding == null || encoding.length() == 0 )
			{
				encoding = "ISO8859_1";
			}

			final String DEFAULT_ENCODE = "ISO8859_1";
			String header = EMPTY_STRING;

			String line;
			int linenum = 0;
			while ( ( line = IOHandler.readLine( is, DEFAULT_ENCODE, IOHandler.DEFAULT_MAX_LENGTH_OF_LINE ) ) != null )
			{
				linenum++;
				// skip a UTF-8 byte order mark on the first line
				if( linenum == 1 && line.length() >= 3 )
				{
					if( line.charAt( 0 ) == 0xEF
					&&  line.charAt( 1 ) == 0xBB
					&&  line.charAt( 2 ) == 0xBF )
					{
						line = line.substring( 3, line.length() );
					}
				}

				line = Util.toUNICODE( line, encoding );

				if ( withHeader )
				{
					String tmp = parseLine( line, header );
					if( tmp != null )
					{
						header = tmp;
					}
				}
				else
				{
					parseLine( line );
				}
			}
		}
	}


	private String parseLine( String line, String header )
		throws IOException
	{
		if ( line.length() == 0 ) { return null; }
		if ( line.startsWith( "#" ) ) { return null; }

		// [header]
		if ( line.startsWith( "[" ) )
		{
			int sp = line.lastIndexOf( ']' );
			if ( sp == -1 )
			{
				sp = line.length() - 1;
			}

			// header
			String name = line.substring( 1, sp ).trim();
			if( name.indexOf( DELIM ) != -1 )
			{
				throw new IOException( "invalid header character. \"" + DELIM + "\"" );
			}

			return name;
		}
		else
		{
			int sp = line.indexOf( "=" );
			if ( sp == -1 ) { return null; }

			if ( header.length() == 0 )
			{
				throw new IOException( "there is no header. " + line );
			}

			String key = line.substring( 0, sp ).trim();
			String value = line.substring( sp + 1, line.length() );

			if ( key.length() == 0 ) { return null; }

			value = decodeLineEnd( "\r\n", value );

			setString( header + DELIM + key, value );

			return null;
		}
	}


	private void parseLine( String line )
		throws IOException
	{
		if ( line.length() == 0 ) { return; }
		if ( line.startsWith( "#" ) ) { return; }

		int sp = line.indexOf( "=" );
		if ( sp == -1 ) { return; }

		String name = line.substring( 0, sp ).trim();
		String value = line.substring( sp + 1, line.length() );

		if ( name.length() == 0 ) { return; }

		value = decodeLineEnd( "\r\n", value );

		setString( name, value );
	}


	/**
	 * Writes the set into a file.
	 *
	 * @param filename
	 *
	 * @throws IOException
	 */
	public void write( String filename, String encoding, boolean withHeader )
		throws IOException
	{
		OutputStream os = null;

		try
		{
			synchronized ( this )
			{
				os = new BufferedOutputStream( new FileOutputStream( filename ) );

				if( withHeader )
				{
					write( os, encoding, LINE_END, "DEFAULT_HEADER" );
				}
				else
				{
					write( os, encoding, LINE_END );
				}
			}
		}
		catch( IOException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new IOException( ""+ e );
		}
		finally
		{
			try
			{
				if ( os != null )
				{
					os.close();
				}
			}
			catch( Exception e )
			{}
		}

	}


	/**
	 * Writes the set into a file.
	 *
	 * @param filename
	 *
	 * @throws IOException
	 */
	public void write( String filename, String encoding, boolean withHeader, String delim )
		throws IOException
	{
		OutputStream os = null;

		try
		{
			synchronized ( this )
			{
				os = new BufferedOutputStream( new FileOutputStream( filename ) );

				if ( withHeader )
				{
					write( os, encoding, delim, "DEFAULT_HEADER" );
				}
				else
				{
					write( os, encoding, delim );
				}
			}
		}
		catch( IOException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new IOException( ""+ e );
		}
		finally
		{
			try
			{
				if ( os != null )
				{
					os.close();
				}
			}
			catch( Exception e )
			{}
		}

	}


	/**
	 * Writes the set into a stream.
	 *
	 * @param os
	 *
	 * @throws IOException
	 */
	public void write( OutputStream os, String encoding, boolean withHeader )
		throws IOException
	{
		synchronized ( this )
		{
			if ( withHeader )
			{
				write( os, encoding, LINE_END, "DEFAULT_HEADER" );
			}
			else
			{
				write( os, encoding, LINE_END );
			}
		}
	}


	/**
	 * Writes the set into a stream.
	 *
	 * @param os
	 *
	 * @throws IOException
	 */
	public void write( OutputStream os, String encoding, boolean withHeader, String delim )
		throws IOException
	{
		synchronized ( this )
		{
			if ( withHeader )
			{
				write( os, encoding, delim, "DEFAULT_HEADER" );
			}
			else
			{
				write( os, encoding, delim );
			}
		}
	}


	private void write( OutputStream os, String encoding, String delim )
		throws IOException
	{
		try
		{
			StringBuffer sb = new StringBuffer();

			for ( int i = 0; i < getSize(); i++ )
			{
				String name = getKey( i );
				String value = getString( i );

				if ( value == null || value.length() == 0 ) { continue; }

				if ( encoding != null )
				{
					name = Util.fromUNICODE( name, encoding );
					value = Util.fromUNICODE( value, encoding );
				}

				value = encodeLineEnd( delim, value );

				sb.append( name + "=" + value + delim );
			}

			IOHandler.write( os, sb.toString() );
		}
		catch ( IOException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new IOException( ""+ e );
		}
	}


	/**
	 * Writes the set grouped into "[header]" sections.
	 *
	 * @param os
	 * @param encoding
	 *
	 * @throws IOException
	 */
	private void write( OutputStream os, String encoding, String delim, String defaultHeaderName )
		throws IOException
	{
		try
		{
			Object[] head  = new Object[ DEFAULT_LIST_SIZE ];
			Object[] body = new Object[ DEFAULT_LIST_SIZE ];

			int current = -1;

			for ( int i = 0; i < getSize(); i++ )
			{
				String header = defaultHeaderName;

				String s = getKey( i );

				String name = s;

				int sp = s.indexOf( DELIM );
				if ( sp != -1 )
				{
					header = s.substring( 0, sp );
					name = s.substring( sp + 1 );
				}

				StringBuffer sb = null;

				int index =-1;
				for ( int h = 0; h < head.length; h++ )
				{
					if ( head[ h ] == null ) { break; }

					String headerName = (String)head[ h ];

					if ( headerName.equals( header ) )
					{
						sb = (StringBuffer)body[ h ];
						index = h;
						break;
					}
				}

				if ( index == -1 )
				{
					sb = new StringBuffer();

					current++;
					head = Util.expand( DEFAULT_LIST_SIZE, current, head );
					body = Util.expand( DEFAULT_LIST_SIZE, current, body );
					head[ current ] = header;
					body[ current ] = sb;
				}

				String value = getString( i );

				if ( value == null || value.length() == 0 ) { continue; }

				if ( encoding != null )
				{
					name = Util.fromUNICODE( name, encoding );
					value = Util.fromUNICODE( value, encoding );
				}

				value = encodeLineEnd( delim, value );

				sb.append( name + "=" + value + delim );
			}


			for ( int h = 0; h < head.length; h++ )
			{
				if ( head[ h ] == null ) { break; }

				String headerName = (String)head[ h ];

				StringBuffer sb = (StringBuffer)body[ h ];

				if ( sb.length() == 0 ) { continue; }

				if ( encoding != null )
				{
					headerName = Util.fromUNICODE( headerName, encoding );
				}

				IOHandler.write( os, "[" + headerName + "]" + delim );
				IOHandler.write( os, sb.toString() );
				IOHandler.write( os, delim );
			}
		}
		catch ( IOException ex )
		{
			throw ex;
		}
		catch ( Exception ex )
		{
			throw new IOException( ""+ ex );
		}
	}


	/**
	 * Replaces each delimiter character with a hex character reference.
	 */
	private String encodeLineEnd( String delim, String str )
	{
		char[] c = new char[ 1 ];

		for( int i = 0; i < delim.length(); i++ )
		{
			c[ 0 ] = delim.charAt( i );

			String from = new String( c );
			String to = "&#x" + Integer.toHexString( c[ 0 ] ).toUpperCase() + ";";// 0x0d -> "&#xD;"

			str = Util.replace( from, to, str );
		}

		return str;
	}


	/**
	 * Replaces hex character references of the delimiter characters with the characters.
	 */
	private String decodeLineEnd( String delim, String str )
	{
		char[] c = new char[ 1 ];

		for ( int i = 0; i < delim.length(); i++ )
		{
			c[ 0 ] = delim.charAt( i );

			String to = new String( c );
			String from = "&#x" + Integer.toHexString( c[ 0 ] ).toUpperCase() + ";";// 0x0d -> "&#xD;"

			str = Util.replace( from, to, str );
		}

		return str;
	}


	public void setObject( String header, String key, Object value )
	{
		setObject( header + DELIM + key, value );
	}


	public Object getObject( String header, String key )
	{
		return getObject( header + DELIM + key );
	}


	public void setString( String header, String key, String value )
	{
		setString( header + DELIM + key, value );
	}


	public String getString( String header, String key )
	{
		return getString( header + DELIM + key );
	}


	public void setInteger( String header, String key, int value )
	{
		setInteger( header + DELIM + key, value );
	}


	public int getInteger( String header, String key )
	{
		return getInteger( header + DELIM + key );
	}


	public void setLong( String header, String key, long value )
	{
		setLong( header + DELIM + key, value );
	}


	public long getLong( String header, String key )
	{
		return getLong( header + DELIM + key );
	}


	/**
	 * Returns the header part of the key at the specified position in this set.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the header of the key, or null if the key has no header.
	 */
	public String getHeader( int index )
	{
		String key = getKey( index );

		if ( key == null ) { return null; }

		int sp = key.indexOf( DELIM );
		if ( sp == -1 ) { return null; }

		return key.substring( 0, sp );
	}


	/**
	 * Returns true if the value is missing, null, empty or an empty string.
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return true if the value is missing, null, empty or an empty string, otherwise false
     */
	public boolean isEmptyString( String key )
	{
		int dataType = getDataType( key );

		return (
			dataType == EMPTY
			|| dataType == NULL
			|| (dataType == STRING && getString( key ).length() == 0 )
		);
	}


	/**
	 * Returns the data type
	 *
	 * @param key
	 *         the key whose associated object is to be returned.
	 *
	 * @return the data type
     */
	public int getDataType( String key )
	{
		int id = searchKey( key );

		return getDataType( id );
	}


	/**
	 * Returns the data type
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the data type
     */
	public int getDataType( int index )
	{
		if ( index <  0 || values.length <= index ) { return NULL; }

		Object value = values[ index ];

		if (value == null) { return NULL; }

		if (value instanceof String) {
			return STRING;
		}

		if (value instanceof Integer) {
			return INTEGER;
		}

		if (value instanceof Long) {
			return LONG;
		}

		if (value instanceof java.sql.Date) {
			return DATE;
		}

		if (value instanceof Timestamp) {
			return TIMESTAMP;
		}

		if ( value instanceof DataSet.Empty ) { return EMPTY; }

		if ( value instanceof DataSet.Null ) { return NULL; }

		if ( value instanceof DataSet ) { return DATA_SET; }

		if ( value instanceof DataSet.SqlFunc ) { return SQL_FUNC; }

		return OBJECT;
	}


	/**
	 * Returns the data type of empty.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the data type of empty.
     */
	public int getEmptyDataType( int index )
	{
		if ( index <  0 || values.length <= index ) { return -1; }

		Object value = values[ index ];

		if ( value == null ) { return -1; }

		if( value instanceof DataSet.Empty )
		{
			return ( (DataSet.Empty)value ).getDataType();
		}

		return -1;
	}


	/**
	 * Returns the data type of null.
	 *
	 * @param index
	 *         index of element to return.
	 *
	 * @return the data type of null.
     */
	public int getNullDataType( int index )
	{
		if ( index <  0 || values.length <= index ) { return -1; }

		Object value = values[ index ];

		if ( value == null ) { return -1; }

		if( value instanceof DataSet.Null )
		{
			return ( (DataSet.Null)value ).getDataType();
		}

		return -1;
	}


	/**
	 * Stores a nested DataSet under the key.
	 *
	 * @param key
	 * @param dataSet
	 */
	public void setDataSet( String key, DataSet dataSet )
	{
		if ( key == null || key.length() == 0) { return; }

		setObject( key, dataSet );
	}


	/**
	 * Returns the nested DataSet stored under the key.
	 *
	 * @param key
	 *
	 * @return DataSet
	 */
	public DataSet getDataSet( String key )
	{
		Object obj = getObject( key );
		if ( obj == null ) { return null; }

		return (DataSet)obj;
	}


	/**
	 * Returns the nested DataSet stored at the index.
	 *
	 * @param index
	 *
	 * @return DataSet
	 */
	public DataSet getDataSet( int index )
	{
		Object obj = getObject( index );
		if ( obj == null ) { return null; }

		return (DataSet)obj;
	}


	public void setProperty( String name, Object value )
	{
		if ( name == null || name.length() == 0) { return; }

		if ( properties == null ) { properties = new HashMap(); }

		properties.put( name, value );
	}


	public Object getProperty( String name )
	{
		if ( name == null || name.length() == 0) { return null; }

		if( properties == null ) { return null; }

		return properties.get( name );
	}


	/**
	 * Returns a string that represents the value of this DataSet.
	 *
	 * @return a string that represents the value of this DataSet.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int size = getSize();
			sb.append( "(size:"+ size +")[ " );

			for( int i = 0; i < size; i++ )
			{
				String name = getKey( i );

				if( i > 0 ) { sb.append( ", " ); }

				sb.append( name +"="+ getString( name ) );
			}
			sb.append( "]" );

			if( properties != null )
			{
				sb.append( "(properties:"+ properties +") " );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return sb.toString();
	}


	private class Empty
	{
		private int dataType;

		public Empty( int dataType )
		{
			this.dataType = dataType;
		}

		public int getDataType()
		{
			return dataType;
		}

	}


	private class Null
	{
		private int dataType;

		public Null( int dataType )
		{
			this.dataType = dataType;
		}

		public int getDataType()
		{
			return dataType;
		}

	}


	private class SqlFunc
	{

		private String alias;
		private String func;
		private String sql;

		public SqlFunc( String alias, String func, String sql )
		{
			this.func = func;
			this.alias = alias;
			this.sql = sql;
		}

		public String getAlias()
		{
			return this.alias;
		}

		public String getFunc()
		{
			return func;
		}

		public String getSql()
		{
			return sql;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			if( func != null && func.length() > 0 )
			{
				sb.append( " " );
				sb.append( func );
				sb.append( " " );
			}

			if( sql != null && sql.length() > 0 )
			{
				sb.append( " (" );
				sb.append( sql );
				sb.append( ") " );
			}

			if( alias != null && alias.length() > 0 )
			{
				sb.append( " as " );
				sb.append( alias );
				sb.append( " " );
			}

			return sb.toString();
		}

	}


}
