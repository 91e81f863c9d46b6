/*
 * Checked exception pairing a message with its underlying cause; only this one constructor exists.
 */
package eu.galnolix.verupdate.dynavercheck;

/**
 * Błąd konfiguracji zadania, np. niewłaściwa ścieżka w Classpath.
 */
public class DynaVerCheckException extends Exception {

    public DynaVerCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
