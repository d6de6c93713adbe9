/*
 * Tests the video maker by launching dorrofen.Main in a separate JVM on input folders built inside
 * a fresh temporary folder, then checking its exit code, its printed messages and the files it
 * writes. Each test builds in/ from silent WAV files and single-colour images made by wav and
 * image, calls makeVideos or run, and then probes the results with the ffmpeg command on the PATH.
 * run launches the program, assertRun checks its result, and ffmpeg both reads stream info and
 * pulls out frames.
 */
package dorrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs dorrofen.Main as a child JVM, since it ends with System.exit, on folders made here. */
public class MainTest {

    /**
     * The test JVM's working directory, taken as the project root: target/classes and ffmpeg_unix
     * are looked up under it.
     */
    private static final File ROOT = new File(System.getProperty("user.dir"));

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so in/ and out/
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void badArgumentsEndWithTheirMessage() throws Exception {
        // Argument errors must exit with 1 and print their message on stderr, while an empty input
        // folder exits with 0 and prints on stdout.
        File file = tmp.newFile("file.txt");
        File out = new File(tmp.getRoot(), "out");
        assertRun(1, "lanciare il programma", run(ROOT, "only-one"));
        assertRun(1, "deve essere una cartella", run(ROOT, tmp.getRoot().getPath(), file.getPath()));
        assertRun(1, "non esiste", run(ROOT, new File(tmp.getRoot(), "missing").getPath(), out.getPath()));
        assertRun(1, "non e' una cartella", run(ROOT, file.getPath(), out.getPath()));
        assertRun(0, "aggiungi una cartella a:", run(ROOT, tmp.newFolder("empty").getPath(), out.getPath()));
    }

    @Test
    public void albumWithPictureGivesOneVideoPerTrack() throws Exception {
        File album = tmp.newFolder("in", "Album");
        wav(new File(album, "one.wav"));
        wav(new File(album, "two.wav"));
        image(new File(album, "cover.jpg"), 640, 360, BufferedImage.TYPE_INT_RGB, Color.BLUE);
        // loose.wav sits directly in in/ and NoAudio holds nothing, so the single listed entry
        // shows that neither one makes an output folder.
        wav(new File(album.getParentFile(), "loose.wav"));
        tmp.newFolder("in", "NoAudio");
        File out = makeVideos(ROOT);

        assertArrayEquals(new String[] {"Album"}, out.list());
        for (String track : new String[] {"one.wav.mp4", "two.wav.mp4"}) {
            // With only -i and no output file, ffmpeg prints the stream info (merged into the
            // returned text) and then fails, so the exit code is ignored.
            String info = ffmpeg("-i", new File(out, "Album/" + track).getPath());
            assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac"));
        }
    }

    @Test
    public void albumWithoutPictureStillGivesItsVideo() throws Exception {
        wav(new File(tmp.newFolder("in", "Album"), "one.wav"));
        assertTrue(new File(makeVideos(ROOT), "Album/one.wav.mp4").length() > 0);
    }

    @Test
    public void pngWithAlphaGivesAVideo() throws Exception {
        File album = tmp.newFolder("in", "Album");
        wav(new File(album, "one.wav"));
        image(new File(album, "alpha.png"), 640, 360, BufferedImage.TYPE_INT_ARGB, new Color(0, 255, 0, 128));
        assertTrue(new File(makeVideos(ROOT), "Album/one.wav.mp4").length() > 0);
    }

    @Test
    public void logoOfTheWorkingDirectoryIsInTheCornerEvenWithASpaceInItsPath() throws Exception {
        File work = tmp.newFolder("my work");
        // Main runs with "my work" as its working directory, so ffmpeg_unix is linked there and
        // the red logo sits beside it.
        Files.createSymbolicLink(new File(work, "ffmpeg_unix").toPath(), new File(ROOT, "ffmpeg_unix").toPath());
        image(new File(work, "logo.png"), 100, 100, BufferedImage.TYPE_INT_RGB, Color.RED);
        File album = tmp.newFolder("in", "Album");
        wav(new File(album, "one.wav"));
        image(new File(album, "cover.jpg"), 640, 360, BufferedImage.TYPE_INT_RGB, Color.BLUE);
        File frame = new File(tmp.getRoot(), "frame.png");
        ffmpeg("-i", new File(makeVideos(work), "Album/one.wav.mp4").getPath(), "-frames:v", "1", frame.getPath());

        BufferedImage img = ImageIO.read(frame);
        // The point 60 px in from the bottom-right corner must be red from the logo, while the
        // centre keeps the blue cover.
        Color corner = new Color(img.getRGB(img.getWidth() - 60, img.getHeight() - 60));
        Color middle = new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
        assertTrue(corner.toString(), corner.getRed() > 200 && corner.getBlue() < 60);
        assertTrue(middle.toString(), middle.getBlue() > 200 && middle.getRed() < 60);
    }

    private File makeVideos(File work) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // An empty message always matches, so this only checks for exit code 0.
        assertRun(0, "", run(work, new File(tmp.getRoot(), "in").getPath(), out.getPath()));
        return out;
    }

    /** Returns the exit code, then stdout and stderr. */
    private String[] run(File work, String... args) throws Exception {
        // Four fixed entries come first (java binary, -cp, classpath, main class), so the
        // arguments are copied in from index 4.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = new File(ROOT, "target/classes").getPath();
        command[3] = "dorrofen.Main";
        System.arraycopy(args, 0, command, 4, args.length);
        File out = tmp.newFile();
        File err = tmp.newFile();
        // Output goes to files rather than pipes, so waitFor cannot stall on a full buffer. The
        // files are read only after the process ends.
        int code = new ProcessBuilder(command).directory(work).redirectOutput(out).redirectError(err).start().waitFor();
        return new String[] {String.valueOf(code), Files.readString(out.toPath()), Files.readString(err.toPath())};
    }

    private static void assertRun(int code, String message, String[] result) {
        // The failure message shows stdout and stderr together to help diagnose a wrong exit code.
        assertEquals(result[1] + result[2], String.valueOf(code), result[0]);
        // A zero code means the message is looked for in stdout (index 1), and any other code
        // means stderr (index 2).
        assertTrue(result[1] + result[2], result[code == 0 ? 1 : 2].contains(message));
    }

    private static String ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "ffmpeg";
        // -y lets ffmpeg overwrite an existing output file without asking on stdin.
        command[1] = "-y";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so a full pipe cannot block the
        // child.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** One second of 16-bit mono silence. */
    private static void wav(File file) throws IOException {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // At 8000 frames per second and 2 bytes per frame, 16000 zero bytes make 8000 frames,
        // which is one second.
        AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000);
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file);
    }

    private static void image(File file, int width, int height, int type, Color color) throws IOException {
        BufferedImage img = new BufferedImage(width, height, type);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        // The format comes from the text after the last dot, so cover.jpg is written as "jpg" and
        // alpha.png as "png".
        ImageIO.write(img, file.getName().substring(file.getName().lastIndexOf('.') + 1), file);
    }
}
