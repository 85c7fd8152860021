/*
 * Exercises named configurations through FgenCore's calls against a Chassis started here, with no
 * window. Two configurations that differ in CH1's amplitude and the marker width are saved, so
 * loading one is confirmed by reading back both values. The SavedConfigurations instance shows the
 * card's list only after get, so each count check follows a get.
 */
package ex.fgen.configure;

import static ex.fgen.configure.ChannelSettingsTest.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ex.Client;
import ex.fgen.FgenCore;
import ex.fgen.FgenCore.SavedConfigurations;
import stub.Chassis;

import org.junit.jupiter.api.Test;

/**
 * Saved configurations through FgenCore's public calls, against the stand-in card.
 */
public class SavedConfigurationsTest {
    private static final int SLOT = Chassis.FGEN_SLOT;

    @Test
    public void savedConfigurationListsLoadsBackAndDeletes() throws Exception {
        try (Chassis chassis = new Chassis(Chassis.DEFAULT_SERIAL, false)) {
            chassis.start(0);
            try (Client c = new Client("localhost", chassis.getPort())) {
                SavedConfigurations list = SavedConfigurations.getInstance();
                FgenCore.setAmplitude(c, SLOT, 1, 2.5);
                FgenCore.setMarkerWidth(c, SLOT, 5e-6);
                FgenCore.saveConfiguration(c, SLOT, "bench");
                FgenCore.setAmplitude(c, SLOT, 1, 0.5);
                FgenCore.setMarkerWidth(c, SLOT, 1e-6);
                FgenCore.saveConfiguration(c, SLOT, "field");
                list.get(c, SLOT);
                // The list joins the names with commas, here bench,field.
                assertEquals(2, list.numOfConfigs);
                assertEquals("bench,field", list.configList);

                FgenCore.loadConfiguration(c, SLOT, "bench");
                // Loading restores both values saved with bench, overwriting the 0.5 and 1e-6 set
                // before field was saved.
                assertEquals(2.5, ask(c, "FgenGetAmplitude", 1));
                assertEquals(5e-6, ask(c, "FgenGetMarkerWidth"));

                FgenCore.deleteConfiguration(c, SLOT, "bench");
                list.get(c, SLOT);
                assertEquals(1, list.numOfConfigs);
                assertEquals("field", list.configList);
                // Once deleted, bench can no longer be loaded; the card refuses with a nonzero
                // return value.
                assertThrows(Client.RetvalException.class, () -> FgenCore.loadConfiguration(c, SLOT, "bench"));
                FgenCore.deleteAllConfigurations(c, SLOT);
                list.get(c, SLOT);
                assertEquals(0, list.numOfConfigs);
            }
        }
    }
}
