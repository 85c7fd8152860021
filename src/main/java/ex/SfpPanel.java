package ex;

/**
 * A module's panel as the program drives it.
 */
public interface SfpPanel {
    void start();

    boolean isStarted();

    void locked(boolean value);

    void stop();

    void visible(boolean value);

    void close();
}
