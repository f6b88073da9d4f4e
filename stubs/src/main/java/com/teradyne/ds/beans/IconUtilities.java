/* Stand-in for the designer runtime's icon loader: a blank image stands in for missing art. */
package com.teradyne.ds.beans;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public final class IconUtilities {
    private IconUtilities() {
    }

    public static Image loadIcon(URL url) {
        try {
            Image image = ImageIO.read(url);
            if (image != null) {
                return image;
            }
        } catch (IOException e) {
            // missing art
        }
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
