/*
 * Runs the game engine on Android. It sets up a full-screen window with an OpenGL ES 2.0 surface,
 * draws each sprite, rectangle and glyph as one shared quad through a table of shader programs,
 * and serves the engine's requests for textures, sounds, music, video, files, text entry,
 * networking and gamepad input. setup() must run first: it fills the static Activity, Resources
 * and context fields the other methods read, and installs this object as the renderer. loadTexture
 * and unloadTexture make GL calls only on the render thread that onSurfaceCreated and onDrawFrame
 * record. Textures and sounds wait in loadQueue and load one per loadQueued(true) call.
 */
package norvovia.android;

import game.BattleEngine;
import game.GameEngine;
import game.GameState;
import game.MenuScreen;
import game.ScriptLoader;
import app.data.Base64;
import game.data.ControlEvent;
import app.data.FontData;
import app.data.ItemInfo;
import app.data.Matrix4;
import game.data.PixelLayout;
import app.data.PngDecoder;
import app.data.RecordBounds;
import fight.util.GameClient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bda.controller.Controller;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameActivityBase extends GameEngine implements GLSurfaceView.Renderer, View.OnClickListener {
	/**
	 * The thread that last ran onSurfaceCreated or onDrawFrame. loadTexture and unloadTexture
	 * compare the calling thread with it, because GL names may only be created or deleted on the
	 * thread that owns the context.
	 */
	public static Thread renderThread;
	/**
	 * pendingLoadIndex and pendingLoadCount bound the live part of loadQueue as [index, count).
	 * queueLoad appends at count, loadQueued consumes at index, and both go back to 0 once the
	 * queue is drained.
	 */
	public static int pendingLoadIndex;
	public static int pendingLoadCount;
	public static GameActivityBase instance;
	public static GameGLView glView;
	public static Activity activity;
	public static Resources resources;
	public static Context appContext;
	public static String packageName;
	/**
	 * Set only when initMoga succeeds. The pause, resume and exit hooks forward to the controller
	 * only while this is non-null.
	 */
	protected static Controller mogaController;
	public static MediaPlayer videoPlayer;
	/**
	 * Flags of the open text entry. While nonzero, handleKeyDown and handleKeyUp route keys to
	 * text entry, and onClick reads bit 0x1 to accept short text.
	 */
	public static int textInputFlags;
	public static DisplayMetrics displayMetrics;
	/**
	 * Built by initBuffers. Vertices 0-3 form a unit quad centred on the origin, which drawSprite
	 * uses so rotation pivots about the sprite centre. Vertices 4-7 span 0..1 from the top-left
	 * corner, which the 2D calls use.
	 */
	private static FloatBuffer quadVertices;
	private static FloatBuffer quadTexCoords;
	public static int topOffset;
	/**
	 * The program last passed to glUseProgram, so drawing code can skip redundant switches.
	 * RecordBounds is reused as a holder: left is the program id, top the uMVPMatrix location,
	 * right color, bottom texmod, and width and height the two uniforms fed from customPalette.
	 */
	private static RecordBounds currentProgram;
	private static int positionAttrib;
	private static int texCoordAttrib;
	/**
	 * Set by onSurfaceChanged and consumed by the next onDrawFrame, which applies the viewport on
	 * the render thread.
	 */
	private static boolean resizePending;
	private static SoundPool soundPool;
	/**
	 * SoundPool ids for the 58 fixed sounds, indexed by sound handle. An entry stays 0 until its
	 * queued load runs, and becomes -1 if that load fails.
	 */
	private static int[] soundIds;
	/**
	 * Per sound group of GameState.soundGroups, the SoundPool id of each entry, or -1 while it is
	 * not loaded. Created lazily by loadSoundGroup.
	 */
	private static int[][] soundIdsByGroup;
	// the stream each sound last played on (SoundPool stops streams, not sounds)
	private static final android.util.SparseIntArray streamIds = new android.util.SparseIntArray();
	private static MediaPlayer musicPlayer;
	static String videoName;
	private static boolean musicPaused;
	private static RelativeLayout overlayLayout;
	private static SurfaceView videoSurface;
	private static EditText inputField;
	private static Button inputButton;
	/**
	 * unloadTexture does nothing while textureBytes stays below this budget. The static block sets
	 * it.
	 */
	private final static int maxTextureBytes;
	/**
	 * Column-major 4x4 scratch matrices shared by every drawing method. modelMatrix keeps its
	 * identity layout: only entries 0 and 5 (scale) and 12 to 14 (translation) are ever written.
	 * Rotation therefore goes through rotationMatrix and tempMatrix instead.
	 */
	private static float[] mvpMatrix;
	private static float[] rotationMatrix;
	private static float[] tempMatrix;
	private static float[] projectionMatrix;
	private static float[] viewMatrix;
	private static RecordBounds[] shaderPrograms;
	/**
	 * 0 while glBlendFunc is alpha blending, 1 while it is additive. drawQuad and drawBatch call
	 * glBlendFunc only when the wanted mode differs from this.
	 */
	private static int blendMode;
	private static float[] modelMatrix;
	public static ItemInfo[] loadQueue;
	/**
	 * Number of used slots in textureTable. This class only adds slots. A dropped texture keeps
	 * its slot, with textureId and byteSize set to -1.
	 */
	public static int textureCount;
	/**
	 * Running total of uploaded texture bytes: width times height times bytes per pixel for each
	 * upload, reduced when unloadTexture deletes textures.
	 */
	public static int textureBytes;
	/**
	 * Per-line widths for the text drawing methods. Index n is the width of line n after wrapping
	 * or splitting on '\r'.
	 */
	private static float[] lineWidths;
	private static String[] words;
	private static StringBuffer textBuilder;
	static int frameCounter;
	public static final String[] emptyNames = { "", "", "",
	                                            "", "", "", "",
	                                            "", "", "", "",
	                                            "", "", "", "",
	                                            "", "", "", "",
	                                            "", "", "", "",
	                                            "", "", "", "",
	                                            "", "", "" };
	public static final String[] padNames = { "", "", "",
	                                          "" };
	/**
	 * Ratio of render resolution to display pixels, set in setup. A 960-pixel-wide render on a
	 * 1920-pixel display gives 0.5. onSurfaceChanged and onDrawFrame scale topOffset by the Y
	 * ratio.
	 */
	private float renderScaleX;
	private float renderScaleY;
	// bit 2: the billing store is bound and supported (BillingServiceConnection)
	public static int statusFlags;
	static MogaPrompt mogaPrompt = new MogaPrompt();
	// setup() moves settings of the old preference storage into the settings file once
	static SettingsBuffer settingsBuffer = new SettingsBuffer();
	static String settingsFile = optionsFileName;
	
	/**
	 * Builds a seven-digit string from the last digit of the lengths of seven Build fields; a
	 * 12-character BOARD adds "2". It then makes a UUID whose two halves are that string's hash
	 * and the hash of Build.SERIAL, read by reflection. The result is returned in upper case. Any
	 * exception, such as a failed field lookup, returns "".
	 */
	public static String deviceId() {
		String androidId = "" + android.os.Build.BOARD.length() % 10 + android.os.Build.BRAND.length() % 10 + android.os.Build.CPU_ABI.length() % 10 + android.os.Build.DEVICE.length() % 10 + android.os.Build.MANUFACTURER.length() % 10 + android.os.Build.MODEL.length() % 10 + android.os.Build.PRODUCT.length() % 10;
		String serialId = "";
		try {
			serialId = android.os.Build.class.getField("SERIAL").get(null).toString();
			return new UUID(androidId.hashCode(), serialId.hashCode()).toString().toUpperCase();
		} catch (Exception ignored) {
		}
		return "";
	}
	
	/**
	 * Detaches the overlay from the GL view's parent and drops the video references without
	 * releasing the player, so callers release first. The overlay is shared with text entry, and
	 * showTextInput builds a field only while no overlay exists.
	 */
	public static void removeOverlay() {
		if (GameActivityBase.overlayLayout != null) {
			((ViewGroup)GameActivityBase.glView.getParent()).removeView(GameActivityBase.overlayLayout);
			GameActivityBase.videoSurface = null;
			GameActivityBase.videoPlayer = null;
			GameActivityBase.overlayLayout = null;
		}
	}
	
	/**
	 * Eight xyz vertices with stride 12 and eight uv pairs with stride 8. Each half is four
	 * corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	private static void initBuffers() {
		final float[] vv = { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f };
		final float[] vt = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
		GameActivityBase.quadVertices = createFloatBuffer(vv);
		GameActivityBase.quadTexCoords = createFloatBuffer(vt);
	}
	
	/**
	 * Compiles the single vertex shader once and links it with each fragment shader in
	 * shaderNames. Program i is later chosen by blendType >> 8, so a blendType of 0x1700 uses
	 * program 23.
	 */
	private static void initShaders() {
		final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, "shaders/main.vsshader");
		for (int i = 0; i < shaderNames.length; ++i) {
			final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, "shaders/" + shaderNames[i] + ".psshader");
			GameActivityBase.shaderPrograms[i] = linkProgram(vertexShader, fragmentShader);
		}
		GameActivityBase.positionAttrib = GLES20.glGetAttribLocation(GameActivityBase.shaderPrograms[0].left, "vPosition");
		GameActivityBase.texCoordAttrib = GLES20.glGetAttribLocation(GameActivityBase.shaderPrograms[0].left, "");
		// The attribute pointers read the client-side arrays directly. Locations are taken from
		// program 0 only, and every program is drawn with them.
		GLES20.glVertexAttribPointer(GameActivityBase.positionAttrib, 3, GLES20.GL_FLOAT, false, 12, GameActivityBase.quadVertices);
		GLES20.glEnableVertexAttribArray(GameActivityBase.positionAttrib);
		GLES20.glVertexAttribPointer(GameActivityBase.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, GameActivityBase.quadTexCoords);
		GLES20.glEnableVertexAttribArray(GameActivityBase.texCoordAttrib);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The first texture loaded immediately. On an empty table it takes slot 0, the slot that
		// loadTexture returns on failure and findTexture returns on a miss.
		GameActivityBase.instance.loadTexture("white", true, 0);
		GameActivityBase.blendMode = 0;
		GameActivityBase.currentProgram = GameActivityBase.shaderPrograms[0];
		GLES20.glUseProgram(GameActivityBase.shaderPrograms[0].left);
	}
	
	/**
	 * Expects videoPlayer to be non-null. startVideo calls this only after assigning a new player.
	 */
	static void releaseVideo() {
		GameActivityBase.videoPlayer.release();
		GameActivityBase.videoPlayer = null;
		removeOverlay();
	}
	
	/**
	 * Replaces any playing video with a new MediaPlayer fed from the raw resource named by
	 * videoName. It attaches the listeners and builds the overlay surface, but does not prepare or
	 * start the player itself.
	 */
	static void startVideo() {
		stopVideo();
		GameActivityBase.videoPlayer = new MediaPlayer();
		try {
			// openRawResourceFd gives a descriptor with an offset and length into the packaged
			// file. Those are passed to setDataSource, and the descriptor can be closed once the
			// player holds the source.
			AssetFileDescriptor afd = GameActivityBase.resources.openRawResourceFd(getRawResourceId(GameActivityBase.videoName));
			GameActivityBase.videoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			GameActivityBase.videoPlayer.setOnCompletionListener(new VideoCompletionListener());
			GameActivityBase.videoPlayer.setOnPreparedListener(new VideoPreparedListener());
			setupVideoView(GameActivityBase.videoPlayer);
			Log.v("Norvovia", "VIDEO STARTING:" + GameActivityBase.videoName);
		} catch (Exception ex) {
			Log.v("Norvovia", ex.toString());
			ex.printStackTrace();
			releaseVideo();
		}
	}
	
	/**
	 * Returns true only when a MOGA controller instance initialises. It then remaps every engine
	 * key field to Android KeyEvent codes and installs controller-specific key, HUD and
	 * default-code tables. On any other outcome mogaController is cleared, and setup falls back to
	 * setDefaultInput.
	 */
	private boolean initMoga() {
		if (!isServiceRunning("")) {
			return false;
		}
		if ((GameActivityBase.mogaController = Controller.getInstance(GameActivityBase.activity)) != null && GameActivityBase.mogaController.init()) {
			GameActivityBase.mogaController.allowNewConnections();
			// Keeps the screen on while a pad is in use.
			GameActivityBase.glView.setKeepScreenOn(true);
			final int state = GameActivityBase.mogaController.getState(Controller.STATE_CURRENT_PRODUCT_VERSION);
			// These engine key fields are assigned the same way in setDefaultInput, except that
			// menu and back map to START and SELECT here.
			padLeftKey = KeyEvent.KEYCODE_DPAD_LEFT;
			padRightKey = KeyEvent.KEYCODE_DPAD_RIGHT;
			padUpKey = KeyEvent.KEYCODE_DPAD_UP;
			padDownKey = KeyEvent.KEYCODE_DPAD_DOWN;
			buttonOneKey = KeyEvent.KEYCODE_BUTTON_A;
			buttonTwoKey = KeyEvent.KEYCODE_BUTTON_B;
			buttonThreeKey = KeyEvent.KEYCODE_BUTTON_X;
			buttonFourKey = KeyEvent.KEYCODE_BUTTON_Y;
			buttonL1Key = KeyEvent.KEYCODE_BUTTON_L1;
			buttonL2Key = KeyEvent.KEYCODE_BUTTON_L2;
			buttonR1Key = KeyEvent.KEYCODE_BUTTON_R1;
			buttonR2Key = KeyEvent.KEYCODE_BUTTON_R2;
			padMenuKey = KeyEvent.KEYCODE_BUTTON_START;
			padBackKey = KeyEvent.KEYCODE_BUTTON_SELECT;
			controllerButtonNames = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
			actionLabels = new String[] { "", "", "Left", "Right", "Jump", "Crouch", "(SL) Slash", "", "(K) Kick", "(PW) Throw", "Recovery", "Taunt", "Meditate", "Pause", "Options", "", "", "" };
			// The product version picks the tables: the MOGA Pro layout gets 12 HUD rectangles and
			// 12 default codes, any other version 10 and 10. Both default code lists end with -1.
			switch (state) {
			case Controller.ACTION_VERSION_MOGAPRO:
				keyboardNames = new String[] { "" };
				keyboardIds = new String[] { "MOGAPRO" };
				padKeyMap = new int[][] { { 0, 99, 96, 100, 97, 21, 22, 19, 20, 103, 102, 105, 108, 109 } };
				hudRects = new float[][] { { 10.0f, 74.0f, 44.0f, 18.0f }, { 252.0f, 76.0f, 70.0f, 10.0f }, { 252.0f, 62.0f, 70.0f, 10.0f }, { 252.0f, 45.0f, 70.0f, 10.0f }, { 252.0f, 54.0f, 70.0f, 10.0f }, { 40.0f, 22.0f, 35.0f, 10.0f }, { 50.0f, 8.0f, 40.0f, 12.0f }, { 238.0f, 24.0f, 40.0f, 10.0f }, { 222.0f, 8.0f, 40.0f, 10.0f }, { 192.0f, 150.0f, 40.0f, 10.0f }, { 80.0f, 150.0f, 40.0f, 10.0f }, { 258.0f, 98.0f, 40.0f, 10.0f } };
				defaultKeyCodes = new int[] { 0, 96, 97, 99, 100, 102, 104, 103, 105, 108, 109, -1 };
				break;
			default:
				keyboardNames = new String[] { "Moga" };
				keyboardIds = new String[] { "MOGA" };
				padKeyMap = new int[][] { { 0, 99, 96, 100, 97, 21, 22, 19, 20, 0, 105, 104, 108, 109 } };
				hudRects = new float[][] { { 10.0f, 72.0f, 50.0f, 10.0f }, { 245.0f, 87.0f, 70.0f, 10.0f }, { 245.0f, 75.0f, 70.0f, 10.0f }, { 245.0f, 53.0f, 70.0f, 10.0f }, { 245.0f, 63.0f, 70.0f, 10.0f }, { 50.0f, 8.0f, 50.0f, 10.0f }, { 224.0f, 8.0f, 40.0f, 10.0f }, { 148.0f, 145.0f, 50.0f, 10.0f }, { 32.0f, 94.0f, 50.0f, 10.0f }, { 245.0f, 105.0f, 50.0f, 10.0f } };
				defaultKeyCodes = new int[] { 0, 96, 97, 99, 100, 104, 105, 108, 109, -1 };
				break;
			}
			activeSlot = 0;
			keyboardSlotCount = 1;
			directionCodes = new String[] { "", "", "", "", "", "", "", "", "" };
			escLabel = "B Button";
			spaceLabel = "Select";
			// padFrameMap gets its own copy of the key map, so later edits to the frame map leave
			// padKeyMap intact. It has one row, so padOf maps every device to pad 0.
			padFrameMap = new int[1][padKeyMap[0].length];
			System.arraycopy(padKeyMap[0], 0, padFrameMap[0], 0, padKeyMap[0].length);
			return true;
		}
		GameActivityBase.mogaController = null;
		return false;
	}
	
	/**
	 * Draws text with a proportional font inside rect {x, y, width, height} and returns the height
	 * used, lineCount * lineHeight. align bits: 0x1 centres and 0x4 right-aligns each line, 0x2
	 * centres and 0x8 bottom-aligns the block, 0x10 wraps to rect width. drawTextRun sets the
	 * program, colour and page 0 texture before calling.
	 */
	protected static float drawFormattedText(final String text, final float[] rect, final float[] color, final int align, final float scale) {
		// Starts at page 0 because the caller has already bound page 0, so glyphs there need no
		// rebind.
		short lastGlyphPage = 0;
		int line = 0;
		int lineCount = 1;
		final float lineHeight = font.glyphs.lineHeight * scale;
		// Depth stays 0 for every glyph under the 2D view.
		GameActivityBase.modelMatrix[14] = 0.0f;
		GameActivityBase.textBuilder.setLength(0);
		// Wrapping rebuilds the text into textBuilder with '\r' at each break while filling
		// lineWidths. Extended-charset fonts wrap per character, others per word.
		if ((align & 0x10) != 0x0) {
			if (font.glyphs.extendedGlyphs != null) {
				final float textWidth = font.measure(text);
				final int textLen = text.length();
				if (FontData.measuredCount < 1) {
					return lineHeight;
				}
				// every glyph of a wide-charset text is wrapped with the same average width
				final float charWidth = textWidth * 1.05f * scale / FontData.measuredCount;
				// Every character is counted at the average width: a text measuring 100 over 20
				// measured glyphs at scale 1 gives 5.25 per character. When nothing is measured,
				// the method returns one line height without drawing.
				lineCount = 0;
				GameActivityBase.lineWidths[0] = 0.0f;
				GameActivityBase.textBuilder.setLength(0);
				for (int i = 0; i < textLen; ++i) {
					char c = text.charAt(i);
					// "&x" is a colour code and is copied with no width. "&&" falls through and is
					// counted as one '&'. A '\r' forces a new line of width 0.
					if (c == '&') {
						if (text.charAt(++i) != '&') {
							continue;
						}
					}
					else if (c == '\r') {
						GameActivityBase.textBuilder.append('\r');
						GameActivityBase.lineWidths[++lineCount] = 0.0f;
						continue;
					}
					if (GameActivityBase.lineWidths[lineCount] + charWidth < rect[2]) {
						GameActivityBase.lineWidths[lineCount] += charWidth;
						GameActivityBase.textBuilder.append(c);
					}
					else {
						GameActivityBase.textBuilder.append('\r').append(c);
						GameActivityBase.lineWidths[++lineCount] = charWidth;
					}
				}
			}
			else {
				// splitSpaces fills words with at most words.length tokens. A "\r" token forces a
				// break, as in the per-character branch.
				final int wordCount = ScriptLoader.splitSpaces(GameActivityBase.words, GameActivityBase.words.length, text);
				final float spaceWidth = font.glyphs.spaceWidth * scale;
				lineCount = 0;
				GameActivityBase.lineWidths[0] = 0.0f;
				GameActivityBase.textBuilder.setLength(0);
				for (int j = 0; j < wordCount; ++j) {
					if (GameActivityBase.words[j].equals("\r")) {
						GameActivityBase.textBuilder.append("\r");
						GameActivityBase.lineWidths[++lineCount] = 0.0f;
					}
					else {
						float wordWidth = font.measure(GameActivityBase.words[j]) * scale;
						// A word after others on the line pays for a leading space. If it
						// overflows, it starts the next line, and its width there drops that space
						// again.
						if (GameActivityBase.lineWidths[lineCount] > 0.0f) {
							wordWidth += spaceWidth;
						}
						if (GameActivityBase.lineWidths[lineCount] + wordWidth < rect[2]) {
							if (GameActivityBase.lineWidths[lineCount] > 0.0f) {
								GameActivityBase.textBuilder.append(" ");
							}
							GameActivityBase.textBuilder.append(GameActivityBase.words[j]);
							GameActivityBase.lineWidths[lineCount] += wordWidth;
						}
						else {
							GameActivityBase.textBuilder.append("\r").append(GameActivityBase.words[j]);
							GameActivityBase.lineWidths[++lineCount] = wordWidth - spaceWidth;
						}
					}
				}
			}
			// The last line counts only if it holds something: widths {40, 30} with lineCount 1
			// become 2 lines.
			if (GameActivityBase.lineWidths[lineCount] > 0.0f) {
				++lineCount;
			}
		}
		else if ((align & 0x5) != 0x0) {
			final String[] array = new String[GameActivityBase.lineWidths.length];
			lineCount = ScriptLoader.splitOnChar(array, array.length, text, '\r');
			for (int j = 0; j < lineCount; ++j) {
				GameActivityBase.lineWidths[j] = font.measure(array[j]) * scale;
			}
			GameActivityBase.textBuilder.append(text);
		}
		else {
			// Left-aligned unwrapped text keeps lineCount 1. Its '\r' breaks still move down in
			// the draw loop, but the block height counts one line.
			GameActivityBase.lineWidths[0] = font.measure(text) * scale;
			GameActivityBase.textBuilder.append(text);
		}
		float fx;
		// Horizontal start of the first line. With rect x 10, width 100 and a 40-wide line,
		// centring gives 10 + 50 - 20 = 40.
		if ((align & 0x1) != 0x0) {
			fx = rect[0] + rect[2] / 2.0f - GameActivityBase.lineWidths[0] / 2.0f;
		}
		else if ((align & 0x4) != 0x0) {
			fx = rect[0] + rect[2] - GameActivityBase.lineWidths[0];
		}
		else {
			fx = rect[0];
		}
		float fy;
		// Vertical start. With rect y 20, height 60 and two lines of 10, centring gives 20 + 30 -
		// 10 = 40, and bottom alignment gives 20 + 60 - 20 = 60.
		if ((align & 0x2) != 0x0) {
			fy = rect[1] + rect[3] / 2.0f - lineCount * lineHeight / 2.0f;
		}
		else if ((align & 0x8) != 0x0) {
			fy = rect[1] + rect[3] - lineCount * lineHeight;
		}
		else {
			fy = rect[1];
		}
		final int len = GameActivityBase.textBuilder.length();
		final float textureWidth = font.pages[0].width;
		final float textureHeight = font.pages[0].height;
		for (int i = 0; i < len; ++i) {
			int c = GameActivityBase.textBuilder.charAt(i);
			// After '&', the next character picks slotColors[(c - '0') & 0xF], so "&3" selects
			// colour 3. Its alpha is multiplied by the caller's alpha, and "&&" draws a single
			// '&'.
			if (c == '&') {
				c = GameActivityBase.textBuilder.charAt(++i);
				if (c != '&') {
					final float[] g = slotColors[c - '0' & 0xF];
					GLES20.glUniform4f(GameActivityBase.currentProgram.right, g[0], g[1], g[2], (color == null) ? g[3] : (g[3] * color[3]));
					continue;
				}
			}
			short[] glyphPage;
			int glyphOffset;
			// Each glyph takes 8 shorts: [0] and [1] are its texel position, [2] and [3] its size,
			// [4] its x offset and [6] its page. Characters above 384 use the extended table
			// indexed by the low 11 bits, or latin entry 63 when the font has none.
			if (c > 384) {
				if (font.glyphs.extendedGlyphs == null) {
					glyphPage = font.glyphs.latinGlyphs;
					glyphOffset = 504;
				}
				else {
					glyphPage = font.glyphs.extendedGlyphs;
					glyphOffset = (c & 0x7ff) * 8;
				}
			}
			else {
				glyphPage = font.glyphs.latinGlyphs;
				// Without full latin coverage, characters 192 to 384 are remapped through
				// charRemap onto glyphs the font does have.
				if (c >= 192 && !font.glyphs.fullLatin) {
					c = FontData.charRemap[c - 192];
				}
				glyphOffset = c * 8;
			}
			// The page texture is rebound only when a glyph lies on a different page from the
			// previous one.
			if (glyphPage[glyphOffset + 6] != lastGlyphPage) {
				lastGlyphPage = glyphPage[glyphOffset + 6];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, font.pages[lastGlyphPage].textureId);
			}
			final float glyphWidth = glyphPage[glyphOffset + 2];
			final float glyphHeight = glyphPage[glyphOffset + 3];
			// A line break moves down one line height and recomputes the start x from that line's
			// width in lineWidths.
			if (c == '\r') {
				fy += lineHeight;
				++line;
				if ((align & 0x1) != 0x0) {
					fx = rect[0] + rect[2] / 2.0f - GameActivityBase.lineWidths[line] / 2.0f;
				}
				else if ((align & 0x4) != 0x0) {
					fx = rect[0] + rect[2] - GameActivityBase.lineWidths[line];
				}
				else {
					fx = rect[0];
				}
			}
			else {
				// The glyph's own offset is added to the pen position. The pen then moves to the
				// glyph's right edge, so offsets add up along the line.
				final float px = glyphPage[glyphOffset + 4] * scale + fx;
				GameActivityBase.modelMatrix[0] = glyphWidth * scale;
				GameActivityBase.modelMatrix[5] = glyphHeight * scale;
				GameActivityBase.modelMatrix[12] = px;
				GameActivityBase.modelMatrix[13] = fy;
				Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.viewMatrix, GameActivityBase.modelMatrix);
				GLES20.glUniformMatrix4fv(GameActivityBase.currentProgram.top, 1, false, GameActivityBase.mvpMatrix, 0);
				// texmod scales and shifts the quad's 0..1 texture coordinates onto the glyph
				// rectangle. Every page is taken to be the size of page 0.
				GLES20.glUniform4f(GameActivityBase.currentProgram.bottom, glyphWidth / textureWidth, glyphHeight / textureHeight, glyphPage[glyphOffset] / textureWidth, glyphPage[glyphOffset + 1] / textureHeight);
				// Vertices 4 to 7 are the top-left-origin quad, so modelMatrix scales it to the
				// glyph size and moves it to (px, fy).
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
				fx = glyphWidth * scale + px;
			}
		}
		return lineCount * lineHeight;
	}
	
	/**
	 * Reads the whole asset through a 512-byte buffer and returns 0 if reading fails. GLSL ES
	 * requires fragment shaders to declare a default float precision, so one is prepended to
	 * fragment sources only.
	 */
	private static int compileShader(final int type, final String name) {
		final InputStream in = GameActivityBase.instance.openAsset(name);
		final java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
		final byte[] buf = new byte[512];
		try {
			for (int n; (n = in.read(buf)) > 0; ) {
				text.write(buf, 0, n);
			}
			in.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
		final String source = text.toString();
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, (type == GLES20.GL_FRAGMENT_SHADER) ? ("precision mediump float;\n" + source) : source);
		GLES20.glCompileShader(shader);
		if (type == GLES20.GL_FRAGMENT_SHADER) {
			final String info = GLES20.glGetShaderInfoLog(shader);
			if (info != null) {
				info.length();
			}
		}
		return shader;
	}
	
	/**
	 * Vertex pointers given as Buffers must be direct and in native byte order. Rewinding to
	 * position 0 makes GL read from the first float.
	 */
	private static FloatBuffer createFloatBuffer(final float[] values) {
		final ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 4);
		buffer.order(ByteOrder.nativeOrder());
		final FloatBuffer floatBuffer = buffer.asFloatBuffer();
		floatBuffer.put(values);
		floatBuffer.position(0);
		return floatBuffer;
	}
	
	/**
	 * Draws one quad with the mvpMatrix the caller has just computed. blendType >> 8 picks the
	 * program, and no draw happens if that slot is empty. Values below 5888 use alpha blending,
	 * 5888 and above additive blending.
	 */
	private static void drawQuad(final int blendType, final float[] tint, final float[] texRect, final ItemInfo texture, final int vertexOffset) {
		final RecordBounds shaderProgram = GameActivityBase.shaderPrograms[blendType >> 8];
		if (shaderProgram != null) {
			if (GameActivityBase.currentProgram != shaderProgram) {
				GLES20.glUseProgram(shaderProgram.left);
				GameActivityBase.currentProgram = shaderProgram;
			}
			GLES20.glUniformMatrix4fv(GameActivityBase.currentProgram.top, 1, false, GameActivityBase.mvpMatrix, 0);
			// A location of -1 means the program lacks those uniforms. Without customPalette, both
			// are set to zero.
			if (GameActivityBase.currentProgram.width >= 0) {
				if (customPalette == null) {
					GLES20.glUniform4f(GameActivityBase.currentProgram.width, 0.0f, 0.0f, 0.0f, 0.0f);
					GLES20.glUniform4f(GameActivityBase.currentProgram.height, 0.0f, 0.0f, 0.0f, 0.0f);
				}
				else {
					GLES20.glUniform4f(GameActivityBase.currentProgram.width, customPalette[0], customPalette[1], customPalette[2], customPalette[3]);
					GLES20.glUniform4f(GameActivityBase.currentProgram.height, customPalette[4], customPalette[5], customPalette[6], customPalette[7]);
				}
			}
			if (tint == null) {
				GLES20.glUniform4f(GameActivityBase.currentProgram.right, 1.0f, 1.0f, 1.0f, 1.0f);
			}
			else {
				GLES20.glUniform4f(GameActivityBase.currentProgram.right, tint[0], tint[1], tint[2], tint[3]);
			}
			// A null or zero-width texRect samples the whole texture. Otherwise texel coordinates
			// are normalised: {64, 0, 32, 32} on a 256x128 texture gives scale 0.125 and 0.25,
			// each less 1/2048, and offset 0.25, 0. That path needs a non-null texture.
			if (GameActivityBase.currentProgram.bottom >= 0) {
				if (texRect == null || texRect[2] == 0.0f) {
					GLES20.glUniform4f(GameActivityBase.currentProgram.bottom, 1.0f, 1.0f, 0.0f, 0.0f);
				}
				else {
					GLES20.glUniform4f(GameActivityBase.currentProgram.bottom, texRect[2] / texture.width - 4.8828125E-4f, texRect[3] / texture.height - 4.8828125E-4f, texRect[0] / texture.width, texRect[1] / texture.height);
				}
			}
			if (blendType < 5888 && GameActivityBase.blendMode == 1) {
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				GameActivityBase.blendMode = 0;
			}
			else if (blendType >= 5888 && GameActivityBase.blendMode == 0) {
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				GameActivityBase.blendMode = 1;
			}
			// A null texture keeps whatever texture is bound, which is what fillRect draws with.
			if (texture != null) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
			}
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexOffset, 4);
		}
	}
	
	/**
	 * Covers the GL view with a full-size SurfaceView kept on top in Z order, inside the shared
	 * overlay layout. It adds views to the Activity, so it belongs on the UI thread.
	 */
	public static void setupVideoView(final MediaPlayer videoPlayer) {
		GameActivityBase.videoPlayer = videoPlayer;
		GameActivityBase.videoSurface = new SurfaceView(GameActivityBase.activity);
		GameActivityBase.videoSurface.setZOrderOnTop(true);
		GameActivityBase.videoSurface.getHolder().addCallback(new VideoSurfaceCallback());
		final int displayW = GameActivityBase.glView.getWidth();
		final int displayH = GameActivityBase.glView.getHeight();
		GameActivityBase.overlayLayout = new RelativeLayout(GameActivityBase.activity);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayW, displayH);
		GameActivityBase.overlayLayout.setLayoutParams(layoutParams);
		final RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams(displayW, displayH);
		videoLayout.leftMargin = 0;
		videoLayout.topMargin = 0;
		GameActivityBase.overlayLayout.addView(GameActivityBase.videoSurface, videoLayout);
		GameActivityBase.activity.addContentView(GameActivityBase.overlayLayout, new ViewGroup.LayoutParams(displayW, displayH));
	}
	
	/**
	 * Uploads an image into the record's GL name with linear filtering and repeat wrapping. It
	 * sets width, height and byteSize and adds the bytes to textureBytes. Image files come from
	 * the app's files first and from assets second. Any exception, including a missing image,
	 * returns false and leaves textureBytes unchanged.
	 */
	private static boolean uploadTexture(final ItemInfo texture) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		try {
			InputStream in;
			// long names carry the encoded image itself
			if (texture.name.length() >= 150) {
				in = new ByteArrayInputStream(Base64.decodeString(texture.name));
			}
			else {
				in = GameActivityBase.instance.openFile(texture.name + ".png");
				if (in == null) {
					in = GameActivityBase.instance.openAsset(texture.name + ".png");
				}
			}
			// the stream is read again by the fallback decoder
			in = new java.io.BufferedInputStream(in);
			// The mark covers the whole stream, so reset can rewind it for the second decoder.
			in.mark(Integer.MAX_VALUE);
			boolean parsed = false;
			try {
				// If BitmapFactory cannot decode, it returns null, getWidth throws, and the catch
				// leaves parsed false so PngDecoder tries the same bytes.
				final Bitmap bmp = BitmapFactory.decodeStream(in);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
				texture.width = bmp.getWidth();
				texture.height = bmp.getHeight();
				texture.byteSize = ((bmp.getConfig() == Bitmap.Config.RGB_565) ? 2 : 4);
				bmp.recycle();
				parsed = true;
			}
			catch (Exception ex2) {}
			if (!parsed) {
				in.reset();
				final PngDecoder decoder = new PngDecoder(in);
				final int width = decoder.getWidth();
				final int height = decoder.getHeight();
				final byte[] buffer = new byte[width * height * 4];
				decoder.decodeTo(buffer, width * 4, PixelLayout.RGBA);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(buffer));
				texture.width = width;
				texture.height = height;
				texture.byteSize = 4;
			}
			in.close();
			// byteSize held bytes per pixel until here. A 256x256 ARGB image ends at 4 * 65536 =
			// 262144 bytes.
			texture.byteSize = texture.byteSize * (texture.width * texture.height);
			GameActivityBase.textureBytes += texture.byteSize;
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Zeroes byteSize so a reloaded texture is no longer counted at its old size. Queues the
	 * record for loadQueued.
	 */
	private void queueLoad(final ItemInfo item) {
		item.byteSize = 0;
		GameActivityBase.loadQueue[GameActivityBase.pendingLoadCount++] = item;
		// More than 10 pending loads turn on the loading screen, except when the menu is in state
		// 17.
		if (GameActivityBase.pendingLoadCount > 10 && MenuScreen.screenState != 17) {
			GameState.showLoading = true;
		}
	}
	
	/**
	 * Links one program and logs any non-empty link log, tagged with the fragment shader id.
	 * glGetUniformLocation returns -1 for a uniform the program lacks, and the drawing code tests
	 * for that before setting bottom, width and height.
	 */
	private static RecordBounds linkProgram(final int vertexShader, final int fragmentShader) {
		final RecordBounds result = new RecordBounds();
		final int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		final String info = GLES20.glGetProgramInfoLog(program);
		if (info != null && info.length() > 0) {
			Log.v("Link Shader " + fragmentShader, info);
		}
		result.left = program;
		result.top = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		result.right = GLES20.glGetUniformLocation(program, "color");
		result.bottom = GLES20.glGetUniformLocation(program, "texmod");
		result.width = GLES20.glGetUniformLocation(program, "");
		result.height = GLES20.glGetUniformLocation(program, "");
		return result;
	}
	
	public static void handleSignal(final int value) {
	}
	
	/**
	 * Runs once per frame from onDrawFrame. It mirrors the controller's connection state into
	 * touch or pad mode, saving options and showing a dialog on each change. While connected, it
	 * copies the pad's key and stick state into the slot 0 tables.
	 */
	private void pollMoga(final int playerSlot) {
		final Controller controller = GameActivityBase.mogaController;
		if (controller != null) {
			final int state = controller.getState(Controller.STATE_CONNECTION);
			// Loss while in pad mode switches to touch mode. Re-entering the current screen
			// rebuilds it for the new input mode.
			if (!isTouch && state == Controller.ACTION_DISCONNECTED) {
				isTouch = true;
				beginnerMode = isTouch;
				showCursor = false;
				saveOptions();
				controllerLabel = "Gamepad";
				GameState.startDialog("Lost MOGA Connection", 500, 0);
				if (!MenuScreen.isScreen(0)) {
					MenuScreen.enterScreen(MenuScreen.screenState);
				}
			}
			else if (isTouch && state == Controller.ACTION_CONNECTED) {
				isTouch = false;
				beginnerMode = isTouch;
				showCursor = true;
				saveOptions();
				controllerLabel = keyboardNames[0];
				controller.disallowNewConnections();
				if (!MenuScreen.isScreen(0)){
					if (!MenuScreen.isScreen(17) && GameState.message == null) {
						GameState.startDialog(controllerLabel + " Connected", 500, 0);
					}
					MenuScreen.enterScreen(MenuScreen.screenState);
				}
			}
			else if (isTouch && state == Controller.ACTION_DISCONNECTED) {
				controller.allowNewConnections();
			}
			else if (state == Controller.ACTION_CONNECTING) {
				isTouch = true;
				beginnerMode = isTouch;
				showCursor = false;
				return;
			}
			// Each key in keyCodes is written as held or not held. Axes X and Y go to
			// padAxisTable[0][0] and [0][1].
			if (keyCodes != null) {
				for (int i = 0; i < keyCodes.length; ++i) {
					keyHeldTable[0][keyCodes[i]] = (controller.getKeyCode(keyCodes[i]) == Controller.ACTION_DOWN);
				}
				padAxisTable[0][0] = controller.getAxisValue(Controller.AXIS_X);
				padAxisTable[0][1] = controller.getAxisValue(Controller.AXIS_Y);
			}
		}
	}
	
	/**
	 * Maps a sound handle to a SoundPool id. Handles below soundIds.length index the fixed table.
	 * From 1000 up, handle / 1000 - 1 picks the group, so 2005 is in group 1, and
	 * GameState.indexInTable picks the entry. Any other handle, or a failed lookup, returns -1.
	 */
	private int getSoundId(final int soundHandle) {
		int soundId = -1;
		if (GameActivityBase.soundIds != null && soundHandle >= 0 && (soundHandle < GameActivityBase.soundIds.length || soundHandle >= 1000)) {
			if (soundHandle < GameActivityBase.soundIds.length) {
				soundId = GameActivityBase.soundIds[soundHandle];
			}
			else {
				final int groupIndex = soundHandle / 1000 - 1;
				final int sfxIdx = GameState.indexInTable(soundHandle);
				if (sfxIdx >= 0) {
					soundId = GameActivityBase.soundIdsByGroup[groupIndex][sfxIdx];
				}
			}
		}
		return soundId;
	}
	
	/**
	 * Drops everything from the first '.', so "intro.mp4" becomes "intro", and looks that name up
	 * among raw resources. getIdentifier returns 0 when there is none, and opening resource 0 then
	 * throws in the caller.
	 */
	private static int getRawResourceId(final String assetName) {
		final int dotPos = assetName.indexOf(46);
		final String name = (dotPos > 0) ? assetName.substring(0, dotPos) : assetName;
		return GameActivityBase.resources.getIdentifier(name, "raw", GameActivityBase.packageName);
	}
	
	/**
	 * Acts only on a playing video. A player that is prepared but not playing stays in
	 * videoPlayer.
	 */
	public static void stopVideo() {
		if (GameActivityBase.videoPlayer != null && GameActivityBase.videoPlayer.isPlaying()) {
			GameActivityBase.videoPlayer.stop();
			GameActivityBase.videoPlayer.release();
			GameActivityBase.videoPlayer = null;
			removeOverlay();
		}
	}
	
	/**
	 * Game state is reset before the configuration is saved.
	 */
	public static void releaseGame() {
		GameState.reset();
		ScriptLoader.saveConfig();
	}
	
	/**
	 * Music is paused and flagged, so resumeMusic restarts only what was playing here. A video is
	 * released rather than paused, so it cannot resume.
	 */
	public static void pauseAll() {
		if (GameActivityBase.musicPlayer != null && GameActivityBase.musicPlayer.isPlaying()) {
			GameActivityBase.musicPlayer.pause();
			GameActivityBase.musicPaused = true;
		}
		if (GameActivityBase.videoPlayer != null) {
			GameActivityBase.videoPlayer.release();
			GameActivityBase.videoPlayer = null;
			removeOverlay();
		}
		GameClient.markReplayStart();
	}
	
	/**
	 * Restarts music only if pauseAll paused it, then clears the flag so a second call does
	 * nothing.
	 */
	public static void resumeMusic() {
		if (GameActivityBase.musicPlayer != null && GameActivityBase.musicPaused) {
			GameActivityBase.musicPlayer.start();
			GameActivityBase.musicPaused = false;
		}
	}
	
	/**
	 * The controller hears about the pause before media is paused. On resume it is told first
	 * again.
	 */
	public static void onActivityPause() {
		if (GameActivityBase.mogaController != null) {
			GameActivityBase.mogaController.onPause();
		}
		pauseAll();
	}
	
	public static void onActivityResume() {
		if (GameActivityBase.mogaController != null) {
			GameActivityBase.mogaController.onResume();
		}
		resumeMusic();
	}
	
	public static void onExit() {
		if (GameActivityBase.mogaController != null) {
			GameActivityBase.mogaController.exit();
		}
		releaseGame();
	}
	
	/**
	 * Keyboard and gamepad mapping used without a MOGA controller. It sets the same key fields as
	 * initMoga, with menu and back on MENU and BACK.
	 */
	public void setDefaultInput() {
		activeSlot = 0;
		keyboardSlotCount = 1;
		directionCodes = new String[] { "", "", "", "", "", "", "", "", "" };
		escLabel = "B Button";
		spaceLabel = "Select";
		padLeftKey = KeyEvent.KEYCODE_DPAD_LEFT;
		padRightKey = KeyEvent.KEYCODE_DPAD_RIGHT;
		padUpKey = KeyEvent.KEYCODE_DPAD_UP;
		padDownKey = KeyEvent.KEYCODE_DPAD_DOWN;
		buttonOneKey = KeyEvent.KEYCODE_BUTTON_A;
		buttonTwoKey = KeyEvent.KEYCODE_BUTTON_B;
		buttonThreeKey = KeyEvent.KEYCODE_BUTTON_X;
		buttonFourKey = KeyEvent.KEYCODE_BUTTON_Y;
		buttonL1Key = KeyEvent.KEYCODE_BUTTON_L1;
		buttonL2Key = KeyEvent.KEYCODE_BUTTON_L2;
		buttonR1Key = KeyEvent.KEYCODE_BUTTON_R1;
		buttonR2Key = KeyEvent.KEYCODE_BUTTON_R2;
		padMenuKey = KeyEvent.KEYCODE_MENU;
		padBackKey = KeyEvent.KEYCODE_BACK;
		keyboardNames = new String[] { "1" };
		keyboardIds = new String[] { "CONTR" };
		padKeyMap = new int[][] { { 0, 99, 96, 100, 97, 21, 22, 19, 20, 0, 0, 0, 82, 4 } };
		controllerButtonNames = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// padFrameMap row 0 is a copy of the key map. Row 1 is a clone of row 0, so the second
		// device's mapping can change on its own, and padOf accepts up to two devices.
		padFrameMap = new int[1][padKeyMap[0].length];
		System.arraycopy(padKeyMap[0], 0, padFrameMap[0], 0, padKeyMap[0].length);
		// the second keyboard slot: a second device with the same keys
		padFrameMap = new int[][] { padFrameMap[0], padFrameMap[0].clone() };
	}
	
	/**
	 * Clears textInputFlags even when no field is open. It removes views and hides the soft
	 * keyboard, so it belongs on the UI thread.
	 */
	public void removeTextInput() {
		GameActivityBase.textInputFlags = 0;
		if (GameActivityBase.overlayLayout != null) {
			final ViewGroup vg = (ViewGroup)GameActivityBase.glView.getParent();
			GameActivityBase.overlayLayout.removeAllViews();
			vg.removeView(GameActivityBase.overlayLayout);
			GameActivityBase.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			GameActivityBase.inputField = null;
			GameActivityBase.inputButton = null;
			GameActivityBase.overlayLayout = null;
		}
	}
	
	public String getVersionName() throws PackageManager.NameNotFoundException {
		return GameActivityBase.activity.getPackageManager().getPackageInfo(GameActivityBase.packageName, 0).versionName;
	}
	
	/**
	 * Draws text and returns its height. If the font has a fallback and the text contains any
	 * character from 0x7f up, the fallback draws it, and font is restored before each return.
	 * Proportional fonts go to drawFormattedText. Monospaced fonts are drawn here from a grid of
	 * equal cells, without wrapping.
	 */
	@Override
	public float drawTextRun(final String text, final float[] rect, final float[] color, final int align, final int mode, final float scale) {
		final FontData prevFont = font;
		if (font.fallback != null) {
			final int len = text.length();
			for (int i = 0; i < len; ++i) {
				if (text.charAt(i) >= '\u007f') {
					font = font.fallback;
					break;
				}
			}
		}
		// Program 0 is made current first. A mode whose program slot is empty then stays on
		// program 0.
		if (GameActivityBase.currentProgram != GameActivityBase.shaderPrograms[0]) {
			GLES20.glUseProgram(GameActivityBase.shaderPrograms[0].left);
			GameActivityBase.currentProgram = GameActivityBase.shaderPrograms[0];
		}
		// Mode 0 takes the font's own shader mode. As in drawQuad, >> 8 picks the program and 5888
		// and above draws additively.
		final int shaderMode = (mode != 0) ? mode : font.shaderMode;
		final RecordBounds program = GameActivityBase.shaderPrograms[shaderMode >> 8];
		if (GameActivityBase.currentProgram != program) {
			GLES20.glUseProgram((program != null) ? program.left : GameActivityBase.shaderPrograms[0].left);
			GameActivityBase.currentProgram = ((program != null) ? program : GameActivityBase.shaderPrograms[0]);
		}
		if (color == null) {
			GLES20.glUniform4f(GameActivityBase.currentProgram.right, 1.0f, 1.0f, 1.0f, 1.0f);
		}
		else {
			GLES20.glUniform4f(GameActivityBase.currentProgram.right, color[0], color[1], color[2], color[3]);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, font.pages[0].textureId);
		// Unlike drawQuad, the blend function is set on every call, and blendMode is kept in step.
		if (shaderMode < 5888) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GameActivityBase.blendMode = 0;
		}
		else {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			GameActivityBase.blendMode = 1;
		}
		float top = 0.0f;
		float left = 0.0f;
		final float fontScale = scale * font.scale;
		if (!font.monospaced) {
			final float result = drawFormattedText(text, rect, color, align, fontScale);
			font = prevFont;
			return result;
		}
		int line = 0;
		final int len2 = text.length();
		// The pen advances by advanceX while each quad is cellWidth wide, so those two values
		// decide whether cells overlap or leave gaps.
		final float glyphWidth = font.advanceX * fontScale;
		final float glyphHeight = font.advanceY * fontScale;
		int lineCount = 1;
		// Size of one cell as a fraction of page 0, used as texmod's scale for every glyph.
		final float tw = font.cellWidth / font.pages[0].width;
		final float th = font.cellHeight / font.pages[0].height;
		GameActivityBase.modelMatrix[0] = font.cellWidth * fontScale;
		GameActivityBase.modelMatrix[5] = fontScale * font.cellHeight;
		GameActivityBase.modelMatrix[14] = 0.0f;
		if ((align & 0x5) != 0x0) {
			lineCount = ScriptLoader.splitOnChar(GameActivityBase.words, GameActivityBase.words.length, text, '\r');
			for (int j = 0; j < lineCount; ++j) {
				GameActivityBase.lineWidths[j] = GameActivityBase.words[j].length() * glyphWidth;
			}
		}
		else {
			GameActivityBase.lineWidths[0] = len2 * glyphWidth;
		}
		if ((align & 0x1) != 0x0) {
			left = rect[0] + rect[2] / 2.0f - GameActivityBase.lineWidths[0] / 2.0f;
		}
		else if ((align & 0x4) != 0x0) {
			left = rect[0] + rect[2] - GameActivityBase.lineWidths[0];
		}
		else {
			left = rect[0];
		}
		if ((align & 0x2) != 0x0) {
			top = rect[1] + rect[3] / 2.0f - lineCount * glyphHeight / 2.0f;
		}
		else if ((align & 0x8) != 0x0) {
			top = rect[1] + rect[3] - lineCount * glyphHeight;
		}
		else {
			top = rect[1];
		}
		for (int i = 0; i < len2; ++i) {
			final char c = text.charAt(i);
			if (c == '\r') {
				top += glyphHeight;
				++line;
				if ((align & 0x1) != 0x0) {
					left = rect[0] + rect[2] / 2.0f - GameActivityBase.lineWidths[line] / 2.0f;
				}
				else if ((align & 0x4) != 0x0) {
					left = rect[0] + rect[2] - GameActivityBase.lineWidths[line];
				}
				else {
					left = rect[0];
				}
			}
			else {
				int glyph;
				if (c == '&') {
					glyph = text.charAt(++i);
					if (glyph != '&') {
						final float[] g = slotColors[glyph - '0' & 0xF];
						GLES20.glUniform4f(GameActivityBase.currentProgram.right, g[0], g[1], g[2], (color == null) ? g[3] : (g[3] * color[3]));
						continue;
					}
				}
				else {
					glyph = c;
				}
				// Without a charset, the cell index is the character minus 32: 'A' (65) is cell
				// 33, which in a 16-column grid is column 1, row 2. With a charset, it is the
				// character's position in that string. Control characters and indexes past
				// glyphCount use defaultGlyph.
				if (glyph >= ' ') {
					if (font.charset == null) {
						glyph -= ' ';
					}
					else {
						glyph = font.charset.indexOf(glyph);
					}
					if (glyph >= font.glyphCount) {
						glyph = font.defaultGlyph;
					}
				}
				else {
					glyph = font.defaultGlyph;
				}
				GameActivityBase.modelMatrix[12] = left;
				GameActivityBase.modelMatrix[13] = top;
				Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.viewMatrix, GameActivityBase.modelMatrix);
				GLES20.glUniformMatrix4fv(GameActivityBase.currentProgram.top, 1, false, GameActivityBase.mvpMatrix, 0);
				// Moves texmod to the cell's column and row in the grid.
				GLES20.glUniform4f(GameActivityBase.currentProgram.bottom, tw, th, glyph % font.columns * tw, glyph / font.columns * th);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
				left += glyphWidth;
			}
		}
		font = prevFont;
		// Height is the number of '\r' breaks plus one, times the line advance.
		return (line + 1) * glyphHeight;
	}
	
	/**
	 * Outside menus no native field opens: textInputFlags takes GameState.textInputMode and 0 is
	 * returned. In menus the field is built on the UI thread, and 1 is returned.
	 */
	@Override
	public int openTextField(final int x, final int y, final int width, final int height) {
		if (!inMenu) {
			GameActivityBase.textInputFlags = GameState.textInputMode;
			return 0;
		}
		GameActivityBase.activity.runOnUiThread(new TextInputRunnable(this, x, y, width, height));
		return 1;
	}
	
	/**
	 * Returns the textureTable slot for assetPath. A live record with that name is reused and its
	 * group updated. Off the render thread a missing texture gives 0 and nothing is created. On
	 * the render thread a new or stale record gets a fresh GL name and is uploaded now (immediate)
	 * or queued. If an immediate upload fails, 0 is returned.
	 */
	@Override
	public int loadTexture(final String assetPath, final boolean immediate, final int flag) {
		final boolean onRenderThread = Thread.currentThread() == GameActivityBase.renderThread;
		int existingSlot = 0;
		boolean found = false;
		while (existingSlot < GameActivityBase.textureCount) {
			final ItemInfo t = textureTable[existingSlot];
			if (t.name.equals(assetPath)) {
				// A record is live if it has not been unloaded (byteSize >= 0) and GL still knows
				// its name. Off the render thread GL cannot be asked, so the name match alone is
				// enough.
				if (!onRenderThread || (t.byteSize >= 0 && GLES20.glIsTexture(t.textureId))) {
					t.group = flag;
					return existingSlot;
				}
				found = true;
				break;
			}
			else {
				++existingSlot;
			}
		}
		if (!onRenderThread) {
			existingSlot = 0;
		}
		else {
			final int[] texIds = new int[1];
			GLES20.glGenTextures(1, texIds, 0);
			ItemInfo texture;
			if (!found) {
				existingSlot = GameActivityBase.textureCount;
				texture = new ItemInfo();
			}
			else {
				// If no new name could be generated for a stale record, its slot is returned
				// unchanged.
				if (texIds[0] == 0) {
					return existingSlot;
				}
				texture = textureTable[existingSlot];
			}
			texture.name = assetPath;
			texture.textureId = texIds[0];
			texture.group = flag;
			// A fresh name can equal one that another record still holds from a lost or deleted
			// texture. Marking those records unloaded stops them drawing with, or later deleting,
			// this texture.
			if (found) {
				for (int i = 0; i < GameActivityBase.textureCount; ++i) {
					if (i != existingSlot && textureTable[i].textureId == texIds[0]) {
						textureTable[i].textureId = -1;
						textureTable[i].byteSize = -1;
					}
				}
			}
			// A queued texture is stored and counted at once, so its slot is valid before its
			// pixels arrive. It is not queued twice while still pending.
			if (!immediate) {
				boolean alreadyPending = false;
				for (int i = GameActivityBase.pendingLoadIndex; i < GameActivityBase.pendingLoadCount; ++i) {
					if (GameActivityBase.loadQueue[i] == texture) {
						alreadyPending = true;
						break;
					}
				}
				if (!alreadyPending) {
					this.queueLoad(texture);
				}
				textureTable[existingSlot] = texture;
				if (!found) {
					++GameActivityBase.textureCount;
				}
			}
			else if (uploadTexture(texture)) {
				textureTable[existingSlot] = texture;
				if (!found) {
					++GameActivityBase.textureCount;
				}
			}
			else {
				// The new name is deleted after a failed upload, so no name is left without a
				// record.
				GLES20.glDeleteTextures(1, texIds, 0);
				existingSlot = 0;
			}
		}
		return existingSlot;
	}
	
	@Override
	public int readStoredBytes(final String filename, final byte[] buffer) {
		int bytesRead;
		try {
			final FileInputStream in = GameActivityBase.appContext.openFileInput(filename + ".bin");
			// A null buffer asks only for the size, taken from available(). Otherwise one read
			// fills at most buffer.length bytes and the count read is returned. Any error,
			// including a missing file, gives -1.
			if (buffer == null) {
				bytesRead = in.available();
				in.close();
			}
			else {
				bytesRead = in.read(buffer);
				in.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			bytesRead = -1;
		}
		return bytesRead;
	}
	
	@Override
	public int saveFile(final String filename, final byte[] buffer, final int offset, final int length, final int position) {
		// length bytes from buffer[offset] go to name.bin at the given position (as storeBlob, in the app files; the name may hold a folder)
		try {
			final java.io.File file = new java.io.File(GameActivityBase.appContext.getFilesDir(), filename + ".bin");
			file.getParentFile().mkdirs();
			// "rw" mode neither truncates nor replaces the file. Writing 4 bytes at position 10
			// into a 20-byte file leaves it 20 bytes long, and writing past the end extends it.
			final java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw");
			out.seek(position);
			out.write(buffer, offset, length);
			out.close();
			return length;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Writes length bytes from the start of buffer to name.bin in the app's files. MODE_PRIVATE
	 * replaces the file and MODE_APPEND adds to its end. Returns length, or -1 on any error.
	 */
	@Override
	public int storeBlob(final String filename, final byte[] buffer, final int length, final boolean append) {
		int totalWritten = length;
		try {
			final FileOutputStream out = GameActivityBase.appContext.openFileOutput(filename + ".bin", append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
			out.write(buffer, 0, length);
			out.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			totalWritten = -1;
		}
		return totalWritten;
	}
	
	/**
	 * With loadNext, loads the next queued sound or texture, then returns progress from 1 to 100.
	 * Without it, only reports progress. Once drained, resets the queue and returns 0. After 3 of
	 * 10 loads: 1 + 297 / 10 = 30, and the last load gives 100.
	 */
	@Override
	public int loadQueued(final boolean loadNext) {
		if (GameActivityBase.pendingLoadIndex >= GameActivityBase.pendingLoadCount) {
			GameActivityBase.pendingLoadCount = 0;
			GameActivityBase.pendingLoadIndex = 0;
			return 0;
		}
		if (loadNext) {
			final ItemInfo t = GameActivityBase.loadQueue[GameActivityBase.pendingLoadIndex];
			// queued entries with a sound key are sounds, the rest are textures
			if (t.soundKey != 0) {
				int soundId = -1;
				try {
					final int resId = getRawResourceId(t.name);
					final AssetFileDescriptor afd = GameActivityBase.resources.openRawResourceFd(resId);
					soundId = GameActivityBase.soundPool.load(afd, 1);
					afd.close();
				}
				catch (Exception ex) {}
				// Fixed sounds carry bit 0x20000 and their handle in the low byte. Group sounds
				// carry the group in bits 8 to 15: key 0x10205 stores into group 2, entry 5. A
				// failed load stores -1.
				if ((t.soundKey & 0x20000) != 0x0) {
					GameActivityBase.soundIds[t.soundKey & 0xFF] = soundId;
				}
				else {
					GameActivityBase.soundIdsByGroup[t.soundKey >> 8 & 0xFF][t.soundKey & 0xFF] = soundId;
				}
			}
			else {
				uploadTexture(t);
			}
			// The slot is cleared so the queue holds no reference to a loaded record.
			GameActivityBase.loadQueue[GameActivityBase.pendingLoadIndex] = null;
			++GameActivityBase.pendingLoadIndex;
		}
		return 1 + GameActivityBase.pendingLoadIndex * 99 / GameActivityBase.pendingLoadCount;
	}
	
	/**
	 * Opens a file in the app's files under the exact name given, with no ".bin" added. b selects
	 * append. Returns null on failure.
	 */
	@Override
	public OutputStream openOutput(final String s, final boolean b) {
		try {
			return GameActivityBase.appContext.openFileOutput(s, b ? Context.MODE_APPEND : Context.MODE_PRIVATE);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fills a rectangle in the 320x240 2D space with the top-left-origin quad. 5632 >> 8 selects
	 * program 22, and since it is below 5888 it is alpha blended.
	 */
	@Override
	public void fillRect(final float x, final float y, final float width, final float height, final float[] tint) {
		GameActivityBase.modelMatrix[0] = width;
		GameActivityBase.modelMatrix[5] = height;
		GameActivityBase.modelMatrix[12] = x;
		GameActivityBase.modelMatrix[13] = y;
		GameActivityBase.modelMatrix[14] = 0.0f;
		Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.viewMatrix, GameActivityBase.modelMatrix);
		drawQuad(5632, tint, null, null, 4);
	}
	
	/**
	 * Draws a world sprite through the perspective projection, centred on (x, y, z) relative to
	 * the camera, optionally rotated by angleDeg about its centre. texRect selects the texture
	 * area and blendType the program and blend, as in drawQuad.
	 */
	@Override
	public void drawSprite(final int textureId, float x, float y, final float width, final float height, float z, final float[] texRect, final float angleDeg, final float[] tint, final int blendType) {
		final ItemInfo texture = textureTable[textureId];
		// x is made camera-relative; y and z are negated around the camera. x 100 with camera x 40
		// gives 60; y 10 with camera y 0 gives -10.
		x -= cameraPos[0];
		y = -y + cameraPos[1];
		z = -z + cameraPos[2];
		if (angleDeg != 0.0f) {
			Matrix4.setIdentity(GameActivityBase.rotationMatrix);
			GameActivityBase.modelMatrix[0] = width;
			GameActivityBase.modelMatrix[5] = height;
			GameActivityBase.modelMatrix[12] = 0.0f;
			GameActivityBase.modelMatrix[13] = 0.0f;
			GameActivityBase.modelMatrix[14] = 0.0f;
			final float rad = (float)(angleDeg * 3.141592653589793 / 180.0);
			final float sin = (float)Math.sin(rad);
			final float cos = (float)Math.cos(rad);
			GameActivityBase.rotationMatrix[0] = cos;
			GameActivityBase.rotationMatrix[1] = -sin;
			GameActivityBase.rotationMatrix[4] = sin;
			GameActivityBase.rotationMatrix[5] = cos;
			// Rotation times scale gives a rotated, sized quad. The translation is then written
			// into the product, so the sprite turns about its own centre and not about the camera.
			Matrix4.multiply(GameActivityBase.tempMatrix, GameActivityBase.rotationMatrix, GameActivityBase.modelMatrix);
			GameActivityBase.tempMatrix[12] = x;
			GameActivityBase.tempMatrix[13] = y;
			GameActivityBase.tempMatrix[14] = z;
			Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.projectionMatrix, GameActivityBase.tempMatrix);
		}
		else {
			GameActivityBase.modelMatrix[0] = width;
			GameActivityBase.modelMatrix[5] = height;
			GameActivityBase.modelMatrix[12] = x;
			GameActivityBase.modelMatrix[13] = y;
			GameActivityBase.modelMatrix[14] = z;
			Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.projectionMatrix, GameActivityBase.modelMatrix);
		}
		drawQuad(blendType, tint, texRect, texture, 0);
	}
	
	/**
	 * Plays a sound at 0.25 times the effects setting, so setting 4 gives full volume. The stream
	 * this sound last started is stopped first. SoundPool.play takes priority before loop, so the
	 * fixed 1 is the stream priority and the priority argument is the loop count: 0 plays once, -1
	 * repeats until stopped.
	 */
	@Override
	public void playSound(final int soundHandle, final int priority) {
		final int soundId = getSoundId(soundHandle);
		if (soundId >= 0) {
			final float vol = 0.25f * GameState.sfxOptions.selected;
			GameActivityBase.soundPool.stop(GameActivityBase.streamIds.get(soundId));
			GameActivityBase.streamIds.put(soundId, GameActivityBase.soundPool.play(soundId, vol, vol, 1, priority, 1.0f));
		}
	}
	
	/**
	 * Loads or unloads all sounds of one group. Loading queues a record for each entry not yet
	 * loaded. Unloading frees each entry in SoundPool and marks it -1. A group with no entries is
	 * skipped before its id array is created.
	 */
	@Override
	public void loadSoundGroup(final int groupIndex, final boolean load) {
		final int[][] soundGroups = GameState.soundGroups;
		if (GameActivityBase.soundIdsByGroup == null) {
			GameActivityBase.soundIdsByGroup = new int[soundGroups.length][];
		}
		if (soundGroups[groupIndex].length == 0) {
			return;
		}
		if (GameActivityBase.soundIdsByGroup[groupIndex] == null) {
			GameActivityBase.soundIdsByGroup[groupIndex] = new int[soundGroups[groupIndex].length];
			for (int i = 0; i < GameActivityBase.soundIdsByGroup[groupIndex].length; ++i) {
				GameActivityBase.soundIdsByGroup[groupIndex][i] = -1;
			}
		}
		for (int i = 0; i < soundGroups[groupIndex].length; ++i) {
			if (load) {
				if (GameActivityBase.soundIdsByGroup[groupIndex][i] >= 0) {
					continue;
				}
				final int fileId = soundGroups[groupIndex][i];
				// Names are the lower-case group name plus a three-digit number: file 7 in a group
				// named "Hits" becomes "hits007".
				String numStr;
				if (fileId < 10) {
					numStr = "00" + fileId;
				}
				else if (fileId < 100) {
					numStr = "0" + fileId;
				}
				else {
					numStr = "" + fileId;
				}
				final ItemInfo record = new ItemInfo();
				record.name = GameState.soundGroupNames[groupIndex].toLowerCase() + numStr + "";
				// Bit 0x10000 makes the key nonzero, which is how loadQueued tells sounds from
				// textures. Without 0x20000 it lands in the group table.
				record.soundKey = (0x10000 | groupIndex << 8 | i);
				this.queueLoad(record);
			}
			else {
				GameActivityBase.soundPool.unload(GameActivityBase.soundIdsByGroup[groupIndex][i]);
				GameActivityBase.soundIdsByGroup[groupIndex][i] = -1;
			}
		}
	}
	
	/**
	 * Draws count quads from one texture with state set once. A negative slot or an unloaded
	 * texture draws nothing. Each quad reads x, y, width and height at quads[stride * i], and its
	 * tint at tints[i * 4]. With stride 6 and startIndex 2, the first quad reads quads[12..15] and
	 * tints[8..11].
	 */
	@Override
	public void drawBatch(final int textureId, final float[] quads, final int stride, final int startIndex, final int count, final float[] tints, final int blendType) {
		if (textureId < 0) {
			return;
		}
		final ItemInfo texture = textureTable[textureId];
		if (texture.textureId < 0) {
			return;
		}
		final RecordBounds shaderProgram = GameActivityBase.shaderPrograms[blendType >> 8];
		if (GameActivityBase.currentProgram != shaderProgram) {
			GLES20.glUseProgram(shaderProgram.left);
			GameActivityBase.currentProgram = shaderProgram;
		}
		if (GameActivityBase.currentProgram.width >= 0) {
			if (customPalette == null) {
				GLES20.glUniform4f(GameActivityBase.currentProgram.width, 0.0f, 0.0f, 0.0f, 0.0f);
				GLES20.glUniform4f(GameActivityBase.currentProgram.height, 0.0f, 0.0f, 0.0f, 0.0f);
			}
			else {
				GLES20.glUniform4f(GameActivityBase.currentProgram.width, customPalette[0], customPalette[1], customPalette[2], customPalette[3]);
				GLES20.glUniform4f(GameActivityBase.currentProgram.height, customPalette[4], customPalette[5], customPalette[6], customPalette[7]);
			}
		}
		if (tints == null) {
			GLES20.glUniform4f(GameActivityBase.currentProgram.right, 1.0f, 1.0f, 1.0f, 1.0f);
		}
		if (GameActivityBase.currentProgram.bottom >= 0) {
			GLES20.glUniform4f(GameActivityBase.currentProgram.bottom, 1.0f, 1.0f, 0.0f, 0.0f);
		}
		if (texture != null) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
		}
		if (blendType < 5888 && GameActivityBase.blendMode == 1) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GameActivityBase.blendMode = 0;
		}
		else if (blendType >= 5888 && GameActivityBase.blendMode == 0) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			GameActivityBase.blendMode = 1;
		}
		for (int i = startIndex; i < startIndex + count; ++i) {
			final int offset = stride * i;
			GameActivityBase.modelMatrix[0] = quads[offset + 2];
			GameActivityBase.modelMatrix[5] = quads[offset + 3];
			GameActivityBase.modelMatrix[12] = quads[offset + 0];
			GameActivityBase.modelMatrix[13] = quads[offset + 1];
			GameActivityBase.modelMatrix[14] = 0.0f;
			Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.viewMatrix, GameActivityBase.modelMatrix);
			GLES20.glUniformMatrix4fv(GameActivityBase.currentProgram.top, 1, false, GameActivityBase.mvpMatrix, 0);
			if (tints != null) {
				// With no tints, the white set before the loop applies to every quad.
				GLES20.glUniform4f(GameActivityBase.currentProgram.right, tints[i * 4 + 0], tints[i * 4 + 1], tints[i * 4 + 2], tints[i * 4 + 3]);
			}
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
		}
	}
	
	/**
	 * 2D sprite: layers holds x, y, width and height, uvLayers the texture rectangle, quad the
	 * tint, and color the shader and blend value passed to drawQuad as blendType. An unloaded
	 * texture draws nothing.
	 */
	@Override
	public void drawSprite(final int textureId, final float[] layers, final float[] uvLayers, final float[] quad, final int color) {
		final ItemInfo texture = textureTable[textureId];
		if (texture.byteSize < 0) {
			return;
		}
		GameActivityBase.modelMatrix[0] = layers[2];
		GameActivityBase.modelMatrix[5] = layers[3];
		GameActivityBase.modelMatrix[12] = layers[0];
		GameActivityBase.modelMatrix[13] = layers[1];
		GameActivityBase.modelMatrix[14] = 0.0f;
		Matrix4.multiply(GameActivityBase.mvpMatrix, GameActivityBase.viewMatrix, GameActivityBase.modelMatrix);
		drawQuad(color, quad, uvLayers, texture, 4);
	}
	
	/**
	 * Sets up the platform side in an order Android requires. It checks GL ES 2.0, configures the
	 * window before any content view, moves old preferences once, builds the resolution list and
	 * render size, then creates the GL view and input. flags 0x4 keeps a preset render size, 0x2
	 * skips controller setup, and 0x1 shows the MOGA prompt.
	 */
	public void setup(final Activity gameActivity, final GameActivityBase gameInstance, final int flags) {
		final ConfigurationInfo configInfo = ((ActivityManager)gameActivity.getSystemService("activity")).getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so anything below 0x20000
		// lacks ES 2.0. 0x30000 gives glVersion 300.
		if (configInfo.reqGlEsVersion < 131072) {
			throw new RuntimeException("OpenGL ES 2.0 not supported.\r\nGame can not run on this device.");
		}
		glVersion = (configInfo.reqGlEsVersion >> 16) * 100;
		GameActivityBase.activity = gameActivity;
		GameActivityBase.displayMetrics = new DisplayMetrics();
		// A window feature must be requested before setContentView, which happens later in this
		// method.
		GameActivityBase.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		GameActivityBase.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GameActivityBase.activity.getWindowManager().getDefaultDisplay().getMetrics(GameActivityBase.displayMetrics);
		GameActivityBase.resources = GameActivityBase.activity.getResources();
		GameActivityBase.appContext = GameActivityBase.activity.getApplicationContext();
		GameActivityBase.packageName = GameActivityBase.appContext.getPackageName();
		GameActivityBase.instance = gameInstance;
		// The package version name, when it can be read, replaces GameClient.version.
		String version = GameClient.version;
		try {
			version = getVersionName();
		}
		catch (Exception ignored) {
		}
		// settings from old preference storage are moved into the settings file once
		final SharedPreferences preferences = GameActivityBase.activity.getSharedPreferences("Norvovia", 0);
		// The move runs only while the old store holds a non-empty "LANG" entry. Only String
		// values are copied, as key then value. The preferences are cleared after storeBlob has
		// been called, so the move does not repeat.
		if (preferences.getString("LANG", "").length() > 0) {
			settingsBuffer.length = 0;
			try {
				final Map<String, ?> all = preferences.getAll();
				final Object[] keys = all.keySet().toArray();
				for (int i = 0; i < keys.length; ++i) {
					final String key = (String)keys[i];
					final Object value = all.get(key);
					if (value != null && value instanceof String) {
						settingsBuffer.writeString(key);
						settingsBuffer.writeString((String)value);
					}
				}
				storeBlob(settingsFile, settingsBuffer.data, settingsBuffer.length, false);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.commit();
			}
			catch (Exception ex) {
				settingsBuffer.length = 0;
				ex.printStackTrace();
			}
		}
		boolean nativeListed = false;
		int count = 0;
		// Each candidate width gets a height with the display's aspect ratio, and only sizes that
		// fit the display are listed. On 1920x1080, width 1280 gives 1280x720. The display's own
		// size is added if no candidate matched it.
		for (int i = 0; i < resolutionWidths.length; ++i) {
			final int w = resolutionWidths[i];
			final int h = GameActivityBase.displayMetrics.heightPixels * w / GameActivityBase.displayMetrics.widthPixels;
			if (w <= GameActivityBase.displayMetrics.widthPixels && h <= GameActivityBase.displayMetrics.heightPixels) {
				resolutionNames[count] = String.valueOf(w) + "" + h;
				++count;
			}
			if (w == GameActivityBase.displayMetrics.widthPixels && h == GameActivityBase.displayMetrics.heightPixels) {
				nativeListed = true;
			}
		}
		if (!nativeListed) {
			resolutionNames[count] = String.valueOf(GameActivityBase.displayMetrics.widthPixels) + "" + GameActivityBase.displayMetrics.heightPixels;
			++count;
		}
		resolutionNames[count] = "";
		if ((flags & 0x4) == 0x0) {
			screenWidth = GameActivityBase.displayMetrics.widthPixels;
			screenHeight = GameActivityBase.displayMetrics.heightPixels;
			dpiX = GameActivityBase.displayMetrics.xdpi;
			dpiY = GameActivityBase.displayMetrics.ydpi;
			forcedResolution = null;
		}
		else {
			// With a preset render size, dpi is scaled to it: 960 of 1920 pixels at 400 dpi gives
			// 200.
			forcedResolution = String.valueOf(screenWidth) + "" + screenHeight;
			dpiX = GameActivityBase.displayMetrics.xdpi * screenWidth / GameActivityBase.displayMetrics.widthPixels;
			dpiY = GameActivityBase.displayMetrics.ydpi * screenHeight / GameActivityBase.displayMetrics.heightPixels;
		}
		GameActivityBase.instance.init();
		selectProfile("");
		controllerLabel = "Gamepad";
		this.renderScaleX = (float)screenWidth / GameActivityBase.displayMetrics.widthPixels;
		this.renderScaleY = (float)screenHeight / GameActivityBase.displayMetrics.heightPixels;
		GameClient.version = version;
		keyRowHeight = (screenHeight <= 480) ? 128 : 108;
		GameActivityBase.glView = new GameGLView(GameActivityBase.activity);
		GameActivityBase.glView.setEGLContextClientVersion(2);
		GameActivityBase.glView.setEGLConfigChooser(false);
		// If both dimensions differ from the display, the surface is fixed at the render size and
		// the system scales it to the view.
		if (screenWidth != GameActivityBase.displayMetrics.widthPixels && screenHeight != GameActivityBase.displayMetrics.heightPixels) {
			GameActivityBase.glView.getHolder().setFixedSize(screenWidth, screenHeight);
		}
		// GLSurfaceView needs the client version and config chooser before setRenderer, and
		// setRenderMode only after it.
		GameActivityBase.glView.setRenderer(this);
		GameActivityBase.glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		GameActivityBase.activity.setContentView(GameActivityBase.glView);
		GameActivityBase.glView.setFocusable(true);
		GameActivityBase.glView.setFocusableInTouchMode(true);
		GameActivityBase.glView.requestFocus();
		// Without flag 0x2, a MOGA controller is tried first and the default mapping is the
		// fallback. With the flag, neither mapping is installed here.
		if ((flags & 0x2) == 0x0) {
			if (!initMoga()) {
				setDefaultInput();
			}
			else if ((flags & 0x1) != 0x0) {
				mogaPrompt.show(500);
			}
		}
		GameEngine.videoAdReady = videoads.VideoAds.isReady();
		GameEngine.platformFeatures = "S";
		GameClient.modernApi = Build.VERSION.SDK_INT > 9;
		GameClient.localPlayer.properties.put("UUID", deviceId());
	}
	
	/**
	 * Opens a native text field with a button over the GL view, or closes it when text is null.
	 * Nothing happens while an overlay, such as a video, already exists. Game coordinates are in
	 * 320x240 units.
	 */
	public void showTextInput(final String text, final int x, final int y, final int width, final int height, final int flags) {
		if (text == null) {
			removeTextInput();
		}
		else if (GameActivityBase.overlayLayout == null) {
			final int viewW = GameActivityBase.glView.getWidth();
			final int viewH = GameActivityBase.glView.getHeight();
			// Scales game units to view pixels: on a 1280x720 view, x 40 becomes 160 and y 120
			// becomes 360.
			final int fieldLeft = x * viewW / 320;
			final int fieldTop = y * viewH / 240;
			final int fieldWidth = width * viewW / 320;
			final int fieldHeight = height * viewH / 240;
			// The button takes 30% of the field width, at most 200 pixels, from the field's right
			// end: an 800-pixel field gets a 200-pixel button and a 600-pixel edit box.
			final int buttonWidth = Math.min(200, fieldWidth * 3 / 10);
			GameActivityBase.overlayLayout = new RelativeLayout(GameActivityBase.activity);
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewW, viewH);
			GameActivityBase.overlayLayout.setLayoutParams(layoutParams);
			GameActivityBase.textInputFlags = flags;
			GameActivityBase.inputField = new EditText(GameActivityBase.activity);
			GameActivityBase.inputField.setText(text);
			GameActivityBase.inputField.setSingleLine(true);
			// Flags 0x08 or 0x10 hide input: 129 is TYPE_CLASS_TEXT with
			// TYPE_TEXT_VARIATION_PASSWORD.
			if ((flags & 0x18) != 0x0) {
				GameActivityBase.inputField.setHint("Password");
				GameActivityBase.inputField.setInputType(129);
			}
			else if ((flags & 0x2) != 0x0) {
				GameActivityBase.inputField.setHint("FighterTag");
			}
			else if ((flags & 0x1) != 0x0) {
				GameActivityBase.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			GameActivityBase.inputField.requestFocus();
			final RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(fieldWidth - buttonWidth, fieldHeight);
			fieldParams.leftMargin = fieldLeft;
			fieldParams.topMargin = fieldTop;
			GameActivityBase.overlayLayout.addView(GameActivityBase.inputField, fieldParams);
			GameActivityBase.inputButton = new Button(GameActivityBase.activity);
			GameActivityBase.inputButton.setText(((flags & 0x1) != 0x0) ? "Send" : "");
			// The button routes clicks to onClick, which accepts or rejects the text.
			GameActivityBase.inputButton.setOnClickListener(this);
			final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, fieldHeight);
			buttonParams.leftMargin = fieldLeft + fieldWidth - buttonWidth;
			buttonParams.topMargin = fieldTop;
			GameActivityBase.overlayLayout.addView(GameActivityBase.inputButton, buttonParams);
			GameActivityBase.activity.addContentView(GameActivityBase.overlayLayout, new ViewGroup.LayoutParams(viewW, viewH));
		}
	}
	
	public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
		// the game's own keyboard leaves textInputFlags set when its entry ends (inputMode 0)
		if (GameActivityBase.textInputFlags != 0 && GameState.inputMode != 0) {
			// During text entry, Back closes the field on the UI thread, and L1 and L2 cycle the
			// chat channel.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				GameActivityBase.activity.runOnUiThread(new TextInputCancelRunnable(this));
			}
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
				cycleChannel(5);
			}
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
				cycleChannel(6);
			}
			else {
				// Other keys return false, so Android treats them as unhandled.
				return false;
			}
			return true;
		}
		// With no popup open, Menu and Back become engine button states -13 and -12, except that
		// Menu on screen 0 with a game menu goes to the battle engine directly.
		if (MenuScreen.popupIndex < 0) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (GameState.hasMenu && MenuScreen.screenState == 0) {
					BattleEngine.handleKeyPress(86, 0);
					return true;
				}
				setButtonState(0, -13);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setButtonState(0, -12);
				return true;
			}
		}
		// Other keys update the held state on the pad assigned to the sending device.
		return setKeyHeld(keyCode, padOf(event), true);
	}

	// the devices that have sent keys, in order: the n-th device plays pad n (a second
	// player's keyboard or gamepad the second side), as far as there are pads
	private static final java.util.ArrayList<Integer> padDevices = new java.util.ArrayList<Integer>();

	/**
	 * Gives each new device the next pad until all padFrameMap rows are taken. A device that came
	 * too late, or a null event, maps to pad 0.
	 */
	static int padOf(final KeyEvent event) {
		final Integer device = Integer.valueOf(event == null ? 0 : event.getDeviceId());
		if (!padDevices.contains(device) && padDevices.size() < padFrameMap.length) {
			padDevices.add(device);
		}
		return Math.max(0, padDevices.indexOf(device));
	}
	
	@Override
	public boolean isProductOwned(final app.data.Product product) {
		// owned: bought in the store (BillingHelper.queryTask) or recorded in the options file (loadOptions)
		return product != null && product.purchased && product.enabled;
	}
	
	// action 2 (ScriptLoader.showVideoAd): show a video ad; the ad service reports it watched
	// and the game rewards it (ScriptLoader.rewardPlayer(2))
	@Override
	public boolean allowInput(final boolean enabled, final int action) {
		// Action 2 returns whether the ad could be shown. Any other action, or enabled false,
		// returns true.
		if (enabled && action == 2) {
			return videoads.VideoAds.show(new Runnable() {
				public void run() {
					ScriptLoader.rewardPlayer(2);
				}
			});
		}
		return true;
	}
	
	/**
	 * Stops the stream that playSound last started for this sound; the stored stream id is kept.
	 */
	@Override
	public void stopSound(final int soundHandle) {
		final int soundId = getSoundId(soundHandle);
		if (soundId >= 0) {
			GameActivityBase.soundPool.stop(GameActivityBase.streamIds.get(soundId));
		}
	}
	
	/**
	 * Plays looping music from a raw resource named by the track number, so track 12 reads
	 * resource "12". action 1 or a music setting of 0 stops playback. action 2 while playing
	 * restarts from the beginning. Volume is 0.2 times the setting, so 5 is full.
	 */
	@Override
	public void playMusic(final int trackId, final int action) {
		if (GameActivityBase.musicPlayer == null) {
			GameActivityBase.musicPlayer = new MediaPlayer();
		}
		if (action == 1 || GameState.musicOptions.selected == 0) {
			if (GameActivityBase.musicPlayer.isPlaying()) {
				GameActivityBase.musicPlayer.stop();
			}
			return;
		}
		// action 2 with nothing playing falls through and loads the track.
		if (action == 2 && GameActivityBase.musicPlayer.isPlaying()) {
			GameActivityBase.musicPlayer.seekTo(0);
			return;
		}
		final float volume = GameState.musicOptions.selected * 0.2f;
		try {
			GameActivityBase.musicPlayer.reset();
			final int resId = getRawResourceId("" + trackId);
			final AssetFileDescriptor afd = GameActivityBase.resources.openRawResourceFd(resId);
			GameActivityBase.musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			GameActivityBase.musicPlayer.setLooping(true);
			GameActivityBase.musicPlayer.setOnCompletionListener(null);
			GameActivityBase.musicPlayer.setVolume(volume, volume);
			// prepare runs synchronously on the calling thread. Any failure is dropped, leaving
			// the player reset and silent.
			GameActivityBase.musicPlayer.prepare();
			GameActivityBase.musicPlayer.start();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * During text entry, releases are still recorded so no key stays held. Back, L1 and L2 are
	 * reported as handled, other keys not.
	 */
	public boolean handleKeyUp(final int keyCode, final KeyEvent event) {
		if (GameActivityBase.textInputFlags != 0) {
			setKeyHeld(keyCode, padOf(event), false);
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2;
			}
			return true;
		}
		else {
			return setKeyHeld(keyCode, padOf(event), false);
		}
	}
	
	/**
	 * Releases both players and finishes the activity.
	 */
	@Override
	public void quit() {
		if (GameActivityBase.musicPlayer != null) {
			GameActivityBase.musicPlayer.stop();
			GameActivityBase.musicPlayer.release();
			GameActivityBase.musicPlayer = null;
		}
		if (GameActivityBase.videoPlayer != null) {
			GameActivityBase.videoPlayer.stop();
			GameActivityBase.videoPlayer.release();
			GameActivityBase.videoPlayer = null;
		}
		GameActivityBase.activity.finish();
		// A negative resizeMode stops onDrawFrame from running frames. A later onSurfaceCreated
		// reloads fonts and menus but not sounds.
		resizeMode = -1;
	}
	
	/**
	 * Deletes every loaded texture of one group, but only on the render thread and once
	 * textureBytes has reached the budget. Deleted records keep their slot with -1 id and size, so
	 * loadTexture or reloadTextures can recreate them.
	 */
	@Override
	public void unloadTexture(final int flags) {
		if (Thread.currentThread() != GameActivityBase.renderThread || GameActivityBase.textureBytes < GameActivityBase.maxTextureBytes) {
			return;
		}
		final int[] tex = new int[1];
		for (int i = 0; i < GameActivityBase.textureCount; ++i) {
			final ItemInfo t = textureTable[i];
			if (t.group == flags && t.byteSize >= 0) {
				tex[0] = t.textureId;
				GLES20.glDeleteTextures(1, tex, 0);
				GameActivityBase.textureBytes -= t.byteSize;
				t.textureId = -1;
				t.byteSize = -1;
			}
		}
	}
	
	@Override
	public boolean canRepeat(final int controlId, final int repeatMode) {
		return false;
	}
	
	/**
	 * Puts resizeMode at 1, so the next onSurfaceCreated rebuilds only GL objects, and frames can
	 * run.
	 */
	@Override
	public void onResume() {
		resizeMode = 1;
	}
	
	/**
	 * Recreates textures whose GL names are gone, as after losing the context. Each gets a new
	 * name and is queued. flags below 0 covers every group.
	 */
	@Override
	public void reloadTextures(final int flags) {
		for (int i = 0; i < GameActivityBase.textureCount; ++i) {
			final ItemInfo t = textureTable[i];
			if ((flags < 0 || t.group == flags) && !GLES20.glIsTexture(t.textureId)) {
				final int[] tex = new int[1];
				GLES20.glGenTextures(1, tex, 0);
				// The old size is taken off the total before queueLoad zeroes it, so the re-upload
				// counts each texture once.
				GameActivityBase.textureBytes -= t.byteSize;
				t.textureId = tex[0];
				this.queueLoad(t);
			}
		}
	}
	
	@Override
	public boolean allowRepeat(final int keyCode, final int mode) {
		return false;
	}
	
	/**
	 * A path without '/' opens the raw resource directly. "archive/entry" opens the zipped raw
	 * resource and scans entries, ignoring case. The ZipInputStream returned is positioned at that
	 * entry and ends where the entry ends, and the caller closes it. A missing entry or any error
	 * gives null.
	 */
	@Override
	public InputStream openAsset(final String assetPath) {
		try {
			final int sep = assetPath.indexOf(47);
			if (sep < 0) {
				return GameActivityBase.resources.openRawResource(getRawResourceId(assetPath));
			}
			// "archive/entry" paths are read from a zipped raw resource
			final InputStream zippedFile = GameActivityBase.resources.openRawResource(getRawResourceId(assetPath.substring(0, sep)));
			final ZipInputStream zin = new ZipInputStream(zippedFile);
			ZipEntry entry = zin.getNextEntry();
			final String targetEntry = assetPath.substring(sep + 1);
			while (entry != null) {
				if (entry.getName().equalsIgnoreCase(targetEntry)) {
					return zin;
				}
				entry = zin.getNextEntry();
			}
			zin.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the first IPv4 address, a 4-byte address that is not loopback, on an interface that
	 * is up, not loopback and not virtual. Returns "" when there is none or enumeration fails.
	 */
	@Override
	public String getLocalAddress() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				final Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					final InetAddress addr = addresses.nextElement();
					if (!addr.isLoopbackAddress() && (addr.getAddress()).length == 4) {
						return addr.getHostAddress();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	@Override
	public boolean isValidSlot(final int slotCode) {
		return false;
	}
	
	@Override
	public String getPlatformName() {
		return android.os.Build.MODEL;
	}
	
	/**
	 * startVideo reads the name from videoName, so it is stored before the work is posted to the
	 * UI thread, where views can be created.
	 */
	@Override
	public void playVideo(final String name) {
		GameActivityBase.videoName = name + "";
		GameActivityBase.activity.runOnUiThread(new VideoStartRunnable(this));
	}
	
	@Override
	public void logError(final String s) {
		Log.v("Norvovia", s);
	}
	
	/**
	 * True only if the mobile or Wi-Fi network reports connected. Other network types and any
	 * error give false.
	 */
	@Override
	public boolean isNetworkAvailable() {
		boolean connected = false;
		try {
			final ConnectivityManager connMgr = (ConnectivityManager)GameActivityBase.activity.getSystemService("connectivity");
			final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				connected = true;
			}
			else {
				final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi != null && wifi.isConnected()) {
					connected = true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return connected;
	}
	
	/**
	 * Linear search for an exact name match in the used slots. A miss returns 0, the same value as
	 * the first slot.
	 */
	@Override
	public int findTexture(final String assetName) {
		for (int i = 0; i < GameActivityBase.textureCount; ++i) {
			if (textureTable[i].name.equals(assetName)) {
				return i;
			}
		}
		return 0;
	}
	
	// the restore that ScriptLoader.startRestore asks for: the store's purchases are marked as the
	// query marks them, and onProductChanged(null) ends the restore
	@Override
	public boolean hasAudio() {
		// Runs the query on the calling thread and always returns true.
		BillingHelper.queryTask.run();
		return true;
	}
	
	// a purchase request (MenuScreen.setSubtitle): the store completes it or not; only what the
	// store then holds as bought is marked owned
	@Override
	public void dismissNotice(final app.data.Product product) {
		// Does nothing when product or BillingHelper.billingService is null. The buy call's result
		// code is logged, and only RESULT_OK runs BillingHelper.queryTask.
		final com.a.a.a.b service = BillingHelper.billingService;
		if (product == null || service == null) {
			return;
		}
		final int code = service.buy(GameActivityBase.packageName, product.id, "inapp");
		Log.v("BillingHelper", "PURCHASE " + product.id + ": " + code);
		if (code == com.a.a.a.b.RESULT_OK) {
			BillingHelper.queryTask.run();
		}
	}
	
	/**
	 * Opens a file in the app's files under the exact name; null when it is missing or cannot be
	 * opened.
	 */
	@Override
	public InputStream openFile(final String filename) {
		try {
			return GameActivityBase.appContext.openFileInput(filename);
		}
		catch (FileNotFoundException ex2) {}
		catch (Exception ex) {}
		return null;
	}
	
	@Override
	public boolean isTouchEnabled() {
		return false;
	}
	
	@Override
	public String openUrl(final String url) {
		final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		GameActivityBase.activity.startActivity(intent);
		return url;
	}
	
	@Override
	public boolean isDemo() {
		return false;
	}
	
	/**
	 * Takes the native field's text, or pendingText when no field is open. It accepts the text
	 * when flag 0x1 is set or it has more than 3 characters: "abcd" passes, "abc" clears
	 * pendingText and the field stays open. Accepted text is stored, the field is closed and key
	 * 10 goes to the battle engine.
	 */
	@Override
	public void onClick(final View v) {
		final String text = (GameActivityBase.inputField != null) ? GameActivityBase.inputField.getText().toString() : GameState.textInput.pendingText;
		if (((GameActivityBase.textInputFlags & 0x1) != 0x0 || text.length() > 3)) {
			GameState.textInput.pendingText = text;
			this.removeTextInput();
			BattleEngine.handleKeyPress(10);
		}
		else {
			GameState.textInput.pendingText = "";
		}
	}
	
	@Override
	public void onDrawFrame(final GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The viewport from onSurfaceChanged is applied here. On 720 pixels, topOffset 40 and
		// renderScaleY 0.5, it is 720 - 20 = 700 pixels tall.
		if (GameActivityBase.resizePending) {
			final int h = (int)(screenHeight - GameActivityBase.topOffset * this.renderScaleY);
			GLES20.glViewport(0, 0, screenWidth, h);
			GameActivityBase.resizePending = false;
		}
		GameActivityBase.renderThread = Thread.currentThread();
		// Frames run only once startup has finished (resizeMode > 0), with no video player and the
		// engine not busy. The pad is polled first, so the frame sees this frame's keys.
		if (resizeMode > 0 && GameActivityBase.videoPlayer == null && !this.isBusy()) {
			this.pollMoga(0);
			try {
				this.runFrame();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Called on the GL thread when the surface size changes. It stores the size less the scaled
	 * top offset, and leaves the viewport to the next onDrawFrame.
	 */
	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		screenWidth = width;
		screenHeight = (int)(height - GameActivityBase.topOffset * this.renderScaleY);
		GameActivityBase.resizePending = true;
	}
	
	/**
	 * Runs for the first surface and again after the GL context is lost, when every GL name is
	 * gone. Textures are requeued and buffers, shaders and matrices rebuilt. resizeMode then
	 * decides what else reloads: 0 loads everything including sounds, below 0 fonts and menus,
	 * above 0 nothing more.
	 */
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		GameActivityBase.renderThread = Thread.currentThread();
		this.reloadTextures(-1);
		initBuffers();
		initShaders();
		// The frustum half-width at the near plane is tan(fov / 2), with half-height 0.75 of it. A
		// 90-degree fov gives 1 and 0.75, with near 1 and far 5000.
		final float viewWidth = (float)(Math.tan(GameState.fovDegrees / 360.0 * 3.141592653589793) * 1.0);
		final float maxV = viewWidth * 0.75f;
		Matrix4.setFrustum(GameActivityBase.projectionMatrix, -viewWidth, viewWidth, maxV, -maxV, 1.0f, 5000.0f);
		// The 2D view matrix maps 320x240 game units onto the viewport for text, rectangles and
		// batches.
		Matrix4.setOrtho(GameActivityBase.viewMatrix, 0.0f, 320.0f, 240.0f, 0.0f, 0.0f, 1.0f);
		if (resizeMode <= 0) {
			MenuScreen.loadFonts();
			MenuScreen.initMenus();
		}
		if (resizeMode == 0) {
			try {
				MenuScreen.readInt();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.initSounds();
		}
		if (resizeMode <= 0) {
			MenuScreen.resetMenu();
			resizeMode = 1;
		}
	}
	
	/**
	 * True if any running service's class name contains s; the first match returns.
	 */
	public boolean isServiceRunning(final String s) {
		final ActivityManager manager = (ActivityManager)GameActivityBase.appContext.getSystemService("activity");
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().contains(s)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates the SoundPool once, mixing up to 4 streams on the music stream. It queues the 58
	 * fixed sounds, named by their number, and then sound group 0. A second call does nothing.
	 */
	public void initSounds() {
		if (GameActivityBase.soundPool == null) {
			GameActivityBase.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			GameActivityBase.soundIds = new int[58];
			GameActivityBase.musicPlayer = null;
			for (int i = 0; i < 58; ++i) {
				final ItemInfo record = new ItemInfo();
				record.name = "" + i + "";
				record.soundKey = (0x20000 | i);
				this.queueLoad(record);
			}
			this.loadSoundGroup(0, true);
		}
	}
	
	@Override
	public void openLocal(final String name) {
		// a file the game downloaded into its files, shown by whatever app views it
		final Intent intent = new Intent("android.intent.action.VIEW", Uri.fromFile(new java.io.File(GameActivityBase.appContext.getFilesDir(), name)));
		try {
			GameActivityBase.activity.startActivity(intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the same source as onClick: the open field, otherwise pendingText.
	 */
	@Override
	public String textOf(final Object field) {
		return (GameActivityBase.inputField != null) ? GameActivityBase.inputField.getText().toString() : GameState.textInput.pendingText;
	}
	
	@Override
	public boolean isSignedIn() {
		return gameservices.GameServices.isSignedIn();
	}
	
	@Override
	public boolean openService(final int view) {
		return gameservices.GameServices.show(view);
	}
	
	// ACHIEVEMENTS (-301): the services' achievements view
	@Override
	public boolean showAchievements() {
		// The other service calls here also pass straight to GameServices and return its result.
		return gameservices.GameServices.show(gameservices.GameServices.ACHIEVEMENTS);
	}
	
	@Override
	public void submitScore(final int board, final int score) {
		gameservices.GameServices.submitScore(board, score);
	}
	
	static {
		// API 16 and later get 104857600 bytes (100 MiB) before unloadTexture may delete. Earlier
		// versions get 0, so unloading on the render thread is never held back there.
		maxTextureBytes = ((Build.VERSION.SDK_INT >= 16) ? 104857600 : 0);
		GameActivityBase.mvpMatrix = new float[16];
		GameActivityBase.rotationMatrix = new float[16];
		GameActivityBase.tempMatrix = new float[16];
		GameActivityBase.projectionMatrix = new float[16];
		GameActivityBase.viewMatrix = new float[16];
		// Slots that initShaders leaves unfilled stay null. drawQuad then draws nothing, and
		// drawTextRun falls back to program 0.
		GameActivityBase.shaderPrograms = new RecordBounds[32];
		GameActivityBase.blendMode = 0;
		// Identity, so the 2D paths only have to overwrite the scale and translation entries.
		GameActivityBase.modelMatrix = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		GameActivityBase.loadQueue = new ItemInfo[1024];
		GameActivityBase.textureCount = 0;
		GameActivityBase.textureBytes = 0;
		GameActivityBase.lineWidths = new float[8];
		GameActivityBase.words = new String[256];
		GameActivityBase.textBuilder = new StringBuffer();
		GameActivityBase.frameCounter = 0;
	}
}
