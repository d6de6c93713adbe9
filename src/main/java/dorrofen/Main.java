/*
 * Checks the two command-line arguments, an input folder and an output folder, and then passes the
 * input folder's entries and the output folder to VideoMaker.parseDir. Any failed check prints a
 * message and ends the process with status 1. An empty input folder ends it with status 0.
 */
package dorrofen;

import java.io.File;

public class Main {

    public static void main(String[] args) {
        // checkUp returns only after both arguments are present, so reading args[1] on the next
        // line cannot go out of bounds.
        File[] dir = checkUp(args);

        File outputdir = new File(args[1]);

        new VideoMaker().parseDir(dir, outputdir);
    }

    private static File[] checkUp(String[] args) {
        // Every argument is echoed before any check runs.
        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
        }

        // This check comes before either argument is read.
        if (args.length < 2) {
            System.err.println("lanciare il programma con il nome della cartella di input e di output: run inputdir outputidr");
            System.exit(1);
        }
        File outputdir = new File(args[1]);
        if (outputdir.isFile()) {
            System.err.println("la cartella di destinazione deve essere una cartella, non un file [" + outputdir.getAbsolutePath() + "]");
            System.exit(1);
        }

        // The output folder is created here, before the input folder has been checked.
        if (!outputdir.exists()) {
            outputdir.mkdirs(); //create folder
        }


        File f = new File(args[0]);

        if (!f.exists()) {
            System.err.println("la cartella [" + f.getAbsolutePath() + "] non esiste");
            System.exit(1);
        }
        if (!f.isDirectory()) {
            System.err.println("il file [" + f.getAbsolutePath() + "] non e' una cartella");
            System.exit(1);
        }

        File[] dir = f.listFiles();
        // listFiles returns null if the folder cannot be listed, and both that case and an empty
        // folder end the program normally.
        if (dir == null || dir.length == 0) {
            System.out.println("aggiungi una cartella a:  " + f.getAbsolutePath());
            System.exit(0);
        }
        return dir;
    }
}
