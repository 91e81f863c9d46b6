/*
 * Shows launcher messages either as a Swing dialog or, when the runtime is headless, as plain
 * console output. messageBox is the one output path: messageError and messageHelp only prepare the
 * text and message style and then delegate to it. The headless check is repeated on every call, so
 * the same calls work with and without a display.
 */
package eu.galnolix.verupdate.launcher;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class JLauncherMessage {

    /**
     * Wyświetla komunikat w zadanym stylu.
     * <p>
     * Dostępne style komunikatów:
     * <ul>
     * <li>JOptionPane.ERROR_MESSAGE</li>
     * <li>JOptionPane.INFORMATION_MESSAGE</li>
     * <li>JOptionPane.WARNING_MESSAGE</li>
     * </ul>
     *
     * @param message treść komunikatu
     * @param title tytuł okna
     * @param kind styl komunikatu
     */
    public static void messageBox(Object message, String title, int kind) {
        // With no display, JOptionPane would throw HeadlessException. The text therefore goes to
        // standard output, and the title and message style are dropped.
        if (isGraphicalModeAvailable()) {
            // A null parent centres the dialog on the screen, and the call blocks until the user
            // closes it. Because message.toString() is called, a null message throws
            // NullPointerException before anything is shown.
            JOptionPane.showMessageDialog(null, message.toString(), title, kind);
        } else {
            System.out.println(message.toString());
        }
    }

    public static void messageError(Object message, String title) {
        // The message style is fixed to error here. In headless mode only the message text reaches
        // the console; the title is not printed.
        messageBox(message.toString(), title, JOptionPane.ERROR_MESSAGE);
    }

    public static void messageHelp() {
        // Builds the usage text in one buffer: the target jar is required, while the config file,
        // heap options and console log file are optional, followed by sample command lines and the
        // compatibility call.
        StringBuilder tmpStr = new StringBuilder();
        tmpStr.append("Program może być uruchomiony wyłącznie z parametrami!").append("\n\n");
        tmpStr.append("Wymagane parametry:").append("\n");
        tmpStr.append("<program *.jar> - program docelowy, który ma zostać wywołany przez Launcher").append("\n\n");
        tmpStr.append("Opcjonalne parametry:").append("\n");
        tmpStr.append("<plik konfiguracyjny *.conf> - gdy brak, to zostanie dobrany domyślny z nazwy pliku *.jar").append("\n");
        tmpStr.append("-Xmx<rozmiar maks. pamięci> - zaleca się użycie jako pierwszy parametr").append("\n");
        tmpStr.append("-Xms<rozmiar min. pamięci> - jw.").append("\n");
        tmpStr.append("systemout=<nazwa pliku log> - w razie problemów do zapisywania komunikatów z konsoli do pliku").append("\n\n");
        tmpStr.append("Parametr do pracy w trybie zgodności z konfiguracją z pliku launcher.conf:").append("\n");
        tmpStr.append("<plik konfiguracyjny launcher.conf>").append("\n\n");
        tmpStr.append("Przykłady użycia:").append("\n");
        tmpStr.append("javaw.exe -jar launcher.jar pcpos7.jar").append("\n");
        tmpStr.append("javaw.exe -jar launcher.jar pcpos7.jar pcpos7.conf").append("\n");
        tmpStr.append("javaw.exe -jar launcher.jar pcpos7.jar pcpos7.conf systemout=sysout.log").append("\n");
        tmpStr.append("javaw.exe -jar \"c:\\Program Files (x86)\\Galnolix\\pcpos7\\launcher.jar\" ./pcpos7.jar ./pcpos7.conf").append("\n");
        tmpStr.append("javaw.exe -Xmx600M -jar launcher.jar pcpos7.jar pcpos7.conf").append("\n");
        tmpStr.append("javaw.exe -Xms300M -Xmx600M -jar launcher.jar ./pcpos7.jar ./pcpos7.conf").append("\n");
        tmpStr.append("javaw.exe -Xms300M -Xmx600M -jar launcher.jar \"c:\\Program Files (x86)\\Galnolix\\pcpos7\\pcpos7.jar\"  ./pcpos7.conf").append("\n\n");
        tmpStr.append("Wywołanie w trybie zgodności ze starą konfiguracją launcher.conf").append("\n");
        tmpStr.append("\"C:\\Program Files (x86)\\Galnolix\\pcpos7\\Java\\jre-x64\\bin\\javaw.exe\" -Xmx600M -jar \"./launcher.jar\" .\\launcher.conf").append("\n");

        // Shown with the warning style under a help title. In headless mode the whole text is
        // printed to standard output instead.
        messageBox(tmpStr.toString(), "Pomoc", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Metoda zwraca informację o istnieniu sprzętu graficznego, albo możliwości
     * dostępu do tego sprzętu.
     *
     * @return zwraca <code>true</code> gdy jest dostępny sprzęt graficzny
     * i/lub aplikacja może z niego korzystać, w przeciwnym razie zwraca <code>false</code>.
     */
    private static boolean isGraphicalModeAvailable() {
        // Delegates to GraphicsEnvironment.isHeadless, which reports true when no display,
        // keyboard or mouse is available or when java.awt.headless is set.
        return !GraphicsEnvironment.isHeadless();
    }
}
