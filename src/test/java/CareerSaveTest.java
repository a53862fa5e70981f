/*
 * Checks that CareerData keeps a career across a save and load through the "career" record store.
 * The test first deletes the store, so load has nothing to read and must leave the in-memory money
 * and event state unchanged. It then saves changed values, overwrites them in memory, and loads
 * them back to show each one came from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CareerSaveTest {

    /**
     * Sets slot 0 of money, event state and best time, plus the car mask and the vibration
     * setting, that save and load round-trip.
     */
    private static void setCareer(int money, int state, int cars, int bestTime, boolean vibration) {
        CareerData.stats[0] = money;
        CareerData.eventStates[0][0] = state;
        CareerData.unlockedMask = cars;
        CareerData.bestTimes[0] = bestTime;
        Config.vibrationOn = vibration;
    }

    /** Money, an event won, a car bought, a best time and a setting come back from the store. */
    @Test
    public void savedCareerComesBackAndNoStoreStartsFresh() throws Exception {
        Host.start();
        while (!Config.resourcesLoaded) Thread.sleep(50);
        try {
            // The store may not exist on a first run, so a failed delete is ignored.
            RecordStore.deleteRecordStore("career");
        } catch (Exception e) { }
        int money = CareerData.stats[0], state = CareerData.eventStates[0][0], cars = CareerData.unlockedMask;
        CareerData.load();
        assertEquals(money, CareerData.stats[0]);
        assertEquals(state, CareerData.eventStates[0][0]);

        setCareer(money + 1234, 2, cars | 8, 41000, false);
        CareerData.save();
        // Different values go in before load, so each assertion below can pass only if load read
        // the saved record.
        setCareer(money, state, cars, -1, true);
        CareerData.load();
        assertEquals(money + 1234, CareerData.stats[0]);
        assertEquals(2, CareerData.eventStates[0][0]);
        assertEquals(cars | 8, CareerData.unlockedMask);
        assertEquals(41000, CareerData.bestTimes[0]);
        assertFalse(Config.vibrationOn);
        setCareer(money, state, cars, -1, true);
        RecordStore.deleteRecordStore("career");
    }
}
