package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.Board;
import unnamed.Resources;
import unnamed.HandlerCanvas;
import unnamed.ImageLoader;
import unnamed.AppConfig;
import unnamed.CacheManager;
import unnamed.PageStack;
import unnamed.AppMidlet;
import unnamed.StyleUtil;
import unnamed.Platform;
import unnamed.StringUtil;
import unnamed.GameScreen;

// 继承 MIDlet
public class WebClient extends MIDlet implements HandlerUIIFace {
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    // 屏幕显示对象
    public Display display = Display.getDisplay(this);

    // 显示是否暂停过？暂停后需要重新设置当前跟屏幕
    private boolean paused = false;

    // 程序是否第一次运行
    private boolean firstStart = true;

    // 恢复时是否切回之前的界面
    public boolean restorePreviousScreen = false;

    public boolean networkOk = false;

    public boolean autoLoad = false;

    // 实时显示的画布
    public static AppMidlet mainCanvas = null;

    /** 加载画面 */
    public GameScreen loadingScreen = null;

    /**
     * The constructor stores this object here; ZUCContentHandler and Resources reach the MIDlet
     * through it, so it is null until the MIDlet has been constructed.
     */
    public static WebClient instance = null ;

    public WebClient() {
        instance = this ;
    }

    /////////////////////////////////////////////////////////////////////////////////
    /**
     * 刷新当前显示的屏幕
     */
    public void updateScreen() {
        // One-time startup. The resource pack is loaded first so the string table and named blobs
        // already exist when the utilities and the canvas are set up below.
        if (firstStart) {
            // 加载资源
            Resources.loadResourcePack();

            // 保证显示不为空
            if (display == null) {
                display = Display.getDisplay(this);
            }

            // 初始化系统数据
            Platform.getInstance();
            StringUtil.init();
            StyleUtil.init();

            // 初始化Canvas
            mainCanvas = new AppMidlet(this);

            // 更新网络状态
            networkOk = !AppConfig.isOffline();

            // This must run after the canvas is created and before loadStartPage, which compares
            // the client version (AppMidlet.kernelVersion) with the last stored one (CacheManager.lastPageTag).
            AppConfig.versionFlag = StringUtil.versionFlag(AppMidlet.kernelVersion);

            StringUtil.applyNetworkState(networkOk);

            // 没有启动配置
            if (mainCanvas.applyColorTheme(AppConfig.startupTheme, 1) < 0)
            {

                // A negative result from applyColorTheme means there is no startup configuration, and
                // the MIDlet asks to be destroyed. The refresh below still runs before this method
                // returns.
                this.notifyDestroyed();

                if (mainCanvas != null) {
                    mainCanvas.refreshLayout();
                    PageStack pageStack;
                    Board board;
                    // The page is only redrawn when a page stack with a current board exists. Its
                    // refresh counter is bumped before the repaint.
                    if ((pageStack = mainCanvas.currentTab()) != null && (board = pageStack.getCurrentPage()) != null) {
                        board.refreshCount++;
                        mainCanvas.invalidate(114);
                    }
                }
            } else {
                loadingScreen = new GameScreen(this);

                // 是否自动加载
                autoLoad = (loadingScreen.autoLoad = StringUtil.isEmpty(AppMidlet.startUrl));

                // 加载浏览页面
                display.setCurrent(loadingScreen);
                // State 1 marks the loading screen as active. A resume checks this state to decide
                // whether to show the loading screen again.
                loadingScreen.setState(1);
                // 初始化画布数据
                mainCanvas.initData();
                // 打开桌面
                mainCanvas.loadStartPage(autoLoad, (networkOk || autoLoad || !AppMidlet.kernelVersion.equals(CacheManager.lastPageTag)));

                if (mainCanvas != null) {
                    mainCanvas.refreshLayout();
                    PageStack pageStack;
                    Board board;
                    if ((pageStack = mainCanvas.currentTab()) != null && (board = pageStack.getCurrentPage()) != null) {
                        board.refreshCount++;
                        mainCanvas.invalidate(114);
                    }
                }
            }

            // 不是第一次启动
            firstStart = false;

            //  结束启动
            Platform.getInstance();
            // firstStart is already false here, so later calls skip the startup block and go to
            // the resume or default path.
            return;
        }

        // 是否暂停过
        if (paused) {
            // 是否要切换显示
            if (restorePreviousScreen) {
                // 不是在加载画面
                if (loadingScreen == null || loadingScreen.state != 1) {
                    // 并且恢复到之前的画面不为空
                    Displayable currentScreen = null;
                    // On resume, the screen that was current is kept unless it is a GameScreen. In
                    // that case, or when nothing is current, the main canvas is shown instead.
                    if (display.getCurrent() != null && !(display.getCurrent() instanceof GameScreen)) {
                        currentScreen = display.getCurrent();
                    } else {
                        currentScreen = mainCanvas;
                    }

                    display.setCurrent(currentScreen);
                } else {
                    // 如果在加载画面，就重显该画面
                    display.setCurrent(loadingScreen);
                }
            } else {
                //  重设加载画面
                if (loadingScreen != null) {
                    //  显示loading画面
                    display.setCurrent(loadingScreen);
                }
            }

            // 停止
            paused = false;
            // The flag is cleared, so the next call without a pause only shows the main canvas.
            return;
        }

        display.setCurrent(mainCanvas);
    }

    /////////////////////////////////////////////////////////////////////////////////
    /**
     * 当程序被暂停的情况
     */
    public void pauseApp() {
        // Only a flag is set here. The next updateScreen call decides which screen to show again.
        paused = true;
    }

    /////////////////////////////////////////////////////////////////////////////////
    /**
     * 程序退出
     *
     * @param unconditional boolean
     */
    public void destroyApp(boolean unconditional) {
        // 退出的时候清除缓存
        if (mainCanvas != null) {
            mainCanvas.onDestroy();
        }
    }

    public void startApp() {
        // startApp runs again after every resume, so the launcher is created only on the first
        // call.
        if (launcher == null) {
            launcher = new HandlerCanvas(this);
        }
    }

    /**
     * Frees heap for a write of about bytes bytes: when less is free, the cached responses and the
     * cached images are dropped (they are fetched again when needed); then a collection runs.
     */
    public void releaseMemory(int bytes) {
        if (Runtime.getRuntime().freeMemory() < bytes) {
            Resources.trimCache();
            ImageLoader.flushCache();
        }
        System.gc();
    }

    public void clearState() {

    }

    public static HandlerCanvas launcher;
}
