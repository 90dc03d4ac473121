package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main browser screen. It holds the tabs, the start-page entries, the soft-key commands and the
 * device and session settings, and it registers itself as its own command listener in initScreen.
 */
public final class AppContext extends BaseScreen implements BrowserListener, CommandListener
{
	public static int TabManager = -1;
	public int lastTab = -1;
	public Vector tabs = new Vector(3);
	public byte mode = 0;
	private int scrollOffset = 0;
	public WebClient webClient = null;
	
	public Display display = null;
	public BoxRenderer currentPage = null;
	private byte focusIndex2 = -1;
	public byte state = -1;
	public Vector pageList = new Vector(4);
	public static byte flags2 = -1;
	private int screenFlags = 0;
	public byte flag;
	public static byte layoutMode = 0;
	public static int[] cachedIds = null;
	public static int[] colorTable = null;
	public static byte featureFlag = 0;
	public static byte displayMode = 0;
	public static byte inputMode = 0;
	public static byte density = 0;
	public static int backgroundColor = 0xffffff;
	private String lastUrl3;
	
	public Menu defaultForm = null;
	
	public Menu bottomPane = null;
	
	private Menu dialogScreen = null;
	private Menu infoScreen = null;
	/**
	 * Each element is an Object[] of { id String, Image, RenderState }. refreshFavorites reads
	 * slot 0 as the id and slot 2 as the state.
	 */
	public Vector entries = null;
    /**
     * Table built by updatePageOrder. Its length is never below 5, even when entries is shorter.
     */
    public byte[] cacheBytes = null;
	private static boolean layoutDirty = false;
    
    public static RenderState currentPage2 = null;
    
    public static String lastUrl4 = "";
    public Stack navStack = new Stack();
	private static long lastKeyTime = 0;
	private static boolean keyBlocked = false;
	public Hashtable propertyTable = null;
	public Image[] icons = new Image[25];
	public int offsetX = 0;
	public int offsetY = 0;
	public int[] pointer = new int[2];
	public short frameCount = 0;
	public static long startTime = 0;
	private boolean paused = false;
	public static boolean showToolbar = true;
	public static boolean showStatusBar = true;
	public static boolean fullScreen = false;
	public static long lastPaintTime;
	private static long lastTickTime;
	public MenuItem backCommand = new MenuItem(ImageCache.getString(323), (short) -89);
	public MenuItem softBackCommand = new MenuItem(ImageCache.getString(323), (short) -89);
	public MenuItem forwardButton = new MenuItem(ImageCache.getString(330), (short) -1);
	public MenuItem cancelCommand = new MenuItem(ImageCache.getString(45), (short) -1);
	public MenuItem leftCommand;
	public MenuItem rightCommand = new MenuItem(ImageCache.getString(324), (short) -88);
	public MenuItem selectCommand;
	public MenuItem centerCommand;
	public MenuItem homeCommand;
	public MenuItem printButton;
	public MenuItem canvas;
	public MenuItem exitCommand;
	private MenuItem exitButton;
	private MenuItem helpButton;
	public MenuItem closeButton;
	private Command okCommand;
	public MenuItem helpCommand;
	public MenuItem settingsCommand;
	public MenuItem backTarget;
	public MenuItem bookmarkCommand;
	public MenuItem favoriteButton;
	public MenuItem leftSoftCommand;
	public MenuItem addButton;
	private Command backCommand2;
	public Command cmdBack;
	private Command backCommand3;
	private Command openCommand;
	private Command copyCommand;
	private Command openCommand2;
	private Command checkCommand;
	public Command menuCommand;
	public Command cancelCommand2;
	public Command confirmCommand;
	public Command aboutCommand;
	public Command homeCommand2;
	public Command cancelCommand3;
	private Command editCommand2;
	public Command backToListCommand;
	private Command closeCommand;
	private Command backCommand4;
	private Command doneCommand;
	public Command cmdNext;
	public Command goCommand = new Command(ImageCache.getString(328), Command.OK, 2);
	public MenuItem urlButton;
	public MenuItem titleButton;
	private static int[] colorSteps = { 0, 51, 102, 153, 204 };
	public Layer overlayLayer;
	private boolean dirty;
	private int selectedIndex = 0;
	public byte paintState = 2;
	public int animationStep = 0;
	public boolean loading = false;
	public boolean stopped = false;
	private int dragX = 0;
	private int dragY = 0;
	private boolean firstPaint = true;
	private static byte bitTwo = 2;
	private static byte bitFour = 4;
	private static byte bitEight = 8;
	private static byte bitNone = 0;
	private static Timer timer = null;
	private static int[] clipRect = new int[4];
	private static char[][] charTable = null;
	private int keyRepeat = 0;
	public Constants activeForm = null;
	public static byte orientation = 0;
	public static short pressedKey = -1;
	public static short releasedKey = -1;
	public static int[] touchPoint = { 0, 0 };
	public Stack dialogStack = new Stack();
	public BoxRenderer previousPage;
	private byte pendingAction = -1;
	private byte pendingType = -1;
	private Object pendingData = null;
	private byte queuedAction = -1;
	private byte queuedType = -1;
	private Object queuedData = null;
	private static int dialogHeight;
	private static int maxHeight;
	public static int baseTicks;
	public static String userAgent = "";
	public static String deviceModel = "";
	public static String deviceVendor = "";
	public static String sessionId = "";
	public static String userId = "";
	public static String serverUrl = "";
	public static String platformName = "java";
	public static String profiles = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
	public static String extraQuery = "";
	public static String dataVersionQuery = "?dataver=pb";
	public static String cookie = "";
	public static String proxyHost = "";
	public static String proxyPort = "";
	public static String gatewayUrl = "";
	public static String searchUrl = "";
	public static boolean debug = false;
	public static byte networkType = 0;
	public static String buildNumber = "352";
	public static String versionCode = "69";
	public static String productName = "NovaSurf";
	public static String productVersion = "3.1";
	public static String languageText = "en-us";
	public static String buildType = "release";
	public static String channel = null;
	private static String brandCodeA = "GJ";
	public static String brandCode = "GJ";
	public static String browserMode = "WWW";
	private static String appPropertyKey = "obua";
	public static String kernelVersion = "8.8.1.252";
	public static short localeId = 1033;
	private static byte maxItems = 20;
	public static boolean firstRun = true;
	private static String startPageCommand;
	private static String startSearchCommand;
	private static String nullCommand;
	public PanelView panel;
	public Menu2 bottomLayout;
	public BarWidget topDecor;
	private Button buttonBack;
	private Button buttonHome;
	private Button buttonTabs;
	private Button buttonExtra;
	public Layer contentView;
	public byte menuStyle = 2;
	private byte lastMenuStyle = 2;
	private boolean menuOpen = false;
	private static short menuHeight;
	private short screenWidth;
	public short menuWidth;
	public Menu2 backgroundRenderer;
	public static boolean menuVisible;
	private byte toolbarStyle = 2;
	public short scrollY;
	public short anchorY;
	public Menu2 contextMenu;
	private short toolbarHeight;
	public Platform platform = null;
	
	static
	{
		startPageCommand = "startpage";
		startSearchCommand = "startpage_search";
		nullCommand = "null";
		startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
		startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
		nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
		menuVisible = false;
	}
    
    public static boolean buildTimestamp()
    {
    	return LayoutUtil.hasBit(displayMode, 2);
    }
	
    /**
     * webClient is dereferenced at once, so it must not be null.
     */
    public AppContext(WebClient webClient)
    {
		this.webClient = webClient;
		display = webClient.display;
		activeForm = new Constants(this);
    }
    
	public final void initCommands()
	{
		// This rebuilds the commands that the field initializers already created, so they pick up
		// the strings ImageCache holds at this point.
		lastUrl3 = ImageCache.getString(0x9f);
		
		backCommand = new MenuItem(ImageCache.getString(323), (short) -1);
		
		new MenuItem(ImageCache.getString(324), (short) -1);
		
		rightCommand = new MenuItem(ImageCache.getString(324), (short) -88);
		
		forwardButton = new MenuItem(ImageCache.getString(330), (short) -1);
		
		cancelCommand = new MenuItem(ImageCache.getString(45), (short) -1);
		
		leftCommand = new MenuItem(ImageCache.getString(331), (short) -1);
		
		selectCommand = new MenuItem(ImageCache.getString(324), (short) -1);
		
		centerCommand = new MenuItem(ImageCache.getString(325), (short) -1);
		
		homeCommand = new MenuItem(ImageCache.getString(327), (short) -1);
		
		printButton = new MenuItem(ImageCache.getString(324), (short) -1);
		
		canvas = new MenuItem(ImageCache.getString(327), (short) 12);
		
		exitCommand = new MenuItem(ImageCache.getString(339), (short) -1);
		
		exitButton = new MenuItem(ImageCache.getString(328), (short) -1);
		
		helpButton = new MenuItem(ImageCache.getString(324), (short) -1);
		
		closeButton = new MenuItem(ImageCache.getString(334), (short) -84);
		
	    okCommand = new Command(ImageCache.getString(328), Command.OK, 1);
	    
		helpCommand = new MenuItem(ImageCache.getString(328), (short) -1);
		
		settingsCommand = new MenuItem(ImageCache.getString(328), (short) -1);
		
		backTarget = new MenuItem(ImageCache.getString(328), (short) -1);
		
		new MenuItem(ImageCache.getString(328), (short) -1);
		
		leftSoftCommand = new MenuItem(ImageCache.getString(328), (short) -1);
		
		addButton = new MenuItem(ImageCache.getString(324), (short) -1);
		
		bookmarkCommand = new MenuItem(ImageCache.getString(290), (short) -1);
		
		favoriteButton = new MenuItem(ImageCache.getString(329), (short) -1);
		
		urlButton = new MenuItem(ImageCache.getString(0x217), (short) -1);
		titleButton = new MenuItem(ImageCache.getString(0x218), (short) -1);
		
	    backCommand2 = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    cmdBack = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    backCommand3 = new Command(ImageCache.getString(333), Command.OK, 1);
		
	    openCommand = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    copyCommand = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    openCommand2 = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    checkCommand = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    menuCommand = new Command(ImageCache.getString(342), Command.OK, 3);
		
	    cancelCommand2 = new Command(ImageCache.getString(481), Command.OK, 3);
		
	    confirmCommand = new Command(ImageCache.getString(530), Command.OK, 1);
		
	    aboutCommand = new Command(ImageCache.getString(296), Command.OK, 3);
		
	    homeCommand2 = new Command(ImageCache.getString(340), Command.OK, 3);
		
	    cancelCommand3 = new Command(ImageCache.getString(341), Command.OK, 3);
		
	    editCommand2 = new Command(ImageCache.getString(341), Command.CANCEL, 1);
		
	    backToListCommand = new Command(ImageCache.getString(324), Command.CANCEL, 99);
		
	    closeCommand = new Command(ImageCache.getString(324), Command.OK, 99);
		
	    backCommand4 = new Command(ImageCache.getString(327), Command.BACK, 1);
		
	    doneCommand = new Command(ImageCache.getString(328), Command.OK, 1);
		
	    cmdNext = new Command(ImageCache.getString(324), Command.CANCEL, 2);
		
		goCommand = new Command(ImageCache.getString(328), Command.OK, 2);
		
		// 42 is the MIDP key code for '*'.
		if(DeviceInfo.isTouchMode())
		{
			Hud.getInstance().setKeyLabel(42, ImageCache.getString(9));
			Hud.getInstance().setKeyLabel(-9, ImageCache.getString(108));
		}
	}
	
	/**
	 * initLayout must run before applyScreenMode(true), which builds the widgets on top of that
	 * layout.
	 */
	public final void initScreen()
	{
		if(DeviceInfo.isFullScreen())
		{
			setFullScreenMode(true);
		}
		setCommandListener(this);
		invalidate(0x24007a);
		
		DeviceInfo info = DeviceInfo.getInstance();
		if(hasPointerEvents())
		{
			info.setCapability(1);
		}
		
		// The later gradient check can still raise the capability to 0xf after the alpha checks
		// have run.
		if(display.numAlphaLevels() <= 2)
		{
			info.setCapability(3);
		}
		else if(DeviceInfo.supportsAlpha() && !DeviceInfo.isLowEnd())
		{
			info.setCapability(0xf);
		}
		
		if(!DeviceInfo.supportsGradients())
		{
			info.setCapability(0xf);
		}
		
		if(webClient.autoLoad)
		{
			if(DeviceInfo.isTouchMode())
			{
				Config.startupMode = 1;
			}
		}
		
		initLayout();
		applyScreenMode(true);
    }

	/**
	 * With create false, the existing widgets are only moved and resized to the new canvas size.
	 * With create true, the top bar, the content layer and the buttons are built anew.
	 * backgroundRenderer is reused and cleared, but bottomLayout is rebuilt on every call.
	 */
	private void applyScreenMode(boolean create)
	{
		screenWidth = (short) WebClient.mainCanvas.getWidth();
		setIconSize(layoutMode == 0 ? 0 : 2);
		
		if(backgroundRenderer == null)
		{
			backgroundRenderer = new Menu2(this, 1, 2);
		}
		else
		{
			backgroundRenderer.clear();
		}
		
		backgroundRenderer.addItem(4, ImageCache.getString(0x24), 2);
		backgroundRenderer.addItem(3, ImageCache.getString(0x27), 5);
		if(DeviceInfo.isTouchMode())
		{					
			backgroundRenderer.addItem(2, new Integer(86), -85);
		}
		backgroundRenderer.setWidth(WebClient.mainCanvas.getWidth());
		if(DeviceInfo.isTouchMode())
			backgroundRenderer.setHeight(LayoutUtil.getFontHeight(flags2) + 12);
		else
			backgroundRenderer.setHeight(LayoutUtil.getFontHeight(flags2) + 10);
		
		if(layoutMode == 4 || layoutMode == 0)
		{
			setSideMenuState(0);				
		}
		else
		{
			setSideMenuState(2);
		}
		
		applyLayout(create, DeviceInfo.isTouchMode() ? 3 : 0);
		
		scrollY = (short) WebClient.mainCanvas.getWidth();
		int height = WebClient.mainCanvas.getHeight();
		// contextMenu must already exist here, because it is dereferenced without a check. When
		// docked (dock 0), its height is taken off the usable page height.
		if(contextMenu.dock == 0)
		{
			height -= contextMenu.getHeight();
		}
		anchorY = (short) height;
		BoxRenderer item = getCurrentPage();
		if(hasPages())
		{
            item = getItemAt(state);
		}
		// The page starts under the bar and fills the space down to anchorY. For example, anchorY
		// 300 with a bar of 30 gives a page height of 270.
		if(item != null)
		{
			item.setY(getBarHeight());
			int h = anchorY;
			h -= getBarHeight();
            item.setHeight(h);
		}
		
		if(DeviceInfo.isTouchMode())
		{
            bottomLayout = new Menu2(this, 4, 5);
            bottomLayout.addItem(83, null, -100);
            bottomLayout.addItem(90, null, -104);
            bottomLayout.addItem(84, null, 14);
            bottomLayout.addItem(93, null, 45);
            bottomLayout.addItem(85, null, -127);
            bottomLayout.setWidth(WebClient.mainCanvas.getWidth() - 12);
            int h = 2;
            h += LayoutUtil.getFontHeight(flags2);
            h += 15;
            bottomLayout.setHeight(h);
		}
		else
		{
            bottomLayout = new Menu2(this, 2, 9);
            bottomLayout.addItem(80, ImageCache.getString(0x1b2), 102);
            bottomLayout.addItem(81, ImageCache.getString(0x1b6), 88);
            bottomLayout.addItem(90, ImageCache.getString(0x111), -104);
            bottomLayout.addItem(93, ImageCache.getString(0x12a), 45);
            bottomLayout.addItem(88, ImageCache.getString(0x157), 1);
            bottomLayout.addItem(79, ImageCache.getString(0x160), 11);
            bottomLayout.addItem(83, ImageCache.getString(0x1d7), -100);
            bottomLayout.addItem(84, ImageCache.getString(0x1d8), 14);
            bottomLayout.addItem(85, ImageCache.getString(0x112), -127);
            bottomLayout.setWidth(WebClient.mainCanvas.getWidth() - 12);
            bottomLayout.setHeight(120);
		}
		
		// Taller screens get two fifths of the height for dialogs, smaller ones get half. For
		// example, 320 gives 128 and 208 gives 104.
		if(WebClient.mainCanvas.getHeight() > 220)
			dialogHeight = WebClient.mainCanvas.getHeight() * 2 / 5;
		else
			dialogHeight = WebClient.mainCanvas.getHeight() / 2;
		
		maxHeight = anchorY;
		baseTicks = LayoutUtil.getFontHeight(flags2) + 6;
		if(DeviceInfo.isTouchMode())
		{
		    baseTicks += 11;
		}
		
		// The buttons are square, with a side of one seventh of the width (240 gives 34). They sit
		// 1 px above the bottom edge with a 2 px side margin.
		int x = WebClient.mainCanvas.getWidth() / 7;
		int y = WebClient.mainCanvas.getWidth() / 7;
		if(!create)
		{
            if(topDecor != null)
            {
                topDecor.setBounds(0, 0, WebClient.mainCanvas.getWidth(), 3);
            }
            if(contentView != null)
            {
                contentView.setBounds(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            }
			if(buttonBack != null)
			{
				buttonBack.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
			
			if(buttonTabs != null)
			{
				buttonTabs.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
			
			if(buttonHome != null)
			{
				buttonHome.setBounds(WebClient.mainCanvas.getWidth() - 2 - x, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
		}
		else
		{
            
            topDecor = new BarWidget();
            topDecor.setBounds(0, 0, WebClient.mainCanvas.getWidth(), 3);
            topDecor.color = Config.colors[18];
            
            if(activeForm.isOverlayEnabled() || layoutMode == 1)
            {
            	contentView = new Layer();
            	contentView.setBounds(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            	contentView.init();
            }
			
			createOverlay();
			// Outside layoutMode 1 the buttons are detached and dropped, so the null checks in the
			// resize path skip them.
			if(layoutMode != 1)
			{
				if(contentView != null)
				{
					contentView.removeChild(buttonBack);
					contentView.removeChild(buttonTabs);
					contentView.removeChild(buttonHome);
				}
				buttonBack = null;
				buttonTabs = null;
				buttonHome = null;
			}
			else
			{
				// normal and pressed button colours derived from the theme colour
				int j = LayoutUtil.blendColor(Config.colors[422], 0x28000000);
				int pressed = LayoutUtil.blendColor(j, 0x14000000);
				buttonBack = new Button();
				Image image = ImageCache.getImage(0x4e);					
				buttonBack.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonBack.setPadding(0, 0, 0, 0);
				buttonBack.color = j;
				buttonBack.pressedColor = pressed;
				buttonBack.icon = image;
				buttonBack.focusable = false;
				buttonBack.listener = this;
				
				// buttonTabs shares buttonBack's bounds but is never added to contentView.
				buttonTabs = new Button();
				image = ImageCache.getImage(0x52);
				buttonTabs.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonTabs.setPadding(0, 0, 0, 0);
				buttonTabs.color = j;
				buttonTabs.pressedColor = pressed;
				buttonTabs.icon = image;
				buttonTabs.focusable = false;
				buttonTabs.listener = this;
				
				buttonHome = new Button();
				image = ImageCache.getImage(0x57);
				buttonHome.color = j;
				buttonHome.pressedColor = pressed;
				buttonHome.setPadding(0, 0, 0, 0);
				buttonHome.icon = image;
				buttonHome.listener = this;
				buttonHome.setBounds(WebClient.mainCanvas.getWidth() - 2 - x, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonHome.focusable = false;
				
				contentView.addChild(buttonBack);
				contentView.addChild(buttonHome);
			}
		}
		
		dirty = true;			
		if(DeviceInfo.isTouchMode())
		{
			Hud.getInstance().relayout();
		}
		return;
	}
    
	/**
	 * Throwables are swallowed, so a failure part way through leaves the static fields as far as
	 * they were set.
	 */
	public final void loadStartPage(boolean loadNet, boolean keepView)
	{
		try
		{
			NavigationBar.getInstance().cacheVisibleEntries();
			
			boolean changed = false;
			// Without a saved profile, the channel, brand, mode and build id are read from the
			// "/data" resource. Defaults are applied and then the profile is saved.
			if(!Constants.readProfile())
			{
				byte[] strBuf = LayoutUtil.readResource("/data", WebClient.midlet);
				
				DeviceInfo.getInstance();
				channel = DeviceInfo.readValue("m_ch", strBuf);
				
				DeviceInfo.getInstance();
				brandCode = DeviceInfo.readValue("btype", strBuf);
				
				DeviceInfo.getInstance();
				browserMode = DeviceInfo.readValue("bmode", strBuf);
				
				DeviceInfo.getInstance();
				String bid = DeviceInfo.readValue("bid", strBuf);
				
				String appProperty = WebClient.midlet.getAppProperty(appPropertyKey);
				if(LayoutUtil.isNotEmpty(appProperty))
				{
					// If decoding fails, clientId keeps its earlier value.
					try
					{
						byte[] data = LayoutUtil.decode(LayoutUtil.toBytes(appProperty.toCharArray()));
						DeviceInfo.getInstance().clientId = new String(data);
					}
					catch(Exception e)
					{
					}
				}
				
				if(bid != null)
				{
					buildNumber = bid;
				}
				
				if(brandCode == null)
				{
					brandCode = brandCodeA;
				}
				
				if(browserMode == null)
				{
					browserMode = "WWW";
				}
				Constants.saveProfile();
			}
			
			entries = new Vector();
			setLoadType(3);
			
			if(currentPage2 == null)
			{
				currentPage2 = RenderState.create();
				currentPage2.setMode(1);
				currentPage2.setStyle(9);
				currentPage2.setLevel(1);
				currentPage2.setUrl("ext:waiting");
				
				currentPage2.prepare();
				currentPage2.lockHistory();
				currentPage2.lockCache();
				currentPage2.complete();
			}
			
			invalidate(0x24007a);
			LayoutUtil.setup(this, keepView);
			Platform.init();
			
			changed = false;
			
			// A forced language wins. An empty language takes the platform locale, and a kernel
			// version differing from the saved one also counts as a change. Any change drops the
			// cached "uc_resource" data.
			if(LayoutUtil.isNotEmpty(Config.forcedLanguage))
			{
				Config.language = Config.forcedLanguage;
				changed = true;
			}
			else if(LayoutUtil.isEmpty(Config.language))
			{
				Config.language = LayoutUtil.getProperty("microedition.locale");
				changed = true;
			}
			else if(!Constants.savedVersion.equals(kernelVersion))
			{
				changed = true;
			}
			
			if(changed)
			{
				DataNode resNode = (DataNode) getHelper().cacheTable.get("uc_resource");
				if(resNode != null)
				{
					resNode.data = null;
				}
			}
			
			// This fallback applies when the locale property also gave nothing.
			if(LayoutUtil.isEmpty(Config.language))
			{
				Config.language = "en-US";
			}
			languageText = Config.language;
			
			// If a reload is needed while the loading screen is active, the form is reset and
			// updated. The method then returns before the auto-check task and activeForm.load, and
			// the load type stays at 3.
			if(loadNet || changed || Config.resourcesChanged || getHelper().cacheTable.size() < 2)
			{
				if(webClient != null && webClient.loadingScreen.state != -1)
				{
					activeForm.reset();
					activeForm.update(true, true);
					return;
				}
			}
			if(DeviceInfo.isAutoCheckEnabled())
			{
				RequestTask task = new RequestTask(null);
				task.kind = 7;
				task.start();
			}
			
			activeForm.load(false);
			setLoadType(99);
		}
		catch (Throwable	 localThrowable)
		{
		}
	}
	
	/**
	 * The codes are matched anywhere in languageText with indexOf, not only as a prefix.
	 */
	public static boolean isRtlLanguage()
	{
		String[] languages = { "ar", "fa", "hi" };
		boolean b = false;
		if(LayoutUtil.isNotEmpty(languageText))
		{
			for(int i = 0; i < languages.length; ++i)
			{
				if(languageText.indexOf(languages[i]) != -1)
				{
					return true;
				}
			}
			return b;
		}
		return b;
	}
	
	public final void showNotify()
	{
		try
		{
			paintState = 2;
			resume();
			invalidate(0x24007a);
			return;
		}
		catch (Throwable	 localThrowable)
		{
			return;
		}
	}

	/**
	 * This resets RequestTask.tick and resizes the existing widgets in place (create false).
	 * Cached images are cleared before the repaint.
	 */
	public final void sizeChanged(int w, int h)
	{
		RequestTask.tick = 0;
	    applyScreenMode(false);
	    clearImageCache();
	    requestRepaint(0x24007a);
	}
	
	/**
	 * setLoadType, setTask and setProgress do nothing when there is no web client or loading
	 * screen.
	 */
	public final void setLoadType(int loadType)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.update(loadType);
		}
	}
	
	public final void setTask(RequestTask task)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.task = task;
		}
	}
	
	public final void setProgress(byte value)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.progress = value;
		}
	}
	
	public final BoxRenderer openTab(RenderState renderState, byte type)
	{
		return createTab((byte)2, renderState, type);
	}
	
	/**
	 * With three or more entries already present, the pages are kept as they are. Otherwise the
	 * list is cleared and rebuilt in the fixed order: navigation, download manager, favourites.
	 */
	public final void initPages()
	{
		try
		{
			if(entries == null)
			{
				entries = new Vector();
			}
			else
			{
				if(entries.size() >= 3)
				{
					return;
				}
				entries.removeAllElements();
			}
			bottomPane = null;			

			bottomPane = new Menu(-124);
            Image image = ImageCache.getImage(9);				
            String id = "ext:lp:lp_navi";
            RenderState state = RenderState.create();
            state.flags |= 4;
            initNavigation(state);
            Object[] tab = { id, image, state };
            entries.addElement(tab);
            // The menu item stores the index of the entry just added, which ties the bottomPane
            // item to its position in entries.
            bottomPane.addItem(ImageCache.getString(0x110), (byte)(entries.size() - 1));
            
            image = ImageCache.getImage(77);
            state = RenderState.create();
            state.setUrl("ext:lp:lp_dw_manager");
            state.flags |= 4;
            state.setStyle(9);
            state.setMode(1);
            getCurrentPage();
            PageHandler dlScreen = new DownloadManager(this, (byte)0);
            focusIndex2 = 0;
            dlScreen.attach(state);
            state.setHandler(dlScreen);
            tab = new Object[] { "ext:lp:lp_dw_manager", image, state };
            entries.addElement(tab);
            bottomPane.addItem(ImageCache.getString(0x12a), (byte)(entries.size() - 1));
            
            image = ImageCache.getImage(10);
            id = "ext:lp:lp_favor";
            state = RenderState.create();
            state.flags |= 4;
            FavorPage favorPage = new FavorPage(this, null, 4);
            favorPage.attach(state);
            state.setHandler(favorPage);
            tab = new Object[] { id, image, state };
            entries.addElement(tab);
            
            bottomPane.addItem(ImageCache.getString(1), (byte)(entries.size() - 1));
            
			updatePageOrder();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Fills the table outward from the middle: index 0 goes in the centre, then the slots
	 * alternate left and right. For length 5 (anchor 2) the result is {3, 1, 0, 2, 4}. With fewer
	 * than five entries the length (5) never equals entries.size(), so the table is rebuilt on
	 * every call.
	 */
	public final void updatePageOrder()
	{
		if(this.cacheBytes == null || this.cacheBytes.length != entries.size())
        {
			// 页序
			int length = Math.max(entries.size(), 5);
			cacheBytes = new byte[length];
			int anchor = length >> 1;
			for(int i = 0; i < cacheBytes.length; ++i)
			{
				// The slot is anchor + ceil(i/2), negated for odd i. For even and odd lengths
				// alike, this stays within 0..length-1.
				cacheBytes[anchor + ((i + 1) >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
			}
        }
	}
	
	public final RenderState createStartPage()
	{
		RenderState startState;
		
		startState = RenderState.create(2, 4);
		startState.setMode(1);
		startState.setStyle(9);
		startState.setUrl("ext:startpage");
		// The state shares this Vector with the screen, so later changes to entries show in the
		// start page.
		startState.entries = entries;
		// This replaces any flags set by create rather than adding to them.
		startState.flags = 1;
		return startState;
	}
	
	/**
	 * Only the first favourites entry is acted on. If its state is null the search moves to the
	 * next entry, and if it has no handler the loop stops without a reload.
	 */
	public final void refreshFavorites(boolean complete)
	{
		int length = entries.size();
		for(int i = 0;i < length;++i)
		{
			Object[] tab = null;
			RenderState state = null;
			FavorPage page = null;
			String id = "ext:lp:lp_favor";
			tab = (Object[]) entries.elementAt(i);
			if(!id.equals((String) tab[0]))
			{
				continue;
			}
			
			state = (RenderState) tab[2];
			if(state != null)
			{
				if(state.handler == null)
				{
					break;
				}
				page = (FavorPage) state.handler;
				// With complete set, the shared FavorPage cache is cleared before the reload.
				if(complete)
				{
					FavorPage.clearCache();
				}
				page.reload();
				return;
			}				
		}			
	}
}
