/*
 * Reads pixel size and resolution from a JPEG file's header, and separately resizes a JPEG stream.
 * parseHeader checks the first ten bytes against the rows of check_heder; the row matched by byte
 * 3 decides whether resolution comes from a fixed block of bytes or from a walk over directory
 * entries. It then steps from segment to segment until a SOF segment gives height and width,
 * storing everything in fields that the getters return, so the getters are only meaningful after
 * parseHeader has run. resizeJpegImage is static, uses no fields and scales an image through
 * ImageIO before re-encoding it at a chosen quality. main runs parseHeader on a path and prints
 * each getter.
 */
package lib.io;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * JPEG ファイル操作機能
 *<p>
 * JPEG のヘッダー解析（画像サイズ・解像度）と
 * リサイズを行う
 *</p>
 *
 */
public class JPEGHandler
{

    // ファイルパス
    private String       jpegFilePath;

    // ファイルフォーマット
    private String       file_format;
    // 画像縦サイズ ( [pix] )
    private int          vertical_length;
    // 画像横サイズ ( [pix] )
    private int          horizontal_length;
    // 解像度単位 ( COUNT, DPI or DPCM )
    private String       resolution_format;
    // 垂直方向の解像度 ( [num/resolution_format] )
    private int          vertical_resolution;
    // 水平方向の解像度 ( [num/resolution_format] )
    private int          horizontal_resolution;
   // 内部管理用
    private long         resolution_pos;
    /**
     * Both start at 14 and 16 from the constructor; the branch for the second check_heder row
     * overwrites them with the file positions of the Y and X resolution values.
     */
    private long         resolution_pos_y;
    private long         resolution_pos_x;

    /**
     * コンストラクタ
     */
    public JPEGHandler(String filepath)
    {
        // Nothing is read here; the file is opened only in parseHeader, and the first header
        // branch reads its resolution block at resolution_pos, byte 13.
        jpegFilePath           = filepath;
        resolution_pos         = 13L;
        resolution_pos_y       = 14L;
        resolution_pos_x       = 16L;
    }

    /**
     * ファイルフォーマット情報
     */
    public String fileFormat()
    {
        // Holds header bytes 6 to 9 read as ISO-8859-1 text; null until parseHeader has read that
        // far.
        return(file_format);
    }

    /**
     * 画像縦サイズ ( [pix] )
     */
    public int verticalLength()
    {
        // Zero until parseHeader reaches the SOF segment; taken from two bytes, high byte first,
        // so it lies between 0 and 65535.
        return(vertical_length);
    }

    /**
     * 画像横サイズ ( [pix] )
     */
    public int horizontalLength()
    {
        return(horizontal_length);
    }

    /**
     * 解像度単位 ( COUNT, DPI or DPCM )
     */
    public String resolutionFormat()
    {
        // Stays null when parseHeader has not run or the unit value is not one of the handled
        // codes.
        return(resolution_format);
    }

    /**
     * 垂直方向の解像度 ( [num/resolution_format] )
     */
    public int verticalResolution()
    {
        return(vertical_resolution);
    }

    /**
     * 水平方向の解像度 ( [num/resolution_format] )
     */
    public int horizontalResolution()
    {
        return(horizontal_resolution);
    }
    

    /**
     * JPEGヘッダー解析してパラメータを獲得する
     */
    public void parseHeader() throws IOException
    {
        // The file is opened read-only and closed in finally whether parsing succeeds or throws.
        RandomAccessFile jpegfile = null;
        try
        {
            File f = new File( jpegFilePath);
            // Checking existence first gives a message that names the path.
            if ( !f.exists()) {
                throw new IOException("file not found. " + jpegFilePath);
            }
            // The file length bounds the segment walk further down.
            long jpegfile_length = f.length();
            jpegfile =
                new RandomAccessFile(jpegFilePath, "r");

            // Initializing variables
            int chkbdomain = 0;

            byte[] byte_tmp = new byte[10];
            // The first ten bytes are compared with a row of check_heder; bytes 4 and 5 are not
            // compared but give the length used to find the first segment.
            jpegfile.read(byte_tmp);

            // Checking header
            boolean breakflag = true;
            // Bytes 0 to 2 are tested against row 0 only, since both rows hold the same three
            // values there.
            for(int i = 0; i < 3; i++) {
                if((byte_tmp[i] & 0xFF) != check_heder[0][i]) {
                    breakflag = false; break;
                }
            }
            if(!breakflag) {
                throw new IOException("invalid JPEG header. (0 - 2) " + jpegFilePath);
            }

            breakflag = false;
            // Byte 3 picks the row; chkbdomain keeps its index and selects which resolution branch
            // runs below.
            for(int i = 0; i < check_heder.length; i++) {
                if((byte_tmp[3] & 0xFF) == check_heder[i][3]) {
                    breakflag = true;
                    chkbdomain = i;
                    break;
                }
            }
            if(!breakflag) {
                throw new IOException("invalid JPEG header. (3) " + jpegFilePath);
            }

            String string_tmp_byte = null;
            byte[] byte_tmp_tmp = new byte[4];
            // Bytes 6 to 9 must match the chosen row; they are copied into file_format as they go,
            // so the error message shows the bytes read up to the mismatch.
            for(int i = 0; i < 4; i++) {
                if((byte_tmp[6+i] & 0xFF) != check_heder[chkbdomain][6+i]) {
                    breakflag = false; break;
                }
                byte_tmp_tmp[i] = byte_tmp[6+i];
            }
            file_format =
                new String(byte_tmp_tmp, "8859_1");
            if(!breakflag)
            {
                throw new IOException("unsupported JPEG Header. " + file_format + " " + jpegFilePath);
            }

            byte[]  byte_setoffset;

            // First row: five bytes at offset 13 give a unit code followed by horizontal
            // resolution in bytes 1 and 2 and vertical in bytes 3 and 4, high byte first; for 1,
            // 0, 72, 0, 72 the result is DPI with 72 and 72, and an unknown code leaves
            // resolution_format null.
            if(chkbdomain == 0)
            {

            // Reading resolution
            byte_setoffset   = new byte[5];
            jpegfile.seek(resolution_pos);
            jpegfile.read(byte_setoffset);

            // For Case 0
            if (byte_setoffset[0] == 0)
            {
                resolution_format    = "COUNT";
            }
            if (byte_setoffset[0] == 1)
            {
                resolution_format    = "DPI";
            }
            if (byte_setoffset[0] == 2)
            {
                resolution_format    = "DPCM";
            }
            vertical_resolution    =
                (((byte_setoffset[3] & 0xFF) * 256) +
                (byte_setoffset[4] & 0xFF));
            horizontal_resolution  =
                (((byte_setoffset[1] & 0xFF) * 256) +
                (byte_setoffset[2] & 0xFF));
            }
            // Second row: a two-byte mark at offset 12 sets the byte order used for every later
            // number in this branch.
            if(chkbdomain == 1) {

            // Initialize variables
            byte[]   byte_setoffset2;
            byte[]   byte_aquirevalue2;
            long    base_offset2 = 12L;
            byte_setoffset2   = new byte[2];
            byte_aquirevalue2 = new byte[4];

            // Reading first offset
            jpegfile.seek(base_offset2);
            jpegfile.read(byte_setoffset2);

            string_tmp_byte =
                new String(byte_setoffset2, "8859_1");
            // Initialize endian type
            int endian_type = -1;
            // endian_type 1 makes parseLong and parseShort read low byte first, 0 high byte first;
            // any other mark throws.
            if(string_tmp_byte.equals("II"))
            {
                endian_type = 1;
            }
            if(string_tmp_byte.equals("MM"))
            {
                endian_type = 0;
            }
            if(endian_type == -1) {
                throw new IOException("invalid JPEG header. endianType: " + endian_type + " " + jpegFilePath);
            }
            // base_offset2 becomes 14 and the four bytes at 16 give a directory offset counted
            // from 12; its two-byte entry count sits at 12 plus that offset and its entries start
            // at 14 plus it, so an offset of 8 puts the count at 20 and the first entry at 22.
            base_offset2 = base_offset2 + 2;

            jpegfile.seek(base_offset2+2);
            jpegfile.read(byte_aquirevalue2);
            jpegfile.seek(base_offset2-2 + parseLong(byte_aquirevalue2, endian_type));
            jpegfile.read(byte_setoffset2);

            // Calculating offset
            base_offset2 = base_offset2 + parseLong(byte_aquirevalue2, endian_type);

            // Setting the number of IFDs set
            short num_ifds2 = parseShort(byte_setoffset2, endian_type);

            for(int i = 0; i < num_ifds2; i++)
            {
                jpegfile.seek(base_offset2);
                jpegfile.read(byte_setoffset2);
                short ifds_type2 = parseShort(byte_setoffset2, endian_type);
                // For Case of XResolution
                if(ifds_type2 == 282)
                {
                    // The four bytes at +8 are an offset counted from 12, so adding 12 gives the
                    // file position of two four-byte numbers, numerator then denominator.
                    jpegfile.seek(base_offset2+8);
                    jpegfile.read(byte_aquirevalue2);
                    resolution_pos_x =
                        parseLong(byte_aquirevalue2, endian_type) + 12;

                    // Reading of horizontal resolution of pixel
                    jpegfile.seek(resolution_pos_x);
                    jpegfile.read(byte_aquirevalue2);
                    long a = parseLong(byte_aquirevalue2, endian_type);
                    jpegfile.seek(resolution_pos_x+4);
                    jpegfile.read(byte_aquirevalue2);
                    long b = parseLong(byte_aquirevalue2, endian_type);

                    // Integer division drops any fraction: 300 over 1 gives 300, 145 over 2 gives
                    // 72.
                    horizontal_resolution = (int)(a / b);
                }

                // For Case of YResolution
                if(ifds_type2 == 283)
                {
                    // Getting resolution information of pixel vertical side

                    jpegfile.seek(base_offset2+8);
                    jpegfile.read(byte_aquirevalue2);
                    resolution_pos_y =
                        parseLong(byte_aquirevalue2, endian_type) + 12;

                    // Reading of vertical resolution of pixel
                    jpegfile.seek(resolution_pos_y);
                    jpegfile.read(byte_aquirevalue2);
                    long a = parseLong(byte_aquirevalue2, endian_type);
                    jpegfile.seek(resolution_pos_y+4);
                    jpegfile.read(byte_aquirevalue2);
                    long b = parseLong(byte_aquirevalue2, endian_type);
                    // Computed the same way as the horizontal value, from the YResolution entry.
                    vertical_resolution = (int)(a / b);
                }
 
                // For Case of ResolutionUnit
                if(ifds_type2 == 296)
                {
                    // Reading of resolution unit
                    resolution_pos= base_offset2+8;
                    // Only two bytes at +8 are read as the unit; codes 1, 2 and 3 map to COUNT,
                    // DPI and DPCM and any other code leaves resolution_format unchanged.
                    jpegfile.seek(resolution_pos);
                    jpegfile.read(byte_setoffset2);
                    short a = parseShort(byte_setoffset2, endian_type);
                    // For Case of undefined resolution unit
                    if (a        == 1)
                    {
                        resolution_format = "COUNT";
                    }
                    // For Case of Inch resolution unit
                    if (a        == 2)
                    {
                        resolution_format = "DPI";
                    }
                    // For Case of Cm resolution unit
                    if (a        == 3)
                    {
                        resolution_format = "DPCM";
                    }
                }
                base_offset2 = base_offset2 + 12;
            }
         }

            // Initializing variables
            byte[]  byte_aquirevalues  = new byte[10];
            // A segment matches when its first byte equals sof_list[0][0] and its second equals
            // any of the other four values.
            int[][] sof_list       =
                new int[][]{
                    {255,192,193,194,195}
                };
            // Beginning of addresses for checking changes of horizontal and vertical
            // dimension of pixel 
            long    base_offset    = 4L;
            // The amount of total length is added to the base length above
            base_offset   += 
                ( (byte_tmp[4] & 0xFF) * 256) + (byte_tmp[5] & 0xFF);

            // breakflag is true here, since a failed check above would have thrown; the loop stops
            // at the first matching segment or the end of the file.
            while((jpegfile_length > base_offset) & (breakflag))
            {
                // JPEGchunk information (from the beginning of the chunk to the next)
                jpegfile.seek(base_offset);
                // Ten bytes cover the two marker bytes, two length bytes and the height and width
                // fields read below.
                jpegfile.read(byte_aquirevalues);

                // Checking whether this chunk is SOF or not, and if yes,
                // exitting from the loop
                if(sof_list[0][0] ==
                    (byte_aquirevalues[0] & 0xFF) &&
                    (sof_list[0][1] ==
                    (byte_aquirevalues[1] & 0xFF) ||
                    sof_list[0][2] ==
                    (byte_aquirevalues[1] & 0xFF) ||
                    sof_list[0][3] ==
                    (byte_aquirevalues[1] & 0xFF) ||
                    sof_list[0][4] ==
                    (byte_aquirevalues[1] & 0xFF)))
                {
                    // Setting the vertical information of pixel
                    vertical_length =
                        ((byte_aquirevalues[5] & 0xFF) * 256) +
                        (byte_aquirevalues[6] & 0xFF);
                    // Setting the horizontal information of pixel
                    horizontal_length       =
                        ((byte_aquirevalues[7] & 0xFF) * 256) +
                         (byte_aquirevalues[8] & 0xFF);
                    breakflag     = false;
                }
                if(breakflag)
                {
                    // Calculating the next chunk
                    base_offset  +=
                        2 + ((byte_aquirevalues[2] & 0xFF) * 256) +
                            (byte_aquirevalues[3] & 0xFF);
                }
            }
            // Reaching the end of the file without a match means no pixel size was found.
            if(breakflag) { 
                throw new IOException("It is broken. " + jpegFilePath);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Close errors are dropped so they do not mask the result or an exception already
            // thrown.
            try
            {
                if(jpegfile != null)
                {
                    jpegfile.close();
                }
            }
            catch(IOException e)
            {
            }
        }
    }

    /**
     *  バイト列をエンディアンに従って long 値に変換する
     */
    private long parseLong(byte[] byte_acquirevalue, int endian_type) {

        // The value is built over the whole array, so callers' four-byte arrays give 32-bit
        // values.
        long  return_value;
        return_value   =   0L;

        // High byte first: each byte is added and the total shifted left eight bits except after
        // the last, so 0, 0, 0, 8 yields 8.
        if(endian_type == 0)
        {
            for(int i = 0; i < byte_acquirevalue.length; i++)
            {
                return_value += byte_acquirevalue[i] & 0xFF;
                if(i == byte_acquirevalue.length - 1)
                {
                    break;
                }
                return_value <<= 8;
            }
            return(return_value);
        }
        else if(endian_type == 1)
        {
            // Low byte first: byte i is shifted left by 8 times i, so 8, 0, 0, 0 also yields 8.
            for(int i = 0; i < byte_acquirevalue.length; i++)
            {
                return_value += (
                    (byte_acquirevalue[i] & 0xFF) << (i * 8));
            }
            return(return_value);
        }
        // Returned for any other endian_type; parseHeader only calls this after setting 0 or 1.
        return(-1);
    }

    /**
     *  二進数の解読する処理
     */
    private short parseShort(byte[] byte_acquirevalue, int endian_type)
    {

        // Works like parseLong on an int, then narrows to short; with high byte first, 1 and 26
        // give 282.
        int  return_value;
        return_value   =   0;

        if(endian_type == 0)
        {
            for(int i = 0; i < byte_acquirevalue.length; i++)
            {
                return_value += byte_acquirevalue[i] & 0xFF;
                if(i == byte_acquirevalue.length - 1)
                {
                    break;
                }
                return_value <<= 8;
            }           //Same as [return_value = byte_acquirevalues[0] * 256 + byte_acquirevalues[1]]
            // Narrowing makes totals above 32767 negative, so two bytes of 255 return -1.
            return((short) return_value);
        }
        else if(endian_type == 1)
        {
            for(int i = 0; i < byte_acquirevalue.length; i++)
            {
                return_value += (
                    (byte_acquirevalue[i] & 0xFF) << (i * 8));
            }       //Same as [return_value = byte_acquirevalues[0] + byte_acquirevalues[1] * 256]
            return((short) return_value);
        }
        return((short) -1);
    }




    /**
     * JPEG 画像のリサイズ機能 ***
     * @ param  srcInput
     * @ param  distOutput
     * @ param  resizeWidth  横サイズ
     * @ param  resizeHeight 縦サイズ
     * @ param  quality      [0-1.0 0が低品質 1がもっとも高品質]
     *
     * @ return  true:成功 false:失敗
     */
    public static boolean resizeJpegImage(
            InputStream srcInput, 
            OutputStream distOutput, 
            int resizeWidth, int resizeHeight, 
            float quality) 
    {
        // ret turns true only after every step has finished; any exception leaves it false.
        boolean       ret = false;
        ImageWriter   imageWriter = null;
        ImageOutputStream imageOutput = null;
        
        try
        {
            // ImageIO.read returns null when no reader fits the data, and the next line then
            // throws, ending in false.
            BufferedImage  srcBufImage = ImageIO.read(ImageIO.createImageInputStream(srcInput));
            // The target uses the source's image type; a custom type of 0 makes the BufferedImage
            // constructor throw, which also ends in false.
            int            type        = srcBufImage.getType();
            BufferedImage  distBufImage =
                new BufferedImage(resizeWidth, resizeHeight, type);
            
            // 画像をリサイズする
            double sx = (double)resizeWidth/srcBufImage.getWidth();
            double sy = (double)resizeHeight/srcBufImage.getHeight();

            // With null rendering hints, interpolation is left to AffineTransformOp's default.
            AffineTransformOp ato =
                new AffineTransformOp(AffineTransform.getScaleInstance(sx,sy),null);
            ato.filter(srcBufImage,distBufImage);
            
            // JPEG 変換用ライタを作成
            imageWriter = 
                ImageIO.getImageWritersByFormatName("jpeg").next();
    
            // 出力ストリーム設定
            imageOutput = ImageIO.createImageOutputStream(distOutput);
            imageWriter.setOutput(imageOutput);
            
            // JPEG エンコードパラメーター設定
            ImageWriteParam iwParam = imageWriter.getDefaultWriteParam();
            // Explicit compression mode must be set before setCompressionQuality, which accepts
            // only 0.0 to 1.0 and otherwise throws into the catch.
            iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwParam.setCompressionQuality(quality);
            
            // リサイズしたデータをJPEGとして出力
            imageWriter.write(null, new IIOImage(distBufImage,null,null), iwParam);
            // Both streams are flushed so the encoded bytes reach distOutput; neither srcInput nor
            // distOutput is closed here.
            imageOutput.flush();
            distOutput.flush();

            ret  = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The writer is disposed and the image output stream closed even after a failure;
                // an IOException on close is ignored.
                if(imageWriter != null)
                {
                    imageWriter.dispose();
                }
                if(imageOutput != null)
                {
                    imageOutput.close();
                }
            }
            catch(IOException e)
            {
            }
        }

        return(ret);
    }


    // ヘッダーチェック用
    private static final int[][] check_heder = new int[][]{
            {255,216,255,224,0,0,74,70,73,70},
            {255,216,255,225,0,0,69,120,105,102}
    };

    //main method
    public static void main(String[] av) {

        try
        {
            // av[0] is the JPEG path; running with no argument throws and the catch prints the
            // stack trace.
            JPEGHandler  jpeg = new JPEGHandler(av[0]);

            // parseHeader must run first, because the getters below only return what it stored.
            jpeg.parseHeader();

            System.out.println("jpeg.fileFormat()=" + jpeg.fileFormat());
            System.out.println("jpeg.verticalLength()=" + jpeg.verticalLength());
            System.out.println("jpeg.horizontalLength()=" + jpeg.horizontalLength());
            System.out.println("jpeg.resolutionFormat()=" + jpeg.resolutionFormat());
            System.out.println("jpeg.verticalResolution()=" + jpeg.verticalResolution());
            System.out.println("jpeg.horizontalResolution()=" + jpeg.horizontalResolution());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
