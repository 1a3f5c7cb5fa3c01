/*
 * Runs the application's half-second timer tick and the periodic contact-status poll. startTimer
 * schedules this task every 500 ms; each run forwards a tick to the midlet, list canvas, session,
 * message box and storage, and while polling is on it sends QUERY_STAT through the session with
 * this object as listener. handleResult handles that reply and the LIST reply that ends login:
 * LIST stores the friend uins, shows the main screen, queries status at once and starts polling.
 * requestExit switches run into an exit countdown.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class Heartbeat extends TimerTask implements ResponseListener {
    private Timer timer = null;
    /**
     * Ticks since the last status query; reset by startPolling and by each query sent.
     */
    private int tickCount = 0;
    /**
     * Stays true until the first successful QUERY_STAT, so LIST replies before then also load the
     * recent and ignore lists.
     */
    public boolean firstLoad = true;
    private boolean polling = false;
    private boolean gotStatus = false;
    /**
     * 0 means no exit is pending; otherwise counts ticks since requestExit.
     */
    private int pendingTicks = 0;

    public static void showMainScreen() {
        KQQMIDlet.display.setCurrent(KQQMIDlet.listCanvas);
        KQQMIDlet.listCanvas.start();
    }

    public static Displayable getMainScreen() {
        return KQQMIDlet.listCanvas;
    }

    /**
     * The first call starts the countdown in run; a second call while it runs exits at once.
     */
    public final void requestExit() {
        if (this.pendingTicks == 0) {
            this.pendingTicks = 1;
        } else {
            KQQMIDlet.instance.exitApp();
        }
    }

    public final void startTimer() {
        // The null guard keeps repeated starts from creating a second Timer.
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(this, 500L, 500L);
        }
    }

    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void startPolling() {
        // The guard keeps a running poll's count, so repeated calls do not postpone the next
        // query.
        if (!this.polling) {
            this.tickCount = 0;
            this.polling = true;
        }
    }

    public final void stopPolling() {
        this.polling = false;
        // Clearing gotStatus makes the next polling round use the short interval again.
        this.gotStatus = false;
    }

    public final void run() {
        int threshold;
        // an exit is pending: wait about 30 ticks, then quit
        if (this.pendingTicks != 0) {
            // The count goes from 1 past 30, so the exit comes about 15 s (30 × 500 ms) after
            // requestExit; no other tick work runs meanwhile.
            ++this.pendingTicks;
            if (this.pendingTicks > 30) {
                KQQMIDlet.instance.exitApp();
            }
            return;
        }
        KQQMIDlet.instance.tick();
        // tickCount advances even when polling is off, but startPolling resets it before it is
        // used.
        ++this.tickCount;
        KQQMIDlet.listCanvas.tick();
        KQQMIDlet.session.tick();
        KQQMIDlet.messageBox.tick();
        KQQMIDlet.storage.tickRefresh();
        if (this.polling) {
            // Status is queried every 60 ticks (30 s) until one QUERY_STAT succeeds, then every
            // 180 ticks (90 s).
            if (this.gotStatus) {
                threshold = 180;
            } else {
                threshold = 60;
            }
            if (this.tickCount >= threshold) {
                this.tickCount = 0;
                KQQMIDlet.session.queryStat(this);
            }
        }
        // The splash animation advances only while splashScreen is set.
        if (KQQMIDlet.splashScreen != null) {
            KQQMIDlet.splashScreen.advanceFrame();
        }
    }

    public static void setFriendStatus(String uin, String status) {
        KQQMIDlet.storage.setStatus(uin, status);
        KQQMIDlet.listCanvas.reload();
    }

    /**
     * All fields are read from cmd; resp is passed on only when an unexpected exception is
     * reported. A non-numeric SN lands in the empty NumberFormatException handler, so nothing
     * further happens.
     */
    public final void handleResult(String resp, String cmd) {
        String action = StorageUtil.getQueryParam("CMD", cmd).toUpperCase();
        String result = StorageUtil.getQueryParam("RES", cmd);
        try {
            int count = 0;
            if (action.equals("QUERY_STAT") && result.equals("0")) {
                this.gotStatus = true;
                String snStr = StorageUtil.getQueryParam("SN", cmd);
                String unStr = StorageUtil.getQueryParam("UN", cmd);
                String fcStr = StorageUtil.getQueryParam("FC", cmd);
                String stStr = StorageUtil.getQueryParam("ST", cmd);
                String nkStr = StorageUtil.getQueryParam("NK", cmd);
                count = Integer.parseInt(snStr);
                if (count > 0) {
                    String[] uins = new String[count];
                    // Each list must split into exactly SN fields. On any mismatch, or a negative
                    // result from updateOnlineRecords, the method returns before the firstLoad
                    // step and before message polling and auto refresh are enabled, though
                    // gotStatus is already set.
                    if (count != StorageUtil.splitCsv(uins, unStr)) {
                        return;
                    }
                    String[] faces = new String[count];
                    if (count != StorageUtil.splitCsv(faces, fcStr)) {
                        return;
                    }
                    String[] nicks = new String[count];
                    if (count != StorageUtil.splitCsv(nicks, nkStr)) {
                        return;
                    }
                    String[] remarks = new String[count];
                    if (count != StorageUtil.splitCsv(remarks, stStr)) {
                        return;
                    }
                    if (KQQMIDlet.storage.updateOnlineRecords(uins, nicks, faces, remarks) < 0) {
                        return;
                    }
                }
                // Only the first successful status reply loads the saved nick / face entries.
                if (this.firstLoad) {
                    this.firstLoad = false;
                    KQQMIDlet.storage.reloadFriends();
                }
                KQQMIDlet.messageBox.enablePolling();
                KQQMIDlet.storage.enableAutoRefresh();
            } else if (action.equals("LIST") && result.equals("0")) {
                // LIST replies are ignored unless a login is in progress.
                if (!KQQMIDlet.instance.loggingIn) {
                    return;
                }
                String snStr = StorageUtil.getQueryParam("SN", cmd);
                if ((count = Integer.parseInt(snStr)) > 0) {
                    String unStr = StorageUtil.getQueryParam("UN", cmd);
                    String[] uins = new String[count];
                    if (count != StorageUtil.splitCsv(uins, unStr)) {
                        return;
                    }
                    if (KQQMIDlet.storage.addFriends(uins) < 0) {
                        return;
                    }
                }
                if (this.firstLoad) {
                    KQQMIDlet.storage.ensureRecentLoaded();
                    KQQMIDlet.storage.ensureIgnoreListLoaded();
                    KQQMIDlet.listCanvas.reload();
                }
                // Login ends here; the status query goes out at once, and startPolling then waits
                // 60 ticks before the next one.
                KQQMIDlet.instance.loggingIn = false;
                Heartbeat.showMainScreen();
                if (KQQMIDlet.storage.friendCount == 0) {
                    KQQMIDlet.instance.showAlert(KQQMIDlet.strings.qqLabel, KQQMIDlet.strings.emptyFriendListText, AlertType.INFO, KQQMIDlet.listCanvas);
                }
                KQQMIDlet.session.queryStat(this);
                this.startPolling();
            }
        } catch (NumberFormatException ex) {
        } catch (Exception ex) {
            KQQMIDlet.instance.handleHttpError(resp, cmd);
        }
    }

    /**
     * Forwards the error to the midlet's shared handler.
     */
    public final void handleHttpError(String url, String message) {
        KQQMIDlet.instance.handleHttpError(url, message);
    }
}
