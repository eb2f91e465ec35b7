/*
 * Builds JavaFX images from SVG path data, small SVG documents and simple shape tags, using
 * instances of this class as mutable descriptions of one drawable part each (path text, paints,
 * fill rule, size, stroke and gradient settings). Static renderers combine lists of parts into one
 * image: the path-based ones write an SVG document with a computed viewBox, transcode it to PNG
 * with Apache Batik through renderWithBatik, and fall back to snapshotting a JavaFX scene graph
 * when that returns null. Results go into a static concurrent map keyed by strings built from the
 * main rendering properties, while notification icons use a separate map. The tag renderer behind
 * createImageFromListOfTags uses snapshots only and reruns itself on the JavaFX application thread
 * when called from another thread. Factory methods such as getWaitingIcon and circlePopup assemble
 * fixed part lists and hand them to these renderers.
 */
package com.valleRen.metaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;

/**
 * Each instance is a mutable holder for one drawable part with no validation; unset fields stay
 * null or zero, and the renderers read a zero stroke width or a null paint as a request for their
 * own default rather than as an error.
 */
public class SvgCreator {

    /**
     * Cached rendered images per SVG + sizing + color combo.
     * Eliminates redundant Batik transcoding for the same icons.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Image> SVG_IMAGE_CACHE
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Builds two path parts that share the THIRD_COLOR fill, leaves their stroke unset so toHex
     * writes "none", and renders them 24 by 24 through the cached multi-part renderer. The color
     * string is read on every call and ends up in the cache key, so a changed theme color yields a
     * new image while repeat calls with the same color reuse the first one.
     */
    public static Image getWaitingIcon() {
        List<SvgCreator> list = new ArrayList<>();
        
        SvgCreator obj1 = new SvgCreator();
        obj1.setSvgPath("M21.3328 15.8397C22.7203 14.7083 24.1551 13.5384 24.1551 11.3804V8.35986H10.8232V11.3804C10.8232 13.5384 12.258 14.7083 13.6456 15.8397C14.3156 16.3861 15.0086 16.9512 15.5388 17.6288C15.5854 17.6896 15.6878 17.984 15.6878 18.463C15.6878 18.9419 15.5854 19.2362 15.5388 19.297C15.0086 19.9747 14.3157 20.5397 13.6456 21.0861C12.258 22.2175 10.8232 23.3874 10.8232 25.5455V28.566H24.1551V25.5455C24.1551 23.3874 22.7203 22.2175 21.3328 21.0861C20.6627 20.5397 19.9698 19.9747 19.4396 19.297C19.3929 19.2362 19.2906 18.9418 19.2906 18.4629C19.2906 17.984 19.3929 17.6896 19.4395 17.6288C19.9698 16.9512 20.6627 16.3861 21.3328 15.8397ZM18.4552 20.0672C19.0715 20.855 19.8195 21.4649 20.5429 22.0548C21.8105 23.0884 22.9052 23.981 22.9052 25.5455V27.3161H12.0731V25.5455C12.0731 23.981 13.1678 23.0883 14.4354 22.0548C15.1588 21.4649 15.9068 20.855 16.5232 20.0672C17.0745 19.3625 17.0745 17.5633 16.5232 16.8587C15.9068 16.0709 15.1588 15.461 14.4353 14.8711C13.1678 13.8375 12.0731 12.9449 12.0731 11.3804V9.60973H22.9052V11.3804C22.9052 12.9449 21.8105 13.8375 20.5429 14.8711C19.8195 15.461 19.0715 16.0709 18.4552 16.8587C17.9038 17.5633 17.9038 19.3625 18.4552 20.0672Z");
        // Color.valueOf parses the theme string on each call; an unparsable value makes it throw
        // before anything is rendered.
        obj1.setFillColor(Color.valueOf(ThemeHandler.THIRD_COLOR)); 
        list.add(obj1);

        SvgCreator obj2 = new SvgCreator();
        obj2.setSvgPath("M20.572 24.4004H14.4092V25.6503H20.572V24.4004Z");
        obj2.setFillColor(Color.valueOf(ThemeHandler.THIRD_COLOR)); 
        list.add(obj2);

        // Both numbers are the display target; renderWithBatik transcodes at three times that many
        // pixels per side.
        return createImageFromMultipleSVGs(list, 24, 24);
    }

    /**
     * Stores the collection by reference; only the PATH branch of
     * createImageFromListOfTagsInternal copies its values into an SVGPath, so later changes to the
     * collection affect only images built after them.
     */
    public void setStrokeDashArray(Collection<Double> strokeDashArray) {
        this.strokeDashArray = strokeDashArray;
    }

    /**
     * Holds raw path data for most parts, but getImage also accepts a whole document starting with
     * "<svg", and the CIRCLE, LINE and RECT types expect a single element tag whose attributes the
     * parse methods read.
     */
    private String svgPath;
    /**
     * A null fill or stroke becomes "none" in the generated documents and no paint in the JavaFX
     * fallbacks.
     */
    private Paint fillColor;
    private Paint strokeColor;
    /**
     * Target size read by getNode and getImage; both default to zero, which makes those methods
     * compute a zero scale, so set them before rendering a single part.
     */
    private double width, height;
    /**
     * Null is written as fill-rule nonzero in the generated documents; only EVEN_ODD switches to
     * evenodd.
     */
    private FillRule fillRule;
    /**
     * Stays null unless set; the tag renderer treats null exactly like PATH.
     */
    public Type type;

    private Collection<Double> strokeDashArray;
    /**
     * Zero means unset: the renderers then pick 2.8, 2.4, 2.0 or 1.25 divided by the scale,
     * depending on which path they take.
     */
    private double strokeWidth;
    /**
     * Read as proportions of the filled shape because parseLinearGradient passes
     * proportional=true; 0 and 1 mark its two edges.
     */
    private double linearGradientStartX;
    private double linearGradientStartY;
    private double linearGradientEndX;
    private double linearGradientEndY;
    /**
     * Handed unchanged to the LinearGradient constructor; its order and offsets define the color
     * ramp.
     */
    private Stop[] gradientStops; 
    /**
     * Null lets getSvgPath choose round caps whenever it sees a visible stroke.
     */
    private StrokeLineCap strokeLineCap;

    /**
     * Leaves every field at its default; callers fill in a part through the setters before adding
     * it to a list.
     */
    public SvgCreator() { }

    /**
     * Sets only the six core properties; stroke width, cap, type and gradient settings keep their
     * zero or null defaults.
     */
    public SvgCreator(String svgPath, Paint fillColor, Paint strokeColor, double width, double height, FillRule fillRule) {
        this.svgPath = svgPath;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.width = width;
        this.height = height;
        this.fillRule = fillRule;
    }

    /**
     * Zero restores the per-renderer default width; the value is part of every multi-part cache
     * key, so changing it renders a new image.
     */
    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public StrokeLineCap getStrokeLineCap() {
        return strokeLineCap;
    }

    /**
     * Only getSvgPath and the PATH branch of the tag renderer apply this; the generated Batik
     * documents always write round caps.
     */
    public void setStrokeLineCap(StrokeLineCap strokeLineCap) {
        this.strokeLineCap = strokeLineCap;
    }

    /**
     * Selects how createImageFromListOfTagsInternal turns svgPath into a node: CIRCLE, LINE and
     * RECT parse attributes from an element tag, GRADIENT_LINEAR ignores svgPath and fills a 100
     * by 100 rectangle, and PATH, like an unset type, treats the string as path data.
     */
    public enum Type{
        PATH, CIRCLE, RECT, LINE, GRADIENT_LINEAR;
    }

    public Collection<Double> getStrokeDashArray() {
        return strokeDashArray;
    }

    public Type getType() {
        return type;
    }

    /**
     * Type matters only to the tag renderer; the other static renderers always treat svgPath as
     * path data.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public void setSvgPath(String svgPath) {
        this.svgPath = svgPath;
    }

    public String getSvgPathString() {
        return svgPath;
    }

    public Paint getFillColor() {
        return fillColor;
    }

    /**
     * The Paint's toString output goes into the cache keys, so two equal colors share one cached
     * image.
     */
    public void setFillColor(Paint fillColor) {
        this.fillColor = fillColor;
    }

    public Paint getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Paint strokeColor) {
        this.strokeColor = strokeColor;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public FillRule getFillRule() {
        return fillRule;
    }

    public void setFillRule(FillRule fillRule) {
        this.fillRule = fillRule;
    }

    public double getLinearGradientStartX() {
        return linearGradientStartX;
    }

    /**
     * Proportional coordinate; for example start (0, 0) with end (1, 0) runs the gradient left to
     * right across the rectangle it fills.
     */
    public void setLinearGradientStartX(double linearGradientStartX) {
        this.linearGradientStartX = linearGradientStartX;
    }

    public double getLinearGradientStartY() {
        return linearGradientStartY;
    }

    public void setLinearGradientStartY(double linearGradientStartY) {
        this.linearGradientStartY = linearGradientStartY;
    }

    public double getLinearGradientEndX() {
        return linearGradientEndX;
    }

    public void setLinearGradientEndX(double linearGradientEndX) {
        this.linearGradientEndX = linearGradientEndX;
    }

    public double getLinearGradientEndY() {
        return linearGradientEndY;
    }

    public void setLinearGradientEndY(double linearGradientEndY) {
        this.linearGradientEndY = linearGradientEndY;
    }

    public Stop[] getGradientStops() {
        return gradientStops;
    }

    /**
     * The array is kept by reference and passed to LinearGradient only when an image is built.
     */
    public void setGradientStops(Stop[] gradientStops) {
        this.gradientStops = gradientStops;
    }

    /**
     * Assembles thirteen fill-only parts with transparent strokes and renders them at 100 by 70
     * through the tag renderer, whose PATH branch handles every part since none sets a type. Parts
     * are painted in list order, so each later part covers earlier ones where they overlap. Fills
     * come partly from literals and partly from SECONDARY_COLOR, which is read and parsed on each
     * call.
     */
    public static Image versionExpoireImagepopup() {
        List<SvgCreator> list3 = new ArrayList<SvgCreator>();
        
        SvgCreator ob1 = new SvgCreator();
        ob1.setSvgPath("M39.2109 9.0293C39.7069 9.0293 40.1094 9.4318 40.1094 9.92773C40.1094 10.4237 39.7069 10.8262 39.2109 10.8262C38.715 10.8262 38.3125 10.4237 38.3125 9.92773C38.3125 9.4318 38.715 9.0293 39.2109 9.0293Z");
        ob1.setFillColor(Color.valueOf("#94D4FF"));
        // A TRANSPARENT stroke is non-null, unlike an unset one; with stroke width left at zero
        // the tag renderer keeps the JavaFX default width of 1.0, which draws nothing in a
        // transparent paint.
        ob1.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob1);

        SvgCreator ob2 = new SvgCreator();
        ob2.setSvgPath("M39.2109 32.3887C39.7069 32.3887 40.1094 32.7912 40.1094 33.2871C40.1094 33.783 39.7069 34.1855 39.2109 34.1855C38.715 34.1855 38.3125 33.783 38.3125 33.2871C38.3125 32.7912 38.715 32.3887 39.2109 32.3887Z");
        ob2.setFillColor(Color.valueOf("#94D4FF"));
        ob2.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob2);

        SvgCreator ob3 = new SvgCreator();
        ob3.setSvgPath("M34.7188 37.7793C35.7115 37.7793 36.5156 38.5834 36.5156 39.5762C36.5156 40.5689 35.7115 41.373 34.7188 41.373C33.726 41.373 32.9219 40.5689 32.9219 39.5762C32.9219 38.5834 33.726 37.7793 34.7188 37.7793Z");
        ob3.setFillColor(Color.valueOf("#6D6D6D"));
        ob3.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob3);

        SvgCreator ob4 = new SvgCreator();
        ob4.setSvgPath("M32.9219 0.943359C33.4178 0.943359 33.8203 1.34586 33.8203 1.8418C33.8203 2.33773 33.4178 2.74023 32.9219 2.74023C32.4259 2.74023 32.0234 2.33773 32.0234 1.8418C32.0234 1.34586 32.4259 0.943359 32.9219 0.943359Z");
        ob4.setFillColor(Color.valueOf("#94D4FF"));
        ob4.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob4);

        SvgCreator ob5 = new SvgCreator();
        ob5.setSvgPath("M3.625 21.6074C3.625 12.3736 11.11 4.88867 20.3438 4.88867C29.5775 4.88867 37.0625 12.3736 37.0625 21.6074C37.0625 30.8412 29.5775 38.3262 20.3438 38.3262C11.11 38.3262 3.625 30.8412 3.625 21.6074Z");
        ob5.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob5.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob5);

        SvgCreator ob6 = new SvgCreator();
        ob6.setSvgPath("M20.3438 35.084C12.9011 35.084 6.86719 29.0501 6.86719 21.6074C6.86719 14.1648 12.9011 8.13086 20.3438 8.13086C27.7864 8.13086 33.8203 14.1648 33.8203 21.6074C33.8203 29.0501 27.7864 35.084 20.3438 35.084Z");
        ob6.setFillColor(Color.valueOf("#FFFFFF"));
        ob6.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob6);

        SvgCreator ob7 = new SvgCreator();
        ob7.setSvgPath("M27.0235 17.3595C27.7253 18.0612 27.7253 19.1986 27.0235 19.9003L20.6707 26.254L18.1299 28.7948L15.5882 26.254L13.6826 24.3475C13.3323 23.9971 13.1562 23.5371 13.1562 23.0771C13.1562 22.6171 13.3323 22.1571 13.6826 21.8067C14.3844 21.105 15.5218 21.105 16.2234 21.8067L18.1299 23.7123L24.4829 17.3595C24.8341 17.0091 25.2932 16.833 25.7532 16.833C26.2132 16.833 26.6723 17.0091 27.0235 17.3595Z");
        ob7.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob7.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob7);

        SvgCreator ob8 = new SvgCreator();
        ob8.setSvgPath("M6.86719 39.5762C7.36312 39.5762 7.76562 39.9787 7.76562 40.4746C7.76562 40.9705 7.36312 41.373 6.86719 41.373C6.37116 41.373 5.96875 40.9705 5.96875 40.4746C5.96875 39.9787 6.37116 39.5762 6.86719 39.5762Z");
        ob8.setFillColor(Color.valueOf("#94D4FF"));
        ob8.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob8);

        SvgCreator ob9 = new SvgCreator();
        ob9.setSvgPath("M4.62109 2.74023C5.86184 2.74023 6.86719 3.74559 6.86719 4.98633C6.86719 6.22707 5.86184 7.23242 4.62109 7.23242C3.38026 7.23242 2.375 6.22707 2.375 4.98633C2.375 3.74559 3.38026 2.74023 4.62109 2.74023Z");
        ob9.setFillColor(Color.valueOf("#6D6D6D"));
        ob9.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob9);

        SvgCreator ob10 = new SvgCreator();
        ob10.setSvgPath("M1.47656 9.92773C1.9725 9.92773 2.375 10.3302 2.375 10.8262C2.375 11.3221 1.9725 11.7246 1.47656 11.7246C0.980535 11.7246 0.578125 11.3221 0.578125 10.8262C0.578125 10.3302 0.980535 9.92773 1.47656 9.92773Z");
        ob10.setFillColor(Color.valueOf("#94D4FF"));
        ob10.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob10);

        SvgCreator ob11 = new SvgCreator();
        ob11.setSvgPath("M1.47656 32.3887C1.9725 32.3887 2.375 32.7912 2.375 33.2871C2.375 33.783 1.9725 34.1855 1.47656 34.1855C0.980535 34.1855 0.578125 33.783 0.578125 33.2871C0.578125 32.7912 0.980535 32.3887 1.47656 32.3887Z");
        ob11.setFillColor(Color.valueOf("#94D4FF"));
        ob11.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob11);

        SvgCreator ob12 = new SvgCreator();
        ob12.setSvgPath("M31.1211 21.6055C31.1211 21.1093 30.7188 20.707 30.2227 20.707C29.7265 20.707 29.3242 21.1093 29.3242 21.6055C29.3242 26.5595 25.2939 30.5898 20.3398 30.5898C19.8436 30.5898 19.4414 30.9922 19.4414 31.4883V35.0515C19.7384 35.0711 20.0379 35.082 20.3398 35.082C20.6418 35.082 20.9412 35.0711 21.2383 35.0515V32.3496C26.7642 31.8915 31.1211 27.2477 31.1211 21.6055Z");
        ob12.setFillColor(Color.valueOf("#D0DCE7"));
        ob12.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob12);

        SvgCreator ob13 = new SvgCreator();
        ob13.setSvgPath("M9.55859 21.6055C9.55859 22.1016 9.96082 22.5039 10.457 22.5039C10.9531 22.5039 11.3555 22.1016 11.3555 21.6055C11.3555 16.6515 15.3858 12.6211 20.3398 12.6211C20.836 12.6211 21.2383 12.2189 21.2383 11.7227V8.15945C20.9412 8.13987 20.6418 8.12891 20.3398 8.12891C20.0379 8.12891 19.7384 8.13987 19.4414 8.15945V10.8613C13.9155 11.3194 9.55859 15.9633 9.55859 21.6055Z");
        ob13.setFillColor(Color.valueOf("#D0DCE7"));
        ob13.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob13);

        // The tag renderer keeps a 1-pixel margin, so a drawing about 40 by 41 units is scaled by
        // min(98/40, 68/41), about 1.66, and centered in a 100 by 70 transparent image.
        return createImageFromListOfTags(list3, 100, 70);
    }

    /**
     * Converts a paint to an SVG color attribute; null, TRANSPARENT, any Color with opacity under
     * 0.01 and every non-Color paint such as a gradient become "none", so gradients never reach
     * the Batik output.
     */
    private static String toHex(Paint p) {
        if (p == null || p.equals(Color.TRANSPARENT)) {
            return "none";
        }
        if (p instanceof javafx.scene.paint.Color c) {
            // Near-zero opacity counts as no paint, so a color at 0.5% alpha draws nothing instead
            // of coming out opaque once the alpha is dropped below.
            if (c.getOpacity() < 0.01) return "none";
            // Alpha is dropped and each channel is rounded to 0-255; a gray of 0.5 gives 127.5,
            // which Math.round turns into 128, so the result is "#808080" whatever its opacity.
            return String.format("#%02X%02X%02X",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
        }
        // Gradients and other non-Color paints reach this line and are written as "none".
        return "none";
    }

    /**
     * Transcodes an SVG document to PNG with Apache Batik, decodes the PNG with ImageIO and
     * converts it to a JavaFX Image, caching the result under the exact document text and target
     * size. A null or empty input, any exception or an undecodable PNG gives null, which is not
     * cached, so callers fall back now and retry on their next call.
     */
    public static Image renderWithBatik(String svgXml, double targetWidth, double targetHeight) {
        // Null and empty documents return before the cache is touched.
        if (svgXml == null || svgXml.isEmpty()) return null;
        // The key holds the whole document, so documents differing only in one color or one space
        // are cached separately; the "batik|" prefix keeps these keys apart from the composite
        // keys the other entry points build.
        String cacheKey = "batik|" + targetWidth + "x" + targetHeight + "|" + svgXml;
        Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        try {
            // Render at higher resolution (3x) so it's sharp when scaled down 
            float renderScale = 3.0f;
            org.apache.batik.transcoder.image.PNGTranscoder transcoder = new org.apache.batik.transcoder.image.PNGTranscoder();
            // With the factor of 3, a 24 by 24 request asks Batik for 72 by 72 pixels, and the
            // returned Image keeps that pixel size, so a view showing it at 24 has to fit it to
            // that size.
            transcoder.addTranscodingHint(org.apache.batik.transcoder.image.PNGTranscoder.KEY_WIDTH, (float) (targetWidth * renderScale));
            transcoder.addTranscodingHint(org.apache.batik.transcoder.image.PNGTranscoder.KEY_HEIGHT, (float) (targetHeight * renderScale));
            org.apache.batik.transcoder.TranscoderInput input = new org.apache.batik.transcoder.TranscoderInput(new java.io.ByteArrayInputStream(svgXml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
            org.apache.batik.transcoder.TranscoderOutput output = new org.apache.batik.transcoder.TranscoderOutput(outputStream);
            // transcode consumes the whole input and writes the complete PNG into the in-memory
            // stream before decoding starts.
            transcoder.transcode(input, output);
            // ImageIO.read returns null when no reader recognises the bytes, which the next check
            // turns into a null result.
            java.awt.image.BufferedImage bufferedImage = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(outputStream.toByteArray()));
            outputStream.close();
            if (bufferedImage == null) return null;
            // Passing null as the second argument lets SwingFXUtils allocate a new WritableImage
            // matching the PNG's size.
            javafx.scene.image.Image result = javafx.embed.swing.SwingFXUtils.toFXImage(bufferedImage, null);
            // Two threads that miss at once may both transcode; the later put replaces the earlier
            // entry with an equal image.
            if (result != null) SVG_IMAGE_CACHE.put(cacheKey, result);
            return result;
        } catch (Exception e) {
            // Failures of any kind, including malformed XML or colors the transcoder cannot parse,
            // are swallowed and reported only as null.
            return null;
        }
    }

    /**
     * Fills a fixed 140 by 110 SVG template with one theme color and renders it through
     * renderWithBatik at the requested size. Without a color it falls back to THIRD_COLOR, then
     * SECONDARY_COLOR, then a literal. The color text is inserted as a raw attribute value, so it
     * must be something an SVG parser accepts, or the render returns null.
     */
    public static Image getEmptyAssignmentIcon(String themeColor, double width, double height) {
        if (themeColor == null || themeColor.isEmpty()) {
            // Each fallback step skips both null and empty strings.
            if (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) {
                themeColor = ThemeHandler.THIRD_COLOR;
            } else if (ThemeHandler.SECONDARY_COLOR != null && !ThemeHandler.SECONDARY_COLOR.isEmpty()) {
                themeColor = ThemeHandler.SECONDARY_COLOR;
            } else {
                // Last-resort literal used only when both theme colors are unset.
                themeColor = "#14487D";
            }
        }
        
        // Gray, dark and white parts use literal colors; only the four elements whose fill reads
        // THEME_COLOR follow the theme.
        String svgTemplate = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 140 110\" width=\"140\" height=\"110\" fill=\"none\">" +
                "  <!-- Back angled papers -->" +
                "  <g transform=\"rotate(-12 35 25)\">" +
                "    <rect x=\"18\" y=\"10\" width=\"28\" height=\"34\" rx=\"2\" fill=\"#B0B5BA\" stroke=\"#2C3437\" stroke-width=\"1.5\"/>" +
                "  </g>" +
                "  <g transform=\"rotate(-6 38 28)\">" +
                "    <rect x=\"22\" y=\"8\" width=\"28\" height=\"34\" rx=\"2\" fill=\"#FFFFFF\" stroke=\"#2C3437\" stroke-width=\"1.5\"/>" +
                "    <path d=\"M33 18 C33 14 40 14 40 18 C40 21 36 22 36 25 M36 28.5 L36 30\" stroke=\"#717786\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\" fill=\"none\"/>" +
                "  </g>" +
                "  <!-- Left theme bookmark/tab -->" +
                "  <g transform=\"rotate(-30 18 70)\">" +
                "    <rect x=\"6\" y=\"60\" width=\"16\" height=\"24\" rx=\"2\" fill=\"THEME_COLOR\"/>" +
                "    <path d=\"M10 65 L18 65\" stroke=\"#000000\" stroke-opacity=\"0.3\" stroke-width=\"1.5\" stroke-linecap=\"round\"/>" +
                "  </g>" +
                "  <!-- Right theme bookmarks/tabs -->" +
                "  <g transform=\"rotate(30 120 70)\">" +
                "    <rect x=\"114\" y=\"55\" width=\"16\" height=\"26\" rx=\"2\" fill=\"THEME_COLOR\"/>" +
                "    <path d=\"M118 62 L126 62 M118 66 L124 66\" stroke=\"#000000\" stroke-opacity=\"0.3\" stroke-width=\"1.5\" stroke-linecap=\"round\"/>" +
                "  </g>" +
                "  <!-- Dark back folder -->" +
                "  <rect x=\"20\" y=\"18\" width=\"98\" height=\"82\" rx=\"4\" fill=\"#2C3437\"/>" +
                "  <!-- Dark folder top right tab -->" +
                "  <path d=\"M85 14 L114 14 C116 14 118 16 118 18 L118 22 L85 22 Z\" fill=\"#6B7280\"/>" +
                "  <rect x=\"111\" y=\"16\" width=\"4\" height=\"2\" rx=\"1\" fill=\"#FFFFFF\" opacity=\"0.6\"/>" +
                "  <!-- Theme inner folder tab -->" +
                "  <path d=\"M42 22 L45 15 L78 18 L102 18 L104 26 L42 26 Z\" fill=\"THEME_COLOR\"/>" +
                "  <path d=\"M78 18 L82 22 L98 22\" stroke=\"#FFFFFF\" stroke-width=\"1.2\" stroke-linecap=\"round\" fill=\"none\" opacity=\"0.8\"/>" +
                "  <!-- Front grey folder body -->" +
                "  <rect x=\"24\" y=\"24\" width=\"90\" height=\"74\" rx=\"3\" fill=\"#D9DDE2\"/>" +
                "  <rect x=\"24\" y=\"94\" width=\"90\" height=\"4\" fill=\"#BFC5CC\" rx=\"1\"/>" +
                "  <!-- Folder subtle detail lines -->" +
                "  <line x1=\"28\" y1=\"28\" x2=\"34\" y2=\"28\" stroke=\"#717786\" stroke-width=\"1.5\" stroke-linecap=\"round\"/>" +
                "  <line x1=\"28\" y1=\"32\" x2=\"42\" y2=\"32\" stroke=\"#717786\" stroke-width=\"1.5\" stroke-linecap=\"round\"/>" +
                "  <path d=\"M96 90 L108 90 L108 86\" stroke=\"#717786\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\" fill=\"none\"/>" +
                "  <!-- Center theme circle with X -->" +
                "  <circle cx=\"69\" cy=\"60\" r=\"16\" fill=\"THEME_COLOR\"/>" +
                "  <!-- White X inside circle -->" +
                "  <path d=\"M62.5 53.5 L75.5 66.5 M75.5 53.5 L62.5 66.5\" stroke=\"#FFFFFF\" stroke-width=\"2.5\" stroke-linecap=\"round\"/>" +
                "</svg>";
        
        // String.replace substitutes every occurrence, so all four placeholders get the same
        // color; because the finished document forms the cache key, each color is cached once per
        // size.
        String renderedSvg = svgTemplate.replace("THEME_COLOR", themeColor);
        // width and height are the display target; the transcoded image has three times as many
        // pixels per side.
        return renderWithBatik(renderedSvg, width, height);
    }

    /**
     * Caches composite images built from a list of parts. The key lists each part's path, fill,
     * stroke, fill rule and stroke width in order, then the target size; per-part width and height
     * are left out because the internal renderer never reads them. Reordering the same parts gives
     * a new key, which matches the output since order decides what is painted on top.
     */
    public static Image createImageFromMultipleSVGs(List<SvgCreator> list, double width, double height) {
        // An empty list skips the cache and goes straight to the internal renderer, which then
        // snapshots an empty group into a blank transparent image of the requested size.
        if (list == null || list.isEmpty()) {
            return createImageFromMultipleSVGsInternal(list, width, height);
        }
        StringBuilder keyBuilder = new StringBuilder("multi|");
        for (SvgCreator sc : list) {
            keyBuilder.append(sc.svgPath).append('|')
                      .append(sc.fillColor).append('|')
                      .append(sc.strokeColor).append('|')
                      .append(sc.fillRule).append('|')
                      .append(sc.strokeWidth).append('|');
        }
        // The target size ends the key, so the same parts at another size render separately.
        keyBuilder.append(width).append('|').append(height);
        String cacheKey = keyBuilder.toString();
        Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        // Null results are not cached, so a later call tries again.
        Image result = createImageFromMultipleSVGsInternal(list, width, height);
        if (result != null) SVG_IMAGE_CACHE.put(cacheKey, result);
        return result;
    }

    /**
     * Renders a list of parts into one image, first as a generated SVG document through Batik and,
     * if that yields nothing, as a JavaFX scene-graph snapshot. Both stages measure the combined
     * layout bounds of the bare paths to decide how the drawing is framed, and both paint parts in
     * list order. The fallback calls Node.snapshot, which JavaFX requires on its application
     * thread.
     */
    private static Image createImageFromMultipleSVGsInternal(List<SvgCreator> list, double width, double height) {
        // Try fast vector rendering with batik first
        if (list != null && !list.isEmpty()) {
            // These measuring paths carry no stroke, so the bounds follow the geometry alone and
            // stroke widths cannot shift the framing.
            Group testGroup = new Group();
            for (SvgCreator s : list) {
                SVGPath svg = new SVGPath();
                svg.setContent(s.svgPath);
                testGroup.getChildren().add(svg);
            }
            Bounds b = testGroup.getLayoutBounds();
            double minX = b.getMinX();
            double minY = b.getMinY();
            double maxX = b.getMaxX();
            double maxY = b.getMaxY();
            double actualWidth = b.getWidth();
            double actualHeight = b.getHeight();

            double vbX, vbY, vbW, vbH;
            // Drawings in the positive quadrant whose right edge falls in (26, 32.5], bottom edge
            // in (20, 32.5] and width above 20 are treated as drawn on a 32 by 32 grid, so the
            // viewBox is fixed at 0 0 32 32 and the drawing keeps its own placement and margins
            // instead of being stretched to fill the image.
            if (minX >= 0.0 && minY >= 0.0 && maxX > 26.0 && maxX <= 32.5 && maxY > 20.0 && maxY <= 32.5 && actualWidth > 20.0) {
                vbX = 0.0; vbY = 0.0; vbW = 32.0; vbH = 32.0;
            } else if (actualWidth > 0 && actualHeight > 0) {
                // Otherwise the viewBox is a square centered on the bounds with 4% padding per
                // side. Bounds at (2, 5) measuring 20 by 10 give maxDim 20, pad 0.8, size 21.6 and
                // center (12, 10), so the viewBox is 1.20 -0.80 21.60 21.60 and the shorter side
                // is centered.
                double maxDim = Math.max(actualWidth, actualHeight);
                double pad = maxDim * 0.04;
                double cx = minX + actualWidth / 2.0;
                double cy = minY + actualHeight / 2.0;
                double totalSize = maxDim + 2.0 * pad;
                vbX = cx - totalSize / 2.0;
                vbY = cy - totalSize / 2.0;
                vbW = totalSize;
                vbH = totalSize;
            } else {
                // Zero-size bounds, as from a single point or an empty path, keep the bounds
                // origin and use the requested width or height for any dimension that measured
                // zero.
                vbX = minX; vbY = minY; vbW = actualWidth > 0 ? actualWidth : width; vbH = actualHeight > 0 ? actualHeight : height;
            }
            // Locale.US keeps the decimal separator a period, since a comma from another default
            // locale would make the viewBox unreadable to an SVG parser.
            String viewBoxStr = String.format(java.util.Locale.US, "%.2f %.2f %.2f %.2f", vbX, vbY, vbW, vbH);
            StringBuilder sb = new StringBuilder();
            // StringBuilder.append writes the sizes as Java doubles such as 24.0, which SVG
            // accepts as lengths; the viewBox then maps the drawing onto that size.
            sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
              .append("\" height=\"").append(height).append("\" viewBox=\"").append(viewBoxStr)
              .append("\" fill=\"none\">");
            for (SvgCreator s : list) {
                String hexFill = toHex(s.fillColor);
                String hexStroke = toHex(s.strokeColor);
                // Only EVEN_ODD selects evenodd; a null rule and NON_ZERO both write nonzero.
                String fillRuleAttr = (s.fillRule == javafx.scene.shape.FillRule.EVEN_ODD) ? "fill-rule=\"evenodd\"" : "fill-rule=\"nonzero\"";
                // The 2.8 default is in viewBox units, so its thickness on screen follows the
                // framing chosen above; it shows only when the stroke is not "none".
                double sw = (s.strokeWidth > 0) ? s.strokeWidth : 2.8;
                // Every part gets round caps and joins regardless of its own strokeLineCap, and
                // fill and stroke come from toHex, so gradient paints are written as none here.
                sb.append("<path d=\"").append(s.svgPath).append("\" fill=\"").append(hexFill)
                  .append("\" stroke=\"").append(hexStroke).append("\" stroke-width=\"").append(sw)
                  .append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\" ").append(fillRuleAttr).append("/>");
            }
            sb.append("</svg>");
            // A null here means transcoding failed, so the snapshot path below redraws the same
            // parts.
            Image batikImage = renderWithBatik(sb.toString(), width, height);
            // A non-null Batik image returns here and the public caller caches it.
            if (batikImage != null) return batikImage;
        }

        // Fallback to WritableImage rendering
        Group group = new Group();
        // The fallback applies each part's paints and fill rule directly, so gradient paints that
        // toHex drops still show in the snapshot.
        for (SvgCreator svgCreator : list) {
            SVGPath svgPath = new SVGPath();
            svgPath.setContent(svgCreator.svgPath);

            svgPath.setFill(svgCreator.fillColor);
            svgPath.setStroke(svgCreator.strokeColor);
            svgPath.setFillRule(svgCreator.fillRule);

            group.getChildren().add(svgPath);
        }

        // Measured before any stroke width is set; zero or negative sizes from empty or degenerate
        // drawings are replaced by the target size so the scale below stays finite.
        Bounds bounds = group.getLayoutBounds();
        double actualWidth = bounds.getWidth();
        double actualHeight = bounds.getHeight();
        if (actualWidth <= 0) {
            actualWidth = width;
        }
        if (actualHeight <= 0) {
            actualHeight = height;
        }

        // The smaller ratio fits the whole drawing inside the target while keeping its aspect; a
        // 16 by 8 drawing into 24 by 24 gives min(1.5, 3) = 1.5.
        double scale = Math.min(width / actualWidth, height / actualHeight);
        group.setScaleX(scale);
        group.setScaleY(scale);
        
        // Visible strokes are set to 1.25 divided by the scale so that, once the group is scaled,
        // each outline is about 1.25 pixels thick; at a scale of 1.5 that is about 0.83 units.
        // Per-part stroke widths are not used on this path.
        for (javafx.scene.Node child : group.getChildren()) {
            if (child instanceof SVGPath sp) {
                if (sp.getStroke() != null && !sp.getStroke().equals(javafx.scene.paint.Color.TRANSPARENT)) {
                    sp.setStrokeWidth(1.25 / scale);
                    sp.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
                    sp.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
                }
            }
        }

        // The pane is pinned to exactly width by height so the group is centered inside a frame of
        // the output size; snap-to-pixel keeps that placement on whole pixels.
        StackPane root = new StackPane(group);
        root.setMinSize(width, height);
        root.setPrefSize(width, height);
        root.setMaxSize(width, height);
        root.setSnapToPixel(true);

        // layout() sizes the pane to its fixed size and positions the group before the snapshot
        // reads it.
        root.layout();

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(javafx.scene.paint.Color.TRANSPARENT);
        // Math.ceil rounds fractional sizes up, so a 23.5-wide request gives a 24-pixel-wide
        // image; the transparent fill set above leaves every unpainted pixel clear.
        WritableImage image = new WritableImage((int)Math.ceil(width), (int)Math.ceil(height));
        root.snapshot(snapshotParameters, image);

        return image;
    }

    /**
     * Same caching scheme as createImageFromMultipleSVGs for path strings that share one fill,
     * stroke and fill rule; the key lists the paths in order followed by the shared settings and
     * the target size, and an empty list bypasses the cache.
     */
    public static Image createImageFromMultipleSVGsSameProp(List<String> list, Color fillColor, Color strokeColor, double width, double height, FillRule fillRule) {
        if (list == null || list.isEmpty()) {
            return createImageFromMultipleSVGsSamePropInternal(list, fillColor, strokeColor, width, height, fillRule);
        }
        StringBuilder keyBuilder = new StringBuilder("sameProp|");
        for (String path : list) {
            keyBuilder.append(path).append('|');
        }
        keyBuilder.append(fillColor).append('|').append(strokeColor).append('|').append(fillRule).append('|')
                  .append(width).append('|').append(height);
        String cacheKey = keyBuilder.toString();
        Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        Image result = createImageFromMultipleSVGsSamePropInternal(list, fillColor, strokeColor, width, height, fillRule);
        if (result != null) SVG_IMAGE_CACHE.put(cacheKey, result);
        return result;
    }

    /**
     * Mirrors createImageFromMultipleSVGsInternal, including the 32-unit grid test and the padded
     * square viewBox, but with one set of paints and one fixed stroke width for every path.
     */
    private static Image createImageFromMultipleSVGsSamePropInternal(List<String> list, Color fillColor, Color strokeColor, double width, double height, FillRule fillRule) {
        if (list != null && !list.isEmpty()) {
            Group testGroup = new Group();
            for (String s : list) {
                SVGPath svg = new SVGPath();
                svg.setContent(s);
                testGroup.getChildren().add(svg);
            }
            Bounds b = testGroup.getLayoutBounds();
            double minX = b.getMinX();
            double minY = b.getMinY();
            double maxX = b.getMaxX();
            double maxY = b.getMaxY();
            double actualWidth = b.getWidth();
            double actualHeight = b.getHeight();

            double vbX, vbY, vbW, vbH;
            if (minX >= 0.0 && minY >= 0.0 && maxX > 26.0 && maxX <= 32.5 && maxY > 20.0 && maxY <= 32.5 && actualWidth > 20.0) {
                vbX = 0.0; vbY = 0.0; vbW = 32.0; vbH = 32.0;
            } else if (actualWidth > 0 && actualHeight > 0) {
                double maxDim = Math.max(actualWidth, actualHeight);
                double pad = maxDim * 0.04;
                double cx = minX + actualWidth / 2.0;
                double cy = minY + actualHeight / 2.0;
                double totalSize = maxDim + 2.0 * pad;
                vbX = cx - totalSize / 2.0;
                vbY = cy - totalSize / 2.0;
                vbW = totalSize;
                vbH = totalSize;
            } else {
                vbX = minX; vbY = minY; vbW = actualWidth > 0 ? actualWidth : width; vbH = actualHeight > 0 ? actualHeight : height;
            }
            // Same Locale.US formatting as in the per-part renderer, so the viewBox always uses
            // periods.
            String viewBoxStr = String.format(java.util.Locale.US, "%.2f %.2f %.2f %.2f", vbX, vbY, vbW, vbH);
            // The shared paints are converted once because every path element reuses them.
            String hexFill = toHex(fillColor);
            String hexStroke = toHex(strokeColor);
            String fillRuleAttr = (fillRule == javafx.scene.shape.FillRule.EVEN_ODD) ? "fill-rule=\"evenodd\"" : "fill-rule=\"nonzero\"";
            
            StringBuilder sb = new StringBuilder();
            sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
              .append("\" height=\"").append(height).append("\" viewBox=\"").append(viewBoxStr)
              .append("\" fill=\"none\">");
            // Every path gets stroke-width 2.4 in viewBox units; there is no per-path width to
            // check.
            for (String s : list) {
                sb.append("<path d=\"").append(s).append("\" fill=\"").append(hexFill)
                  .append("\" stroke=\"").append(hexStroke).append("\" stroke-width=\"2.4\" ")
                  .append("stroke-linecap=\"round\" stroke-linejoin=\"round\" ")
                  .append(fillRuleAttr).append("/>");
            }
            sb.append("</svg>");
            Image batikImage = renderWithBatik(sb.toString(), width, height);
            if (batikImage != null) return batikImage;
        }

        // Fallback to WritableImage rendering
        Group group = new Group();
        for (String path : list) {
            SVGPath svgPath = new SVGPath();
            svgPath.setContent(path);

            svgPath.setFill(fillColor);
            svgPath.setStroke(strokeColor);
            svgPath.setFillRule(fillRule);

            group.getChildren().add(svgPath);
        }

        // Degenerate bounds become the target size, giving a scale of 1 for a drawing that
        // measured empty.
        Bounds bounds = group.getLayoutBounds();
        double actualWidth = bounds.getWidth();
        double actualHeight = bounds.getHeight();
        if (actualWidth <= 0) {
            actualWidth = width;
        }
        if (actualHeight <= 0) {
            actualHeight = height;
        }

        // A 40 by 20 drawing into 32 by 32 gives min(0.8, 1.6) = 0.8.
        double scale = Math.min(width / actualWidth, height / actualHeight);
        group.setScaleX(scale);
        group.setScaleY(scale);

        // The stroke adjustment runs only when the shared stroke is visible, setting 1.25 / scale
        // so outlines come out near 1.25 pixels; at a scale of 0.8 that is 1.5625 units.
        if (strokeColor != null && !strokeColor.equals(Color.TRANSPARENT)) {
            for (javafx.scene.Node child : group.getChildren()) {
                if (child instanceof SVGPath sp) {
                    sp.setStrokeWidth(1.25 / scale);
                    sp.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
                    sp.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
                }
            }
        }

        StackPane root = new StackPane(group);
        root.setMinSize(width, height);
        root.setPrefSize(width, height);
        root.setMaxSize(width, height);
        root.setSnapToPixel(true);

        root.layout();

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(javafx.scene.paint.Color.TRANSPARENT);
        // Same rounding and transparency as the per-part fallback: ceil of each size, clear
        // background.
        WritableImage image = new WritableImage((int)Math.ceil(width), (int)Math.ceil(height));
        root.snapshot(snapshotParameters, image);

        return image;
    }

    /**
     * Holds notification icons apart from SVG_IMAGE_CACHE, keyed by icon type and the theme color
     * in force; nothing in this class removes entries.
     */
    private static final java.util.Map<String, Image> iconCache = new java.util.HashMap<>();

    /**
     * Returns a small stroked icon for a notification category. The type string selects one of
     * several 24-unit SVG documents, most drawn with THIRD_COLOR or a literal when that is unset,
     * while the alert, calendar and read groups use fixed colors. Sizes are 19, 13 or 17 and
     * renderWithBatik triples them, so a "project" icon comes back as 57 by 57 pixels. The type
     * must not be null, because switching on a null String throws NullPointerException.
     */
    public static Image getNotificationIcon(String type, boolean isWhite) {
        String thirdColor = ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty() ? ThemeHandler.THIRD_COLOR : "#2892FD";
        // The key holds the color even for icons drawn in fixed colors, so a theme change adds
        // new, identical entries for those too.
        String key = "notif_" + type + "_" + thirdColor;
        // The lookup precedes the switch, so any cached icon, including one for an unknown type,
        // returns without rendering.
        if (iconCache.containsKey(key)) {
            return iconCache.get(key);
        }
        Image resultImage = null;
        
        // Aliases share one document, and the default branch builds the same document as "setting"
        // and "system", so unknown types reuse that render from the Batik cache.
        switch(type) {
            case "project":
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"3.5\" y=\"7\" width=\"17\" height=\"12.5\" rx=\"2.5\"/><path d=\"M9 7V5.5A1.5 1.5 0 0 1 10.5 4h3A1.5 1.5 0 0 1 15 5.5V7M3.5 12h17\"/></svg>";
                resultImage = renderWithBatik(svg, 19, 19);
                break;

            case "task":
                String svg2 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"5\" y=\"4.5\" width=\"14\" height=\"16\" rx=\"2.5\"/><path d=\"M9 4.5V3.6A1.1 1.1 0 0 1 10.1 2.5h3.8A1.1 1.1 0 0 1 15 3.6v.9M9 13l2.2 2.2L15.5 11\"/></svg>";
                resultImage = renderWithBatik(svg2, 19, 19);
                break;

            case "course":
                String svg3 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M3 8.6L12 5l9 3.6L12 12.2z\"/><path d=\"M7 10.9v3.8c0 1.4 2.2 2.5 5 2.5s5-1.1 5-2.5v-3.8\"/></svg>";
                resultImage = renderWithBatik(svg3, 19, 19);
                break;

            case "setting":
            case "system":
                String svg4 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><circle cx=\"12\" cy=\"12\" r=\"8.5\"/><path d=\"M12 11v5M12 8h.01\"/></svg>";
                resultImage = renderWithBatik(svg4, 19, 19);
                break;

            case "suspicious":
            case "suspicious_activity":
            case "suspicious_pattern":
            case "alert":
                // The alert variants ignore the theme and always draw with a fixed literal stroke
                // color.
                String svg5 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"#e1392b\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M12 4.5l8.5 15H3.5z\"/><path d=\"M12 10v4M12 16.8h.01\"/></svg>";
                resultImage = renderWithBatik(svg5, 19, 19);
                break;

            case "calendar":
            case "when":
                // Calendar icons render at 13 units square with a fixed stroke color and a thinner
                // 1.7 line.
                String svg6 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"#9a9bb4\" stroke-width=\"1.7\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"3.5\" y=\"5\" width=\"17\" height=\"15.5\" rx=\"2\"/><path d=\"M3.5 9.5h17M8 3v4M16 3v4\"/></svg>";
                resultImage = renderWithBatik(svg6, 13, 13);
                break;

            // The unread and mark_read aliases share one themed document at 17 units.
            case "unread":
            case "mark_read":
                String svg7 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.7\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><rect x=\"3.5\" y=\"5.5\" width=\"17\" height=\"13\" rx=\"2.5\"/><path d=\"M3.5 7.5l8.5 6.5 8.5-6.5\"/></svg>";
                resultImage = renderWithBatik(svg7, 17, 17);
                break;

            case "read":
            case "mark_unread":
                String svg8 = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"#9a9bb4\" stroke-width=\"1.7\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><path d=\"M20.5 9.5v9a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2v-9\"/><path d=\"M3.5 9.5l8.5 6 8.5-6\"/><path d=\"M3.5 9.5l8.5-6 8.5 6\"/></svg>";
                resultImage = renderWithBatik(svg8, 17, 17);
                break;

            default:
                String svgDefault = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"" + thirdColor + "\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"><circle cx=\"12\" cy=\"12\" r=\"8.5\"/><path d=\"M12 11v5M12 8h.01\"/></svg>";
                resultImage = renderWithBatik(svgDefault, 19, 19);
                break;
        }

        // A null render is not stored, so the next call for that key tries Batik again.
        if (resultImage != null) {
            iconCache.put(key, resultImage);
        }
        return resultImage;
    }

    /**
     * Builds an SVGPath from this part's fields. An explicit stroke width or line cap always wins;
     * otherwise a visible stroke, meaning non-null and not TRANSPARENT, gets width 2.0 and round
     * caps, and round joins are set whenever the stroke is visible, while an invisible stroke
     * keeps the JavaFX defaults.
     */
    private SVGPath getSvgPath() {

        SVGPath svg = new SVGPath();
        svg.setContent(svgPath);

        svg.setFill(fillColor);
        svg.setStroke(strokeColor);
        svg.setFillRule(fillRule);

        // Zero is treated as unset, so the 2.0 default applies only when a visible stroke needs a
        // width.
        if (strokeWidth > 0) {
            svg.setStrokeWidth(strokeWidth);
        } else if (strokeColor != null && !strokeColor.equals(Color.TRANSPARENT)) {
            svg.setStrokeWidth(2.0);
        }

        if (strokeLineCap != null) {
            svg.setStrokeLineCap(strokeLineCap);
        } else if (strokeColor != null && !strokeColor.equals(Color.TRANSPARENT)) {
            svg.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        }

        if (strokeColor != null && !strokeColor.equals(Color.TRANSPARENT)) {
            svg.setStrokeLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        }

        return svg;
    }

    /**
     * Returns this part as a scaled node for direct use in a scene. The smaller of
     * width/originalWidth and height/originalHeight keeps the aspect, so a 32 by 16 path with a 24
     * by 24 target gets a scale of 0.75. Scale properties are not part of layout bounds, so
     * containers still reserve the unscaled size, and the node scales about its own center.
     */
    public Node getNode() {
        SVGPath svg = getSvgPath();

        double originalWidth = svg.prefWidth(-1);
        double originalHeight = svg.prefHeight(originalWidth);

        // An empty path measures zero; substituting the target size gives a scale of 1 there
        // instead of a division by zero.
        if (originalWidth <= 0) originalWidth = width;
        if (originalHeight <= 0) originalHeight = height;

        // Zero width or height, the unset defaults, yield a scale of 0 and an invisible node.
        double scale = Math.min(width / originalWidth, height / originalHeight);

        svg.setScaleX(scale);
        svg.setScaleY(scale);

        return svg;
    }

    /**
     * Renders this single part to an image at width by height and caches it under a key built from
     * the fields that affect the output. Whole "<svg" documents go straight to Batik; path data is
     * wrapped in a generated document framed like the multi-part renderer, and only if Batik fails
     * does it fall back to a JavaFX snapshot, which must then run on the application thread.
     */
    public Image getImage() {
        // Build a cache key from all SVG properties that affect rendering
        String cacheKey = "single|" + svgPath + "|" + fillColor + "|" + strokeColor
                        + "|" + fillRule + "|" + strokeWidth + "|" + width + "x" + height;
        // A hit skips all rendering, including the snapshot fallback.
        Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        // trim allows leading whitespace before the document tag; anything else is treated as path
        // data.
        if (svgPath != null && !svgPath.isEmpty() && svgPath.trim().startsWith("<svg")) {
            Image batikImage = renderWithBatik(svgPath, width, height);
            if (batikImage != null) {
                SVG_IMAGE_CACHE.put(cacheKey, batikImage);
                return batikImage;
            }
        }

        // Raw SVG path data
        SVGPath svg = getSvgPath();
        // The group's layout bounds, measured from the path as getSvgPath configured it, frame
        // both the Batik viewBox and the fallback scale.
        Group group = new Group(svg);
        javafx.geometry.Bounds bounds = group.getLayoutBounds();
        double minX = bounds.getMinX();
        double minY = bounds.getMinY();
        double maxX = bounds.getMaxX();
        double maxY = bounds.getMaxY();
        double actualWidth = bounds.getWidth();
        double actualHeight = bounds.getHeight();

        // A null or empty path skips Batik and goes straight to the snapshot.
        if (svgPath != null && !svgPath.isEmpty()) {
            String hexFill = toHex(fillColor);
            String hexStroke = toHex(strokeColor);
            String fillRuleAttr = (fillRule == javafx.scene.shape.FillRule.EVEN_ODD) ? "fill-rule=\"evenodd\"" : "fill-rule=\"nonzero\"";
            // String.valueOf writes an explicit width such as 1.5 as "1.5"; zero selects 2.4
            // viewBox units.
            String strokeWidthAttr = strokeWidth > 0 ? String.valueOf(strokeWidth) : "2.4";

            String svgXml;
            // A document reaches this branch only after the first Batik attempt returned null, and
            // it is passed on unchanged.
            if (svgPath.trim().startsWith("<svg")) {
                svgXml = svgPath;
            } else {
                double vbX, vbY, vbW, vbH;
                // Same framing rules as the multi-part renderer: paths that fit a 32-unit grid
                // keep viewBox 0 0 32 32, others get a square viewBox with 4% padding, and
                // zero-size bounds use the target size.
                if (minX >= 0.0 && minY >= 0.0 && maxX > 26.0 && maxX <= 32.5 && maxY > 20.0 && maxY <= 32.5 && actualWidth > 20.0) {
                    vbX = 0.0; vbY = 0.0; vbW = 32.0; vbH = 32.0;
                } else if (actualWidth > 0 && actualHeight > 0) {
                    double maxDim = Math.max(actualWidth, actualHeight);
                    double pad = maxDim * 0.04;
                    double cx = minX + actualWidth / 2.0;
                    double cy = minY + actualHeight / 2.0;
                    double totalSize = maxDim + 2.0 * pad;
                    vbX = cx - totalSize / 2.0;
                    vbY = cy - totalSize / 2.0;
                    vbW = totalSize;
                    vbH = totalSize;
                } else {
                    vbX = minX; vbY = minY; vbW = actualWidth > 0 ? actualWidth : width; vbH = actualHeight > 0 ? actualHeight : height;
                }
                String viewBoxStr = String.format(java.util.Locale.US, "%.2f %.2f %.2f %.2f", vbX, vbY, vbW, vbH);
                // One path element with round caps and joins; a strokeLineCap set on this part
                // does not change the generated document.
                svgXml = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height + "\" viewBox=\"" + viewBoxStr + "\" fill=\"none\"><path d=\"" + svgPath + "\" fill=\"" + hexFill + "\" stroke=\"" + hexStroke + "\" stroke-width=\"" + strokeWidthAttr + "\" stroke-linecap=\"round\" stroke-linejoin=\"round\" " + fillRuleAttr + "/></svg>";
            }

            // A success is cached under the single-part key here as well as under the raw document
            // key inside renderWithBatik.
            Image batikImage = renderWithBatik(svgXml, width, height);
            if (batikImage != null) {
                SVG_IMAGE_CACHE.put(cacheKey, batikImage);
                return batikImage;
            }
        }

        // From here the snapshot fallback runs; zero-size bounds are replaced by the target size
        // so the scale stays finite.
        if (actualWidth <= 0) actualWidth = width;
        if (actualHeight <= 0) actualHeight = height;

        // This grid test is looser than the Batik one: any drawing in the positive quadrant within
        // 32.5 units whose right edge passes 25.5 qualifies, with no limit on the bottom edge or
        // width.
        boolean isStandard32ViewBox = (bounds.getMinX() >= 0.0 && bounds.getMinY() >= 0.0 &&
                bounds.getMaxX() <= 32.5 && bounds.getMaxY() <= 32.5 && bounds.getMaxX() > 25.5);

        if (isStandard32ViewBox) {
            // An invisible 32 by 32 rectangle inserted first, beneath the path, stretches the
            // group bounds to the full grid so the snapshot keeps the path's position on it; the
            // scale then comes from 32 units, for example 0.75 for a 24 by 24 target.
            javafx.scene.shape.Rectangle viewBoxRect = new javafx.scene.shape.Rectangle(0, 0, 32, 32);
            viewBoxRect.setFill(javafx.scene.paint.Color.TRANSPARENT);
            viewBoxRect.setStroke(javafx.scene.paint.Color.TRANSPARENT);
            group.getChildren().add(0, viewBoxRect);
            actualWidth = 32;
            actualHeight = 32;
        }

        // A 20 by 10 path with a 24 by 24 target gives min(1.2, 2.4) = 1.2.
        double scale = Math.min(width / actualWidth, height / actualHeight);
        group.setScaleX(scale);
        group.setScaleY(scale);

        // An explicit stroke width is applied in path units and scales with the group; without
        // one, 1.25 / scale keeps the stroke near 1.25 pixels, about 1.67 units at a scale of
        // 0.75.
        if (strokeColor != null && !strokeColor.equals(Color.TRANSPARENT)) {
            if (strokeWidth > 0) {
                svg.setStrokeWidth(strokeWidth);
            } else {
                svg.setStrokeWidth(1.25 / scale);
            }
        }

        StackPane root = new StackPane(group);
        root.setMinSize(width, height);
        root.setPrefSize(width, height);
        root.setMaxSize(width, height);
        root.setSnapToPixel(true);

        root.layout();

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(Color.TRANSPARENT);
        WritableImage image = new WritableImage((int)Math.ceil(width), (int)Math.ceil(height));
        root.snapshot(snapshotParameters, image);

        // The snapshot result is cached too, so later calls return it without trying Batik again.
        if (image != null) SVG_IMAGE_CACHE.put(cacheKey, image);
        return image;
    }


    /**
     * Caches images built from mixed shape tags. The key holds each part's type, path string,
     * paints and stroke width in list order, then the target size; an empty list skips the cache.
     */
    public static Image createImageFromListOfTags(List<SvgCreator> list, double width, double height) {
        if (list == null || list.isEmpty()) {
            return createImageFromListOfTagsInternal(list, width, height);
        }
        StringBuilder sb = new StringBuilder("listOfTags|");
        for (SvgCreator sc : list) {
            sb.append(sc.getType()).append('|')
              .append(sc.getSvgPathString()).append('|')
              .append(sc.getFillColor()).append('|')
              .append(sc.getStrokeColor()).append('|')
              .append(sc.getStrokeWidth()).append('|');
        }
        sb.append(width).append('|').append(height);
        String cacheKey = sb.toString();
        Image cached = SVG_IMAGE_CACHE.get(cacheKey);
        if (cached != null) return cached;

        Image result = createImageFromListOfTagsInternal(list, width, height);
        if (result != null) SVG_IMAGE_CACHE.put(cacheKey, result);
        return result;
    }

    /**
     * Builds a JavaFX scene graph from the parts, choosing a node kind per part type, fits it into
     * the target with a one-pixel margin and snapshots it. Called from any other thread, it queues
     * a rerun on the JavaFX application thread and waits for that result.
     */
    private static Image createImageFromListOfTagsInternal(List<SvgCreator> list, double width, double height) {
        // JavaFX Scene Graph is NOT thread-safe. WritableImage.snapshot() and 
        // SVGPath layout bound calculations will throw IllegalStateExceptions or 
        // render failures if called from background threads.
        if (!javafx.application.Platform.isFxApplicationThread()) {
            // The same arguments are captured, so the rerun on the FX thread takes the direct path
            // below.
            java.util.concurrent.FutureTask<Image> task = new java.util.concurrent.FutureTask<>(
                () -> createImageFromListOfTagsInternal(list, width, height)
            );
            javafx.application.Platform.runLater(task);
            try {
                // Wait up to 3 seconds for the image to render on the UI thread
                return task.get(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                // A timeout, an interrupt or an exception inside the task all give null; the
                // queued task may still run later, and its image then goes unused.
                return null;
            }
        }

        // Parts become group children in list order, and the group paints later children over
        // earlier ones.
        Group group = new Group();
        for (SvgCreator model : list) {
            // Each branch copies only part of the model: circles, lines and rectangles take fill
            // and stroke from the model and geometry from the tag, while the gradient branch
            // ignores svgPath and both paints.
            if(model.getType() == Type.CIRCLE) {
                Circle circle = parseCircle(model.getSvgPathString());
                circle.setFill(model.getFillColor());
                circle.setStroke(model.getStrokeColor());
                group.getChildren().add(circle);
            }
            else if(model.getType() == Type.LINE) {
                Line line = parseLine(model.getSvgPathString());
                line.setFill(model.getFillColor());
                line.setStroke(model.getStrokeColor());
                group.getChildren().add(line);
            }
            else if(model.getType() == Type.RECT) {
                Rectangle rectangle = parseRect(model.getSvgPathString());
                rectangle.setFill(model.getFillColor());
                rectangle.setStroke(model.getStrokeColor());
                group.getChildren().add(rectangle);
            }
            else if(model.getType() == Type.GRADIENT_LINEAR) {
                // The gradient fills a fixed 100 by 100 rectangle at the origin, which also
                // enlarges the group bounds used for scaling below.
                LinearGradient linearGradient = parseLinearGradient(model);
                Rectangle rectangle = new Rectangle(100, 100);
                rectangle.setFill(linearGradient);
                group.getChildren().add(rectangle);
            }
            else {
                // PATH and unset types end here; the dash array, a non-zero stroke width and a
                // non-null cap override the SVGPath defaults.
                SVGPath svgPath = new SVGPath();
                svgPath.setContent(model.getSvgPathString());

                svgPath.setFill(model.getFillColor());
                svgPath.setStroke(model.getStrokeColor());
                svgPath.setFillRule(model.fillRule);

                if(model.getStrokeDashArray() != null) {
                    svgPath.getStrokeDashArray().addAll(model.getStrokeDashArray());
                }
                // Zero keeps the SVGPath default width, so parts with only a transparent stroke
                // draw no visible outline.
                if(model.getStrokeWidth() != 0) { 
                    svgPath.setStrokeWidth(model.getStrokeWidth());
                }
                if(model.getStrokeLineCap() != null) {
                    System.out.println("GOTO");
                    svgPath.setStrokeLineCap(model.getStrokeLineCap());
                }

                group.getChildren().add(svgPath);
            }
        }

        // Degenerate bounds are replaced by the target size so the scale stays finite.
        Bounds bounds = group.getLayoutBounds();
        double actualWidth = bounds.getWidth();
        double actualHeight = bounds.getHeight();
        if (actualWidth <= 0) {
            actualWidth = width;
        }
        if (actualHeight <= 0) {
            actualHeight = height;
        }
        // Keep a small margin around the drawing
        double padding = 1.0;
        // Math.max keeps each available size at least 1 for targets of 2 pixels or less; a 100 by
        // 70 target leaves 98 by 68 for the drawing.
        double availWidth = Math.max(1.0, width - padding * 2.0);
        double availHeight = Math.max(1.0, height - padding * 2.0);
        // The smaller ratio keeps the aspect; a 40 by 41 drawing into 98 by 68 gives min(2.45,
        // 1.66), about 1.66. Unlike the other fallbacks, stroke widths are left as set, so they
        // grow or shrink with the drawing.
        double scale = Math.min(availWidth / actualWidth, availHeight / actualHeight);
        group.setScaleX(scale);
        group.setScaleY(scale);

        // The pane is fixed to the target size and laid out once so the scaled group is centered
        // before the snapshot.
        StackPane root = new StackPane(group);
        root.setMinSize(width, height);
        root.setPrefSize(width, height);
        root.setMaxSize(width, height);
        root.layout();

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(javafx.scene.paint.Color.TRANSPARENT);
        // The transparent fill and the ceil-rounded size match the other renderers.
        WritableImage image = new WritableImage((int)Math.ceil(width), (int)Math.ceil(height));
        root.snapshot(snapshotParameters, image);

        return image;
    }

    /**
     * Reads a circle's geometry and stroke settings from the first regex match of each attribute
     * in the tag; a missing cx or cy defaults to 0 and a missing r to 1. Only cx, cy, r,
     * stroke-dasharray and stroke-width are read, and any unparsable number throws
     * NumberFormatException out of the renderer.
     */
    private static Circle parseCircle(String circleString) {
        String cxRegex = "cx=\"([^\"]+)\"";
        String cyRegex = "cy=\"([^\"]+)\"";
        // The pattern takes the first r=" anywhere in the string, so the r attribute has to come
        // before any other attribute whose name ends in r.
        String rRegex = "r=\"([^\"]+)\"";
        String dashArrayRegex = "stroke-dasharray=\"([^\"]+)\"";
        String sw = "stroke-width=\"([^\"]+)\"";

        Pattern pattern = Pattern.compile(cxRegex);
        Matcher matcher = pattern.matcher(circleString);
        double cxValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(cyRegex);
        matcher = pattern.matcher(circleString);
        double cyValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(rRegex);
        matcher = pattern.matcher(circleString);
        double rValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 1.0;

        pattern = Pattern.compile(dashArrayRegex);
        matcher = pattern.matcher(circleString);
        String dashArrayString = matcher.find() ? matcher.group(1) : null;

        pattern = Pattern.compile(sw);
        matcher = pattern.matcher(circleString);
        String storkWd = matcher.find() ? matcher.group(1) : null;

        Circle circle = new Circle(cxValue, cyValue, rValue);
        if(dashArrayString != null) {
            // Values are split on single spaces, so "4 2" gives [4.0, 2.0], while commas or
            // doubled spaces produce a piece Double.parseDouble rejects.
            String[] dashArrayValues = dashArrayString.split(" ");
            double[] dashArray = new double[dashArrayValues.length];
            for (int i = 0; i < dashArrayValues.length; i++) {
                dashArray[i] = Double.parseDouble(dashArrayValues[i]);
            }
            circle.getStrokeDashArray();
            List<Double> newStrokeDashArray = Arrays.stream(dashArray)
                    .boxed()
                    .collect(Collectors.toList());
            // The parsed dash values are appended to the circle's own list, which starts empty for
            // a new Circle.
            circle.getStrokeDashArray().addAll(newStrokeDashArray);
        }
        // The tag's stroke-width is in drawing units, which the tag renderer then scales with the
        // group.
        if(storkWd!=null){
            circle.setStrokeWidth(Double.parseDouble(storkWd));
        }
        return circle;
    }

    /**
     * Reads only the endpoint coordinates; each missing attribute defaults to 0, so a tag with
     * none of them yields a zero-length line at the origin. Stroke width and dashes are not read
     * from line tags.
     */
    private static Line parseLine(String lineString) {
        String x1Regex = "x1=\"([^\"]+)\"";
        String y1Regex = "y1=\"([^\"]+)\"";
        String x2Regex = "x2=\"([^\"]+)\"";
        String y2Regex = "y2=\"([^\"]+)\"";

        Pattern pattern = Pattern.compile(x1Regex);
        Matcher matcher = pattern.matcher(lineString);
        double x1Value = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(y1Regex);
        matcher = pattern.matcher(lineString);
        double y1Value = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(x2Regex);
        matcher = pattern.matcher(lineString);
        double x2Value = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(y2Regex);
        matcher = pattern.matcher(lineString);
        double y2Value = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        Line line = new Line(x1Value, y1Value, x2Value, y2Value);
        return line;
    }

    /**
     * Builds a proportional, non-cycling gradient from the part's fields: coordinates are
     * fractions of the filled shape's size, so start (0, 0) and end (0, 1) run top to bottom
     * across the 100-unit rectangle, and areas past either end take the first or last stop color.
     */
    private static LinearGradient parseLinearGradient(SvgCreator model) {
        double startX = model.getLinearGradientStartX();
        double startY = model.getLinearGradientStartY();
        double endX = model.getLinearGradientEndX();
        double endY = model.getLinearGradientEndY();
        Stop[] stops = model.getGradientStops();

        // The stops array is passed as is, in the order given to setGradientStops.
        return new LinearGradient(startX, startY, endX, endY, true, CycleMethod.NO_CYCLE, stops);
    }

    /**
     * Reads rectangle geometry from the first regex match of each attribute; missing values
     * default to 0, so a tag without width or height gives an empty rectangle. The width pattern
     * also matches inside stroke-width, so width has to come before any stroke-width, and x before
     * any other attribute ending in x.
     */
    private static Rectangle parseRect(String rectString) {
        String xRegex = "x=\"([^\"]+)\"";
        String yRegex = "y=\"([^\"]+)\"";
        String widthRegex = "width=\"([^\"]+)\"";
        String heightRegex = "height=\"([^\"]+)\"";

        Pattern pattern = Pattern.compile(xRegex);
        Matcher matcher = pattern.matcher(rectString);
        double xValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(yRegex);
        matcher = pattern.matcher(rectString);
        double yValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(widthRegex);
        matcher = pattern.matcher(rectString);
        double widthValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        pattern = Pattern.compile(heightRegex);
        matcher = pattern.matcher(rectString);
        double heightValue = matcher.find() ? Double.parseDouble(matcher.group(1)) : 0.0;

        // Width and height are taken as given; rounded-corner attributes are not read, so corners
        // stay square.
        Rectangle rect = new Rectangle(xValue, yValue, widthValue, heightValue);
        return rect;
    }

    /**
     * Assembles a mixed list of filled paths, stroked outlines and two CIRCLE tags and renders it
     * through the tag renderer at 2000 by 1500. No instance fields are read; colors are literals
     * or SECONDARY_COLOR, parsed on each call.
     */
    public Image breakpopuImage(){
        List<SvgCreator> list = new ArrayList<>();
        SvgCreator obj1 = new SvgCreator();
        obj1.setSvgPath("M35.4375 24.5322H21V27.1572L21.6562 29.7822L22.3125 31.751L23.625 33.0635L25.5938 34.376L28.2188 35.0322L31.5 34.376L34.7812 31.0947L35.4375 27.8135V24.5322Z");
        obj1.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj1.setStrokeColor(Color.TRANSPARENT);
        list.add(obj1);

        SvgCreator obj2 = new SvgCreator();
        obj2.setSvgPath("M25.7911 22.6937C25.6783 22.6936 25.5676 22.6629 25.4709 22.6049C25.3742 22.5468 25.295 22.4636 25.2418 22.3642C25.1887 22.2647 25.1635 22.1526 25.169 22.0399C25.1745 21.9273 25.2105 21.8182 25.2731 21.7244C25.559 21.2674 25.7107 20.7393 25.7107 20.2002C25.7107 19.6612 25.559 19.133 25.2731 18.6761C24.0625 16.8608 24.7943 15.3292 25.351 14.7725C25.4685 14.6611 25.6248 14.5998 25.7867 14.6016C25.9487 14.6034 26.1035 14.6681 26.2186 14.7821C26.3336 14.8961 26.3998 15.0504 26.4031 15.2123C26.4063 15.3742 26.3465 15.531 26.2362 15.6496C26.1433 15.7487 25.3953 16.6127 26.3098 17.9847C26.7318 18.6468 26.9561 19.4157 26.9561 20.2008C26.9561 20.986 26.7318 21.7549 26.3098 22.4169C26.2527 22.5022 26.1756 22.572 26.0851 22.6203C25.9946 22.6686 25.8936 22.6938 25.7911 22.6937Z");
        obj2.setFillColor(Color.valueOf("#94D4FF"));
        obj2.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        list.add(obj2);

        SvgCreator obj3 = new SvgCreator();
        obj3.setSvgPath("M30.7776 22.6943C30.653 22.6943 30.5313 22.657 30.4281 22.5872C30.3249 22.5173 30.245 22.4182 30.1987 22.3025C30.1524 22.1869 30.1419 22.06 30.1684 21.9382C30.1949 21.8165 30.2573 21.7055 30.3475 21.6196C30.5566 21.407 30.6843 21.1276 30.7084 20.8304C30.6982 20.6975 30.6609 20.5681 30.5988 20.4502C30.5367 20.3323 30.4512 20.2283 30.3475 20.1447C30.1039 19.9476 29.91 19.696 29.7815 19.4103C29.6529 19.1245 29.5934 18.8126 29.6075 18.4996C29.645 18.2335 29.739 17.9785 29.883 17.7516C30.0271 17.5248 30.2179 17.3313 30.4428 17.1842C30.5819 17.0947 30.7508 17.0641 30.9124 17.0991C31.074 17.1341 31.2151 17.2319 31.3047 17.3709C31.3942 17.51 31.4248 17.6789 31.3898 17.8405C31.3548 18.0021 31.257 18.1432 31.118 18.2328C30.9815 18.3245 30.885 18.4647 30.848 18.6249C30.8629 18.7468 30.9025 18.8645 30.9644 18.9707C31.0262 19.0769 31.109 19.1694 31.2077 19.2426C31.4368 19.4422 31.6216 19.6874 31.7504 19.9625C31.8792 20.2376 31.9492 20.5366 31.9558 20.8403C31.9283 21.4758 31.661 22.0772 31.2077 22.5235C31.0916 22.6335 30.9376 22.6946 30.7776 22.6943Z");
        obj3.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj3.setStrokeColor(Color.TRANSPARENT);
        list.add(obj3);

        SvgCreator obj4 = new SvgCreator();
        obj4.setSvgPath("M15.8191 28.9282C13.3533 28.9282 10.9428 28.197 8.89251 26.8271C6.84224 25.4571 5.24424 23.51 4.3006 21.2318C3.35696 18.9537 3.11007 16.4469 3.59113 14.0284C4.07219 11.6099 5.25961 9.38844 7.00322 7.64483C8.74684 5.90121 10.9683 4.71379 13.3868 4.23273C15.8053 3.75167 18.3121 3.99857 20.5902 4.9422C22.8684 5.88584 24.8155 7.48384 26.1855 9.53411C27.5554 11.5844 28.2866 13.9949 28.2866 16.4607C28.2866 16.626 28.221 16.7846 28.104 16.9015C27.9871 17.0184 27.8286 17.0841 27.6633 17.0841C27.4979 17.0841 27.3394 17.0184 27.2225 16.9015C27.1056 16.7846 27.0399 16.626 27.0399 16.4607C27.0374 14.1174 26.3006 11.8338 24.933 9.93097C23.5655 8.02812 21.6359 6.60172 19.4157 5.8523C17.1955 5.10289 14.7962 5.06814 12.5552 5.75295C10.3142 6.43776 8.3442 7.80769 6.92211 9.67014C5.50003 11.5326 4.6974 13.7939 4.62707 16.1361C4.55673 18.4784 5.22224 20.7838 6.53001 22.7282C7.83779 24.6726 9.72207 26.1583 11.9179 26.9763C14.1138 27.7943 16.5108 27.9036 18.772 27.2888C18.9316 27.2453 19.1019 27.2669 19.2454 27.349C19.389 27.4311 19.4941 27.5668 19.5375 27.7264C19.581 27.8859 19.5593 28.0562 19.4773 28.1998C19.3952 28.3433 19.2595 28.4484 19.0999 28.4919C18.0305 28.7823 16.9272 28.929 15.8191 28.9282Z");
        obj4.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj4.setStrokeColor(Color.TRANSPARENT);
        list.add(obj4);

        SvgCreator obj5 = new SvgCreator();
        obj5.setSvgPath("M15.8186 17.0829C15.6953 17.0829 15.5748 17.0463 15.4723 16.9778C15.3698 16.9093 15.2899 16.8119 15.2428 16.698C15.1956 16.5842 15.1832 16.4588 15.2073 16.3379C15.2313 16.217 15.2907 16.106 15.3778 16.0188L20.9882 10.4084C21.1058 10.2948 21.2633 10.232 21.4267 10.2334C21.5901 10.2348 21.7465 10.3004 21.8621 10.416C21.9777 10.5316 22.0432 10.6879 22.0446 10.8514C22.0461 11.0148 21.9832 11.1723 21.8697 11.2898L16.2593 16.9002C16.1424 17.0171 15.9839 17.0828 15.8186 17.0829Z\"");
        obj5.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj5.setStrokeColor(Color.TRANSPARENT);
        list.add(obj5);

        SvgCreator obj6 = new SvgCreator();
        obj6.setSvgPath("M15.8185 17.0835C15.6532 17.0835 15.4947 17.0178 15.3778 16.9009L12.2609 13.784C12.1474 13.6664 12.0845 13.5089 12.086 13.3455C12.0874 13.1821 12.1529 13.0257 12.2685 12.9101C12.3841 12.7945 12.5405 12.729 12.7039 12.7276C12.8673 12.7261 13.0248 12.789 13.1424 12.9025L16.2593 16.0194C16.3464 16.1066 16.4058 16.2177 16.4298 16.3386C16.4539 16.4595 16.4415 16.5848 16.3943 16.6987C16.3472 16.8126 16.2673 16.9099 16.1648 16.9784C16.0623 17.0469 15.9418 17.0835 15.8185 17.0835Z");
        obj6.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj6.setStrokeColor(Color.TRANSPARENT);
        list.add(obj6);

        SvgCreator obj7 = new SvgCreator();
        obj7.setSvgPath("M15.8187 7.73341C15.6534 7.73341 15.4948 7.66773 15.3779 7.55083C15.261 7.43392 15.1953 7.27536 15.1953 7.11003V6.48666C15.1953 6.32133 15.261 6.16277 15.3779 6.04586C15.4948 5.92896 15.6534 5.86328 15.8187 5.86328C15.984 5.86328 16.1426 5.92896 16.2595 6.04586C16.3764 6.16277 16.4421 6.32133 16.4421 6.48666V7.11003C16.4421 7.27536 16.3764 7.43392 16.2595 7.55083C16.1426 7.66773 15.984 7.73341 15.8187 7.73341Z\"");
        obj7.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj7.setStrokeColor(Color.TRANSPARENT);
        list.add(obj7);

        SvgCreator obj8 = new SvgCreator();
        obj8.setSvgPath("M6.4655 17.0827H5.84213C5.6768 17.0827 5.51824 17.017 5.40133 16.9001C5.28443 16.7832 5.21875 16.6246 5.21875 16.4593C5.21875 16.294 5.28443 16.1354 5.40133 16.0185C5.51824 15.9016 5.6768 15.8359 5.84213 15.8359H6.4655C6.63083 15.8359 6.78939 15.9016 6.9063 16.0185C7.0232 16.1354 7.08888 16.294 7.08888 16.4593C7.08888 16.6246 7.0232 16.7832 6.9063 16.9001C6.78939 17.017 6.63083 17.0827 6.4655 17.0827Z");
        obj8.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj8.setStrokeColor(Color.TRANSPARENT);
        list.add(obj8);

        SvgCreator obj9 = new SvgCreator();
        obj9.setSvgPath("M15.8187 27.0576C15.6534 27.0576 15.4948 26.992 15.3779 26.875C15.261 26.7581 15.1953 26.5996 15.1953 26.4343V25.8109C15.1953 25.6455 15.261 25.487 15.3779 25.3701C15.4948 25.2532 15.6534 25.1875 15.8187 25.1875C15.984 25.1875 16.1426 25.2532 16.2595 25.3701C16.3764 25.487 16.4421 25.6455 16.4421 25.8109V26.4343C16.4421 26.5996 16.3764 26.7581 16.2595 26.875C16.1426 26.992 15.984 27.0576 15.8187 27.0576Z");
        obj9.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj9.setStrokeColor(Color.TRANSPARENT);
        list.add(obj9);

        SvgCreator obj10 = new SvgCreator();
        // The CIRCLE type routes this tag to parseCircle, which takes the stroke width from the
        // tag; stroke and fill still come from the setters below.
        obj10.setSvgPath("<circle cx=\"34.5809\" cy=\"10.2733\" r=\"0.887751\" stroke-width=\"0.3551\"/>");
        obj10.setStrokeColor(Color.valueOf("#DDE4FB"));
        obj10.setFillColor(Color.TRANSPARENT);
        obj10.setType(Type.CIRCLE);
        list.add(obj10);

        SvgCreator obj11 = new SvgCreator();
        obj11.setSvgPath("M31.3493 8.8342V7.16967H31.6318V8.8342H31.3493ZM30.6583 8.14317V7.8607H32.3228V8.14317H30.6583Z");
        obj11.setStrokeColor(Color.valueOf("#ADAFBC"));
        obj11.setFillColor(Color.TRANSPARENT);
        list.add(obj11);

        SvgCreator obj12 = new SvgCreator();
        obj12.setSvgPath("M3.74315 5.18607L4.89285 3.98238L5.09711 4.17748L3.94741 5.38117L3.74315 5.18607ZM3.72073 4.20906L3.91583 4.0048L5.11952 5.15449L4.92442 5.35875L3.72073 4.20906Z");
        obj12.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj12.setFillColor(Color.TRANSPARENT);
        list.add(obj12);

        SvgCreator obj13 = new SvgCreator();
        obj13.setSvgPath("M28.2875 35.7839C26.139 35.7815 24.0791 34.9269 22.5599 33.4076C21.0407 31.8884 20.1861 29.8286 20.1836 27.68V23.9398C20.1836 23.7745 20.2493 23.6159 20.3662 23.499C20.4831 23.3821 20.6416 23.3164 20.807 23.3164H35.768C35.9333 23.3164 36.0919 23.3821 36.2088 23.499C36.3257 23.6159 36.3914 23.7745 36.3914 23.9398V27.68C36.3889 29.8286 35.5343 31.8884 34.0151 33.4076C32.4958 34.9269 30.436 35.7815 28.2875 35.7839ZM21.4303 24.5632V27.68C21.4303 29.4987 22.1528 31.2428 23.4388 32.5288C24.7247 33.8147 26.4689 34.5372 28.2875 34.5372C30.1061 34.5372 31.8503 33.8147 33.1362 32.5288C34.4222 31.2428 35.1446 29.4987 35.1446 27.68V24.5632H21.4303Z");
        obj13.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj13.setFillColor(Color.TRANSPARENT);
        list.add(obj13);

        SvgCreator obj14 = new SvgCreator();
        obj14.setSvgPath("M36.3897 32.044H35.1429C34.9776 32.044 34.819 31.9783 34.7021 31.8614C34.5852 31.7445 34.5195 31.5859 34.5195 31.4206C34.5195 31.2553 34.5852 31.0967 34.7021 30.9798C34.819 30.8629 34.9776 30.7972 35.1429 30.7972H36.3897C37.216 30.7963 38.0082 30.4675 38.5925 29.8832C39.1769 29.2989 39.5056 28.5067 39.5065 27.6804V26.4336C39.5065 26.2683 39.4409 26.1097 39.324 25.9928C39.2071 25.8759 39.0485 25.8102 38.8832 25.8102H35.7663C35.601 25.8102 35.4424 25.7446 35.3255 25.6276C35.2086 25.5107 35.1429 25.3522 35.1429 25.1869C35.1429 25.0215 35.2086 24.863 35.3255 24.7461C35.4424 24.6292 35.601 24.5635 35.7663 24.5635H38.8832C39.3792 24.5635 39.8548 24.7605 40.2055 25.1112C40.5563 25.4619 40.7533 25.9376 40.7533 26.4336V27.6804C40.752 28.8373 40.2918 29.9464 39.4738 30.7645C38.6557 31.5825 37.5466 32.0427 36.3897 32.044Z");
        obj14.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj14.setFillColor(Color.TRANSPARENT);
        list.add(obj14);

        SvgCreator obj15 = new SvgCreator();
        obj15.setSvgPath("M35.768 35.7848H20.807C20.6416 35.7848 20.4831 35.7192 20.3662 35.6023C20.2493 35.4854 20.1836 35.3268 20.1836 35.1615C20.1836 34.9961 20.2493 34.8376 20.3662 34.7207C20.4831 34.6038 20.6416 34.5381 20.807 34.5381H35.768C35.9333 34.5381 36.0919 34.6038 36.2088 34.7207C36.3257 34.8376 36.3914 34.9961 36.3914 35.1615C36.3914 35.3268 36.3257 35.4854 36.2088 35.6023C36.0919 35.7192 35.9333 35.7848 35.768 35.7848Z");
        obj15.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj15.setFillColor(Color.TRANSPARENT);
        list.add(obj15);

        SvgCreator obj16 = new SvgCreator();
        obj16.setSvgPath("<circle cx=\"1.0653\" cy=\"11.368\" r=\"0.887751\" stroke-width=\"0.3551\"/>");
        obj16.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        obj16.setFillColor(Color.TRANSPARENT);
        obj16.setType(Type.CIRCLE);
        list.add(obj16);
        // With the 1-pixel margin the drawing is fitted into 1998 by 1498 and the snapshot is 2000
        // by 1500 pixels.
        return createImageFromListOfTags(list, 2000, 1500);
    }

    /**
     * Builds a list mixing three CIRCLE tags with filled paths and renders it at 100 by 70 through
     * the tag renderer. No instance fields are read, and parts paint in list order, so ob8, which
     * repeats ob7's outline with another fill, covers it.
     */
    public Image rectangleImage(){
        SvgCreator ob1 = new SvgCreator();
        List<SvgCreator> list2 =new ArrayList<>();

        // The tag's stroke-width of 0.779374 is in drawing units and scales with the group.
        ob1.setSvgPath("<circle cx=\"61.1467\" cy=\"26.3247\" r=\"1.94843\"  stroke-width=\"0.779374\"/>");
        ob1.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob1.setFillColor(Color.TRANSPARENT);
        ob1.setType(Type.CIRCLE);
        list2.add(ob1);

        SvgCreator ob2 = new SvgCreator();
        ob2.setSvgPath("M65.8756 24.3108V20.6575H66.4956V24.3108H65.8756ZM64.3589 22.7941V22.1741H68.0122V22.7941H64.3589Z");
        ob2.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob2.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob2);

        SvgCreator ob3 = new SvgCreator();
        ob3.setSvgPath("M57.1166 35.1361L59.64 32.4942L60.0883 32.9225L57.565 35.5643L57.1166 35.1361ZM57.0674 32.9918L57.4957 32.5434L60.1375 35.0668L59.7093 35.5151L57.0674 32.9918Z");
        ob3.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob3.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob3);

        SvgCreator ob4 = new SvgCreator();
        ob4.setSvgPath("<circle cx=\"9.35375\" cy=\"24.8315\" r=\"1.94843\"  stroke-width=\"0.779374\"/>");
        ob4.setFillColor(Color.TRANSPARENT);
        ob4.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob4.setType(Type.CIRCLE);
        list2.add(ob4);

        SvgCreator ob5 = new SvgCreator();
        ob5.setSvgPath("M2.25841 22.0908V18.4375H2.87837V22.0908H2.25841ZM0.741733 20.5741V19.9542H4.39505V20.5741H0.741733Z");
        ob5.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob5.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob5);

        SvgCreator ob6 = new SvgCreator();
        ob6.setSvgPath("M6.37055 16.3651L8.8939 13.7233L9.34222 14.1515L6.81886 16.7933L6.37055 16.3651ZM6.32135 14.2208L6.74956 13.7724L9.39141 16.2958L8.96321 16.7441L6.32135 14.2208Z");
        ob6.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob6.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob6);

        SvgCreator ob7 = new SvgCreator();
        ob7.setSvgPath("M43.4414 18.6562L51.9414 33.1562L48.4414 35.1562L15.4414 34.6562L22.4414 18.6562L32.4267 3.65625L35.9414 5.65625L43.4414 18.6562Z");
        ob7.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob7.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob7);

        SvgCreator ob8 = new SvgCreator();
        ob8.setSvgPath("M43.4414 18.6562L51.9414 33.1562L48.4414 35.1562L15.4414 34.6562L22.4414 18.6562L32.4267 3.65625L35.9414 5.65625L43.4414 18.6562Z");
        ob8.setFillColor(Color.valueOf("#DDE4FB"));
        ob8.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob8);

        SvgCreator ob9 = new SvgCreator();
        ob9.setSvgPath("M51.8357 30.0018L37.3111 4.84448C36.5034 3.44561 35.0568 2.61035 33.4414 2.61035C31.826 2.61035 30.3794 3.44561 29.5717 4.84448L15.0472 30.0017C14.2395 31.4007 14.2395 33.0711 15.0472 34.47C15.8549 35.869 17.3014 36.7042 18.9169 36.7042H47.9659C49.5813 36.7042 51.0279 35.8689 51.8357 34.4701C52.6434 33.0711 52.6434 31.4007 51.8357 30.0018ZM49.9076 33.357C49.5023 34.0589 48.7764 34.478 47.9659 34.478H18.9169C18.1063 34.478 17.3804 34.0589 16.9752 33.357C16.5699 32.655 16.5699 31.8169 16.9752 31.115L31.4998 5.95768C31.9051 5.25573 32.6309 4.83669 33.4415 4.83669C34.2519 4.83669 34.9779 5.25573 35.3831 5.95768L49.9077 31.115C50.3128 31.8169 50.3128 32.655 49.9076 33.357Z");
        ob9.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob9.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob9);

        SvgCreator ob10 = new SvgCreator();
        ob10.setSvgPath("M34.5544 13.72H32.3281V24.8514H34.5544V13.72Z");
        ob10.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob10.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob10);

        SvgCreator ob11 = new SvgCreator();
        ob11.setSvgPath("M33.4413 27.0771C32.6228 27.0771 31.957 27.743 31.957 28.5614C31.957 29.3798 32.6228 30.0456 33.4413 30.0456C34.2596 30.0456 34.9255 29.3798 34.9255 28.5614C34.9255 27.743 34.2597 27.0771 33.4413 27.0771Z");
        ob11.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob11.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob11);

        SvgCreator ob12 = new SvgCreator();
        ob12.setSvgPath("M47.6998 13.2688V9.61546H48.3198V13.2688H47.6998ZM46.1831 11.7521V11.1321H49.8365V11.7521H46.1831Z");
        ob12.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob12.setStrokeColor(Color.TRANSPARENT);
        list2.add(ob12);

        SvgCreator ob13 = new SvgCreator();
        ob13.setSvgPath("<circle cx=\"14.7795\" cy=\"5.99437\" r=\"1.94843\" stroke-width=\"0.779374\"/>");
        ob13.setStrokeColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob13.setFillColor(Color.TRANSPARENT);
        ob13.setType(Type.CIRCLE);
        list2.add(ob13);
        return createImageFromListOfTags(list2,100,70);
    }

    /**
     * Uses the same thirteen path outlines as versionExpoireImagepopup but fills most of them with
     * SECONDARY_COLOR, keeping the white fill and the two shared literal fills; since the fills
     * differ, the two methods produce separate cache entries.
     */
    public Image circlePopup() {
        List<SvgCreator> list3 = new ArrayList<SvgCreator>();

        SvgCreator ob1 = new SvgCreator();
        ob1.setSvgPath("M39.2109 9.0293C39.7069 9.0293 40.1094 9.4318 40.1094 9.92773C40.1094 10.4237 39.7069 10.8262 39.2109 10.8262C38.715 10.8262 38.3125 10.4237 38.3125 9.92773C38.3125 9.4318 38.715 9.0293 39.2109 9.0293Z");
        ob1.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob1.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob1);

        SvgCreator ob2 = new SvgCreator();
        ob2.setSvgPath("M39.2109 32.3887C39.7069 32.3887 40.1094 32.7912 40.1094 33.2871C40.1094 33.783 39.7069 34.1855 39.2109 34.1855C38.715 34.1855 38.3125 33.783 38.3125 33.2871C38.3125 32.7912 38.715 32.3887 39.2109 32.3887Z");
        ob2.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob2.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob2);

        SvgCreator ob3 = new SvgCreator();
        ob3.setSvgPath("M34.7188 37.7793C35.7115 37.7793 36.5156 38.5834 36.5156 39.5762C36.5156 40.5689 35.7115 41.373 34.7188 41.373C33.726 41.373 32.9219 40.5689 32.9219 39.5762C32.9219 38.5834 33.726 37.7793 34.7188 37.7793Z");
        ob3.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob3.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob3);

        SvgCreator ob4 = new SvgCreator();
        ob4.setSvgPath("M32.9219 0.943359C33.4178 0.943359 33.8203 1.34586 33.8203 1.8418C33.8203 2.33773 33.4178 2.74023 32.9219 2.74023C32.4259 2.74023 32.0234 2.33773 32.0234 1.8418C32.0234 1.34586 32.4259 0.943359 32.9219 0.943359Z");
        ob4.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob4.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob4);

        SvgCreator ob5 = new SvgCreator();
        ob5.setSvgPath("M3.625 21.6074C3.625 12.3736 11.11 4.88867 20.3438 4.88867C29.5775 4.88867 37.0625 12.3736 37.0625 21.6074C37.0625 30.8412 29.5775 38.3262 20.3438 38.3262C11.11 38.3262 3.625 30.8412 3.625 21.6074Z");
        ob5.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob5.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob5);

        SvgCreator ob6 = new SvgCreator();
        ob6.setSvgPath("M20.3438 35.084C12.9011 35.084 6.86719 29.0501 6.86719 21.6074C6.86719 14.1648 12.9011 8.13086 20.3438 8.13086C27.7864 8.13086 33.8203 14.1648 33.8203 21.6074C33.8203 29.0501 27.7864 35.084 20.3438 35.084Z");
        ob6.setFillColor(Color.valueOf("#FFFFFF"));
        ob6.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob6);

        SvgCreator ob7 = new SvgCreator();
        ob7.setSvgPath("M27.0235 17.3595C27.7253 18.0612 27.7253 19.1986 27.0235 19.9003L20.6707 26.254L18.1299 28.7948L15.5882 26.254L13.6826 24.3475C13.3323 23.9971 13.1562 23.5371 13.1562 23.0771C13.1562 22.6171 13.3323 22.1571 13.6826 21.8067C14.3844 21.105 15.5218 21.105 16.2234 21.8067L18.1299 23.7123L24.4829 17.3595C24.8341 17.0091 25.2932 16.833 25.7532 16.833C26.2132 16.833 26.6723 17.0091 27.0235 17.3595Z");
        ob7.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob7.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob7);

        SvgCreator ob8 = new SvgCreator();
        ob8.setSvgPath("M6.86719 39.5762C7.36312 39.5762 7.76562 39.9787 7.76562 40.4746C7.76562 40.9705 7.36312 41.373 6.86719 41.373C6.37116 41.373 5.96875 40.9705 5.96875 40.4746C5.96875 39.9787 6.37116 39.5762 6.86719 39.5762Z");
        ob8.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob8.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob8);

        SvgCreator ob9 = new SvgCreator();
        ob9.setSvgPath("M4.62109 2.74023C5.86184 2.74023 6.86719 3.74559 6.86719 4.98633C6.86719 6.22707 5.86184 7.23242 4.62109 7.23242C3.38026 7.23242 2.375 6.22707 2.375 4.98633C2.375 3.74559 3.38026 2.74023 4.62109 2.74023Z");
        ob9.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob9.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob9);

        SvgCreator ob10 = new SvgCreator();
        ob10.setSvgPath("M1.47656 9.92773C1.9725 9.92773 2.375 10.3302 2.375 10.8262C2.375 11.3221 1.9725 11.7246 1.47656 11.7246C0.980535 11.7246 0.578125 11.3221 0.578125 10.8262C0.578125 10.3302 0.980535 9.92773 1.47656 9.92773Z");
        ob10.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob10.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob10);

        SvgCreator ob11 = new SvgCreator();
        ob11.setSvgPath("M1.47656 32.3887C1.9725 32.3887 2.375 32.7912 2.375 33.2871C2.375 33.783 1.9725 34.1855 1.47656 34.1855C0.980535 34.1855 0.578125 33.783 0.578125 33.2871C0.578125 32.7912 0.980535 32.3887 1.47656 32.3887Z");
        ob11.setFillColor(Color.valueOf(ThemeHandler.SECONDARY_COLOR));
        ob11.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob11);

        SvgCreator ob12 = new SvgCreator();
        ob12.setSvgPath("M31.1211 21.6055C31.1211 21.1093 30.7188 20.707 30.2227 20.707C29.7265 20.707 29.3242 21.1093 29.3242 21.6055C29.3242 26.5595 25.2939 30.5898 20.3398 30.5898C19.8436 30.5898 19.4414 30.9922 19.4414 31.4883V35.0515C19.7384 35.0711 20.0379 35.082 20.3398 35.082C20.6418 35.082 20.9412 35.0711 21.2383 35.0515V32.3496C26.7642 31.8915 31.1211 27.2477 31.1211 21.6055Z");
        ob12.setFillColor(Color.valueOf("#D0DCE7"));
        ob12.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob12);

        SvgCreator ob13 = new SvgCreator();
        ob13.setSvgPath("M9.55859 21.6055C9.55859 22.1016 9.96082 22.5039 10.457 22.5039C10.9531 22.5039 11.3555 22.1016 11.3555 21.6055C11.3555 16.6515 15.3858 12.6211 20.3398 12.6211C20.836 12.6211 21.2383 12.2189 21.2383 11.7227V8.15945C20.9412 8.13987 20.6418 8.12891 20.3398 8.12891C20.0379 8.12891 19.7384 8.13987 19.4414 8.15945V10.8613C13.9155 11.3194 9.55859 15.9633 9.55859 21.6055Z");
        ob13.setFillColor(Color.valueOf("#D0DCE7"));
        ob13.setStrokeColor(Color.TRANSPARENT);
        list3.add(ob13);
        // Same 100 by 70 target and tag renderer, so the drawing is fitted into 98 by 68.
        return createImageFromListOfTags(list3, 100, 70);
    }
}
