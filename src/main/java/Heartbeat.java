import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * Half-second timer task. It drives periodic work and the friend-status poll, and handles the
 * status and friend-list replies.
 */
public final class Heartbeat extends TimerTask implements ReplyHandler {
    private Timer timer = null;
    private int tickCount = 0;
    public boolean firstLoad = true;
    private boolean polling = false;
    private boolean gotFriendList = false;
    private int pendingTicks = 0;

    public static void showMainScreen() {
        KQQMIDlet.display.setCurrent(KQQMIDlet.sessionStore);
        KQQMIDlet.sessionStore.onShow();
    }

    public static Displayable getMainScreen() {
        return KQQMIDlet.sessionStore;
    }

    /**
     * A first call starts the delayed exit counted in run; a second call before that fires exits
     * at once.
     */
    public final void onKeyActivity() {
        if (this.pendingTicks == 0) {
            this.pendingTicks = 1;
        } else {
            KQQMIDlet.instance.exitApp();
        }
    }

    public final void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            // First tick after 500 ms, then every 500 ms, so all tick counts below are in half
            // seconds.
            this.timer.schedule(this, 500L, 500L);
        }
    }

    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void startWaiting() {
        // tickCount is reset only when polling starts, so repeated calls do not postpone the next
        // query.
        if (!this.polling) {
            this.tickCount = 0;
            this.polling = true;
        }
    }

    public final void stopWaiting() {
        this.polling = false;
        // Clearing gotFriendList makes the next polling round use the short interval again.
        this.gotFriendList = false;
    }

    public final void run() {
        int threshold;
        // an exit is pending: wait about 30 ticks, then quit
        if (this.pendingTicks != 0) {
            ++this.pendingTicks;
            if (this.pendingTicks > 30) {
                KQQMIDlet.instance.exitApp();
            }
            // No other tick work runs while an exit is pending. pendingTicks starts at 1, so the
            // exit fires 30 ticks later, about 15 s.
            return;
        }
        KQQMIDlet.instance.onStepTick();
        ++this.tickCount;
        KQQMIDlet.sessionStore.updateTick();
        KQQMIDlet.loginClient.onTick();
        // History updates every 30 ticks (15 s), and the next queued item is sent every 40 ticks
        // (20 s).
        if (this.tickCount % 30 == 0) {
            KQQMIDlet.historyStore.periodicUpdate();
        }
        if (this.tickCount % 40 == 0) {
            KQQMIDlet.connectionHolder.sendNext();
        }
        if (this.polling) {
            // Status is queried every 60 ticks (30 s) until one QUERY_STAT succeeds, then every
            // 180 ticks (90 s). Resetting tickCount also restarts the 30 and 40 tick cycles.
            if (this.gotFriendList) {
                threshold = 180;
            } else {
                threshold = 60;
            }
            if (this.tickCount >= threshold) {
                this.tickCount = 0;
                KQQMIDlet.loginClient.queryStatus(this);
            }
        }
        if (KQQMIDlet.splashScreen != null) {
            KQQMIDlet.splashScreen.update();
        }
    }

    public static void storeFriend(String uin, String name) {
        KQQMIDlet.connectionHolder.setState(uin, name);
        KQQMIDlet.sessionStore.refreshList();
    }

    public final void onReply(String resp, String cmd) {
        String action = StorageUtil.getQueryParam("CMD", cmd).toUpperCase();
        String result = StorageUtil.getQueryParam("RES", cmd);
        try {
            int count = 0;
            if (action.equals("QUERY_STAT") && result.equals("0")) {
                // Set before parsing, so the long interval applies even if the lists below are
                // rejected.
                this.gotFriendList = true;
                String snStr = StorageUtil.getQueryParam("SN", cmd);
                String unStr = StorageUtil.getQueryParam("UN", cmd);
                String fcStr = StorageUtil.getQueryParam("FC", cmd);
                String stStr = StorageUtil.getQueryParam("ST", cmd);
                String nkStr = StorageUtil.getQueryParam("NK", cmd);
                count = Integer.parseInt(snStr);
                if (count > 0) {
                    String[] uins = new String[count];
                    // Each list must split into exactly SN values; any mismatch drops the whole
                    // reply with nothing applied.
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
                    if (KQQMIDlet.connectionHolder.updateEntries(uins, nicks, faces, remarks) < 0) {
                        return;
                    }
                }
                // Only the first successful status reply saves all entries.
                if (this.firstLoad) {
                    this.firstLoad = false;
                    ItemStore.saveAllEntries();
                }
                KQQMIDlet.historyStore.onStatusUpdated();
                KQQMIDlet.connectionHolder.startPolling();
            } else if (action.equals("LIST") && result.equals("0")) {
                // A LIST reply that arrives outside of login is ignored.
                if (!KQQMIDlet.instance.loginInProgress) {
                    return;
                }
                String snStr = StorageUtil.getQueryParam("SN", cmd);
                if ((count = Integer.parseInt(snStr)) > 0) {
                    String unStr = StorageUtil.getQueryParam("UN", cmd);
                    String[] uins = new String[count];
                    if (count != StorageUtil.splitCsv(uins, unStr)) {
                        return;
                    }
                    if (KQQMIDlet.connectionHolder.addNumbers(uins) < 0) {
                        return;
                    }
                }
                if (this.firstLoad) {
                    KQQMIDlet.connectionHolder.ensureRecentLoaded();
                    KQQMIDlet.sessionStore.refreshList();
                }
                // Receiving the list ends login. The main screen is shown, an empty list raises a
                // notice, and status is queried at once before polling starts.
                KQQMIDlet.instance.loginInProgress = false;
                Heartbeat.showMainScreen();
                if (KQQMIDlet.connectionHolder.itemCount == 0) {
                    KQQMIDlet.instance.showErrorAlert(KQQMIDlet.resourceStrings.noticeTitle, KQQMIDlet.resourceStrings.emptyListText, KQQMIDlet.sessionStore);
                }
                KQQMIDlet.loginClient.queryStatus(this);
                this.startWaiting();
            } else {
                new StringBuffer().append("getfriendlisterror-error response\uff1a").append(cmd);
            }
        } catch (NumberFormatException ex) {
        } catch (Exception ex) {
            // A missing or non-numeric SN is ignored silently; any other failure clears the
            // pending request state.
            KQQMIDlet.instance.resetPending();
        }
    }

    public final void resetPending() {
        KQQMIDlet.instance.resetPending();
    }
}
