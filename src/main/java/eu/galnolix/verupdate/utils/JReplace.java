/*
 * Moves an update folder's files into the application folder, but only once the main jar has
 * arrived there. The single static method checks for that jar, collects every regular file under
 * the update folder, then moves each one to the same relative path. It stops with
 * JReplaceException on the first I/O error.
 */
package eu.galnolix.verupdate.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Upgrade programu: przenosi pliki z katalogu aktualizacji do katalogu programu.
 */
public class JReplace {

    /**
     * Gdy w updateDir czeka nowy plik applFile, każdy plik z updateDir trafia pod tą samą
     * względną ścieżką do applDir, zastępując stary. Sam updateDir zostaje.
     *
     * @param applDir katalog programu
     * @param updateDir katalog z aktualizacją
     * @param applFile nazwa głównego pliku jar
     * @return <code>true</code> gdy upgrade wykonano, <code>false</code> gdy nie było czego
     * aktualizować
     */
    public static boolean replace(String applDir, String updateDir, String applFile) throws JReplaceException {
        Path source = Paths.get(updateDir);
        // Without the main jar nothing moves, even if other files are waiting; a directory with
        // that name also counts as absent.
        if (!Files.isRegularFile(source.resolve(applFile))) {
            return false;
        }
        Path applPath = Paths.get(applDir);
        List<Path> files = new ArrayList<Path>();
        // Collecting into a list first means no file is moved while the directory stream is still
        // open; directories themselves are skipped and stay behind.
        try (Stream<Path> walk = Files.walk(source)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException e) {
            throw new JReplaceException("Nie można odczytać katalogu: " + updateDir, e);
        }
        for (Path file : files) {
            // For example, upd/lib/a.jar relativizes to lib/a.jar and lands at appl/lib/a.jar.
            Path target = applPath.resolve(source.relativize(file));
            try {
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                // Files moved before a failing move stay in their new place.
                Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new JReplaceException("Nie można przenieść pliku: " + file, e);
            }
        }
        return true;
    }
}
