/*
 * Static helpers for byte-level stream I/O, ZIP archiving and single-byte text files. The stream
 * readers pull one byte at a time, grow a buffer through Util.append and decode it with a named
 * charset, with readLine stopping at LF or CRLF. The writers flush after every call and turn
 * runtime failures into IOException. The archiving code recurses through directories and copies
 * each file into a ZipOutputStream, sleeping between files. The text file helpers map each char to
 * one byte and back.
 */
package lib.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.util.Util;

/**
 * Every member is static and no fields change, so calls on different streams need no ordering
 * between them.
 */
public class IOHandler
{

    // 行区切り最大サイズ
    public static final int     DEFAULT_MAX_LENGTH_OF_LINE = 1024 * 1024 * 100;

    /**
     * ストリーム入力
     *
     * readString
     *
     * @throws IOException
     */
    public static String readString(InputStream in, int _len, String enc) throws IOException
    {
        // count is the number of valid bytes in bb; the buffer returned by Util.append is kept for
        // the next byte.
        int c = -1;
        byte[] bb = null;
        int count = 0;

        try
        {
            while ((c = in.read()) != -1)
            {
                bb = Util.append(bb, count, (byte)c);
                count++;
                // With _len of zero or less the loop runs to end of stream; a positive _len stops
                // after exactly that many bytes and leaves the rest unread, for example _len 3 on
                // "abcdef" yields "abc".
                if (_len > 0 && _len == count)
                {
                    break;
                }
            }
            // bb stays null only when the stream was already at its end, which makes the method
            // return null rather than an empty string.
            if (bb != null)
            {
                return (new String(bb, 0, count, enc));
            }
        }
        // 通信エラーはそのまま
        catch (IOException e)
        {
            // Stream errors, including UnsupportedEncodingException for an unknown enc, are
            // rethrown unchanged.
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception is wrapped, keeping only its toString text as the message.
            throw new IOException("" + e);
        }
        return null;
    }

    /**
     * ストリーム行入力（最大限サイズデフォルト）
     *
     * readLine
     *
     * @throws IOException
     */
    public static String readLine(InputStream in) throws IOException
    {
        // ISO8859_1 maps each byte to exactly one char, so the line comes back byte for byte; the
        // limit is 104,857,600 bytes.
        return readLine(in, "ISO8859_1", DEFAULT_MAX_LENGTH_OF_LINE);
    }

    /**
     * ストリーム行入力
     *
     * readLine
     *
     * @throws IOException
     */
    public static String readLine(InputStream in, String enc, int _max_length_line)
        throws IOException
    {
        int c = -1;
        byte[] bb = null;
        int count = 0;
        int rtn = -1;

        try
        {
            while ((c = in.read()) != -1)
            {
                // The byte is appended before both checks, so the length limit counts the
                // terminator bytes as well.
                bb = Util.append(bb, count, (byte)c);
                count++;

                // A line may use exactly _max_length_line bytes including its terminator: with a
                // limit of 4, "abc\n" succeeds at count 4 while "abcd\n" throws at count 5, before
                // the LF is read.
                if (_max_length_line > 0 && count > _max_length_line)
                {
                    throw new IOException(
                        "could't input data more than max length of line. ( >" +
                        _max_length_line + " )");
                }

                // Only the tail of the buffer is tested, once per byte, so the first LF ends the
                // line.
                rtn = isLineEnd(bb, 0, count);
                if (rtn > 0)
                {
                    // The terminator is cut off: for bytes a, b, CR, LF the count is 4, isLineEnd
                    // returns 2 and the result is "ab".
                    return (new String(bb, 0, count - rtn, enc));
                }
            }

            // At end of stream a final line without a terminator is still returned.
            if (bb != null && count > 0)
            {
                return (new String(bb, 0, count, enc));
            }
        }
        // 通信エラーはそのまま
        catch (IOException e)
        {
            throw e;
        }
        // システムエラーはIOExceptionでラップ
        catch (Exception e)
        {
            throw new IOException("" + e);
        }
        // Reached only when the stream had no bytes left at the first read.
        return null;
    }

    /**
     * 指定領域内にて行終了判定
     *
     * isLineEnd
     *
     * @return 行終端のバイト数（行終端でなければ -1）
     * @exception なし
     */
    public static int isLineEnd(byte[] bb, int off, int len)
    {
        // Only the last one or two bytes of the region bb[off .. off+len-1] are inspected; a lone
        // CR is not a terminator.
        try
        {
            //  0バイトのときは行ではない
            if(len < 1)
            {
                // An empty region cannot end a line.
                return(-1);
            }

            // 行終端: LF
            // ( 注）CRLFは当然*LF*で終端される)
            if (bb[off + len - 1] == '\n')
            {
                // A region of just one LF returns 1 without looking before it, which would index
                // before off.
                if (len < 2)
                {
                    return(1);
                }

                // CR directly before the LF makes the terminator two bytes long, so callers strip
                // both.
                if (bb[off + len - 2] == '\r')
                {
                    return(2);
                }
                else
                {
                    return(1);
                }
            }
            return(-1);
        }
        catch (Exception e)
        {
            // Any failure, such as a null array or an offset past its end, is reported as not a
            // line end.
            return(-1);
        }
    }

    /**
     * ストリーム書き込み
     *
     * write
     *
     * @throws IOException
     */
    public static int write(OutputStream out, String _data)
        throws IOException
    {
        try
        {
            // Each char is written as its low eight bits, so only chars up to 255 survive; a null
            // _data throws inside the try and comes out wrapped in IOException.
            for(int i = 0; i < _data.length(); i++)
            {
                out.write(_data.charAt(i));
            }
            // Flushing on every call pushes the data through any buffering before the method
            // returns.
            out.flush();
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException("" + e);
        }
        // The return value is the char count, which equals the number of bytes written.
        return(_data.length());
    }

    /**
     * ストリーム書き込み（領域指定）
     *
     * write
     *
     * @throws IOException
     */
    public static int write(OutputStream out, byte[] _data, int off, int len)
        throws IOException
    {
        try
        {
            // Bad off or len values raise IndexOutOfBoundsException, which the second catch wraps;
            // len is returned as given.
            out.write(_data, off, len);
            out.flush();
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException("" + e);
        }
        return(len);
    }

    /**
     * ストリーム書き込み（1バイト）
     *
     * write
     *
     * @throws IOException
     */
    public static int write(OutputStream out, byte _data)
        throws IOException
    {
        try
        {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before the int overload
            // is called.
            out.write(_data & 0xFF);
            out.flush();
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException("" + e);
        }
        return(1);
    }

    /**
     * ファイルアーカイブ（ZIP)
     *
     * archiveFile
     *
     * @param dstFileName     出力先
     * @param entry           出力エントリ名
     * @param srcFileName     アーカイブ元
     * @param sleepmillsec    複製作業後スリープ(msec)
     * @throws IOException
     */
    public static boolean archiveFile(String dstFileName, String entry, 
                                      String srcFileName, long sleepmillsec)
        throws IOException
    {
        ZipOutputStream zout = null;

        try
        {
            // Any existing file at dstFileName is replaced by the new archive.
            File f = new File(dstFileName);

            File f_dir = f.getParentFile();
            // Missing parent directories are created so FileOutputStream can open the target.
            if (f_dir != null && !f_dir.exists())
            {
                // ディレクトリ生成
                f_dir.mkdirs();
            }

            // アーカイブファイル
            zout = new ZipOutputStream(
                    new BufferedOutputStream( new FileOutputStream(f)));
            // The finally block closes zout after this returns, which finishes the ZIP; a false
            // result still leaves an archive holding any entries written before the failure.
            return(archiveFile(zout, entry, srcFileName, sleepmillsec));
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IOException("" + e);
        }
        finally
        {
            // Errors from close are dropped so they do not replace the result or the exception
            // already on its way out.
            try
            {
                if(zout != null)
                {
                    zout.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * ファイルアーカイブ（ZIP)
     *
     * archiveFile
     *
     * @param zout            出力ストリーム
     * @param entry           出力エントリ名
     * @param srcFileName     アーカイブ元
     * @param sleepmillsec    複製作業後スリープ(msec)
     * @throws IOException
     */
    public static boolean archiveFile(ZipOutputStream zout, String entry, 
            String srcFileName, long sleepmillsec)
                                                              throws IOException
    {
        // A null or empty source name or a missing source yields false with nothing written.
        if(srcFileName == null || srcFileName.length() == 0)
        {
            return(false);
        }

        File f = new File(srcFileName);
        if(!f.exists())
        {
            return(false);
        }

        if(f.isDirectory())
        {
            // ディレクトリ内の各ファイルを再帰的に圧縮対象にします。
            String[] list = f.list();
            // list() returns null when the directory cannot be read, which fails the whole call.
            if(list == null)
            {
                return(false);
            }

            for(int i = 0; i < list.length; i++)
            {
                String childFileName = 
                    srcFileName + File.separator + list[i];
                String dst = "";
                // An entry equal to File.separator places the children at the archive root;
                // otherwise, with entry "logs" and child "a.txt", the child is stored as
                // "logs/a.txt".
                if(entry.equals(File.separator))
                {
                    dst = "";
                }
                else
                {
                    dst = entry + "/";
                }
                // The first failing child ends the loop and returns false, leaving earlier entries
                // in zout; an empty directory adds no entry at all.
                if(!archiveFile(zout, dst + list[i], childFileName, 
                                sleepmillsec))
                {
                    // エラーは即座に失敗とする
                    return(false);
                }
            }
        }
        else
        {
            // The entry keeps the source file's modification time; putting a name already present
            // in zout makes ZipOutputStream throw.
            ZipEntry zEnt = new ZipEntry(entry);
            zEnt.setTime(f.lastModified());
            zout.putNextEntry(zEnt);

            InputStream in = null;
            try
            {
                in = new BufferedInputStream(
                    new FileInputStream(f));

                // Data is copied in 102,400-byte chunks.
                byte[] buf = new byte[1024 * 100];     //  100K bytes 固定
                int len = 0;
                while((len = in.read(buf, 0, buf.length)) != -1)
                {
                    // A zero-length read writes nothing and the loop reads again.
                    if(len == 0)
                    {
                        continue;
                    }
                    zout.write(buf, 0, len);
                }
                zout.flush();
            }
            catch(IOException e)
            {
                throw e;
            }
            finally
            {
                try
                {
                    if(in != null)
                    {
                        in.close();
                    }
                }
                catch(Exception e)
                {
                }
            }
            // closeEntry runs only after the copy succeeded and the input was closed, so a copy
            // error skips it and propagates.
            zout.closeEntry();

            try
            {
                // The pause follows each archived file, so a directory of n files sleeps n times;
                // an interrupt during the sleep is ignored.
                if(sleepmillsec > 0)
                {
                    Thread.sleep(sleepmillsec);
                }
            }
            catch(Exception e)
            {
            }
        }
        return(true);
    }

    /**
     * テキストファイル出力
     *
     * outputTextFile
     *
     * @throws IOException
     */
    public static void outputTextFile(String txtmsg, String fname)
        throws IOException
    {
        BufferedOutputStream fstr = null;

        try
        {
            // FileOutputStream truncates an existing file before writing.
            fstr = new BufferedOutputStream(new FileOutputStream(fname));

            char[] chars = txtmsg.toCharArray();
            // Each char is written as its low eight bits, one byte per char, with no charset
            // encoding.
            for(int i = 0; i < chars.length; i++)
            {
                fstr.write(chars[i]);
            }
            fstr.flush();
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if(fstr != null)
                {
                    fstr.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * テキストファイル読み込み
     *
     * inputTextFile
     *
     * @throws IOException
     */
    public static String inputTextFile(String fname)  throws IOException
    {
        // StringBuffer gathers the decoded chars; an empty file yields "".
        StringBuffer buf = new StringBuffer();

        BufferedInputStream fstr = null;
        try
        {
            fstr = new BufferedInputStream(new FileInputStream(fname));

            int bufint = -1;
            while(true)
            {
                bufint = fstr.read();
                if(bufint == -1)
                {
                    break;
                }
                // Each byte 0 to 255 becomes the char with the same value, reversing
                // outputTextFile for text whose chars are all at most 255.
                buf.append((char)bufint);
            }
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if(fstr != null)
                {
                    fstr.close();
                }
            }
            catch(Exception e)
            {
            }
        }
        return(buf.toString());
    }

}
