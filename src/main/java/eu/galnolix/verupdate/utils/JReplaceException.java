/*
 * Checked exception wrapping the I/O error that stopped the moving of update files.
 */
package eu.galnolix.verupdate.utils;

/**
 * Błąd przenoszenia plików aktualizacji.
 */
public class JReplaceException extends Exception {

    public JReplaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
