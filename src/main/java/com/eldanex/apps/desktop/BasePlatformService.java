/*
 * Shared desktop behaviour for the platform services: a JavaFX open-file dialog, JPEG thumbnail
 * generation, and resolution of the system and data directories. Each directory comes from a
 * stored preference when one is set, otherwise from a fixed path under the user's home directory.
 * Lifecycle and notification hooks are empty, so subclasses only override what differs per
 * operating system. Thumbnails are either drawn here into a fixed-size RGB image or produced by
 * ImageScaler.
 */
package com.eldanex.apps.desktop;

import com.eldanex.apps.util.widgets.ImageFormats;
import com.eldanex.apps.util.widgets.ImageScaler;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

public abstract class BasePlatformService implements IPlatformService {

    /**
     * The owner must be a JavaFX Window or null; the returned one-element list holds the chosen
     * File, or null when the dialog is cancelled.
     */
    @Override
    public List<Object> showFileChooser(Object owner) {
        final Window window = (Window) owner;
        FileChooser chooser = new FileChooser();
        File file = chooser.showOpenDialog(window);
        List<Object> list = new LinkedList<>();
        list.add(file);
        return list;
    }
    /**
     * Scales the image to exactly desiredWidth by desiredHeight without keeping its aspect ratio.
     * It writes the result as JPEG to the file DownloadService picks and returns the same JPEG
     * bytes; exceptions go to the caller.
     */
    @Override
    public byte[] getThumbnailBytes(File file, int desiredWidth, int desiredHeight) throws Exception {
        BufferedImage originalImage;
        try {
            originalImage = ImageIO.read(file);
            // ImageIO.read returns null instead of throwing when no reader handles the file, so
            // that case becomes an IOException.
            if (originalImage == null) {
                throw new IOException("Unsupported image format: " + file);
            }

            Image scaledImage = originalImage.getScaledInstance(desiredWidth, desiredHeight, Image.SCALE_SMOOTH);

            // TYPE_INT_RGB has no alpha channel, so the JPEG writer gets a plain RGB image; a
            // 200x100 request yields 200x100 whatever the source size.
            BufferedImage target = new BufferedImage(desiredWidth, desiredHeight, BufferedImage.TYPE_INT_RGB);
            Graphics g = target.createGraphics();

            g.drawImage(scaledImage, 0, 0, null);
            // The disk copy is written before the byte array is built, so a write failure here
            // means no bytes are returned.
            ImageIO.write(target, "jpg", DownloadService.getThumbnailFile(file));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(target, "jpg", baos);
            baos.flush();
            byte[] imageBytes = baos.toByteArray();

            baos.close();

            return imageBytes;

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * The target must be a File; scaling to JPG goes through ImageScaler, and an exception does
     * not reach the caller.
     */
    @Override
    public void createThumbnail(File original, Object target, int desiredWidth, int desiredHeight) {
        try {
            ImageScaler.scale(original, (File) File.class.cast(target), desiredWidth, desiredHeight, ImageFormats.ImageFormat.JPG);
        } catch (Exception e) {
        }
    }

    @Override
    public void showNotification(String title, String message, boolean enableOnClick, String actionGroup, Object object) {
    }

    @Override
    public void postLogin() {

    }

    @Override
    public void preLogout() {

    }

    @Override
    public void postLogout() {

    }

    @Override
    public File getSystemDir() {
        // A non-empty SYSTEMPATH preference wins; otherwise the path is home/Eldanex.
        if (EldanexProperties.getProperty(IPreferences.SYSTEMPATH) != null && !EldanexProperties.getProperty(IPreferences.SYSTEMPATH).isEmpty()) {
            return new File(EldanexProperties.getProperty(IPreferences.SYSTEMPATH));
        }

        return new File(getHomeDir(), "Eldanex");
    }

    @Override
    public File getDataDir() {
        // A non-empty DOWNLOADPATH preference wins; otherwise the path is home/Desktop/Eldanex.
        if (EldanexProperties.getProperty(IPreferences.DOWNLOADPATH) != null && !EldanexProperties.getProperty(IPreferences.DOWNLOADPATH).isEmpty()) {
            return new File(EldanexProperties.getProperty(IPreferences.DOWNLOADPATH));
        }

        // Desktop/Eldanex is passed as one child path; java.io.File also accepts the forward slash
        // on Windows.
        return new File(getHomeDir(), "Desktop/Eldanex");
    }

    /**
     * Falls back to an empty path, which resolves against the working directory, when user.home
     * cannot be read or is missing; new File(null) throws a NullPointerException, which is caught.
     */
    private static File getHomeDir() {
        File home;
        try {
            home = new File(System.getProperty("user.home"));
        } catch (Exception e) {
            home = new File("");
        }
        return home;
    }

}
