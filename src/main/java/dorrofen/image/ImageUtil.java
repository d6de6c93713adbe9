/*
 * Produces the JPEG frames used for the videos. createImage paints a random 1280x720 diagonal
 * gradient, and addLogo copies an existing picture. Both draw a logo near the bottom-right corner
 * and write to a temporary file under java.io.tmpdir/video-maker/tmp, which is deleted when the
 * JVM exits. The logo is read from logo.png in the working directory if that file exists, and
 * otherwise createLogo draws it.
 */
package dorrofen.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ImageUtil {

    public static File createImage() throws IOException {
        int width = 1280, height = 720;

        // Create buffered image object.
        BufferedImage img = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_BGR);
        // Create Graphics2D
        Graphics gr = img.getGraphics();
        // Fill Graphics2D
        Color color1 = randomColor(100);
        // The first color's components stay below 100, so the gradient starts dark. The second
        // color uses the range 0–254.
        Color color2 = randomColor();
        boolean cyclic = true;
        GradientPaint gradient = new GradientPaint(0f, 0f, color1, width, height, color2, cyclic);
        ((Graphics2D) gr).setPaint(gradient);
        gr.fillRect(0, 0, width, height);
        File output = new File(System.getProperty("java.io.tmpdir") + "/video-maker/tmp/");
        output.mkdirs();

        // The file name is "<uuid>.jpg<digits>.tmp", and ImageIO picks the JPEG format from its
        // argument, not from this extension.
        output = File.createTempFile(UUID.randomUUID().toString() + ".jpg", ".tmp", output);
        output.deleteOnExit();

        File logoFile = new File("logo.png");
        BufferedImage logo;
        if (logoFile.exists()) {
            logo = ImageIO.read(logoFile);
        } else {
            logo = createLogo();
        }


        // The logo sits 10 px in from the right and bottom edges. The 200x90 drawn logo therefore
        // lands at (1070, 620).
        gr.drawImage(logo, img.getWidth() - logo.getWidth() - 10, img.getHeight() - logo.getHeight() - 10, null);
        // Save image
        ImageIO.write(img, "jpg", output);

        return output;
    }

    /**
     * Draws a 200x90 logo with a transparent background: four rectangle outlines at insets 10, 11,
     * 15 and 16, and a caption. The caption is drawn twice in dark gray, 1 and 2 px down-right,
     * and then in black, which gives it a shadow.
     */
    private static BufferedImage createLogo() {
        BufferedImage img = new BufferedImage(200, 90, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setColor(Color.BLACK);
        border(g2d, 10, img);
        border(g2d, 11, img);
        border(g2d, 15, img);
        border(g2d, 16, img);
        g2d.setFont(new Font("Arial", Font.BOLD, 25));
        g2d.setColor(Color.DARK_GRAY);
        g2d.drawString("My Logo", 42, 52);
        g2d.drawString("My Logo", 41, 51);
        g2d.setColor(Color.BLACK);
        g2d.drawString("My Logo", 40, 50);
        return img;
    }

    private static void border(Graphics2D g2d, int x, BufferedImage img) {
        // Draws an outline inset by x on every side. With x=10 on 200x90, it starts at (10,10) and
        // is 180 wide and 70 high.
        g2d.drawRect(x, x, img.getWidth() - x * 2, img.getHeight() - x * 2);
    }

    private static Color randomColor() {
        return randomColor(255);
    }

    /**
     * t must be between 1 and 256, because nextInt rejects 0 or less and Color rejects components
     * above 255.
     */
    private static Color randomColor(int t) {
        // each RGB component is a random number between 0 and t - 1
        int r = random.nextInt(t);
        int g = random.nextInt(t);
        int b = random.nextInt(t);
        //create AND return a color of that random RGB value.
        return new Color(r, g, b);
    }

    private static Random random = new Random();

    public static File addLogo(File image) throws IOException {

        // ImageIO.read returns null when no reader handles the file. getWidth then throws
        // NullPointerException, which is not an IOException.
        BufferedImage picture = ImageIO.read(image);
        // The copy is written as jpg, which takes no alpha, so the picture goes onto an RGB image.
        BufferedImage img = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);

        File logoFile = new File("logo.png");
        BufferedImage logo;
        if (logoFile.exists()) {
            logo = ImageIO.read(logoFile);
        } else {
            logo = createLogo();
        }


        Graphics gr = img.getGraphics();
        // The picture is drawn at its own size. If it is smaller than the logo, the logo's offsets
        // go negative and part of it is cut off.
        gr.drawImage(picture, 0, 0, null);
        gr.drawImage(logo, img.getWidth() - logo.getWidth() - 10, img.getHeight() - logo.getHeight() - 10, null);

        File output = new File(System.getProperty("java.io.tmpdir") + "/video-maker/tmp/");
        output.mkdirs();

        // The temporary name starts with the source name, for example "cover.png" becomes
        // "cover.png.jpg<digits>.tmp". The added ".jpg" always meets createTempFile's minimum
        // prefix length of 3.
        output = File.createTempFile(image.getName() + ".jpg", ".tmp", output);
        output.deleteOnExit();

        ImageIO.write(img, "jpg", output);

        return output;
    }
}
