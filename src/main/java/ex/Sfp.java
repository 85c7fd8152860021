package ex;

import java.io.IOException;

/**
 * What a module's panels ask of the program that hosts them: the connection, the module's slot
 * and chassis, a status line and a busy indicator.
 */
public interface Sfp {
    Client getConnectedClient() throws IOException;

    int getSlot();

    int getChassis();

    void statusWarning(String message);

    void statusInfo(String message);

    /**
     * Starts and finishes nest; a finish with no start left open is harmless.
     */
    void progressStart();

    void progressFinish();
}
