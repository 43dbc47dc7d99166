/*
 * Tests the game end to end in the headless emulator. Before each test the SMS stub's statics are
 * reset, the MIDlet is booted with its JAD, and the test waits for the canvas. Helpers call
 * keyPressed directly from the test thread and poll the shared static fields for up to 5 s,
 * because the game thread changes state asynchronously every 100 ms. Tests write statics such as
 * position, timeLeft and lives directly to reach deaths and level ends quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

// Each test starts the real GameMidlet in MicroEmulator's headless phone, with the app's JAD.
public class GameTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    @Before
    public final void startPhone() {
        // These statics persist across tests in the same JVM.
        Connection.paid = false;
        Connection.attempts = 0;
        // Cleared so the wait below sees the canvas from this start, not one left by the previous
        // test.
        GameMidlet.canvas = null;
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMidlet", "--propertiesjad", "game.jad" });
        waitFor(() -> GameMidlet.canvas != null);
    }

    @After
    public final void stopPhone() {
        // Some tests have already quit the app.
        if (GameMidlet.app != null) {
            GameMidlet.quit();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 5 s instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(int keyCode) {
        // Menu presses change state synchronously, so assertions made right after a press see the
        // result.
        GameMidlet.canvas.keyPressed(keyCode);
    }

    static void pressAction(int gameAction) {
        // getKeyCode turns the action into a device key, which updateKeys maps back to the same
        // action.
        press(GameMidlet.canvas.getKeyCode(gameAction));
    }

    static void newGame() {
        waitFor(() -> GameCanvas.state == 15);
        // Jumps straight to Start instead of navigating to it.
        GameCanvas.menuSelection = 1;
        pressAction(Canvas.FIRE);
        waitFor(() -> GameCanvas.state == 5);
    }

    static void openArmoryItem() {
        newGame();
        // In play the key is only stored; the next tick switches to state 300.
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.state == 300);
        pressAction(Canvas.FIRE);
    }

    static void buy(int item) {
        ItemShop.instance.selectItem(item);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.state != 500);
    }

    static void walkToLevelEnd() {
        // No release is sent, so the held right key makes one tick reach 100.
        GameCanvas.position = 99;
        pressAction(Canvas.RIGHT);
    }

    @Test
    public void startReadsTheJadThenSplashGivesWayToMenu() {
        assertEquals("10662000", ItemShop.phoneNumber);
        assertEquals("200", ItemShop.smsContent);
        assertEquals(0, GameCanvas.state);
        waitFor(() -> GameCanvas.state == 15);
        // No saved game exists, so the cursor starts on Start.
        assertEquals(1, GameCanvas.menuSelection);
    }

    @Test
    public void menuContinuesOnlyAGameStartsOneAndExitSaves() {
        waitFor(() -> GameCanvas.state == 15);
        pressAction(Canvas.UP);
        assertEquals(0, GameCanvas.menuSelection);
        // Continue without a game leaves the menu showing.
        pressAction(Canvas.FIRE);
        assertEquals(15, GameCanvas.state);
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        assertEquals(6, GameCanvas.state);
        waitFor(() -> GameCanvas.state == 5);
        assertEquals(1, GameCanvas.level);
        press(RIGHT_SOFT);
        waitFor(() -> GameCanvas.state == 15);
        // After the right soft key the cursor is on Continue, so UP wraps it to Exit; the changed
        // level must come back from the save.
        GameCanvas.level = 4;
        pressAction(Canvas.UP);
        pressAction(Canvas.FIRE);
        assertNull(GameMidlet.app);
        // Resetting the field first means reading 4 back proves it came from the store.
        GameCanvas.level = 1;
        new GameCanvas();
        assertEquals(4, GameCanvas.level);
    }

    @Test
    public void playRunsTheClockLosesLivesAndEndsLevels() {
        newGame();
        pressAction(Canvas.RIGHT);
        waitFor(() -> GameCanvas.position > 1 && GameCanvas.timeLeft < 6000);
        // The next tick brings the clock to 0 and costs a life.
        GameCanvas.timeLeft = 10;
        waitFor(() -> GameCanvas.lives == 2 && GameCanvas.state == 6);
        assertEquals(0, GameCanvas.position);
        assertEquals(6000, GameCanvas.timeLeft);
        waitFor(() -> GameCanvas.state == 5);
        GameCanvas.lives = 1;
        GameCanvas.timeLeft = 10;
        waitFor(() -> GameCanvas.state == 400);
        assertEquals(0, ItemShop.instance.itemIndex);

        GameCanvas.timeLeft = 6000;
        // States are forced directly to resume play for the next case.
        GameCanvas.state = 5;
        walkToLevelEnd();
        waitFor(() -> GameCanvas.state == 400);
        assertEquals(1, ItemShop.instance.itemIndex);

        GameCanvas.level = 2;
        GameCanvas.state = 5;
        walkToLevelEnd();
        // Ends level 2 to test the branch that advances to the next level.
        waitFor(() -> GameCanvas.level == 3 && GameCanvas.state == 6);
    }

    @Test
    public void armoryWrapsOpensItemPagesAndReturnsToTheGame() {
        ItemShop.instance.cursor = 1;
        openArmoryItem();
        assertEquals(400, GameCanvas.state);
        assertEquals(3, ItemShop.instance.itemIndex);
        press(RIGHT_SOFT);
        assertEquals(300, GameCanvas.state);
        ItemShop.instance.cursor = 0;
        pressAction(Canvas.UP);
        assertEquals(10, ItemShop.instance.cursor);
        pressAction(Canvas.FIRE);
        assertEquals(12, ItemShop.instance.itemIndex);
        press(RIGHT_SOFT);
        assertEquals(300, GameCanvas.state);
        press(RIGHT_SOFT);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void destroyedGameIsSavedAndOfferedAtTheNextStart() {
        newGame();
        GameCanvas.level = 3;
        GameCanvas.lives = 2;
        GameMidlet.app.destroyApp(true);
        // Set before startApp to check that restarting clears it.
        GameMidlet.canvas.keyHeld = Canvas.RIGHT;
        GameMidlet.app.startApp();
        assertEquals(0, GameMidlet.canvas.keyHeld);
        GameMidlet.quit();
        // Cleared so that a true value afterwards proves the save was loaded.
        GameCanvas.menuFlag = false;
        new GameCanvas();
        assertTrue(GameCanvas.menuFlag);
        assertEquals(3, GameCanvas.level);
        assertEquals(2, GameCanvas.lives);
    }

    @Test
    public void declinedOfferResetsTheGameIntoTheMenu() {
        newGame();
        walkToLevelEnd();
        waitFor(() -> GameCanvas.state == 400);
        GameCanvas.lives = 1;
        // Declining the offer after the last death resets the game and leaves the cursor on
        // Continue.
        press(RIGHT_SOFT);
        assertEquals(15, GameCanvas.state);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.menuSelection);
    }

    @Test
    public void paidPurchaseSendsTheJadSmsAndReturnsToTheGame() {
        // The stub now accepts the SMS and records the JAD's number and text.
        Connection.paid = true;
        openArmoryItem();
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.state == 600);
        assertEquals("sms://10662000", Connection.address);
        assertEquals("200", Connection.text);
        press(RIGHT_SOFT);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void boughtItemsTakeEffect() {
        Connection.paid = true;
        newGame();
        GameCanvas.lives = 1;
        GameMidlet.canvas.health[0] = 5;
        GameCanvas.timeLeft = 10;
        waitFor(() -> GameCanvas.state == 400);
        buy(0);
        assertEquals(3, GameCanvas.lives);
        assertEquals(100, GameMidlet.canvas.health[0]);
        assertEquals(6000, GameCanvas.timeLeft);
        buy(1);
        assertEquals(2, GameCanvas.level);
        buy(11);
        assertEquals(3, GameCanvas.level);
        assertEquals(6, GameCanvas.state);
        GameMidlet.canvas.health[0] = 5;
        GameCanvas.stamina = 5;
        buy(2);
        buy(3);
        buy(4);
        assertEquals(100, GameMidlet.canvas.health[0]);
        assertEquals(100, GameCanvas.stamina);
        assertEquals(4, GameCanvas.lives);
        String[] weapons = { "扳手", "手枪", "来复枪" };
        // Items 8 to 10 are checked through the weapon names that addItem's indexes point to.
        for (int item = 8; item <= 10; item++) {
            GameCanvas.weaponUses = 0;
            buy(item);
            assertEquals(weapons[item - 8], ItemShop.instance.itemNames[GameCanvas.weapon]);
            assertEquals(20, GameCanvas.weaponUses);
        }
        buy(12);
        assertEquals(250, GameMidlet.canvas.health[0]);
    }

    @Test
    public void unpaidPurchaseFailsRetriesAndGivesUp() {
        openArmoryItem();
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.state == 700);
        press(LEFT_SOFT);
        // The second press retries, so the stub has counted two connection attempts.
        waitFor(() -> Connection.attempts == 2 && GameCanvas.state == 700);
        press(RIGHT_SOFT);
        assertEquals(300, GameCanvas.state);
    }
}
