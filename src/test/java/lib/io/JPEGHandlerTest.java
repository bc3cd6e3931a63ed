/*
 * Checks JPEGHandler against JPEG files that the platform ImageIO writer puts in a temporary
 * folder. One test reads back the header of a JFIF file with unequal densities, then resizes it
 * and checks the result. The other checks that resizing leaves no ImageIO cache file behind.
 */
package lib.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class JPEGHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerAndResize() throws Exception {
		// 320x200 JFIF with 72 dpi across (Xdensity) and 150 dpi down (Ydensity)
		BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
		// The native JPEG metadata tree holds the app0JFIF node, and resUnits 1 marks the
		// densities as dots per inch, which are reported as DPI.
		IIOMetadataNode root = (IIOMetadataNode)md.getAsTree("javax_imageio_jpeg_image_1.0");
		Element jfif = (Element)root.getElementsByTagName("app0JFIF").item(0);
		jfif.setAttribute("resUnits", "1");
		jfif.setAttribute("Xdensity", "72");
		jfif.setAttribute("Ydensity", "150");
		// Writes the edited tree back into md so that the writer emits these densities.
		md.setFromTree("javax_imageio_jpeg_image_1.0", root);
		File src = tmp.newFile("src.jpg");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(src)) {
			w.setOutput(out);
			w.write(new IIOImage(img, null, md));
		}

		JPEGHandler jpeg = new JPEGHandler(src.getPath());
		jpeg.parseHeader();
		// Values come back vertical first: 200 then 320, and 150 then 72.
		assertEquals("JFIF 200 320 DPI 150 72", jpeg.fileFormat() + " " + jpeg.verticalLength() + " " + jpeg.horizontalLength()
			+ " " + jpeg.resolutionFormat() + " " + jpeg.verticalResolution() + " " + jpeg.horizontalResolution());

		File dst = tmp.newFile("dst.jpg");
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
			// 100x50 does not keep the 1.6 ratio of 320x200, yet the result takes exactly that
			// size.
			assertTrue(JPEGHandler.resizeJpegImage(in, out, 100, 50, 0.8f));
		}
		BufferedImage r = ImageIO.read(dst);
		assertEquals("100x50", r.getWidth() + "x" + r.getHeight());
		jpeg = new JPEGHandler(dst.getPath());
		jpeg.parseHeader();
		assertEquals("JFIF 50 100", jpeg.fileFormat() + " " + jpeg.verticalLength() + " " + jpeg.horizontalLength());
	}

	@Test
	public void resizeLeavesNoCacheFile() throws Exception {
		File src = tmp.newFile("src.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", src);
		File cache = tmp.newFolder("cache");
		// The cache directory is shared across the whole JVM, so an empty folder lets the last
		// assertion see any cache file the resize leaves behind.
		ImageIO.setCacheDirectory(cache);
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(tmp.newFile("dst.jpg"))) {
			assertTrue(JPEGHandler.resizeJpegImage(in, out, 32, 24, 0.8f));
		} finally {
			// Reset in finally so that later tests use the default even if the resize fails.
			ImageIO.setCacheDirectory(null);
		}
		assertEquals(0, cache.list().length);
	}
}
