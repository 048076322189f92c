// Stand-in of Jira's attachment file helper: the attachment's file in the host's data, and its thumbnail made on first use under <home>/thumbnails.
package com.atlassian.jira.util;

import com.atlassian.jira.issue.attachment.Attachment;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import jirahost.JiraData;

public final class AttachmentUtils {
    /** Thumbnails fit in a square of this many pixels. */
    private static final int THUMBNAIL_SIZE = 200;

    private AttachmentUtils() {
    }

    public static File getAttachmentFile(Attachment attachment) {
        return attachment.getFile();
    }

    /** A PNG of the image scaled down to fit the thumbnail size, or null when the attachment is not an image. */
    public static synchronized File getThumbnailFile(Attachment attachment) {
        File thumbnail = new File(new File(JiraData.get().home, "thumbnails"), "_thumb_" + attachment.getId() + ".png");
        if (thumbnail.isFile()) {
            return thumbnail;
        }
        try {
            BufferedImage image = ImageIO.read(attachment.getFile());
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            thumbnail.getParentFile().mkdirs();
            ImageIO.write(scaled, "png", thumbnail);
            return thumbnail;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
