/*
 * Adds script-callable functions and draw commands to a screen. invoke and draw pick a case from
 * the name's hash and handle it here, or pass it to the game engine's extension host and then the
 * superclass. The cases run a socket channel, a shared downloader, XML-to-MappingEntry conversion,
 * geometry helpers, a sort driven by a script comparator, and per-event drawing callbacks. Socket
 * values are sent and read as a type byte and then a payload, with lists nested. The downloader
 * and both socket buffers are static and shared, so the cases that use them need an earlier call
 * that created them.
 */
package game;

import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import engine.BaseEngine;
import engine.Config;
import engine.ResourceManager;
import engine.ScriptRunner;
import engine.Screen;
import engine.detail.DrawCommand;
import engine.detail.MappingEntry;

import extend.ExtensionHost;

import game.socket.ReceiveBuffer;
import game.socket.SendBuffer;
import game.socket.SocketClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import common.ObjectList;

public abstract class ScriptHost extends Screen {

	/**
	 * Created by one invoke case, which first closes any previous downloader, and set to null by
	 * another. The content and size cases dereference it without a check.
	 */
	protected static AdaDownloader downloader;
	/**
	 * Created with 16384 when a socket client is opened and set to null when it is closed. The
	 * send case fills it with a header and a payload.
	 */
	private static SendBuffer sendBuffer;
	/**
	 * Created with 32768 alongside the client and filled by socketClient.receive before its code
	 * and command are read.
	 */
	private static ReceiveBuffer receiveBuffer;
	/**
	 * Gaps for the Shell sort in sortValues, in descending order. The final gap of 1 makes the
	 * last pass a plain insertion sort, so the result is fully ordered whatever the earlier gaps
	 * did.
	 */
	private static final int[] shellGaps;
	/**
	 * Reusable argument slots passed to callFunction, where slot 0 and slot 1 carry the arguments.
	 * They are static, so a callback that itself sorts or draws overwrites the slots an outer loop
	 * is still using.
	 */
	private static MappingEntry[] scratchValues;
	/**
	 * A 4x4 matrix as 16 floats. One draw command saves into it and another restores from it.
	 */
	private float[] worldMatrix;
	
	static {
		// Gaps larger than the list size do nothing, because the pass starts at index j = gap.
		shellGaps = new int[]{ 1750, 701, 301, 132, 57, 23, 10, 4, 1 };
		scratchValues = new MappingEntry[9];
		
		// Every slot gets an entry up front, so setValue is never called on null.
		for (int i = 0; i < ScriptHost.scratchValues.length; ++i) {
			ScriptHost.scratchValues[i] = new MappingEntry();
		}
	}
	
	public ScriptHost(final BaseEngine engine) {
		super(engine);
		this.worldMatrix = new float[16];
	}
	
	/**
	 * Computes (ScreenH / 2) / tan(degree / 2). For example, ScreenH 480 and 90 degrees give 240 /
	 * tan 45° = 240. At 0 degrees the tangent is 0 and the float result is infinite.
	 */
	private float focalLength(final float degree) {
		return Config.getInt("ScreenH") / 2.0f / (float)Math.tan(Math.toRadians(degree / 2.0f)); 
	}
	
	// Draw commands are dispatched by the hash of their name
	@Override
	public void draw(final AdaEGL11 egl, final DrawCommand command) {
		switch (command.name.hashCode()) {
		case -1714532231: {
			// The perspective receives half the commanded value. The identity is loaded before the
			// engine's scale, so the scale is not stacked on an earlier transform.
			egl.setPerspectiveAngle(command.value / 2.0f);
			egl.loadIdentity();
			egl.scale(this.baseEngine.getScaleX(), this.baseEngine.getScaleY(), 1.0f);
			break;
		}
		// Casts the engine to GameEngine, so any other engine type throws ClassCastException here.
		case -275134006: {
			((GameEngine)this.baseEngine).drawFrame(egl);
			break;
		}
		case 400158403: {
			// Restores the copy saved by the case below. Before any save it is 16 zeros.
			egl.setWorldMatrix(this.worldMatrix);
			break;
		}
		case 614775479: {
			// Copies the values rather than keeping the array, so later changes to the egl matrix
			// leave the saved one unchanged.
			System.arraycopy(egl.getWorldMatrix(), 0, this.worldMatrix, 0, 16);
			break;
		}
		case 2139419452: {
			// Writes the negated value into element 14, so a value of 500 stores -500. The
			// identity is then reloaded.
			egl.getCameraMatrix()[14] = -command.value;
			egl.loadIdentity();
			break;
		}
		default: {
			super.draw(egl, command);
			break;
		}
		}
	}
	
	/**
	 * Converts epoch seconds to local calendar fields in the default time zone. The 1000L makes
	 * the multiplication long; as an int it would overflow once seconds passes about 2,147,483.
	 */
	private ObjectList timestampToValue(final int seconds) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(seconds * 1000L));
		final ObjectList values = new ObjectList();
		values.add(new MappingEntry(calendar.get(Calendar.YEAR)));
		// Calendar months start at 0, so 1 is added to give 1 to 12.
		values.add(new MappingEntry(calendar.get(Calendar.MONTH) + 1));
		values.add(new MappingEntry(calendar.get(Calendar.DAY_OF_MONTH)));
		values.add(new MappingEntry(calendar.get(Calendar.HOUR_OF_DAY)));
		values.add(new MappingEntry(calendar.get(Calendar.MINUTE)));
		values.add(new MappingEntry(calendar.get(Calendar.SECOND)));
		return values;
	}
	
	/**
	 * Parses the stream and converts the document's first child. Only the converted node's content
	 * list is returned, without its name. Any exception while parsing or converting prints a
	 * message and returns null.
	 */
	private MappingEntry parseXml(final InputStream inputStream){
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities of the parsed documents
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ignored) {
				// The parser does not support these features
			}
			final MappingEntry element = this.nodeToValue(factory.newDocumentBuilder().parse(inputStream).getChildNodes().item(0));
			// Entry 0 is the root's name and entry 1 its children, so only the children are kept.
			return new MappingEntry(((MappingEntry)element.getList().get(1)).getList());
		}
		catch (Exception exception) {
			System.err.println("Don't parse XML stream");
			return null;
		}
	}
	
	/**
	 * Builds a list of [name, content]. For example, <a>1|2</a> gives ["a", ["1","2"]], <a>x</a>
	 * gives ["a","x"], and <a/> gives just ["a"].
	 */
	private MappingEntry nodeToValue(final Node node) {
		final ObjectList values = new ObjectList();
		values.add(new MappingEntry(node.getNodeName()));
		final NodeList list = node.getChildNodes();
		
		// Whitespace text around a single element raises the count above one, so element children
		// are still collected. Text nodes among them are skipped in the loop.
		if (list.getLength() > 1 || list.item(0) instanceof Element) {
			final ObjectList array = new ObjectList();
			
			for (int i = 0; i < list.getLength(); ++i) {
				final Node child = list.item(i);
				
				if (child instanceof Element) {
					array.add(this.nodeToValue(child));
				}
			}
			values.add(new MappingEntry(array));
		}
		
		if (list.getLength() == 1 && !(list.item(0) instanceof Element)) {
			// String.split drops trailing empty strings, so "a|" gives one item and is stored as
			// the plain string "a".
			final String[] items = list.item(0).getNodeValue().split("\\|");
			
			if (items.length > 1) {
				final ObjectList array = new ObjectList();
				
				for (int j = 0; j < items.length; ++j) {
					array.add(new MappingEntry(items[j]));
				}
				values.add(new MappingEntry(array));
			} 
			else {
				values.add(new MappingEntry(items[0]));
			}
		}
		return new MappingEntry(values);
	}

	/**
	 * Overwrites mapX and mapZ in place, truncating each result to int. At angle 0 the sine is 0:
	 * a z of 0 then gives NaN, which casts to 0, and any other z gives an infinity, which casts to
	 * Integer.MAX_VALUE or MIN_VALUE.
	 */
	private void projectPoint(final int degree, final int distance, final int angle
			, final MappingEntry mapX, final MappingEntry mapZ) {
		
		final float focalLength = this.focalLength(degree);
		final float x = mapX.getInt();
		final float z = mapZ.getInt();
		final float sinX = (float)Math.sin(Math.toRadians(angle));
		final float tanX = (float)Math.tan(Math.toRadians(angle));
		final float z2 = distance * z / (focalLength * sinX + z * sinX * tanX);
		final float x2 = (distance * x - x * z2 * sinX * tanX) / focalLength;
		mapX.setInt((int)x2);
		mapZ.setInt((int)z2);
	}
	
	/**
	 * Sorts the list in place with a Shell sort. The script function gets the earlier element in
	 * slot 0 and the candidate in slot 1, and returns true to move the earlier one up. For
	 * example, with "a > b", [3,1] becomes [1,3]. Equal elements may change order.
	 */
	private void sortValues(final ObjectList list, final String function) {
		for (int i = 0; i < ScriptHost.shellGaps.length; ++i) {
			final int shell = ScriptHost.shellGaps[i];
			
			for (int j = shell; j < list.size(); ++j) {
				final MappingEntry value = (MappingEntry)list.get(j);
				// Slot 1 stays fixed while the inner loop walks back through the earlier elements.
				ScriptHost.scratchValues[1].setValue(value);
				
				int k;
				for (k = j - shell; k >= 0; k -= shell) {
					ScriptHost.scratchValues[0].setValue((MappingEntry)list.get(k));
					
					if (!this.callFunction(function, ScriptHost.scratchValues).getBoolean()) {
						break;
					}
					list.set(k + shell, list.get(k));
				}
				// k stops one gap before the hole, or below zero, so k + shell is always the
				// insertion slot.
				list.set(k + shell, value);
			}
		}
	}

	/**
	 * Draws each event in perspective around the screen's center, moved down by viewY. For
	 * example, focal length 240, distance 480 and eventY 0 give depth 0.5, which halves the
	 * position and scales to 50%. Slot 4 of each event must hold an ExtensionHost.
	 */
	private void drawAreaEventsImpl(final ScriptRunner runner, 
			final MappingEntry eventsEntry, final int fieldOfView,
			final int viewAngle, final int viewDistance, final int viewX, final int viewY) {
		double angle = (double) viewAngle;
		float sinX = (float) Math.sin(Math.toRadians(angle));
		float cosX = (float) Math.cos(Math.toRadians(angle));
		int originX = Config.getInt("ScreenW") / 2;
		int originY = Config.getInt("ScreenH") / 2 + viewY;
		float focalLength = this.focalLength(fieldOfView);
		
		// Each event is a list holding x at 0, y at 1, an x offset at 3 and its extension at 4
		ObjectList eventList = eventsEntry.getList();
		for (int i = 0; i < eventList.size(); ++i) {
			MappingEntry eventEntry = (MappingEntry)eventList.get(i);
			ObjectList event = eventEntry.getList();
			int eventX = ((MappingEntry)event.get(0)).getInt() + ((MappingEntry)event.get(3)).getInt() 
					+ viewX;
			int eventY = ((MappingEntry)event.get(1)).getInt();
			ExtensionHost extensionHost = (ExtensionHost)((MappingEntry)event.get(4)).getObject();
						
			ResourceManager.pushMatrix();
			ResourceManager.translate(originX, originY, 0);
			// If viewDistance equals eventY times the sine, the denominator is 0 and depth becomes
			// infinite.
			float depth = focalLength / (viewDistance - eventY * sinX);
			int newX = (int)(eventX * depth);
			int newY = (int)(eventY * cosX * depth);
			ResourceManager.translate(newX, newY, 0);
			int scalePercent = (int)(depth * 100.0f);
			ResourceManager.scale(scalePercent, scalePercent, 100);
			// Call script that draws the event
			ScriptHost.scratchValues[0].setValue(eventEntry);
			// The frame is read before nextFrame, so the script gets the current frame and the
			// next event call sees the advanced one.
			ScriptHost.scratchValues[1].setInt(extensionHost.getFrame(runner));
			extensionHost.nextFrame();
			this.callFunction("areaEvent_2", ScriptHost.scratchValues);
			// Popping matches the push, so every event starts from the same matrix.
			ResourceManager.popMatrix();
		}
	}
	
	/**
	 * Calls the script once for each event, after translating to the event's values 0 and 1 and
	 * tilting by -degree about the x axis.
	 */
	private void drawEvents(final String function, final MappingEntry events, final int degree, final int distance) {
		final ObjectList list = events.getList();
		
		for (int i = 0; i < list.size(); ++i) {
			final MappingEntry event = (MappingEntry)list.get(i);
			
			final ObjectList values = event.getList();
			final int x = ((MappingEntry)values.get(0)).getInt();
			final int z = ((MappingEntry)values.get(1)).getInt();
			ResourceManager.pushMatrix();
			ResourceManager.translate(x, z, 0);
			ResourceManager.rotate(-degree, 1, 0, 0);
			
			if (degree < 90) {
				// Uses integer division. For example, z = 500 and distance 100 give (100 - 20) *
				// 100 / 100 = 80. z = 2500 gives 0, and larger z gives negative scales.
				final int scalePercent = (100 - z / 25) * distance / 100;
				ResourceManager.scale(scalePercent, scalePercent, 100);
			}
			ScriptHost.scratchValues[0].setValue(event);
			this.callFunction(function, ScriptHost.scratchValues);
			ResourceManager.popMatrix();
		}
	}
	
	/**
	 * Solves both segments' line parameters with Cramer's rule. A zero denominator, meaning
	 * parallel or collinear lines, returns false even when the segments overlap.
	 */
	private boolean segmentsIntersect(
			final int xA1, final int yA1, final int xA2, final int yA2, 
			final int xB1, final int yB1, final int xB2, final int yB2
			) {
		
		final double denominator = (xA2 - xA1) * (yB1 - yB2) - (xB1 - xB2) * (yA2 - yA1);
		if (denominator == 0.0) {
			return false;
		}
		
		final double tanA = ((xB1 - xA1) * (yB1 - yB2) - (xB1 - xB2) * (yB1 - yA1)) / denominator;
		final double tanB = ((xA2 - xA1) * (yB1 - yA1) - (xB1 - xA1) * (yA2 - yA1)) / denominator;
		// Both parameters must lie in [0,1], endpoints included. For example, (0,0)-(2,2) against
		// (0,2)-(2,0) gives denominator 8 and both parameters 0.5, so they cross at (1,1).
		return tanA >= 0.0 && tanA <= 1.0 && tanB >= 0.0 && tanB <= 1.0;
	}
	
	/**
	 * Any exception becomes false. The value may already hold the items read before the failure.
	 */
	private boolean tryReadValue(final MappingEntry value, final ReceiveBuffer buffer) {
		try {
			readValue(value, buffer);
			return true;
		}
		catch (Exception exception) {
			return false;
		}
	}
	
	/**
	 * At the top level only a list, or type 0 sent as an empty-list header, is accepted. Any other
	 * type returns false without writing.
	 */
	private boolean trySendValue(final MappingEntry value, final SendBuffer buffer) {
		
		try {
			if (value.getType() == 5) {
				writeValue(value, buffer);
			}
			else {
				if (value.getType() != 0) {
					throw new RuntimeException();
				}
				buffer.writeByte(5);
				buffer.writeShort(0);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Counts characters up to U+00FF as 1 and the rest as 2, with both bounds inclusive. For
	 * example, "ab" plus one CJK character measures 4.
	 */
	private boolean isLengthBetween(final String value, final int lowerBound, final int upperBound) {
		
		int length = 0;
		for (int i = 0; i < value.length(); ++i) {
			if (value.charAt(i) <= '\u00ff') {
				++length;
			}
			else {
				length += 2;
			}
		}
		return length >= lowerBound && length <= upperBound;
	}
	
	/**
	 * Returns true only if extraction finishes without an exception. The archive is deleted either
	 * way, so a failed archive is not tried again.
	 */
	private boolean unzipUpdate(final boolean rewrite) {
		
		boolean passed = false;
		
		try {
			AdaResource.unzipFile("update.zip", "update", rewrite);
			passed = true;
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		finally {
			AdaResource.deleteFile("update.zip");
		}
		return passed;
	}

	// Script functions are dispatched by the hash of their name
	@Override
	public MappingEntry invoke(final ScriptRunner runner, final String function, final MappingEntry[] params) {
		
		switch (function.hashCode()) {
		case -1921341406: {// Void.
			this.baseEngine.setActive(false);
			return null;
		}
		case -1706595569: {// Void.
			((GameEngine)this.baseEngine).extensionHost.showWebView(params[0].getString(), params[1].getString());
			return null;
		}
		case -1691162398: {// Void.
			AdaResource.useUpdate(params[0].getBoolean());
			return null;
		}
		case -1679791917: {
			// The focal length is truncated to int.
			this.returnValue.setInt((int)this.focalLength(params[0].getInt()));
			return this.returnValue;
		}
		case -1491103286: {// Void.
			((GameEngine)this.baseEngine).linkOpener.open(params[0].getString());
			return null;
		}
		case -1454060139: {
			this.returnValue.setInt(ScriptHost.downloader.getContentSize());
			return this.returnValue;
		}
		case -1393179633: {
			final String view = ((GameEngine)this.baseEngine).extensionHost.getViewData();
			if (view == null) {
				this.returnValue.clear();
			}
			else {
				// Each $ is turned into # first, so the only $ in the output marks a newline. For
				// example, "a$b\nc" becomes "a#b$Nc". Doing it in the other order would turn the
				// inserted $N into #N.
				this.returnValue.setString(view.replaceAll("\\$", "#").replaceAll("\n", "\\$N"));
			}
			return this.returnValue;
		}
		case -1358282018: {// Void.
			((GameEngine)this.baseEngine).extensionHost.hideInputView();
			return null;
		}
		case -1232834733: {
			final SocketClient socketClient = ((GameEngine)this.baseEngine).socketClient;
			if (socketClient != null) {
				sendBuffer.setCode(params[0].getInt());
				sendBuffer.setCommand(params[1].getInt());
				// The code and command go on the shared buffer before the payload. Sending is
				// still attempted when serializing fails, and the result is then false. Without a
				// client the result is true.
				this.returnValue.setBoolean(this.trySendValue(params[2], sendBuffer));
				
				if (!socketClient.send(sendBuffer)) {
					this.returnValue.setBoolean(false);
					return this.returnValue;
				}
			}
			else {
				this.returnValue.setBoolean(true);
			}
			return this.returnValue;
		}
		case -1193393981: {// Void.
			if (ScriptHost.downloader != null) {
				ScriptHost.downloader.close();
			}
			ScriptHost.downloader = new AdaDownloader(params[0].getString());
			return null;
		}
		case -1180753587: {// Void.
			this.sortValues(params[0].getList(), params[1].getString());
			return null;
		}
		case -1142564935: {// Void.
			AdaResource.deleteFile(params[0].getString());
			return null;
		}
		case -1004558794: {// Void.
			((GameEngine)this.baseEngine).extensionHost.showVideoView(params[0].getString(), params[1].getBoolean());
			return null;
		}
		case -933553187: {// Void.
			final String address = params[0].getString();
			final int port = params[1].getInt();
			final int keySize = params[2].getInt();
			final int xorSize = params[3].getInt();
			if (((GameEngine)this.baseEngine).socketClient != null) {
				((GameEngine)this.baseEngine).socketClient.close();
			}
			((GameEngine)this.baseEngine).socketClient = new SocketClient(address, port, keySize, xorSize);
			// New buffers each time, so nothing left from an earlier connection is reused.
			sendBuffer = new SendBuffer(16384);
			receiveBuffer = new ReceiveBuffer(32768);
			return null;
		}
		case -894746414: {
			// Truncated square root. A negative input gives NaN, which casts to 0.
			this.returnValue.setInt((int)Math.sqrt(params[0].getInt()));
			return this.returnValue;
		}
		case -816175512: {// Void.
			((GameEngine)this.baseEngine).extensionHost.hideWebView();
			return null;
		}
		case -693133939: {// Void.
			// The display size is read before the reset and passed as three values to the
			// launcher.
			final int[] size = this.display.getSize();
			BaseEngine.incrementCounter();
			ResourceManager.reset();
			this.baseEngine.setRefresh(true);
			this.baseEngine.setRedraw(true);
			this.baseEngine.getLauncher().launch(params[0].getString(), size[0], size[1], size[2]);
			return null;
		}
		case -185436285: {
			this.returnValue.setValue(super.invoke(runner, function, params));
			((ExtensionHost)this.returnValue.getObject()).setSoundFiles(new String[]{null, null, null, "0089.wav", null});
			return this.returnValue;
		}
		case -95169277: {
			// Uses String.hashCode, the same value these switches dispatch on.
			this.returnValue.setInt(params[0].getString().hashCode());
			return this.returnValue;
		}
		case -9374001: {// Void.
			((GameEngine)this.baseEngine).extensionHost.hideVideoView();
			return null;
		}
		case 56092226: {
			this.returnValue.setBoolean(this.isLengthBetween(params[0].getString(), params[1].getInt(), params[2].getInt()));
			return this.returnValue;
		}
		case 340840121: {
			try {
				// Decodes with the platform's default charset. Any exception, such as having no
				// downloader, gives a null string.
				this.returnValue.setString(new String(ScriptHost.downloader.getContent()));
			}
			catch (Exception e) {
				this.returnValue.setString(null);
			}
			return this.returnValue;
		}
		case 378410111: {
			this.returnValue.setInt(ScriptHost.downloader.getReceiveSize());
			return this.returnValue;
		}
		case 553317626: {// Void.
			BaseEngine.incrementCounter();
			ResourceManager.reset();
			this.baseEngine.setRefresh(true);
			this.baseEngine.setRedraw(true);
			this.baseEngine.restart();
			return null;
		}
		case 765387710: {// Void.
			if (ScriptHost.downloader != null) {
				ScriptHost.downloader.close();
				ScriptHost.downloader = null;
			}
			return null;
		}
		case 822346293: {
			// Returns [year, month 1–12, day, hour, minute, second].
			this.returnValue.setList(this.timestampToValue(params[0].getInt()));
			return this.returnValue;
		}
		case 849995957: {// Void.
			// The script name is stored before the screen changes, after the same reset sequence
			// as restart and launch.
			Config.setString("sceneScript", params[0].getString());
			BaseEngine.incrementCounter();
			ResourceManager.reset();
			this.baseEngine.setRefresh(true);
			this.baseEngine.setRedraw(true);
			this.baseEngine.changeScreen("Scene", true);
			return null;
		}
		case 950747534: {
			this.returnValue.setBoolean(this.segmentsIntersect(
					params[0].getInt(), params[1].getInt(), params[2].getInt(), params[3].getInt(), 
					params[4].getInt(), params[5].getInt(), params[6].getInt(), params[7].getInt()
					));
			return this.returnValue;
		}
		case 1085105271: {
			// Gives null when the downloaded bytes do not parse.
			this.returnValue.setValue(this.parseXml(new ByteArrayInputStream(ScriptHost.downloader.getContent())));
			return this.returnValue;
		}
		case 1218259635: {// Void.
			((GameEngine)this.baseEngine).setOverlayVisible(false);
			return null;
		}
		case 1218259636: {// Void.
			((GameEngine)this.baseEngine).setOverlayVisible(params[0].getBoolean());
			return null;
		}
		case 1233583026: {
			this.returnValue.setValue(this.parseXml(AdaResource.getResourceContent(params[0].getString())));
			return this.returnValue;
		}
		// Returns null with no client or when the command is 0. Codes from 1 up to the stored
		// lastReceCode are dropped. For example, with last 10, code 10 is rejected and code 11 is
		// accepted and stored. Codes of 0 or below skip the check.
		case 1450650531: {
			final SocketClient socketClient = ((GameEngine)this.baseEngine).socketClient;
			
			if (socketClient == null) {
				return null;
			}
			socketClient.receive(receiveBuffer);
			
			if (receiveBuffer.getCommand() == 0) {
				return null;
			}
			
			if (receiveBuffer.getCode() > 0 && receiveBuffer.getCode() <= Config.getInt("lastReceCode")) {
				System.out.println("invalid message rece=" + receiveBuffer.getCode() 
						+ ",last=" + Config.getInt("lastReceCode"));
				return null;
			}
			
			if (receiveBuffer.getCode() >= 1) {
				Config.setInt("lastReceCode", receiveBuffer.getCode());
			}
			
			if (receiveBuffer.getCommand() > 0) {
				final ObjectList array = new ObjectList();
				array.add(new MappingEntry(receiveBuffer.getCommand()));
				array.add(new MappingEntry(2));
				// The list starts as [command, 2]. A list payload appends its items, so command 7
				// with two ints yields [7, 2, a, b].
				final MappingEntry value = new MappingEntry(array);
				
				if (this.tryReadValue(value, receiveBuffer)) {
					this.returnValue.setValue(value);
				}
				else {
					// A failed read marks the command -1, which the next step turns into an
					// empty-string result.
					receiveBuffer.setCommand(-1);
				}
			}
			
			if (receiveBuffer.getCommand() < 0) {
				this.returnValue.setString("");
			}
			return this.returnValue;
		}
		case 1466945481: {
			this.returnValue.setBoolean(this.unzipUpdate(params[0].getBoolean()));
			return this.returnValue;
		}
		case 1509846180: {// Void.
			this.projectPoint(params[0].getInt(), params[1].getInt(), params[2].getInt(), params[3].getEntry(), params[4].getEntry());
			return null;
		}
		case 1539951093: {
			// Converts bytes to MiB (1024 × 1024), truncated.
			this.returnValue.setInt((int)(AdaResource.getFreeSpace() / 1048576L));
			return this.returnValue;
		}
		case 1578018207: {// Void.
			this.drawEvents(params[0].getString(), params[1], params[2].getInt(), params[3].getInt());
			return null;
		}
		case 1688160214: {
			final String view = ((GameEngine)this.baseEngine).extensionHost.getViewData();
			if (view == null) {
				this.returnValue.clear();
			}
			else {
				this.returnValue.setString(view);
			}
			return this.returnValue;
		}
		case 1704062009: {// Void.
			final SocketClient oldClient = ((GameEngine)this.baseEngine).socketClient;
			if (oldClient != null) {
				oldClient.close();
			}
			((GameEngine)this.baseEngine).socketClient = null;
			// After this, sending returns true with no client and receiving returns null.
			sendBuffer = null;
			receiveBuffer = null;
			return null;
		}
		case 1771043431: {
			// Replaces "/:" followed by two digits with "$I" and the digits, so "/:05" becomes
			// "$I05".
			this.returnValue.setString(params[0].getString().replaceAll("/:(\\d\\d)", "\\$I$1"));
			return this.returnValue;
		}
		case 1891483885: {
			// Returns true unless writing throws, in which case the exception leaves invoke.
			AdaResource.setFileContent("update.zip", ScriptHost.downloader.getContent(), false);
			this.returnValue.setBoolean(true);
			return this.returnValue;
		}
		case 1941500487: {// Void.
			// Turns $N or $n back into newlines, reversing the encoding above.
			final String hint = params[0].getString().replaceAll("\\$N|\\$n", "\n");
			final String defaultValue = params[1].getString();
			((GameEngine)this.baseEngine).extensionHost.showInputView(hint, defaultValue, 
					params[2].getInt(), params[3].getInt());
			
			return null;
		}
		case 1977273988: {// Void.
			((GameEngine)this.baseEngine).resetView();
			return null;
		}
		case 2039140923: {// Void.
			ScriptHost.downloader.download(params[0].getInt(), params[1].getInt());
			return null;
		}
		case 2052562612: {// Void.
			this.drawAreaEventsImpl(
					runner,
					params[0], 
					params[1].getInt(), params[2].getInt(), params[3].getInt(), params[4].getInt(), params[5].getInt()
					);
			return null;
		}
		default: {
			// The extension host reports whether it handled the name and filled returnValue. If
			// not, Screen handles it.
			if (((GameEngine)this.baseEngine).extensionHost.invokeFunction(function, params, this.returnValue)) {
				return this.returnValue;
			}
			return super.invoke(runner, function, params);
		}
		}
	}
	
	/**
	 * Reads a type byte and then its payload, and clears the value for unknown types. List items
	 * are appended to the value's existing list, which the receive case relies on to keep its two
	 * header entries in front.
	 */
	private void readValue(final MappingEntry value, final ReceiveBuffer buffer) throws IOException {
		final byte receivedType = buffer.readByte();
		
		switch (receivedType) {
		case 1: {
			value.setBoolean(buffer.readBoolean());
			break;
		}
		case 2: {
			value.setInt(buffer.readInt());
			break;
		}
		case 3: {
			value.setString(buffer.readString());
			break;
		}
		case 5: {
			final ObjectList array = value.getList();
			// The length is signed, so a negative length reads no items.
			final short length = buffer.readShort();
			for (int i = 0; i < length; ++i) {
				final MappingEntry item = new MappingEntry();
				array.add(item);
				this.readValue(item, buffer);
			}
			break;
		}
		default: {
			value.clear();
			break;
		}
		}
	}
	
	/**
	 * Mirrors readValue with the same type codes. Any other type is written as a single 0 byte,
	 * which readValue turns into a cleared value.
	 */
	private static void writeValue(final MappingEntry value, final SendBuffer buffer) throws IOException {
		
		switch (value.getType()) {
		case 1: {
			buffer.writeByte(1);
			buffer.writeBoolean(value.getBoolean());
			break;
		}
		case 2: {
			buffer.writeByte(2);
			buffer.writeInt(value.getInt());
			break;
		}
		case 3: {
			buffer.writeByte(3);
			buffer.writeString(value.getString());
			break;
		}
		case 5: {
			buffer.writeByte(5);
			final ObjectList array = value.getList();
			buffer.writeShort(array.size());
			for (int i = 0; i < array.size(); ++i){
				writeValue((MappingEntry)array.get(i), buffer);
			}
			break;
		}
		default: {
			buffer.writeByte(0);
			break;
		}
		}
	}
}
