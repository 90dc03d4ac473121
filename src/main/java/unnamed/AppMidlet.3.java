package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Main canvas controller. pageList holds the open tabs by index, and state is the index of the
 * selected one. This class also receives browser events and LCDUI command events.
 */
public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {
	public static int pendingAction = -1;

	public Vector tabs = new Vector(3);

	public byte mode = (byte) 0;

	private int scrollOffset = 0;
	public WebClient webClient = null;
	public Display display = null;
	public PageStack currentPage = null;
	public byte state = -1;
	public Vector pageList = new Vector(4);
	public static byte flags2 = (byte) -1;
	public byte flag;
	public static int[] cachedIds = null;
	public static int[] colorTable = null;
	public static byte featureFlag = 0;
	public static byte displayMode = (byte) 0;
	public static byte inputMode = (byte) 0;
	public static int backgroundColor = 16777215;
	private String lastUrl3;
	public KeyMap defaultForm = null;
	public KeyMap bottomPane = null;
	public Vector entries = null;
	public byte[] cacheBytes = null;
	public static String lastUrl4 = "";
	public Stack navStack = new Stack();
	public Hashtable settingsTable = null;
	public Image[] icons = new Image[25];
	public int selectedIndex = 0;
	public static boolean autoSaveEnabled = true;
	public static boolean fieldsEnabled = true;
	public static boolean isBusy = false;
	public static long startTime2;
	public Command2 backCommand = new Command2(Resources.getString(323),
			(short) -89);
	public Command2 backButton = new Command2(Resources.getString(323),
			(short) -89);
	public Command2 forwardButton = new Command2(Resources.getString(330),
			(short) -1);
	public Command2 saveButton = new Command2(Resources.getString(324),
			(short) -88);
	public Command2 selectCommand;
	public Command2 centerCommand;
	public Command2 canvas;
	public Command2 exitCommand;
	public Command2 helpCommand;
	public Command2 settingsCommand;
	public Command2 bookmarkCommand;
	public Command2 leftSoftCommand;
	public Command2 addButton;
	public Command cancelCommand2;
	public Command homeCommand2;
	public Command cancelCommand3;
	public Command backToListCommand;
	public int actionCount = 0;
	private static byte TOOLTIP_SHOWING = (byte) 2;
	public static byte loadState = 0;
	public static short lastError = (short) -1;
	public static short errorCode = (short) -1;
	public static int[] dimensions2 = new int[] { 0, 0 };
	public Stack pageStack = new Stack();
	public PageStack pendingPage;
	private byte activeState = (byte) -1;
	public static int baseTicks;
	public static String cookieData = "";
	public static String lastUrl = "";
	public static String hostText = "";
	public static String pendingHost = "";
	public static String pathText = "";
	public static String pendingHeader = "";
	public static String platform = "java";
	public static String javaProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
	public static String deviceId = "";
	public static String buildCode = "352";
	public static String browserName = "PocketSurfer";
	public static String languageText = "en-us";
	public static String buildType = "release";
	public static boolean enabled = true;
	public byte defaultMode = (byte) 2;
	public static boolean enabledList3 = false;
	public MenuList contextMenu;

	/**
	 * Applies a submitted settings form: the given Board, or the current page's when value is
	 * null. Field names are setting ids. For checkbox-style ids an empty value means unchecked.
	 * Only a pageMode change triggers a reload at the end.
	 */
	private void applySettings(Object value) {
		PageStack page = currentTab();
		Board board = value == null ? page.getCurrentItem() : (Board) value;
		boolean changed = false;
		if (board != null) {
			// settings[0] holds field names and settings[1] the values at the same indexes. A
			// value that is not a byte makes Byte.parseByte throw NumberFormatException out of
			// this method.
			String[][] settings = board.fields.getNameValues();
			for (int i = 0; i < settings[0].length; i++) {
				byte value2;
				if ("1".equals(settings[0][i])) {
					// Only a real change of pageMode sets changed, so resubmitting the same mode
					// does not reload the page.
					if ((value2 = Byte.parseByte(settings[1][i]))
							!= AppConfig.pageMode) {
						AppConfig.configChanged = true;
						changed = true;
						AppConfig.pageMode = value2;
					}
				} else if (
						"3".equals(settings[0][i])) {
					// A text size of 0 is stored in textSize but never copied to lastTextSize,
					// which therefore keeps the last nonzero size.
					if (
							Byte.parseByte(settings[1][i]) != (byte) 0
							&& AppConfig.lastTextSize
									!= Byte.parseByte(settings[1][i])) {
						AppConfig.lastTextSize = Byte.parseByte(settings[1][i]);
					}
					AppConfig.textSize = Byte.parseByte(settings[1][i]);
				} else if ("12".equals(
						settings[0][i])) {
					AppConfig.imageMode = Byte.parseByte(settings[1][i]);
				} else if ("13".equals(settings[0][i])) {
					AppConfig.imageQuality = Byte.parseByte(settings[1][i]);
				} else if ("2".equals(settings[0][i])) {
					AppConfig.connectionMode = Byte.parseByte(settings[1][i]);
				} else if ("21".equals(
						settings[0][i])) {
					if ("".equals(settings[1][i])) {
						AppConfig.disableOption(0);
					} else {
						AppConfig.enableOption(0);
					}
				} else if ("22".equals(
						settings[0][i])) {
					if ("".equals(settings[1][i])) {
						AppConfig.disableOption(1);
					} else {
						AppConfig.enableOption(1);
					}
				} else if ("23".equals(
						settings[0][i])) {
					AppConfig.fullScreenFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if ("39".endsWith(settings[0][i])) {
					AppConfig.soundFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (
						"24".equals(settings[0][i])) {
					AppConfig.cacheEnabled = !settings[1][i].equals("");
				} else if ("6".equals(
						settings[0][i])) {
					AppConfig.cookiesEnabled = !settings[1][i].equals("");
				} else if ("7".equals(settings[0][i])) {
					AppConfig.scrollFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (
						("ext:bh_bt".equals(
								settings[0][i]))) {
					AppConfig.buttonMode = Byte
							.parseByte(settings[1][i]);
				} else if (("14".equals(
						settings[0][i]))) {
					AppConfig.scrollStep = Byte
							.parseByte(settings[1][i]);
				} else if (("12".equals(settings[0][i]))) {
					AppConfig.imageMode = Byte.parseByte(settings[1][i]);
				} else if (("20".equals(settings[0][i]))) {
					AppConfig.preloadFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("25".equals(settings[0][i]))) {
					AppConfig.statusBarHidden = settings[1][i].equals("");
				} else if (("25".equals(settings[0][i]))) {
					AppConfig.statusBarHidden = settings[1][i].equals("");
				} else if (("ext:bh_uz".equals(
						settings[0][i]))) {
					AppConfig.autoZoom = !settings[1][i].equals("");
				} else if (("15".equals(settings[0][i]))) {
					AppConfig.underlineLinks = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("16".equals(settings[0][i]))) {
					// Choosing the placeholder label stores an empty home page rather than the
					// label text.
					AppConfig.homePage = Resources.getString(248).equals(settings[1][i]) ? "" : settings[1][i];
				} else if (("17".equals(settings[0][i]))) {
					AppConfig.proxyAddress = Resources.getString(252).equals(settings[1][i]) ? "" : settings[1][i];
				} else if (("18".equals(settings[0][i]))) {
					byte previousTheme = AppConfig.themeIndex;
					AppConfig.themeIndex = Byte.parseByte(settings[1][i]);
					if (previousTheme != AppConfig.themeIndex) {
						AppConfig.themeChanged = true;
					}
				} else if (("26".equals(settings[0][i]))) {
					AppConfig.vibrateEnabled = !settings[1][i].equals("");
				} else if (("29".equals(settings[0][i]))) {
					AppConfig.fontStyle = Byte.parseByte(settings[1][i]);
				} else if (("30".equals(settings[0][i]))) {
					AppConfig.keyTone = !settings[1][i].equals("");
				} else if (("31".equals(settings[0][i]))) {
					AppConfig.showClock = !settings[1][i].equals("");
				} else if (("10".equals(settings[0][i]))) {
					// The history list is only recounted when the size actually changes.
					if (
							(value2 = Byte.parseByte(settings[1][i]))
									!= AppConfig.historySize) {
						AppConfig.historySize = value2;
						UrlHistory.getInstance().updateVisibleCount(true);
					}
				} else if (("33".equals(settings[0][i]))) {
					AppConfig.toolbarFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("28".equals(settings[0][i]))) {
					AppConfig.pageCacheSize = Byte.parseByte(settings[1][i]);
				} else if (("34".equals(settings[0][i]))) {
					byte interval = Byte.parseByte(settings[1][i]);
					// The key interval is only reapplied when it differs from the current one.
					if (KeyState.getInterval() != interval) {
						KeyState.setInterval(interval);
						KeyState.applyInterval();
					}
				} else if (("37".equals(settings[0][i]))) {
					KeyState.delay = Byte.parseByte(settings[1][i]);
				} else if (("35".equals(settings[0][i]))) {
					String language = settings[1][i];
					// An empty language value leaves the language untouched. Choosing the current
					// language clears any pending switch. A new language marks both
					// languageChanged and configChanged.
					if (StringUtil.isNotEmpty(language)) {
						if (StringUtil.sameText(language, AppConfig.language)) {
							if (AppConfig.pendingLanguage != null) {
								AppConfig.pendingLanguage = null;
							}
						} else {
							AppConfig.languageChanged = true;
							AppConfig.language = language;
							languageText = language;
							AppConfig.pendingLanguage = language;
							AppConfig.configChanged = true;
						}
					}
				} else if (("36".equals(settings[0][i]))) {
					if ((value2 = Byte.parseByte(settings[1][i]))
							!= AppConfig.charsetIndex) {
						AppConfig.charsetIndex = value2;
					}
				} else if (("11".equals(settings[0][i]))) {
					AppConfig.setSkin(Byte.parseByte(settings[1][i]));
				} else if (("38".equals(settings[0][i]))) {
					// Checked stores 1; empty (unchecked) stores 2, not 0.
					AppConfig.rotationMode = settings[1][i].equals("") ? (byte) 2 : (byte) 1;
				}
			}
			// Persisting, cache clearing and reinitialisation run only when a form was found. The
			// message, tab close and repaint below run in every case.
			AppConfig.saveConfig();
			clearImageCache();
			initApp();
			StringUtil.resetCache();
		}
		showMessage(Resources.getString(218), (Displayable) null);
		closeCurrentTab();
		if (changed) {
			reloadCurrentPage();
		}
		addFlagsAndRepaint(0x24007A);
	}

	/**
	 * Builds an image view from the current page's image data and returns silently when there is
	 * none. Running out of memory while decoding shows an error form instead; that form does not
	 * get the page's baseUrl or pageId.
	 */
	private void showZoomMenu() {
		PageStack page = currentTab();
		Board board = page.getCurrentItem();
		Board zoomForm = null;
		try {
			byte[] imgData = board.getImageData();
			if (imgData == null) {
				return;
			}
			zoomForm = FileBrowser.createImageForm(board.getUrl(),
					imgData);
			zoomForm.baseUrl = board.baseUrl;
			zoomForm.pageId = board.pageId;
		} catch (OutOfMemoryError oom) {
			zoomForm = FileBrowser.createErrorForm();
		}
		KeyMap zoomOptions = new KeyMap(5);
		zoomOptions.addItem("100%", 115);
		zoomOptions.addItem("300%", 111);
		zoomOptions.addItem("500%", 112);
		zoomOptions.addItem(Resources.getString(103), 113);
		zoomOptions.addItem(Resources.getString(102), 114);
		// The extra item with code 61 only exists on touch devices.
		if (Platform.isTouchDevice()) {
			zoomOptions.addSpecialItem(Resources.getString(303), 61);
		}
		Command2 zoomCommand = new Command2(
				Resources.getString(73), (short) 107);
		createFormWithListener(zoomForm, backCommand, zoomCommand, zoomOptions, null);
		zoomForm.setTitle(Resources.getString(40));
	}

	private void setModeNormal() {
		openLinkInTab((byte) 0);
		addFlagsAndRepaint(0x24007A);
	}

	private void setModeAlternate() {
		openLinkInTab((byte) 1);
		addFlagsAndRepaint(0x24007A);
	}

	/**
	 * Closes every tab except the selected one; with a single tab nothing is closed. Walking from
	 * the highest index down means lower indexes, including state, are visited before any tab
	 * above them is closed.
	 */
	private void closeOtherTabs() {
		if (pageList.size() > 1) {
			int i = pageList.size() - 1;
			while (i >= 0) {
				if (i != state) {
					closeTab(i);
				}
				i--;
			}
		}
		addFlagsAndRepaint(0x24007A);
	}

	private void resetView() {
		closeCurrentTab();
		addFlagsAndRepaint(0x24007A);
	}

	private void openDefaultView() {
		createTab((byte) 1, null, (byte) 0);
		addFlagsAndRepaint(0x24007A);
	}

	private void executeMainAction() {
		selectPrevTab();
		addFlagsAndRepaint(0x24007A);
	}

	private void executeSecondaryAction() {
		selectNextTab();
		addFlagsAndRepaint(0x24007A);
	}

	private void applyStringSetting(Object value) {
		Resources.load(StringUtil.toInt((String) value));
		AppConfig.buildSettingsPage();
		addFlagsAndRepaint(0x24007A);
	}

	private void applyPromptValue(Object value) {
		handleOption(StringUtil.toInt((String) value), 31);
	}

	private void showPrimaryMenu() {
		createForm(AppConfig.buildSettingsPage(), null, new Command2(
				Resources.getString(436),
				(short) 24));
	}

	/**
	 * Remembers the current page in stack.savedPage so saveAsHtmlPage can write it after the user
	 * confirms the name. Any exception is swallowed, so a failure here shows nothing.
	 */
	private void savePage() {
		try {
			PageStack stack = currentTab();
			Board board = stack.getCurrentItem();
			if (board == null) {
				return;
			}
			byte[] title = StringUtil.toBytes(Resources
					.getString(620));
			String url = board.getTitle();
			// A page without a title falls back to lastUrl3, and an unusable file name falls back
			// to a default string.
			if (StringUtil.isEmpty(url)) {
				url = lastUrl3;
			}
			String filename = StringUtil.toFileName(url);
			if (StringUtil.isEmpty(filename)) {
				filename = Resources.getString(599);
			}
			byte[] filenameBytes = StringUtil.toBytes(filename);
			stack.savedPage = board;
			sendDownloadRequest(title, filenameBytes,
					StorageManager.savePath, "ext:pagesave", new Command2(
							Resources.getString(325),
							(short) 108),
					new Command2(Resources.getString(324),
							(short) 24),
					false, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the download worker only when the form's "dwfn" field is non-empty; otherwise it
	 * shows a message.
	 */
	private void startDownload() {
		String[][] settings = currentTab().getCurrentItem().fields.getNameValues();
		String filename = DataUtil.findValue(settings[0], settings[1],
				"dwfn");
		if (filename.length() > 0) {
			WorkerThread loadTask = new WorkerThread(12, this);
			loadTask.start();
		} else {
			showMessage(Resources.getString(599),
					(Displayable) null);
		}
	}

	/**
	 * Writes the page stored by savePage for the selected tab under the "dwfn" name with ".uhtml"
	 * appended.
	 */
	public final void saveAsHtmlPage() {
		String[][] settings = currentTab().getCurrentItem().fields.getNameValues();
		String filename = DataUtil.findValue(settings[0], settings[1],
				"dwfn");
		if (StringUtil.isEmpty(filename)) {
			showMessage(Resources.getString(599),
					(Displayable) null);
			return;
		}
		filename = StringUtil.appendSuffix(filename, ".uhtml");
		StorageManager handler = new StorageManager(this);
		handler.savePage(StorageManager.savePath, filename, (Board) getItemAt(state).savedPage);
	}

	public final void openFrameUrl(String framePath) {
		String url = StringUtil.join("t:ppff", "|",
				framePath);
		StringUtil.clearBuffer();
		openUrl(url, 7);
	}

	/**
	 * Opens the file in mode 3 and only creates an input stream for an existing non-directory
	 * entry. The page becomes the tab's current item before loading. Any exception is swallowed,
	 * which can leave a partly loaded page.
	 */
	public final void loadPageFromFile(String filename, Board page,
			PageStack stack) {
		FileBase fileLoader = null;
		InputStream inputStream = null;
		DataInputStream dataInput = null;
		try {
			fileLoader = FileBase.open(filename, 3);
			if (!fileLoader.isDirectory() && fileLoader.exists()) {
				inputStream = fileLoader.openInputStream();
			}
			ByteStreamWrapper streamHandler = new ByteStreamWrapper(inputStream);
			dataInput = new DataInputStream(streamHandler);
			stack.setCurrentItem(page);
			page.load(dataInput);
			page.layout();
			page.finishLoad();
			setSoftKey(stack.getLeftKey(), canvas);
		} catch (Exception e) {
		} finally {
			try {
				if (dataInput != null) {
					dataInput.close();
				}
			} catch (IOException ignored) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}
			if (fileLoader != null) {
				fileLoader.close();
			}
			releaseFlag(131072);
		}
	}

	private void refreshPageState() {
		PageStack stack = currentTab();
		if (stack == null) {
			return;
		}
		stack.getCurrentItem().reflow();
	}

	/**
	 * While the tab is busy commands go to its overlay; otherwise they go to the page's screen. A
	 * page without a screen drops the command. actionCode is cast to byte, so codes outside
	 * -128..127 wrap.
	 */
	private final void dispatchCommand(int actionCode, Object param) {
		PageStack tab = currentTab();
		BaseScreen target;
		if (tab.isBusy()) {
			target = tab.overlay;
		} else {
			Board page = tab.getCurrentItem();
			if (!page.hasScreen()) {
				return;
			}
			target = page.screen;
		}
		target.handleCommand((byte) actionCode, param);
	}

	/**
	 * Pushes a new start page onto the current tab unless that tab is busy.
	 */
	private void moveToNextTab() {
		PageStack currentTab = currentTab();
		if (currentTab.isBusy()) {
			return;
		}
		Board startPage = createStartPage();
		currentTab.pushItem(startPage);
		addFlagsAndRepaint(0x24007A);
	}

	public final boolean hasPendingTask() {
		// Each entry is an Object[] whose element 2 is a Board. The scan stops at the first match.
		for (int i = 0; i < entries.size(); i++) {
			String url = ((Board) ((Object[]) entries.elementAt(i))[2]).url;
			if ("ext:lp:lp_navi".equals(url)) {
				findTab(url);
				break;
			}
		}
		return true;
	}

	/**
	 * Builds the page-info page. Local URLs are hidden, a missing title prints as a single space,
	 * and activeState is reset before the page is shown.
	 */
	private void showPageInfo() {
		Platform.resetTimer();
		Board msgPage = buildMsgPage();
		PageStack currentTab = currentTab();
		Board currentPage = currentTab.getCurrentItem();
		msgPage.setAddress("ext:pg_attribute");
		msgPage.setTitle(Resources.getString(74));
		int fgColor = AppConfig.colors[150];
		CssStyle style = new CssStyle();
		style.set(4, fgColor, (byte) 17);
		msgPage.setStyle(style);
		msgPage.addText(Resources.getString(84));
		String url = currentPage.getTitle();
		msgPage.addText(url == null ? " " : url);
		msgPage.newLine();
		String originalUrl = currentPage.url;
		if (originalUrl != null
				&& StringUtil.isLocalUrl(originalUrl)) {
			originalUrl = null;
		}
		if (StringUtil.isNotEmpty(originalUrl)) {
			addLink(msgPage, Resources.getString(81),
					originalUrl, fgColor);
		}
		String fullUrl = currentPage.getUrl();
		if (StringUtil.isNotEmpty(fullUrl)) {
			addLink(msgPage, Resources.getString(82),
					fullUrl, fgColor);
		}
		String title = currentPage.getSourceUrl();
		if (title != null && StringUtil.isLocalUrl(title)) {
			title = null;
		}
		if (StringUtil.isNotEmpty(title)) {
			addLink(msgPage, Resources.getString(83),
					title, fgColor);
		}
		addLabel(msgPage,
				Resources.getString(85),
				String.valueOf(currentPage.getDataSize()), fgColor);
		addLabel(msgPage,
				Resources.getString(87),
				StringUtil.formatTime(Platform.getLoadTime()), fgColor);
		addLabel(msgPage,
				Resources.getString(88),
				StringUtil.formatTime(Platform.getRenderTime()), fgColor);
		addLabel(msgPage,
				Resources.getString(75),
				String.valueOf(
						CacheManager.formatSize((long) currentPage
								.getTrafficBytes())),
				fgColor);
		addTimingFooter(msgPage);
		activeState = -1;
		showPage(msgPage, 1);
	}

	public final void openPageFromBytes(PageStack stack, byte[] data,
			String name) {
		try {
			Board page;
			// Null data yields the error form instead of an image page. Exceptions are swallowed.
			if (data == null) {
				page = FileBrowser.createErrorForm();
			} else {
				page = FileBrowser.createImageForm(name, data);
			}
			if (page == null) {
				return;
			}
			page.setTitle(name);
			stack.setCurrentItem(page);
			addFlagsAndRepaint(0x24007A);
		} catch (Exception e) {
		}
	}

	private final void showCacheSettings() {
		Board msgPage = Board.create();
		msgPage.setMode(1);
		msgPage.setLayout(2);
		msgPage.clear();
		createForm(msgPage, leftSoftCommand, addButton);
		msgPage.setTitle(Resources.getString(284));
		msgPage.openBlock();
		CssStyle style = new CssStyle();
		style.set(41, 4000, (byte) 9);
		style.set(38, 4000, (byte) 9);
		msgPage.setStyle(style);
		// Checkbox order matches AppConfig.clearOptions indexes 0 to 8.
		msgPage.openList();
		PageStack.addCheckbox(msgPage,
				Resources.getString(91),
				"ext:page_cache", AppConfig.clearOptions[0]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(92),
				"ext:input_history", AppConfig.clearOptions[1]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(93),
				"ext:access_history", AppConfig.clearOptions[2]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(94),
				"ext:access_flow_rate", AppConfig.clearOptions[3]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(95),
				"ext:cookies", AppConfig.clearOptions[4]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(230),
				"ext:form_password", AppConfig.clearOptions[5]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(489),
				"ext:clipboard_data", AppConfig.clearOptions[6]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(490),
				"ext:my_nav_data", AppConfig.clearOptions[7]);
		PageStack.addCheckbox(msgPage,
				Resources.getString(488),
				"ext:system_data", AppConfig.clearOptions[8]);
		msgPage.closeList();
		msgPage.closeBlock();
		addFlagsAndRepaint(0x24007A);
	}

	private final void showUrlInput() {
		setTitle("");
	}

	private final void setTitle(String text) {
		String initialText = StringUtil.toDisplayText(text);
		// This value is passed as the TextBox maximum length, and 3 is the input constraint.
		// Initial text longer than the limit makes the TextBox constructor throw
		// IllegalArgumentException.
		int constraints = Platform.getInstance().getLimit(25);
		TextBox dialog = new TextBox(
				Resources.getString(404),
				initialText == null ? "" : initialText, constraints, 3);
		dialog.addCommand(new Command2(Resources.getString(305), (short) 800));
		dialog.addCommand(backToListCommand);
		dialog.setCommandListener(this);
		display.setCurrent(dialog);
	}

	private final void handleConfirm(Object param) {
		// A null param sends three null strings.
		String[] params = param != null ? (String[]) param
				: new String[3];
		sendSms(params[0], params[1], params[2]);
	}

	public final void clearPending() {
		setTimer(0);
	}

	/**
	 * An empty list shows a message instead of opening. Index 0 adds the extra command 600 and
	 * uses command 603 where other indexes use backToListCommand.
	 */
	private void setTimer(int index) {
		if (AppConfig.savedEntries.size() == 0) {
			showMessage(Resources.getString(68),
					(Displayable) null);
			return;
		}
		ListMenu list = new ListMenu(
				Resources.getString(69));
		for (int i = 0; i < AppConfig.savedEntries.size(); i++) {
			String cleanPath;
			// Entries longer than 100 characters are cut to their first 100 for display.
			if ((cleanPath = StringUtil.unescape((String) AppConfig.savedEntries
					.elementAt(i))).length() > 100) {
				cleanPath = cleanPath.substring(0, 100);
			}
			list.append(cleanPath, null);
		}
		list.setSelectedIndex(0, true);
		if (index == 0) {
			list.addCommand(new Command2(
					Resources.getString(70),
					(short) 600, 4, 1));
		}
		list.addCommand(new Command2(
				Resources.getString(97),
				(short) 604, 4, 1));
		list.addCommand(new Command2(
				Resources.getString(71),
				(short) 601, 4, 1));
		list.addCommand(new Command2(
				Resources.getString(72),
				(short) 602, 4, 1));
		list.addCommand(index == 0 ? new Command2(
				Resources.getString(73),
				(short) 603, 3, 1)
				: backToListCommand);
		list.setCommandListener(this);
		display.setCurrent(list);
	}

	private final void openSearchPanel() {
		Board currentPage = currentTab().getCurrentItem();
		// Page type 1 maps to bookmark type 4; every other type maps to 0.
		int pageType = currentPage.getPageType() == 1 ? 4 : 0;
		String url = currentPage.getTitle();
		String referer;
		// Pages with a local URL return before any form is built.
		if (StringUtil.isLocalUrl((referer = currentPage.url))) {
			return;
		}
		Board bookmarkPage = Board.create();
		bookmarkPage.setMode(1);
		createForm(bookmarkPage, null, null);
		PageStack tab = (PageStack) pageStack.peek();
		Bookmarks bookmarks = new Bookmarks(this, tab);
		if (!Bookmarks.loaded) {
			bookmarks.load();
			Bookmarks.loaded = false;
		}
		tab.setPanel(bookmarks);
		bookmarks.addBookmark(pageType, url, referer);
	}

	public final void loadPageAsync(Board page) {
		PageStack tab = currentTab();
		// Nothing loads while the tab is busy, for a null page or content, or when flag 14 or 21
		// is set.
		if (tab.isBusy()
				|| page == null
				|| page.content == null
				|| page.hasFlag(14)
				|| page.hasFlag(21)) {
			return;
		}
		PageStack.resetPage(page);
		page.stateBits = StringUtil.setBit(page.stateBits, 2);
		page.setFlag(9);
		page.setFlag(23);
		ParseListener worker = new ParseListener(this, tab, page, page.url, 0,
				null, null, null, null, null, page.getPageType(), null, 0);
		// The worker is registered on the tab before start().
		tab.setTask(worker);
		worker.start();
	}

	private void reloadCurrentPage() {
		loadPageAsync(currentTab().getCurrentItem());
	}

	/**
	 * Requests a zoomed copy of the page's first image source, resolving a relative source against
	 * baseUrl. zoomLabel is set before the empty-URL check, and an index outside 0 to 4 leaves it
	 * null.
	 */
	private final void openFullImage(int zoomIndex) {
		PageStack tab = currentTab();
		Board currentPage = tab.getCurrentItem();
		Command2 backTo = null;
		switch (zoomIndex) {
		case 0:
			backTo = new Command2("100%", (short) -1);
			break;
		case 1:
			backTo = new Command2("300%", (short) -1);
			break;
		case 2:
			backTo = new Command2("500%", (short) -1);
			break;
		case 3:
			backTo = new Command2(Resources.getString(103),
					(short) -1);
			break;
		case 4:
			backTo = new Command2(
					Resources.getString(102), (short) -1);
			break;
		}
		tab.zoomLabel = backTo;
		String imgUrl = StringUtil.fromBytes((byte[]) currentPage.imageSources
				.elementAt(0));
		if (StringUtil.isNotEmpty(imgUrl)
				&& StringUtil.isRelative(imgUrl)) {
			imgUrl = StringUtil.resolveUrl(currentPage.baseUrl, imgUrl);
		}
		if (StringUtil.isEmpty(imgUrl)) {
			return;
		}
		// The fixed levels are sent as odd factors (1, 3, 5); the last two choices use the codes 999 and 99
		if (zoomIndex == 3) {
			zoomIndex = 999;
		} else if (zoomIndex >= 4) {
			zoomIndex = 99;
		}
		if (zoomIndex != 99 && zoomIndex != 999) {
			// Example: index 2 becomes 1 + (2 << 1) = 5.
			zoomIndex = 1 + (zoomIndex << 1);
		}
		Object[] params = DataUtil.pack(new String[] {
				"command", "url",
				"zoom" },
				new String[] { "fullimg",
						imgUrl, String.valueOf(zoomIndex) });
		Board loadingPage = DataUtil.createLoadingPage(0);
		loadingPage.setType(3);
		loadingPage.setTitle(Resources.getString(40));
		startRequest(params, DataUtil.buildRequest(currentTab(),
				3, loadingPage));
		refreshLayout();
	}

}
