/*
 * Turns folders of audio tracks into MP4 videos that show one still image, by running an ffmpeg
 * binary found under the working directory. parseDir sends each subfolder to createVideo.
 * createVideo gathers the folder's .wav and .mp3 files and its images, or generated images if it
 * has none, then gives each track a randomly drawn image and calls runFfmpeg. runFfmpeg stamps a
 * logo on a copy of the image through ImageUtil.addLogo, writes outputdir/<folder>/<track>.mp4 and
 * waits for ffmpeg to exit. The Random is static and shared by all instances.
 */
package dorrofen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import dorrofen.image.ImageUtil;

public class VideoMaker {

    /**
     * Matching ignores case, so "Track.MP3" is accepted.
     */
    private static final FilenameFilter AudioFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".mp3");
        }
    };
    private static final Random random = new Random();

    /**
     * Only directories are processed, and loose files at the top level are skipped. createVideo
     * reads only the direct children of each subfolder.
     */
    public void parseDir(File[] dir, File outputdir) {
        for (int i = 0; i < dir.length; i++) {
            //loop main folder like "01 - InnerPiece" but not single artist like "Led Zeppelin - Trampled Underfoot.mp3"
            File subdir = dir[i];
            if (subdir.isDirectory()) {
                createVideo(subdir, outputdir);
            }
        }
    }

    public void createVideo(File subdir, File outputdir) {
        System.out.println("parsing directory: " + subdir.getAbsolutePath());
        File[] files = subdir.listFiles(AudioFilter);
        // A folder with no audio, or one that cannot be listed, is skipped without any message.
        if (files == null || files.length == 0) {
            return;
        }

        List<File> images;
        try {
            // Any exception from findImage, including a failure to generate images, skips only
            // this folder.
            images = findImage(subdir.listFiles());
        } catch (Exception e) {
            System.err.println("nella cartella " + subdir.getName() + " " + e.getMessage());
            return;
        }

        // The untouched copy refills the pool once it runs out. With 2 images and 5 tracks, tracks
        // 1–2 get different images, the pool refills, tracks 3–4 get different images again, and
        // track 5 starts a third round.
        List<File> originalImages = new ArrayList<>(images);
        long start = System.currentTimeMillis();
        //for each file look for the image
        for (int i = 0; i < files.length; i++) {
            File entry = files[i];
            System.out.println("parsing file: " + entry.getAbsolutePath());
            //parsing da record a MP4
            try {
                //use remove so we are sure not to repeat pictures (for each folder)
                if (images.size() == 0) {
                    images = new ArrayList<>(originalImages);
                }

                // Removing the drawn index draws without replacement. An IOException for one track
                // is printed, and the loop goes on with the next track.
                runFfmpeg(entry, outputdir, images.remove(random.nextInt(images.size())));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The time covers every track in this folder.
        System.out.println("finished in " + format(System.currentTimeMillis() - start));
    }

    /**
     * Minutes and seconds are the remainders left after the larger units are taken out. For
     * example, 3,725,000 ms gives 1 h, then 62−60=2 min, then 3725−3720=5 s, so "01:02:05". Hours
     * do not wrap at 24.
     */
    private String format(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    private void runFfmpeg(File entry, File outputdir, File image) throws IOException {
        // The ffmpeg binary is looked up relative to the working directory.
        String dir = System.getProperty("user.dir");

        // The output subfolder takes the name of the track's own folder.
        File newDir = new File(outputdir.getAbsolutePath() + "/" + entry.getParentFile().getName() + "/");

        String ffmpeg = "ffmpeg_win/bin";
        String os = System.getProperty("os.name");
        // Only an os.name of exactly "linux", ignoring case, selects ffmpeg_unix. Every other
        // system uses the ffmpeg_win/bin path.
        if ("linux".equals(os.toLowerCase())) {
            ffmpeg = "ffmpeg_unix";
        }

        newDir.mkdirs();

        // The track's extension is kept, so "song.mp3" becomes "song.mp3.mp4".
        String output = newDir.getAbsolutePath() + "/" + entry.getName() + ".mp4";

        // addLogo writes a new temporary jpg and leaves the source image as it is.
        String imagePath = ImageUtil.addLogo(image).getAbsolutePath();
        String entryPath = entry.getAbsolutePath();

        String imagePlaceholder = "__imagePlaceholder";
        String entryPlaceholder = "__entryPlaceholder";
        String outputPlaceholder = "_outputplaceHolder";

        // Paths, the program's own included, are substituted after splitting on spaces, so a path
        // containing spaces stays a single argument.
        String command = "ffmpeg -y -loop 1 -i " + imagePlaceholder + " -i " + entryPlaceholder + " -c:v libx264 -c:a aac -strict experimental -b:a 192k -shortest " + outputPlaceholder;
        String[] commands = command.split(" ");
        // The first token, "ffmpeg", is replaced by the absolute path of the binary.
        commands[0] = dir + "/" + ffmpeg + "/ffmpeg";
        // Each token is compared with all three placeholders, so these only work while no other
        // token is equal to them.
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].equals(imagePlaceholder)) {
                commands[i] = imagePath;
            }
            if (commands[i].equals(entryPlaceholder)) {
                commands[i] = entryPath;
            }
            if (commands[i].equals(outputPlaceholder)) {
                commands[i] = output;
            }
        }

        ProcessBuilder pb = new ProcessBuilder(commands);
        // Merging stderr into stdout and reading it to the end keeps ffmpeg from blocking on a
        // full pipe; the loop ends when ffmpeg closes its output, then its exit status is checked.
        pb.redirectErrorStream(true);
        // ffmpeg reads from this JVM's own standard input.
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        pb.directory(new File(System.getProperty("user.dir")));
        Process process = pb.start();
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                System.out.println(line);
            }
            // A nonzero exit is turned into an IOException, which createVideo reports for this
            // track only.
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg e' terminato con codice " + process.exitValue() + " per " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            // The reader is closed and the process destroyed even when reading or waiting fails.
            bufferedReader.close();
            process.destroy();
        }

        System.out.println("saved file to: " + output);
    }

    /**
     * Collects the .jpeg, .jpg and .png entries of the folder, ignoring case. If there are none,
     * it generates one random image for each listed entry, audio files included, so a folder
     * holding only 3 mp3 files gets 3 images.
     */
    private List<File> findImage(File[] files) throws Exception {
        List<File> images = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File entry = files[i];
            if (entry.getName().toLowerCase().endsWith(".jpeg") || entry.getName().toLowerCase().endsWith(".jpg") || entry.getName().toLowerCase().endsWith(".png")) {
                images.add(entry);
            }
        }

        if (images.size() == 0) {
            for (int i = 0; i < files.length; i++) {
                images.add(ImageUtil.createImage());
            }
        }

        Collections.shuffle(images);


        return images;
    }


}
