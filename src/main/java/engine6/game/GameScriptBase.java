/*
 * Runs script function calls by matching the hash code of the function name, covering the
 * application's input, video and web views, socket messages, file download and update install, XML
 * loading, scene changes and drawing and geometry helpers. Names with no case here go to the
 * application first and then to the superclass. Messages are written by writeObject and read by
 * readObject as a one-byte type tag followed by the value, with arrays nested recursively. The
 * static packetWriter and packetReader exist only between opening and closing a connection, and
 * the download cases use the static downloader, which the create-download case must set first. The
 * shared scratchArgs slots carry arguments into every script callback made during sorting and
 * rendering.
 */
package engine6.game;

import engine6.adapter.AdaDownloader;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaResource;
import engine6.common.ObjVector;
import engine6.engine.DrawCommands;
import engine6.engine.GsConfig;
import engine6.engine.GsManager;
import engine6.engine.ScriptInvoker;
import engine6.engine.ScriptThread;
import engine6.engine.detail.DrawCommand;
import engine6.engine.detail.ScriptObj;
import engine6.extend.Actor;
import engine6.game.socket.InputBuffer;
import engine6.game.socket.OutputBuffer;
import engine6.game.socket.SocketClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Базовый класс для сцен игры.
 * Реализует команды сетевого обмена, загрузки файлов и общие прикладные функции.
 */
public abstract class GameScriptBase extends ScriptInvoker {
  
  /**
   * Шаги сортировки Шелла
   */
  public static final int[] shellGaps = {1750, 701, 301, 132, 57, 23, 10, 4, 1};
  
  /**
   * Буфер записи данных в сокет
   */
  public static OutputBuffer packetWriter;
  
  /**
   * Буфер чтения данных из сокета
   */
  public static InputBuffer packetReader;
  
  /**
   * Используется для загрузки файлов
   */
  public static AdaDownloader downloader;
  
  /**
   * Nine reusable argument slots passed to callScript by shellSortByScript, renderAreas and
   * renderEvents; they are static, so every instance shares them, and each callback overwrites the
   * slots it uses.
   */
  public static ScriptObj[] scratchArgs = new ScriptObj[9];
  
  static {
    // Every slot is created up front so callers can set values into it without checking for null.
    for (int id = 0; id < scratchArgs.length; id++) {
      scratchArgs[id] = new ScriptObj();
    }
  }
  
  /**
   * Holds a copy of the device world matrix, saved by one custom draw command and put back by
   * another.
   */
  public float[] worldMatrix = new float [16];
  
  public GameScriptBase(GsManager theGameManager) {
    super(theGameManager);
  }
  
  /**
   * Tags are 1 boolean, 2 int, 3 string and 5 array; an array writes its element count as a short
   * and then each element with its own tag, and any other type writes only tag 0, which readObject
   * turns into a cleared value.
   */
  public static void writeObject(ScriptObj data, OutputBuffer buff) {
    switch (data.type()) {
      case 1: {
        buff.writeByte(1);
        buff.writeBoolean(data.getBol());
        break;
      }
      case 2:{
        buff.writeByte(2);
        buff.writeInt(data.getNum());
        break;
      }
      case 3: {
        buff.writeByte(3);
        buff.writeString(data.getStr());
        break;
      }
      case 5:{
        buff.writeByte(5);
        ObjVector ary = data.getAry();
        buff.writeShort(ary.size());
        for (int i=0; i < ary.size(); i++){
          writeObject((ScriptObj) ary.get(i), buff);
        }
        break;
      }
      default:
        buff.writeByte(0);
    }
  }
  
  @Override
  public ScriptObj invokeFunction(ScriptThread script, String name, ScriptObj[] args) {
    // Функции скрипта различаются по хеш-коду имени
    switch (name.hashCode()) {
      // Returns the view's current text, or a cleared value when it has none.
      case 1688160214: {
        String data = ((GameScreen) gameManager).application.getViewData();
        if (data == null) {
          returnValue.clear();  
        }
        else {
           returnValue.setStr(data);  
        }
        return returnValue;
      }
      // Each "$N" or "$n" in the first argument becomes a newline before the input view is shown.
      case 1941500487: {
        ((GameScreen) gameManager).application.showInputView(args[0].getStr().replaceAll("\\$N|\\$n", "\n"),
        args[1].getStr(), args[2].getNum(), args[3].getNum());
        return null;
      }
      // "$" is replaced by "#" before newlines become "$N", so every "$N" in the result stands for
      // a newline; for example "a$b\nc" becomes "a#b$Nc".
      case -1393179633: {
        String data = ((GameScreen) gameManager).application.getViewData();
        if (data == null) {
          returnValue.clear();  
        }
        else {
          String tmp = data.replaceAll("\\$", "#");
          tmp = tmp.replaceAll("\n", "\\$N");
          returnValue.setStr(tmp);  
        }
        return returnValue;
      }
      case -1358282018: {
        ((GameScreen) gameManager).application.hideInputView();
        return null;
      }
      case -1004558794: {
        ((GameScreen) gameManager).application.showVideoView(args[0].getStr(), args[1].getBol());
        return null;
      }
      case -9374001: {
        ((GameScreen) gameManager).application.hideVideoView();
        return null;
      }
      case -1706595569: {
        ((GameScreen) gameManager).application.showWebView(args[0].getStr(), args[1].getStr());
        return null;
      }
      case -816175512: {
        ((GameScreen) gameManager).application.hideWebView();
        return null;
      }
      case -1180753587: {
        // Sorts the array in place, using the script named by the second argument as the
        // comparison.
        shellSortByScript(args[0].getAry(), args[1].getStr());
        return null;
      }
      case -1691162398: {
        AdaResource.useUpdate(args[0].getBol());
        return null;
      }
      case 1466945481: {
        // Returns false when unzipping fails; the downloaded archive is deleted either way.
        returnValue.setBol(installUpdate(args[0].getBol()));
        return returnValue;
      }
      case -933553187: {
        // Закрываем предыдущее соединение
        SocketClient socket = ((GameScreen) gameManager).socket;
        if (socket != null) {
          socket.close();
        }
        ((GameScreen) gameManager).socket = new SocketClient(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum());
        packetWriter = new OutputBuffer(16384);
        packetReader = new InputBuffer(32768);
        return null;
      }
      case 1704062009: {
        // Clears the socket and both buffers; a later send then takes the no-socket branch and
        // never touches packetWriter.
        if (((GameScreen) gameManager).socket != null) {
          ((GameScreen) gameManager).socket.close();
        }
        ((GameScreen) gameManager).socket = null;
        packetWriter = null;
        packetReader = null;
        return null;
      }
      case 1450650531: {
        SocketClient socket = ((GameScreen) gameManager).socket;
        if (socket == null) {
          return null;
        }
        socket.pollPacket(packetReader);
        // An argument of 0 means no packet arrived, so the caller gets null.
        if (packetReader.getArgument() == 0) {
          return null;
        }
        // Пропускаем сообщения, которые уже были получены
        if ((packetReader.getOpcode() <= 0) || (packetReader.getOpcode() > GsConfig.getNumber("lastReceCode"))) {
          if (packetReader.getOpcode() >= 1) {
            // Сохраняем номер последнего сообщения
            GsConfig.setNumber("lastReceCode", packetReader.getOpcode());
          }
          if (packetReader.getArgument() > 0) {
            // Читаем данные сообщения
            ObjVector ary = new ObjVector();
            // The message starts as a two-item array headed by the argument; when the payload is
            // an array (tag 5), readObject appends its elements after these two items.
            ary.append(new ScriptObj(packetReader.getArgument()));
            ary.append(new ScriptObj(2));
            ScriptObj message = new ScriptObj(ary);
            if (tryReadObject(message, packetReader)) {
              returnValue.set(message);
            }
            else {
              // Игнорируем сообщение
              packetReader.setArgument(-1);
            }
          }
          // A negative argument, whether sent that way or set after a failed read, makes the
          // result an empty string.
          if (packetReader.getArgument() < 0) {
            returnValue.setStr("");
          }
          return returnValue;
        }
        else {
          System.out.println("invalid message rece=" + packetReader.getOpcode() + ",last=" + GsConfig.getNumber("lastReceCode"));
          return null;
        }
      }
      case -1232834733: {
        SocketClient socket = ((GameScreen) gameManager).socket;
        if (socket != null) {
          // Opcode and argument go into the packet header, and the third argument is serialized as
          // its body.
          packetWriter.setOpcode(args[0].getNum());
          packetWriter.setArgument(args[1].getNum());
          returnValue.setBol(tryWriteObject(args[2], packetWriter));
          // The result is false if either serialization or sending fails; with no socket the call
          // reports true without sending anything.
          if (socket.sendPacket(packetWriter) == false) {
            returnValue.setBol(false);
          }
        }
        else {
          returnValue.setBol(true);
        }
        return returnValue;
      }
      case -1193393981: {
        if (downloader != null) {
          downloader.close();
        }
        // Any previous downloader is closed before being replaced, so only one download is open at
        // a time.
        downloader = new AdaDownloader(args[0].getStr());
        return null;
      }
      case 2039140923: {
        // This and the following download cases expect downloader to have been created by the case
        // above.
        downloader.download(args[0].getNum(), args[1].getNum());
        return null;
      }
      case -1454060139: {
        returnValue.setNum(downloader.getContentSize()); 
        return returnValue;
      }
      case 378410111: {
        returnValue.setNum(downloader.getReceiveSize()); 
        return returnValue; 
      }
      case 1891483885: {
        // Saves the downloaded bytes as update.zip, which is the file installUpdate unpacks.
        AdaResource.setFileContent("update.zip", downloader.getContent(), false);
        returnValue.setBol(true);
        return returnValue;
      }
      case 765387710: {
        if (downloader != null) {
          downloader.close();
          downloader = null;
        }
        return null;
      }
      case 1539951093: {
        long space = AdaResource.getFreeSpace();
        // Converts bytes to whole mebibytes with truncation; for example 5,000,000 bytes gives 4.
        returnValue.setNum((int)(space / 1024 / 1024)); 
        return returnValue;
      }
      case 1233583026: {
        returnValue.set(parseXml(AdaResource.getResourceContent(args[0].getStr())));
        return returnValue;
      }
      case 1085105271: {
        // Parses the downloaded bytes in memory; parseXml returns null for content it cannot
        // parse.
        returnValue.set(parseXml(new ByteArrayInputStream(downloader.getContent())));
        return returnValue;
      }
      case 1218259636: {
        ((GameScreen) gameManager).requestScreenshot(args[0].getBol());
        return null;
      }
      case 1218259635: {
        ((GameScreen) gameManager).requestScreenshot(false);
        return null;
      }
      case 1977273988: {
        ((GameScreen) gameManager).clearScreenshot();
        return null;
      }
      case -1142564935: {
        AdaResource.deleteFile(args[0].getStr());
        return null;
      }
      case 56092226: {
        returnValue.setBol(lengthInRange(args[0].getStr(), args[1].getNum(), args[2].getNum()));
        return returnValue;
      }
      case 822346293: {
        returnValue.setAry(dateParts(args[0].getNum()));
        return returnValue;
      }
      case 849995957: {
        // The script name is stored under sceneScript, the key SceneGame's constructor reads to
        // pick its script.
        GsConfig.setString("sceneScript", args[0].getStr());
        // The three scene cases advance the frame, reset queued draw commands and re-enable input
        // and touch before switching.
        GsManager.advanceFrame();
        DrawCommands.reset();
        gameManager.setInputEnabled(true);
        gameManager.setTouchEnabled(true);
        gameManager.changeScene("Scene", true);
        return null;          
      }
      case -693133939: {
        // The current scene restarts with a new script while keeping this runner's three sizes.
        int[] sizes = runner.sizes();
        GsManager.advanceFrame();
        DrawCommands.reset();
        gameManager.setInputEnabled(true);
        gameManager.setTouchEnabled(true);
        gameManager.getCurrentScene().startScript(args[0].getStr(), sizes[0], sizes[1], sizes[2]);
        return null;
      }        
      case 553317626: {
        GsManager.advanceFrame();
        DrawCommands.reset();
        gameManager.setInputEnabled(true);
        gameManager.setTouchEnabled(true);
        gameManager.popScene();
        return null;          
      }
      case -1921341406: {
        gameManager.setActive(false);
        return null;
      }
      case -185436285: {
        // The superclass creates the object; it is cast to Actor and given a five-entry sound list
        // in which only index 3 is set.
        returnValue.set(super.invokeFunction(script, name, args));
        Actor agent = (Actor) returnValue.getObj();
        String[] sounds = { null, null, null, "0089.wav", null };
        agent.setSounds(sounds);
        return returnValue; 
      }            
      case 950747534: {
        returnValue.setBol(segmentsIntersect(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum(), args[6].getNum(), args[7].getNum())); 
        return returnValue;
      }
      case -95169277: {
        returnValue.setNum(args[0].getStr().hashCode()); 
        return returnValue;
      }
      case -1679791917: {
        returnValue.setNum((int)focalLength((float)args[0].getNum()));
        return returnValue;
      }
      case -894746414: {
        // Integer square root with truncation; for example 10 gives 3.
        returnValue.setNum((int)Math.sqrt(args[0].getNum())); 
        return returnValue;
      }
      case 1578018207: {
        renderAreas(args[0].getStr(), args[1], args[2].getNum(), args[3].getNum());
        return null;
      }         
      case 2052562612: {
        renderEvents(script, args[0], args[1].getNum(), args[2].getNum(), args[3].getNum(), args[4].getNum(), args[5].getNum());
        return null;
      }
      case 1509846180: {
        // The last two arguments are references whose numbers projectPoint overwrites with the
        // result.
        projectPoint(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getRef(), args[4].getRef());
        return null;
      }          
      case 1771043431: {
        // Each "/:" followed by two digits becomes "$I" plus those digits, so "/:05" becomes
        // "$I05".
        returnValue.setStr(args[0].getStr().replaceAll("/:(\\d\\d)", "\\$I$1"));
        return returnValue;
      }                
      default:{ 
        // The application gets the first chance at unknown names; only when it reports false does
        // the superclass handle them.
        if (((GameScreen) gameManager).application.invokeFunction(name, args, returnValue)) {
          return returnValue;  
        }
        return super.invokeFunction(script, name, args);
       }
    }   
  }
  
  /**
   * Mirrors writeObject; an array payload is appended to data's existing array rather than
   * replacing it, a count of 0 or less adds nothing, and an unknown tag clears data.
   */
  public final void readObject(ScriptObj data, InputBuffer buff) {
    final byte type = buff.readByte();
    switch (type) {
      case 1: {
        data.setBol(buff.readBoolean());
        break;
      }
      case 2: {
        data.setNum(buff.readInt());
        break;
      }
      case 3: {
        data.setStr(buff.readString());
        break;
      }
      case 5: {
        ObjVector ary = data.getAry();
        final short count = buff.readShort();
        for (int id = 0; id < count; id++) {
          ScriptObj item = new ScriptObj();
          ary.append(item);
          readObject(item, buff);
        }
        break;
      }
      default: {
        data.clear();
      }
    }
  }
  
  /**
   * Treats the argument as seconds since the epoch and returns year, month (1 to 12), day, hour,
   * minute and second in the default time zone of Calendar; for example 0 in a UTC zone gives
   * 1970, 1, 1, 0, 0, 0.
   */
  public final ObjVector dateParts(int date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date((long)date * 1000));
    
    ObjVector ary = new ObjVector();
    ary.append(new ScriptObj(cal.get(Calendar.YEAR)));
    ary.append(new ScriptObj(cal.get(Calendar.MONTH) + 1));
    ary.append(new ScriptObj(cal.get(Calendar.DAY_OF_MONTH)));
    ary.append(new ScriptObj(cal.get(Calendar.HOUR_OF_DAY)));
    ary.append(new ScriptObj(cal.get(Calendar.MINUTE)));
    ary.append(new ScriptObj(cal.get(Calendar.SECOND)));
    return ary;
  }
  
  @Override
  public void drawCustom(AdaEGL11 device, DrawCommand cmd) {
    // Custom draw commands are matched by the hash code of their target string; unmatched ones go
    // to the superclass.
    switch (((String) cmd.target).hashCode()) {
      case 614775479: {
        System.arraycopy(device.getWorldMatrix(), 0, worldMatrix, 0, worldMatrix.length);
        break;
      } 
      case 400158403: { 
        device.setWorldMatrix(worldMatrix);
        break;
      }
      case 2139419452: {
        // Element 14 is the z translation in OpenGL's column-major matrix layout, so the camera
        // moves back by arg0.
        device.getCameraMatrix()[14] = -cmd.arg0;
        device.loadIdentity();
        break;
      }
      case -1714532231: {
        // arg0 is halved before use as the perspective angle, and the world matrix is reset and
        // scaled by the manager's screen scale.
        device.setPerspectiveAngle(cmd.arg0 / 2.0F);
        device.loadIdentity();
        device.scale(gameManager.getScaleX(), gameManager.getScaleY(), 1.0F);
        break;
      }
      case -275134006: {
        ((GameScreen) gameManager).drawScreenshot(device);
        break;
      }
      default: {        
        super.drawCustom(device, cmd);         
      }
    }
  }  
  
  /**
   * Only an empty value or an array is accepted at the top level; an empty value is written as an
   * array with zero elements so the reader always gets an array, and any other type returns false.
   */
  public final boolean tryWriteObject(ScriptObj data, OutputBuffer buff) {
    try {
      switch (data.type()) {
        case 0: {
          buff.writeByte(5);
          buff.writeShort(0);
          return true;
        }
        case 5:{
          writeObject(data, buff);
          return true;
        }
      }
      throw new RuntimeException();
    }
    catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Returns false on any exception while reading, in which case data may already hold some of the
   * elements read.
   */
  public final boolean tryReadObject(ScriptObj data, InputBuffer buff) {
    try {
      readObject(data, buff);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Unpacks update.zip into "update", passing overlap through, and the finally block deletes the
   * archive whether or not unpacking succeeded.
   */
  public final boolean installUpdate(boolean overlap) {
    boolean res = true;
    try {
      AdaResource.unzipFile("update.zip", "update", overlap);
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      res = false;
    }
    finally {
      AdaResource.deleteFile("update.zip");
    }
    return res;
  }
  
  /**
   * Проверяет, что длина строки (символы вне Latin-1 считаются за два) лежит в пределах [min, max]
   */
  public final boolean lengthInRange(String text, int min, int max) {
    // For example, "ab" counts 2, while "a" followed by a Cyrillic letter counts 3.
    int length = 0;
    for (int id = 0; id < text.length(); id++) {
      if (text.charAt(id) <= 255) {
        length += 1;
      }
      else {
        length += 2;
      }
    }
    return (length >= min) && (length <= max);
  }
  
  /**
   * Takes screen x and y and overwrites them: y becomes the depth H*y/(f*sin a + y*sin a*tan a),
   * and x becomes (H*x - x*depth*sin a*tan a)/f, with f from focalLength and a the angle in
   * degrees.
   */
  public final void projectPoint(int fieldOfView, int displayHeight, int angle, ScriptObj x, ScriptObj y) {
    float focal = focalLength((float) fieldOfView);
    float posX = x.getNum();
    float posY = y.getNum();
    float sina = (float) Math.sin(Math.toRadians(angle));
    float tga = (float) Math.tan(Math.toRadians(angle));
    float posZ = displayHeight * posY / (focal * sina + posY * sina * tga);
    x.setNum((int)((displayHeight * posX - posX * posZ * sina * tga) / focal));
    y.setNum((int)posZ);
  }
  
  /**
   * Solves for s along the first segment and t along the second, with endpoints included. For
   * example, (0,0)-(2,2) against (0,2)-(2,0) gives denom 8 and s = t = 0.5, so the result is true.
   */
  public final boolean segmentsIntersect(int p0_x, int p0_y, int p1_x, int p1_y, int p2_x, int p2_y, int p3_x, int p3_y) {
    int dx1 = p1_x - p0_x;
    int dy2 = p2_y - p3_y;
    int dx2 = p2_x - p3_x;
    int dy1 = p1_y - p0_y;
    double denom = dx1 * dy2 - dx2 * dy1;
    // Параллельные отрезки
    if (denom == 0.0) {
      return false;
    }
    int ox = p2_x - p0_x;
    int oy = p2_y - p0_y;
    double s = (dy2 * ox - dx2 * oy) / denom;
    double t = (dx1 * oy - ox * dy1) / denom;
    return (s >= 0 && s <= 1 && t >= 0 && t <= 1);
  }
  
  /**
   * Half the screen height divided by the tangent of half the angle; for example, ScreenH 480 and
   * 90 degrees give 240.
   */
  public final float focalLength(float angle) {
    return GsConfig.getNumber("ScreenH") / 2.0F / (float) Math.tan(Math.toRadians(angle / 2.0F));
  }
  
  /**
   * Gapped insertion sort: slot 0 holds the earlier element and slot 1 the current one, and a true
   * result from the script moves the earlier element up. Passes with a gap at or above the size do
   * nothing, and the final gap of 1 makes the list fully ordered.
   */
  public final void shellSortByScript(ObjVector dest, String script) {
    // Сортировка Шелла, сравнение выполняет функция скрипта
    for (int id = 0; id < shellGaps.length; id++) {
      int h = shellGaps[id];
      for (int i = h; i < dest.size(); i++) {
        ScriptObj data1 = (ScriptObj) dest.get(i);
        scratchArgs[1].set(data1);
        int j;
        for(j = i - h; j >= 0; j -= h) {
          scratchArgs[0].set((ScriptObj) dest.get(j));
          ScriptObj returnVal = callScript(script, scratchArgs);
          if (returnVal.getBol() == false) {
            break;
          }
          dest.set(j + h, dest.get(j));
        }
        // The held element goes into the last gap opened by shifting, or back to its own place
        // when nothing moved.
        dest.set(j + h, data1);
      }
    }
  }
  
  /**
   * The first two numbers of each item's array are its x and y; each item is translated there and
   * tilted by -angle around the x axis.
   */
  public final void renderAreas(String script, ScriptObj items, int angle, int scalePercent) {
    ObjVector areas = items.getAry();
    for (int id = 0; id < areas.size(); id++) {
      ScriptObj sprite = (ScriptObj)areas.get(id);
      ObjVector pos = sprite.getAry();
      int x = ((ScriptObj) pos.get(0)).getNum();
      int y = ((ScriptObj) pos.get(1)).getNum();
      DrawCommands.pushMatrix();
      DrawCommands.addTranslate(x, y, 0);
      DrawCommands.addRotate(-angle, 1, 0, 0);
      if (angle < 90)
      {
        // Below 90 degrees, items lower on screen shrink by 1 for every 25 units of y; for example
        // y 500 and scalePercent 80 give (100 - 20) * 80 / 100 = 64.
        int k = (((100 - y / 25) * scalePercent) / 100);
        DrawCommands.addScale(k, k, 100);
      }
      scratchArgs[0].set(sprite);
      callScript(script, scratchArgs);
      // Popping after each item keeps one item's transforms from building up on the next.
      DrawCommands.popMatrix();
    }
  }
  
  /**
   * Entry arrays hold x at 0, y at 1, an x offset at 3 and an Actor at 4. Each entry is scaled by
   * perspective and passed to the fixed script areaEvent_2, with slot 1 holding the actor's tick
   * result.
   */
  public final void renderEvents(ScriptThread script, ScriptObj items, int fieldOfView, int angle, int distance, int offsetX, int offsetY) {
    float sin = (float) Math.sin(Math.toRadians(angle));
    float cos = (float) Math.cos(Math.toRadians(angle));
    int centreX = GsConfig.getNumber("ScreenW") / 2;
    int centreY = (GsConfig.getNumber("ScreenH") / 2) + offsetY;
    float focal = focalLength((float) fieldOfView);
    ObjVector areas = items.getAry();
    for (int id = 0; id < areas.size(); id++) {
      ScriptObj vect = (ScriptObj) areas.get(id);
      ObjVector data = vect.getAry();
      int eventX = (((ScriptObj) data.get(0)).getNum() + ((ScriptObj) data.get(3)).getNum());
      eventX += offsetX;
      int eventY = ((ScriptObj) data.get(1)).getNum();
      Actor agent = (Actor) ((ScriptObj) data.get(4)).getObj();
      DrawCommands.pushMatrix();
      DrawCommands.addTranslate(centreX, centreY, 0);
      // Perspective factor: for example, focal 240, distance 480 and eventY 0 give 0.5, so
      // scalePercent is 50.
      float scale = focal / (distance - (eventY * sin));
      DrawCommands.addTranslate((int)(eventX * scale), (int)(eventY * cos * scale), 0);
      int scalePercent = (int)(scale * 100);
      DrawCommands.addScale(scalePercent, scalePercent, 100);
      scratchArgs[0].set(vect);
      // The tick result is taken before update runs, so the script sees the value from before this
      // frame's update.
      scratchArgs[1].setNum(agent.tick(script));
      agent.update();
      callScript("areaEvent_2", scratchArgs);
      DrawCommands.popMatrix();
    }
  }
  
  public final ScriptObj parseXml(InputStream source) {
    try {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      // Внешние сущности и DTD не загружаем
      try {
        // Parsers that reject these features throw ParserConfigurationException, which is ignored
        // so that parsing still goes ahead.
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (ParserConfigurationException e) {
        // Парсер не поддерживает эти настройки
      }
      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      Document document = builder.parse(source);
      // The root is converted to a name and its children; item 1 is the children's array, which is
      // returned. Any exception prints a message and returns null.
      Node node = document.getChildNodes().item(0);
      ScriptObj data = nodeToScript(node);
      data = (ScriptObj) data.getAry().get(1);
      ObjVector ary = data.getAry();
      return new ScriptObj(ary);
    }
    catch (Exception e) {
      System.err.println("Don't parse XML stream");
      return null;
    }
  }
  
  /**
   * Builds an array holding the node name, followed by either an array of element children, a
   * string, or an array of strings split on "|". Nodes without children keep only the name.
   */
  public final ScriptObj nodeToScript(Node node) {
    ObjVector ary = new ObjVector();
    ary.append(new ScriptObj(node.getNodeName()));
    NodeList nl = node.getChildNodes();
    // With several children or an element first child, only element children are kept, so text
    // between them is dropped.
    if (nl.getLength() > 1 || nl.item(0) instanceof Element)
    {
      ObjVector subary = new ObjVector();
      for (int id=0; id < nl.getLength(); id++)
      {
        Node x = nl.item(id);
        if (x instanceof Element) {
          subary.append(nodeToScript(x));
        }
      }
      ary.append(new ScriptObj(subary));
    }
    else if (nl.getLength() == 1) {
      String data = nl.item(0).getNodeValue();
      // split drops trailing empty parts, so "1|2" gives an array of "1" and "2", while "1|" has
      // only one part and gives the plain string "1".
      String[] elems = data.split("\\|");
      if (elems.length > 1)
      {
        ObjVector subary = new ObjVector();
        for (int id=0; id < elems.length; id++)
        {
          subary.append(new ScriptObj(elems[id]));
        }
        ary.append(new ScriptObj(subary));
      }
      else
      {
       ary.append(new ScriptObj(elems[0]));
      }
    }
    return new ScriptObj(ary);
  }
}
