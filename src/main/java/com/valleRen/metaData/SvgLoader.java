/*
 * Renders an SVG classpath resource to a JavaFX image through Batik's PNG transcoder and caches
 * each result by file name and requested size.
 */
package com.valleRen.metaData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class SvgLoader {

    /**
     * Shared by all callers for the life of the class; entries are never removed.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, javafx.scene.image.Image> SVG_IMAGE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    public static javafx.scene.image.Image loadSvgAsImage(String svgFileName, float width, float height) throws Exception {
        // Width and height are part of the key, so the same file requested at two sizes is
        // rendered and stored twice.
        String cacheKey = svgFileName + "|" + width + "|" + height;
        javafx.scene.image.Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        // The leading slash resolves the name from the classpath root, not relative to this
        // class's package.
        InputStream svgStream = SvgLoader.class.getResourceAsStream("/" + svgFileName);

        if (svgStream == null) {
            throw new IllegalArgumentException("SVG file not found: " + svgFileName);
        }

        PNGTranscoder transcoder = new PNGTranscoder();
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height);

        TranscoderInput input = new TranscoderInput(svgStream);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        TranscoderOutput output = new TranscoderOutput(outputStream);

        // Batik writes PNG bytes into memory; these are decoded back through ImageIO into a
        // BufferedImage and then converted to a JavaFX image.
        transcoder.transcode(input, output);
        svgStream.close();

        BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(outputStream.toByteArray()));

        outputStream.close();

        javafx.scene.image.Image result = SwingFXUtils.toFXImage(bufferedImage, null);
        // Only successful renders are cached; a missing file or a transcoding error throws before
        // this point.
        SVG_IMAGE_CACHE.put(cacheKey, result);
        return result;
    }
}
