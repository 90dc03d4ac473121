package unnamed;

/**
 * Background thread that runs one job of its owner: the action code picks the owner's method
 * (file jobs of FileBrowser, page saving and the SMS of the SMS form for AppMidlet, the hold timer
 * of PointerController, the drag auto-scroll of TextSelection).
 */
public final class WorkerThread extends Thread {

    /** The job to run. */
    private final int action;

    /** The object the job belongs to; for action 20 an Object[] {FileBrowser, Board, String}. */
    private final Object target;

    public WorkerThread(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    public final void run() {
        try {
            // An action code not listed here does nothing.
            switch (action) {
            case 5:
                ((FileBrowser) target).pasteFile();
                break;
            case 6:
                ((FileBrowser) target).renameFromPending();
                break;
            case 7:
                ((FileBrowser) target).removeCurrent();
                break;
            case 29:
                ((FileBrowser) target).createFolder();
                break;
            case 10:
                sendPendingSms();
                break;
            case 12:
                ((AppMidlet) target).saveAsHtmlPage();
                break;
            case 13:
                ((PointerController) target).waitForHold();
                break;
            case 19:
                TextSelection.getInstance().dragLoop();
                break;
            case 20: {
                // The array order is fixed: FileBrowser, Board, then the String.
                Object[] args = (Object[]) target;
                ((FileBrowser) args[0]).navigateTo((Board) args[1], (String) args[2]);
                break;
            }
            default:
                break;
            }
        } catch (OutOfMemoryError e) {
            AppMidlet.getInstance().onOutOfMemory();
        } catch (Throwable e) {
            // A failed job ends the thread; the owner keeps its previous state.
        }
    }

    /**
     * Hands the SMS of the page's SMS form (number and text stored in StringUtil before this
     * thread starts) to the platform's messaging, as an sms: request.
     */
    private static void sendPendingSms() throws Exception {
        String number = StringUtil.pendingNumber;
        String text = StringUtil.pendingText;
        // The pending fields are cleared before the check, so a message is handed over at most
        // once. A second run finds null and returns.
        StringUtil.pendingNumber = null;
        StringUtil.pendingText = null;
        if (StringUtil.isEmpty(number) || cn.uc.application.app.WebClient.instance == null) {
            return;
        }
        // The text is URL-encoded as the body parameter. An empty text sends the number alone.
        cn.uc.application.app.WebClient.instance.platformRequest("sms:" + number
                + (StringUtil.isEmpty(text) ? "" : "?body=" + StringUtil.urlEncode(text)));
    }
}
