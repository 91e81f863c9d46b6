// Stand-in for the shop application that the launcher starts; the real one is not to be had here.
// It only appends a line with its arguments to app.log in the working directory.

import java.io.FileWriter;
import java.io.IOException;

public class App {

    public static void main(String[] args) throws IOException {
        try (FileWriter log = new FileWriter("app.log", true)) {
            log.write("App " + String.join(" ", args) + System.lineSeparator());
        }
    }
}
