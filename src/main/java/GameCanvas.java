/*
 * Runs the game as a full-screen canvas whose screens are a state machine held in the static field
 * state. A background thread ticks every 100 ms: it moves the splash on to the menu, the level
 * banner on to play, and, during play, drains the clock, moves the player while right is held, and
 * ends the level or a life. Key events set menu states at once but only store play keys for the
 * next tick to act on. Progress lives in static fields shared with ItemShop, which paints and
 * takes keys for every state of 300 and above and is driven here at state 500. saveGame and the
 * constructor write and read the same six ints in the same order in record 1 of the "save" store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor, so it always refers to the most recently built canvas.
     */
    public static GameCanvas instance;

    public static Image splashImage;

    // 0 splash, 15 menu, 6 level start, 5 game, 300 and above the armory (ItemShop)
    public static int state;
    public static int inputState;

    public static boolean upKey;
    public static boolean downKey;
    public static boolean fireKey;
    public static boolean leftSoftKey;
    public static boolean rightSoftKey;

    /**
     * Index into menuItems, kept between 0 and 2 by the modulo steps in keyPressed.
     */
    public static byte menuSelection;
    /**
     * True once a game exists, either loaded from the store or started from the menu; it gates
     * Continue and saveGame.
     */
    public static boolean menuFlag;

    public static int level;
    public static int lives;
    public static int stamina;
    /**
     * Starts at 6000 and loses 10 per 100 ms tick, so a level lasts 600 ticks and the screen shows
     * timeLeft / 100, which counts down from 60.
     */
    public static int timeLeft;
    /**
     * Runs from 0 to 100; reaching 100 ends the level.
     */
    public static int position;
    public static int weapon;
    public static int weaponUses;
    public static boolean levelSkipped;
    public static int playerIndex = 0;
    public int[] health = new int[1];

    /**
     * keyHeld stays set until release, so each tick can keep moving; keyPressed is one-shot and is
     * cleared by the play tick.
     */
    public int keyHeld;
    public int keyPressed;

    public static Font font = Font.getFont(0, 0, 0);
    public static int fontHeight = font.getHeight();
    public int sideWidth = 0;

    public String[] menuItems = { "继续游戏", "开始游戏", "退出" };

    public int lastState = -1;
    /**
     * Counts ticks since state last changed: 20 ticks hold the splash and 10 hold the level
     * banner.
     */
    public int stateTicks;

    public GameCanvas() {
        instance = this;
        this.setFullScreenMode(true);
        state = 0;
        menuFlag = false;
        // Defaults are set first so that a missing or unreadable save still leaves a fresh game.
        this.resetGame();
        try {
            // Opening with false throws when no store exists yet; the empty catch then keeps the
            // defaults, with menuFlag false.
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            level = in.readInt();
            lives = in.readInt();
            this.health[playerIndex] = in.readInt();
            stamina = in.readInt();
            weapon = in.readInt();
            weaponUses = in.readInt();
            store.closeRecordStore();
            // Reached only when all six reads succeed.
            menuFlag = true;
        } catch (Exception e) {
        }
        new Thread(this).start();
    }

    public final void run() {
        while (GameMidlet.app != null) {
            // Catches state changes made by either thread, so the tick count restarts for each new
            // screen.
            if (state != this.lastState) {
                this.lastState = state;
                this.stateTicks = 0;
            }
            this.stateTicks++;
            if (state == 0 && this.stateTicks > 20) {
                state = 15;
                // Puts the cursor on Continue when a game exists and on Start otherwise.
                menuSelection = (byte)(!menuFlag ? 1 : 0);
            } else if (state == 6 && this.stateTicks > 10) {
                state = 5;
            } else if (state == 5) {
                // Soft keys are checked before movement: left opens the armory and right returns
                // to the menu with Continue selected.
                if (this.keyPressed == -6) {
                    state = 300;
                } else if (this.keyPressed == -7) {
                    state = 15;
                    menuSelection = 0;
                } else {
                    timeLeft -= 10;
                    // Moves for number key 6 or for any key mapped to the RIGHT game action.
                    if (this.keyHeld == KEY_NUM6 || this.getGameAction(this.keyHeld) == RIGHT) {
                        position++;
                    }
                    // The level end is checked before the clock, so reaching 100 on the last tick
                    // still counts as finishing.
                    if (position >= 100) {
                        if (level == 1) {
                            ItemShop.instance.selectItem(1);
                        } else {
                            // Clears the keys so a held right key does not carry into the next
                            // level.
                            this.prepareStateChange();
                            state = 6;
                            this.startLevel();
                            level++;
                        }
                    } else if (timeLeft <= 0) {
                        lives--;
                        // With 3 lives, running out of time leaves 2 and restarts the level;
                        // losing the last one hands ItemShop item 0.
                        if (lives > 0) {
                            state = 6;
                            this.startLevel();
                        } else {
                            ItemShop.instance.selectItem(0);
                        }
                    }
                }
                // Cleared on every play tick so a soft key acts only once.
                this.keyPressed = 0;
            } else if (state == 500) {
                ItemShop.instance.processPurchase();
            }
            // Repaints on every tick, whatever the state.
            this.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (state >= 300) {
            ItemShop.instance.paint(g);
            return;
        }
        if (state == 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (splashImage != null) {
                g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        this.drawBackground(g);
        if (state == 15) {
            for (int i = 0; i < this.menuItems.length; i++) {
                // Rows sit 24 px apart from a top of 40, so the second row's text starts at y 68.
                int y = this.getContentTop() + i * 24;
                if (i == menuSelection) {
                    g.setColor(1729442);
                    g.fillRect(0, y + 1, this.getWidth(), 19);
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                drawCentered(this.menuItems[i], y + 4, g, this);
            }
            g.setColor(0);
            drawLeftSoftKey("选择", g, this);
        } else if (state == 6) {
            g.setColor(0);
            drawCentered("第" + level + "关", this.getHeight() / 2, g, this);
        } else if (state == 5) {
            g.setColor(0);
            drawCentered("第" + level + "关  生命 " + lives + "  时间 " + timeLeft / 100, 4, g, this);
            drawCentered("血量 " + this.health[playerIndex] + "  体力 " + stamina, 4 + fontHeight, g, this);
            drawCentered("武器 " + (weapon < 0 ? "无" : ItemShop.instance.itemNames[weapon] + " " + weaponUses), 4 + 2 * fontHeight, g, this);
            // Ground line at y 240, with a fixed block at the right edge marking the goal.
            g.drawLine(0, 240, this.getWidth(), 240);
            g.setColor(16711680);
            g.fillRect(this.getWidth() - 6, 200, 6, 40);
            g.setColor(1729442);
            // Multiplying before dividing keeps integer precision: position 50 on a 240-px screen
            // gives 50 * 220 / 100 = 110.
            g.fillRect(position * (this.getWidth() - 20) / 100, 210, 14, 30);
            g.setColor(0);
            drawLeftSoftKey("武器库", g, this);
            drawRightSoftKey("菜单", g, this);
        }
    }

    public final void keyPressed(int keyCode) {
        inputState = state;
        if (state >= 300) {
            ItemShop.instance.onKey(keyCode);
        } else if (state == 15) {
            // Each call overwrites all five flags, so only the current key counts.
            this.updateKeys(keyCode);
            if (upKey) {
                // Adding 2 modulo 3 steps up with wraparound, so 0 goes to 2.
                menuSelection = (byte)((menuSelection + 2) % 3);
            } else if (downKey) {
                menuSelection = (byte)((menuSelection + 1) % 3);
            } else if (fireKey || leftSoftKey) {
                if (menuSelection == 0) {
                    // Continue does nothing until a game exists.
                    if (menuFlag) {
                        this.resumeGame();
                    }
                } else if (menuSelection == 1) {
                    this.prepareStateChange();
                    this.resetGame();
                    menuFlag = true;
                    // The banner state; run moves to play after 10 ticks.
                    state = 6;
                } else {
                    GameMidlet.quit();
                }
            }
        } else {
            // On the splash, banner and play screens the key is only stored; only the play tick in
            // run consumes it.
            this.keyPressed = keyCode;
            this.keyHeld = keyCode;
        }
        this.refresh();
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the held key, even if another key is still down.
        this.keyHeld = 0;
    }

    public final void updateKeys(int keyCode) {
        int action = this.getGameAction(keyCode);
        upKey = action == UP;
        downKey = action == DOWN;
        fireKey = action == FIRE;
        // Soft keys are compared by raw code because they carry no game action.
        leftSoftKey = keyCode == -6;
        rightSoftKey = keyCode == -7;
    }

    public final void refresh() {
        this.repaint();
    }

    public final void prepareStateChange() {
        // Drops keys pressed before a transition so they are not acted on afterwards.
        this.keyHeld = 0;
        this.keyPressed = 0;
    }

    public final void startLevel() {
        // Resets only the clock and position; the level and lives are left as they are.
        timeLeft = 6000;
        position = 0;
    }

    public final void resetGame() {
        level = 1;
        lives = 3;
        this.health[playerIndex] = 100;
        stamina = 100;
        weapon = -1;
        weaponUses = 0;
        levelSkipped = false;
        this.startLevel();
    }

    public final void resumeGame() {
        this.prepareStateChange();
        state = 5;
    }

    /**
     * Type 11 refills health, type 12 adds a life, and any other type equips a weapon with 20
     * uses; for example, type 5 with kind 1 gives weapon 4.
     */
    public final void addItem(int type, int kind) {
        if (type == 11) {
            this.health[playerIndex] = 100;
        } else if (type == 12) {
            lives++;
        } else {
            // weapons: 5 the four melee kinds, 8 the pistol, 7 the rifle, named by ItemShop.itemNames
            weapon = type == 5 ? 3 + kind : type == 8 ? 7 : 8;
            weaponUses = 20;
        }
    }

    public final void saveGame() {
        // Nothing is written until a game exists.
        if (!menuFlag) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(lives);
            out.writeInt(this.health[playerIndex]);
            out.writeInt(stamina);
            out.writeInt(weapon);
            out.writeInt(weaponUses);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record added to a new store gets id 1, which is the id the constructor
            // reads; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final int getContentTop() {
        return 40;
    }

    // leaves the pen black: ItemShop draws an item page's text without choosing a colour
    public final void drawBackground(Graphics g) {
        g.setColor(16777215);
        // Fills only the clip area, which is all that repaint asks to be redrawn.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
    }

    public static final void drawCentered(String text, int y, Graphics g, Canvas canvas) {
        g.drawString(text, canvas.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawLeftSoftKey(String text, Graphics g, Canvas canvas) {
        g.drawString(text, 2, canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static final void drawRightSoftKey(String text, Graphics g, Canvas canvas) {
        g.drawString(text, canvas.getWidth() - 2, canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
