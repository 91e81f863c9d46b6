/*
 * Asks its defining loader for its own class and discards the result; only a throw matters.
 */
package pl.com.galnolix;

/** A task class under the launcher's child-first prefix that asks its own loader for itself again. */
public class LoadedTwice {

    public static void run() throws ClassNotFoundException {
        LoadedTwice.class.getClassLoader().loadClass(LoadedTwice.class.getName());
    }
}
