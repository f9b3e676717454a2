package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void startsOnTheServerList() throws Exception {
        Phone phone = Phone.start();
        assertEquals(1, phone.integer("GameScreen.canvasState"));
    }
}
