package com.zalnoren.eclipse.mprm.internal.images;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Composite icon that paints a decoration image over the top-left corner of a background image.
 */
public final class ImageDecoration extends CompositeImageDescriptor
{

    // the offset of the decoration image from the top left corner
    private static final int SPACING_PIXELS = 1;

    private Point size;
    private ImageData backgroundImageData;
    private ImageData decorationImageData;

    /**
     * Constructs an image descriptor that draws the given decoration
     * image over the given background image.
     */
    public ImageDecoration(Image backgroundImage, Image decorationImage)
    {
        init(backgroundImage, decorationImage);
    }

    /**
     * Overrides method from CompositeImageDescriptor.
     */
    protected void drawCompositeImage(int width, int height)
    {
        drawImage(backgroundImageData, 0, 0);
        // Drawn after the background so it lands on top, offset by one pixel on each axis.
        drawImage(decorationImageData, SPACING_PIXELS, SPACING_PIXELS);
    }

    /**
     * Overrides method from CompositeImageDescriptor.
     */
    protected Point getSize()
    {
        return size;
    }

    /**
     * Init this composite image.
     * 
     * @param backgroundImage the background image
     * @param decorationImage the decoration image
     */
    private void init(Image backgroundImage, Image decorationImage)
    {
        Rectangle bounds = backgroundImage.getBounds();
        // The result always has the background's size, so any part of the decoration reaching past
        // it is cut off.
        this.size = new Point(bounds.width, bounds.height);
        // Pixel data is read once here, so later changes to the source images do not show in this
        // descriptor.
        this.backgroundImageData = backgroundImage.getImageData();
        this.decorationImageData = decorationImage.getImageData();
    }

}
