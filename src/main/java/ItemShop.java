/*
 * Runs an in-game shop where the player either picks a weapon or supply from a list or is offered
 * a revive or a level unlock, pays by sending an SMS, and gets the item applied to the game on
 * success. Its methods act as a state machine on GameCanvas.state: 300 is the item list, 400 the
 * description page, 500 waiting, 600 success and 700 failure. onKey moves between these states,
 * processPurchase acts only in state 500, and paint draws whichever state is current. The SMS
 * number and text are static fields set by the constructor, so an ItemShop must exist before
 * sendSms is called.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ItemShop {
  public static ItemShop instance;
  /**
   * State saved by selectItem and restored by handleConfirm for item ids above 1.
   */
  public int returnState = 0;
  public static String phoneNumber;
  public static String smsContent;
  public int panelWidth;

  public int optionIndex;
  public int itemIndex;
  public int cursor;
  public int scrollTop;
  public int visibleRows;
  public int listX;
  public String[] options = null;
  /**
   * Indexed by item id, 0 to 12: element 0 is the description and element 1 the purchase prompt,
   * and optionIndex picks which one the 400 page shows.
   */
  public String[][] itemDescriptions = { { "真可惜，角色不幸阵亡，但没关系您可以选择复活生命继续游戏", "复活,2元" }, { "想要继续挑战吗 ？后面的关卡更精彩，它将带给您无穷的快乐，", "试试吧！关卡开启,2元" }, { "快速补充体力的物品。一个医药包可以让你快速恢复大量生命。", "装备一个医药包,2元" }, { "快速补充体力的物品。一个能量丸可以让你快速恢复大量体力。", "装备一个能量丸,2元" }, { "非常稀有和珍贵的物品，使用后可以获得增加一条生命的奖励。", "使用一个1UP,2元" }, { "20次攻击次数的木棒拥有最快的攻击速度，适合近身作战使用。", "装备20次攻击次数的木棒，2元" }, { "20次攻击次数的钢棍攻击距离惊人，适合对付快速移动的摩托手", "装备20次攻击次数的钢棍，2元" }, { "20次攻击次数的铁锹威力巨大可将刀客的飞刀等武器给反弹回去", "装备20次攻击次数的铁锹，2元" }, { "20次攻击次数的扳手具有最强的攻击力，对付敌人可以一击毙命", "装备20次攻击次数的扳手，2元" }, { "20次攻击次数的手枪速度快威力大，是对付猎犬的最适合武器。", "装备20次攻击次数的手枪，2元" }, { "20次攻击次数的来复枪速度慢但威力最大，可同时攻击多个敌人", "装备20次攻击次数的来复枪，2元" }, { "使用时光机会开启一座时空传送门，帮你直接带到下一关卡去。", "开启时光机，2元" }, { "购买无敌会让你在一段时间里处于无敌状态", "装备无敌，2元" } };
  /**
   * List labels for ids 2 to 12, so a label's index is its id minus 2.
   */
  public String[] itemNames;
  public int pageIndex;

  public ItemShop() { this.listX = 20;

    this.itemNames = new String[] { "医药", "能量丸", "1UP", "木棒", "钢棍", "铁锹", "扳手", "手枪", "来复枪", "时光机", "无敌" };

    instance = this;

    // the SMS number and text are chosen by the current date
    Calendar calendar = Calendar.getInstance();
    // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, hence the +1; field 5,
    // DAY_OF_MONTH, is read but unused.
    int year = calendar.get(1);
    int month = calendar.get(2) + 1;
    calendar.get(5);

    // True for any month before the cutoff year and month in this test; from then on the "Phone1"
    // and "Content1" application properties are used instead.
    if (year <= 2007 && (year != 2007 || month < 11))
    {
      phoneNumber = ((MIDlet)GameMidlet.app).getAppProperty("Phone");
      smsContent = ((MIDlet)GameMidlet.app).getAppProperty("Content");
    } else {
      phoneNumber = ((MIDlet)GameMidlet.app).getAppProperty("Phone1");
      smsContent = ((MIDlet)GameMidlet.app).getAppProperty("Content1");
    }

    this.panelWidth = 180;
  }

  /**
   * Saves the caller's state before switching to the description page, so that declining returns
   * there; the page opens on option 0, the description.
   */
  public final void selectItem(int index) { this.returnState = GameCanvas.state;
    this.options = this.itemDescriptions[index];
    GameCanvas.state = 400;
    this.itemIndex = index;
    this.optionIndex = 0;
  }

  public final void onKey(int keyCode)
  {
    // updateKeys sets the key flags tested below; each action also requires GameCanvas.inputState
    // to equal the current state before it fires.
    GameCanvas.instance.updateKeys(keyCode);
    if (GameCanvas.state == 700) {
      if (GameCanvas.leftSoftKey) {
        if (GameCanvas.inputState == 700) {
          // Retry after a failed send: state 500 lets processPurchase attempt the SMS again.
          GameCanvas.state = 500;
          GameCanvas.instance.refresh();
        }
      } else if (GameCanvas.rightSoftKey)
        if (GameCanvas.inputState == 700) {
          handleConfirm(this.itemIndex);
          return;
        }
    }
    else if (GameCanvas.state == 600) {
      if (GameCanvas.rightSoftKey)
        if (GameCanvas.inputState == 600) {
          GameCanvas.state = 5;
          GameCanvas.instance.refresh();
        }
    }
    else if (GameCanvas.state == 400) {
      if (GameCanvas.upKey) {
        // Up shows the description and down shows the purchase prompt; there are only these two
        // options.
        this.optionIndex = 0;
        GameCanvas.instance.refresh();
      } else if (GameCanvas.downKey) {
        this.optionIndex = 1;
        GameCanvas.instance.refresh();
      } else if (GameCanvas.leftSoftKey) {
        if (GameCanvas.inputState == 400) {
          GameCanvas.state = 500;
          GameCanvas.instance.refresh();
        }
      } else if ((GameCanvas.rightSoftKey) || (Math.abs(keyCode) == 11))
        if (GameCanvas.inputState == 400) {
          handleConfirm(this.itemIndex);
          return;
        }
    }
    else if (GameCanvas.state == 300)
      if (GameCanvas.upKey) {
        this.cursor--;
        // The cursor wraps: up from 0 goes to 10, the last of the 11 names, and down from 10 goes
        // back to 0.
        if (this.cursor < 0) this.cursor = this.itemNames.length - 1;
        GameCanvas.instance.refresh();
      } else if (GameCanvas.downKey) {
        this.cursor++;
        if (this.cursor > this.itemNames.length - 1) this.cursor = 0;
        GameCanvas.instance.refresh();
      } else if ((GameCanvas.leftSoftKey) || (GameCanvas.fireKey)) {
        if (GameCanvas.inputState == 300) {
          // List rows are offset by 2 because ids 0 and 1 are the revive and level offers, so row
          // 0 opens id 2.
          selectItem(this.cursor + 2);
          GameCanvas.instance.refresh();
        }
      }
      else if ((GameCanvas.rightSoftKey) || (Math.abs(keyCode) == 11))
        if (GameCanvas.inputState == 300) {
          GameCanvas.state = 5;
          // Clearing options leaves nothing for the 400 page until selectItem sets them again.
          this.options = null;
          GameCanvas.instance.refresh();
        }
  }

  /**
   * The item effect is applied only after sendSms returns true; a failed send goes to 700 and
   * changes nothing in the game.
   */
  public final void processPurchase()
  {
    if (GameCanvas.state == 500)
      if (sendSms()) {
        GameCanvas.state = 600;
        applyItemEffect(this.itemIndex);
        GameCanvas.instance.refresh();
      } else {
        GameCanvas.state = 700;
        GameCanvas.instance.refresh();
      }
  }

  public final void applyItemEffect(int itemId)
  {
    switch (itemId)
    {
    case 0:
      // Revive restores 3 lives, full health of 100 and a time of 6000, and clears levelSkipped.
      GameCanvas.lives = 3;
      GameCanvas.instance.health[GameCanvas.playerIndex] = 100;
      GameCanvas.timeLeft = 6000;
      GameCanvas.levelSkipped = false;
      break;
    case 1:
      // Same level advance as id 11, except that levelSkipped is left unchanged.
      GameCanvas.instance.prepareStateChange();
      GameCanvas.state = 6;
      GameCanvas.instance.startLevel();
      GameCanvas.level++;
      break;
    case 2:
      GameCanvas.instance.addItem(11, 0);
      break;
    case 3:
      GameCanvas.stamina = 100;
      break;
    case 4:
      GameCanvas.instance.addItem(12, 0);
      break;
    case 5:
    case 6:
    case 7:
    case 8:
      // Ids 5 to 8 share item type 5 and pass their offset as the second argument, so id 7 passes
      // 2.
      GameCanvas.instance.addItem(5, itemId - 5);
      break;
    case 9:
      GameCanvas.instance.addItem(8, 0);
      break;
    case 10:
      GameCanvas.instance.addItem(7, 0);
      break;
    case 11:
      GameCanvas.levelSkipped = true;
      GameCanvas.instance.prepareStateChange();
      GameCanvas.state = 6;
      GameCanvas.instance.startLevel();
      GameCanvas.level++;
      break;
    case 12:
      GameCanvas.instance.health[GameCanvas.playerIndex] = 250;
    }

    // Key state is cleared after every id, including ids that have no case.
    GameCanvas.instance.keyHeld = 0;
    GameCanvas.instance.keyPressed = 0;
  }

  public final void handleConfirm(int choice)
  {
    // Declining the revive or level offer resets the game and goes to state 15; any other id
    // returns to the state saved by selectItem.
    if ((choice == 0) || (choice == 1))
    {
      GameCanvas.instance.prepareStateChange();
      GameCanvas.instance.resetGame();
      GameCanvas.state = 15;
      // menuSelection becomes 1 when menuFlag is false and 0 when it is true.
      GameCanvas.menuSelection = (byte)(!GameCanvas.menuFlag ? 1 : 0);
    }
    else {
      GameCanvas.state = this.returnState;
      GameCanvas.instance.refresh();
    }
  }

  public final void paint(Graphics g) {
    // The background is drawn twice, clipped at listX (the canvas side width), which covers the
    // 240 by 320 area that the constants assume.
    if (GameCanvas.state >= 300) {
      this.listX = GameCanvas.instance.sideWidth;
      g.setClip(0, 0, this.listX, 320);
      GameCanvas.instance.drawBackground(g);
      g.setClip(this.listX, 0, 240 - this.listX, 320);
      GameCanvas.instance.drawBackground(g);
    }

    String itemName = null;
    if (GameCanvas.state == 700) {
      // Ids 0 and 1 have fixed labels; other ids take their label from itemNames at id minus 2.
      if (this.itemIndex == 0) itemName = "生命"; else if (this.itemIndex == 1) itemName = "关卡"; else itemName = this.itemNames[this.itemIndex - 2];
      g.setColor(0);
      GameCanvas.drawCentered("获取", GameCanvas.instance.getContentTop() + GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      GameCanvas.drawCentered("(" + itemName + ")", GameCanvas.instance.getContentTop() + 2 * GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      GameCanvas.drawCentered("失败", GameCanvas.instance.getContentTop() + 3 * GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      paintButtons(g, "重试", "放弃");
    } else if (GameCanvas.state == 600) {
      if (this.itemIndex == 0) itemName = "生命"; else if (this.itemIndex == 1) itemName = "关卡"; else itemName = this.itemNames[this.itemIndex - 2];
      g.setColor(0);
      GameCanvas.drawCentered("获取", GameCanvas.instance.getContentTop() + GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      GameCanvas.drawCentered("(" + itemName + ")", GameCanvas.instance.getContentTop() + 2 * GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      GameCanvas.drawCentered("成功", GameCanvas.instance.getContentTop() + 3 * GameCanvas.fontHeight + 2, g, GameCanvas.instance);
      paintButtons(g, null, "继续游戏");
    } else if (GameCanvas.state == 500) {
      g.setColor(0);
      GameCanvas.drawCentered("请稍候", GameCanvas.instance.getContentTop() + GameCanvas.fontHeight + 2, g, GameCanvas.instance);
    } else if (GameCanvas.state == 400) {
      // The text is wrapped into up to 10 centred lines of 4 characters each.
      paintText(g, this.options[this.optionIndex], 10, 4, this.listX, GameCanvas.instance.getContentTop());

      // The right label is chosen by id: ids above 1 come from the list, while ids 0 and 1 are
      // offers.
      paintButtons(g, "确定", this.itemIndex > 1 ? "返回" : "继续");
    } else if (GameCanvas.state == 300) {
      g.setColor(1729442);
      GameCanvas.drawCentered("武器库", GameCanvas.instance.getContentTop() - GameCanvas.fontHeight + 8, g, GameCanvas.instance);

      // The Vector is rebuilt from itemNames on every paint.
      Vector names = new Vector();
      for (int j = 0; j < this.itemNames.length; j++) {
        names.addElement(this.itemNames[j]);
      }
      paintList(g, names, 120 + this.listX, GameCanvas.instance.getContentTop(), 8);
      paintButtons(g, "选择", "返回");
    }
  }

  public final void paintList(Graphics g, Vector vector, int x, int y, int rows)
  {
    if ((vector == null) || (vector.size() == 0)) {
      return;
    }
    g.setFont(GameCanvas.font);
    // Up to rows entries are shown; with 11 names and 8 rows, visibleRows is 8.
    this.visibleRows = Math.min(vector.size(), rows);

    y += GameCanvas.fontHeight + 2;

    // Scroll must be updated before the highlight, because the bar's row is cursor minus
    // scrollTop.
    updateScroll(vector.size());

    int rowHeight = 24;

    g.setColor(1729442);
    // Each row is 24 pixels and the bar is 19 pixels high, leaving a gap between rows.
    g.fillRect(this.listX, y + (this.cursor - this.scrollTop) * rowHeight + 1, 240 - this.listX, rowHeight - 5);

    String str = null;

    for (int m = this.scrollTop; m < Math.min(this.scrollTop + this.visibleRows, vector.size()); m++)
    {
      str = (String)vector.elementAt(m);

      if (m == this.cursor) {
        g.setColor(16777215);
      } else {
        g.setColor(0);
      }

      GameCanvas.drawCentered(str, y + (m - this.scrollTop) * rowHeight + 4, g, GameCanvas.instance);
    }

    // arrow marking more entries above
    if (this.scrollTop > 0) {
      g.setColor(0);
      for (int m = 0; m < 2; m++) {
        g.drawLine(220, y, 220 + (m == 0 ? -2 : 2), y + 3);
      }

    }

    // arrow marking more entries below
    if (this.scrollTop + this.visibleRows - 1 < vector.size() - 1) {
      g.setColor(0);
      for (int m = 0; m < 2; m++) {
        g.drawLine(220, y + this.visibleRows * rowHeight - GameCanvas.fontHeight / 2, 220 + (m == 0 ? -2 : 2), y + this.visibleRows * rowHeight - GameCanvas.fontHeight / 2 - 3);
      }
    }
  }

  /**
   * Pins the view to the top at cursor 0 and to the bottom at the last entry (11 minus 8 gives 3).
   * Otherwise the first loop keeps one row visible below the cursor: with cursor 7 and top 0, 7+1
   * > 7 moves the top to 1. The second loop keeps one row visible above it: with cursor 2 and top
   * 2, the top moves to 1.
   */
  public final void updateScroll(int totalItems) {
    if (this.cursor == 0) {
      this.scrollTop = 0;
    } else if (this.cursor == totalItems - 1) {
      this.scrollTop = totalItems - this.visibleRows;
    } else {
      while (this.cursor - this.scrollTop + 1 > this.visibleRows - 1)
        this.scrollTop = Math.min(this.scrollTop + 1, totalItems - this.visibleRows);
      while (this.cursor - this.scrollTop <= 0)
        this.scrollTop = Math.max(this.scrollTop - 1, 0);
    }
  }

  /**
   * A null label leaves that soft key undrawn.
   */
  public final void paintButtons(Graphics g, String leftText, String rightText)
  {
    g.setColor(0);

    if (leftText != null)
      GameCanvas.drawLeftSoftKey(leftText, g, GameCanvas.instance);
    if (rightText != null)
      GameCanvas.drawRightSoftKey(rightText, g, GameCanvas.instance);
  }

  public final boolean sendSms()
  {
    MessageConnection conn = null;
    try
    {
      String addr = "sms://" + phoneNumber;
      conn = (MessageConnection)Connector.open(addr);
      TextMessage msg = (TextMessage)conn.newMessage("text");
      msg.setAddress(addr);
      msg.setPayloadText(smsContent);
      conn.send(msg);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  public final void paintText(Graphics g, String str, int lineCount, int lineLength, int x, int y)
  {
    // Each page holds lineCount times lineLength characters; page 0 with 10 lines of 4 characters
    // covers characters 0 to 39.
    int start = this.pageIndex * lineCount * lineLength;

    for (int j = 0; j < lineCount; j++)
      if (start + j * lineLength < str.length()) {
        // Each line is the next lineLength characters, or whatever remains of the string; lines
        // that would start past the end are skipped, so a 28-character text fills 7 lines.
        GameCanvas.drawCentered(str.length() <= start + j * lineLength + lineLength ? str.substring(start + j * lineLength) : str.substring(start + j * lineLength, Math.min(str.length(), start + j * lineLength + lineLength)), y + j * GameCanvas.fontHeight, g, GameCanvas.instance);
      }
  }
}
