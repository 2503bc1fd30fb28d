import java.io.IOException;

import javax.microedition.lcdui.Image;

// The title bar: its picture (tiled across), the title font's style and colour.
public class Banner
{

    // the one made by DCWall.loadLabels; forms draw their titles with it
    static Banner current;

    Image image;

    int fontStyle;

    int colour;

    public Banner(String image, int fontStyle, int colour) throws IOException
    {
        this.image = Image.createImage(image);
        this.fontStyle = fontStyle;
        this.colour = colour;
        // Each Banner made becomes the one forms draw with, so the last one made wins.
        current = this;
    }
}
