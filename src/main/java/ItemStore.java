import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class ItemStore implements ResponseListener {
    private static final int POLL_INTERVAL = 70;
    private static final int MAX_PRIMARY = 500;
    private static final int MAX_RECENT = 10;
    private static final int LIST_NONE = 0;
    private static final int LIST_PRIMARY = 1;
    private static final int LIST_ALT = 2;

    public int recentCount = 0;
    public int itemCount = 0;
    public int altItemCount = 0;
    private Vector recentIds = new Vector(10);
    private Vector primaryItems = new Vector();
    private Vector secondaryItems = new Vector();
    private boolean idle = false;
    private int cursor = 0;
    private boolean polling = false;
    private int tick = 0;

    public final boolean addEntry(String number, int list) {
        boolean added = false;
        Object item = null;
        switch (list) {
            case LIST_PRIMARY:
                if (itemCount >= MAX_PRIMARY) {
                    break;
                }
                // numbers in this range are never added to the primary list
                try {
                    long id;
                    if ((id = Long.parseLong(number)) >= 202000000L && id <= 202999999L) {
                        break;
                    }
                } catch (NumberFormatException e) {
                    break;
                }
                item = new RecordItem(number);
                primaryItems.addElement(item);
                itemCount++;
                idle = false;
                added = true;
                break;
            case LIST_ALT:
                RecordItem r = new RecordItem(number);
                item = r;
                r.status = 10;
                secondaryItems.addElement(item);
                KQQMIDlet.userInfoPage.requestInfo(number, (Displayable) null);
                altItemCount++;
                added = true;
                break;
        }
        return added;
    }

    public final boolean insertEntry(RecordItem item, int list) {
        boolean added = false;
        switch (list) {
            case LIST_PRIMARY:
                if (itemCount < MAX_PRIMARY) {
                    primaryItems.addElement(item);
                    itemCount++;
                    added = true;
                }
                break;
            case LIST_ALT:
                secondaryItems.addElement(item);
                altItemCount++;
                added = true;
                break;
        }
        return added;
    }

    public final RecordItem takeEntry(String number) {
        RecordItem result = null;
        long id = 0L;
        try {
            id = Long.parseLong(number);
        } catch (NumberFormatException e) {
        }
        int index;
        if ((index = findIndex(LIST_PRIMARY, id)) >= 0) {
            result = (RecordItem) primaryItems.elementAt(index);
            primaryItems.removeElementAt(index);
            itemCount--;
        } else {
            int index2;
            if ((index2 = findIndex(LIST_ALT, id)) >= 0) {
                result = (RecordItem) secondaryItems.elementAt(index2);
                secondaryItems.removeElementAt(index2);
                altItemCount--;
            }
        }
        return result;
    }

    public final int[] locateEntry(String number) {
        int[] location = null;
        try {
            location = locateById(Long.parseLong(number));
        } catch (NumberFormatException e) {
        }
        return location;
    }

    public final int addNumbers(String[] numbers) {
        int count;
        if ((count = numbers.length) > MAX_PRIMARY) {
            return -1;
        }

        int i;
        for (i = 0; i < count; i++) {
            if (!numbers[i].equals("0")) {
                addEntry(numbers[i], LIST_PRIMARY);
            }
        }
        return i;
    }

    public final int updateEntries(String[] numbers, String[] texts, String[] statuses,
            String[] moods) {
        Object item = null;
        int count;
        if ((count = numbers.length) <= MAX_PRIMARY && count == texts.length
                && count == statuses.length && count == moods.length) {
            int i;
            for (i = 0; i < itemCount; i++) {
                item = primaryItems.elementAt(i);
                if (KQQMIDlet.messageBox.indexOfMessage(((RecordItem) item).id) < 0
                        && ((RecordItem) item).status > 0) {
                    ((RecordItem) item).status = 1;
                }
            }

            for (i = 0; i < altItemCount; i++) {
                item = secondaryItems.elementAt(i);
                if (KQQMIDlet.messageBox.indexOfMessage(((RecordItem) item).id) < 0
                        && ((RecordItem) item).status > 0) {
                    ((RecordItem) item).status = 1;
                }
            }

            for (i = 0; i < numbers.length; i++) {
                try {
                    int index;
                    if ((index = findIndex(LIST_ALT, Long.parseLong(numbers[i]))) >= 0) {
                        secondaryItems.removeElementAt(index);
                        altItemCount--;
                    }
                    int index2;
                    if ((index2 = findIndex(LIST_PRIMARY, Long.parseLong(numbers[i]))) < 0) {
                        RecordItem r = new RecordItem(numbers[i]);
                        item = r;
                        r.text = StorageUtil.urlDecode(texts[i]);
                        ((RecordItem) item).status = Short.parseShort(moods[i]);
                        ((RecordItem) item).iconId = Short.parseShort(statuses[i]);
                        insertEntry((RecordItem) item, LIST_PRIMARY);
                    } else if (index2 < itemCount) {
                        item = primaryItems.elementAt(index2);
                        ((RecordItem) item).text = StorageUtil.urlDecode(texts[i]);
                        ((RecordItem) item).status = Short.parseShort(moods[i]);
                        ((RecordItem) item).iconId = Short.parseShort(statuses[i]);
                    }
                } catch (NumberFormatException e) {
                }
            }
            KQQMIDlet.listCanvas.reload();
            return count;
        }
        return -1;
    }

    public final void setState(String number, String value) {
        try {
            int[] loc;
            if ((loc = locateEntry(number)) == null) {
                return;
            }
            Object r = getEntry(loc[0], loc[1]);
            if (r != null) {
                ((RecordItem) r).status = Short.parseShort(value);
            }
        } catch (Exception e) {
        }
    }

    public final long getId(int list, int index) {
        if (list == LIST_NONE) {
            if (index < recentCount) {
                return ((Long) recentIds.elementAt(index)).longValue();
            }
            return 0L;
        }
        Object r = null;
        if ((r = getEntry(list, index)) == null) {
            return 0L;
        }
        return ((RecordItem) r).id;
    }

    public final String getText(int list, int index) {
        if (list == LIST_NONE) {
            if (index >= recentCount) {
                return "";
            }
            int[] loc;
            if ((loc = locateById(((Long) recentIds.elementAt(index)).longValue())) == null) {
                return "";
            }
            list = loc[0];
            index = loc[1];
        }
        Object r;
        if ((r = getEntry(list, index)) != null) {
            return ((RecordItem) r).text;
        }
        return "";
    }

    public final short getState(int list, int index) {
        if (list == LIST_NONE) {
            if (index >= recentCount) {
                return '\u0000';
            }
            int[] loc;
            if ((loc = locateById(((Long) recentIds.elementAt(index)).longValue())) == null) {
                return '\u0000';
            }
            list = loc[0];
            index = loc[1];
        }
        Object r;
        if ((r = getEntry(list, index)) != null) {
            return ((RecordItem) r).status;
        }
        return '\u0000';
    }

    public final short getFlag(int list, int index) {
        if (list == LIST_NONE) {
            if (index >= recentCount) {
                return (short) 0;
            }
            int[] loc;
            if ((loc = locateById(((Long) recentIds.elementAt(index)).longValue())) == null) {
                return (short) 0;
            }
            list = loc[0];
            index = loc[1];
        }
        Object r;
        if ((r = getEntry(list, index)) != null) {
            return ((RecordItem) r).iconId;
        }
        return (short) 0;
    }

    public final String getTextById(long id) {
        int[] loc;
        if ((loc = locateById(id)) != null) {
            return getText(loc[0], loc[1]);
        }
        return "" + id;
    }

    public final short getFlagById(long id) {
        int[] loc;
        if ((loc = locateById(id)) != null) {
            return getFlag(loc[0], loc[1]);
        }
        return (short) -1;
    }

    // Searches from the cursor onwards, then wraps around to the start.
    private String nextPendingNumber() {
        Object item = null;
        for (int i = cursor; i < itemCount; i++) {
            item = primaryItems.elementAt(i);
            if (((RecordItem) item).status == 0) {
                cursor = i + 1;
                return "" + ((RecordItem) item).id;
            }
        }

        for (int i = 0; i < cursor && i < itemCount; i++) {
            item = primaryItems.elementAt(i);
            if (((RecordItem) item).status == 0) {
                cursor = i + 1;
                return "" + ((RecordItem) item).id;
            }
        }
        return null;
    }

    public final void startPolling() {
        polling = true;
    }

    public final void stopPolling() {
        polling = false;
    }

    public final void sendNext() {
        if (polling) {
            tick++;
            if ((tick % POLL_INTERVAL) == 0 && !idle) {
                String number;
                if ((number = nextPendingNumber()) != null) {
                    KQQMIDlet.session.getInfo(number, this);
                    return;
                }
                idle = true;
            }
        }
    }

    public final void applyUpdate(String number, boolean keepExisting, String text,
            String value) {
        int[] loc;
        if ((loc = locateEntry(number)) != null) {
            try {
                setEntry(loc[0], loc[1], keepExisting, text, Short.parseShort(value));
            } catch (Exception e) {
            }
        }
    }

    public final void setEntry(int list, int index, boolean keepExisting,
            String text, short iconId) {
        Object r;
        if ((r = getEntry(list, index)) != null) {
            if (list == LIST_PRIMARY) {
                if (((RecordItem) r).status == 0) {
                    ((RecordItem) r).status = 1;
                } else if (keepExisting) {
                    return;
                }
                ((RecordItem) r).text = text;
                ((RecordItem) r).iconId = iconId;
            } else {
                if (((RecordItem) r).status == 0) {
                    ((RecordItem) r).status = 1;
                }
                ((RecordItem) r).text = text;
                ((RecordItem) r).iconId = iconId;
            }
        }
    }

    public final void handleResult(String from, String response) {
        String cmd = StorageUtil.getQueryParam("CMD", response).toUpperCase();
        String res = StorageUtil.getQueryParam("RES", response);
        if (cmd.equals("GETINFO") && res.equals("0")) {
            applyUpdate(
                    StorageUtil.getQueryParam("UN", response),
                    true,
                    StorageUtil.urlDecode(StorageUtil.getQueryParam("NK", response)),
                    StorageUtil.getQueryParam("FC", response));
        } else if (res.equals("20")) {
            KQQMIDlet.instance.logout(true);
        }
        idle = false;
    }

    public final void handleHttpError(String url, String message) {
        idle = false;
    }

    public final int collectIndexes(int[] indexes, int sort, int flag) {
        int oid = 0, ogid = 0, fid = 0;
        int[] onlineAuth = new int[itemCount];
        int aid = 0;
        int[] onlineNoAuth = new int[itemCount];
        int rid = 0;
        int[] offline = new int[itemCount];
        switch (sort) {
            case LIST_NONE:
                for (int i = recentCount - 1; i >= 0; i--) {
                    indexes[oid++] = i;
                }
                break;
            case LIST_PRIMARY:
                // status 10 first, then status 30, then the rest (only when flag is set)
                for (int i = 0; i < itemCount; i++) {
                    Object r = primaryItems.elementAt(i);
                    if (((RecordItem) r).status == 10) {
                        onlineNoAuth[ogid++] = i;
                    } else if (((RecordItem) r).status == 30) {
                        offline[rid++] = i;
                    } else if (flag != 0) {
                        onlineAuth[aid++] = i;
                    }
                }
                System.arraycopy(onlineNoAuth, 0, indexes, 0, ogid);
                fid = ogid;
                System.arraycopy(offline, 0, indexes, fid, rid);
                fid += rid;
                System.arraycopy(onlineAuth, 0, indexes, fid, aid);
                oid = fid + aid;
                break;
            case LIST_ALT:
                for (int i = 0; i < altItemCount; i++) {
                    secondaryItems.elementAt(i);
                    indexes[oid++] = i;
                }
                break;
        }
        return oid;
    }

    public static void reloadEntries() {
        StorageUtil.loadRecordList(3);
        KQQMIDlet.listCanvas.reload();
    }

    public final void saveItems() {
        if (itemCount > 0) {
            StorageUtil.saveRecordList(
                    primaryItems,
                    3);
        }

    }

    public final int findIndex(int list, long id) {
        Object item = null;
        if (list == LIST_PRIMARY) {
            for (int i = 0; i < itemCount; i++) {
                item = primaryItems.elementAt(i);
                if (((RecordItem) item).id == id) {
                    return i;
                }
            }
            return -1;
        } else if (list == LIST_ALT) {
            for (int i = 0; i < altItemCount; i++) {
                item = secondaryItems.elementAt(i);
                if (((RecordItem) item).id == id) {
                    return i;
                }
            }
            return -1;
        } else if (list == LIST_NONE) {
            for (int i = 0; i < recentCount; i++) {
                long rid;
                if ((rid = ((Long) recentIds.elementAt(i)).longValue()) == id) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public final int[] locateById(long id) {
        Object item = null;
        int[] location = null;
        int i;
        for (i = 0; i < itemCount; i++) {
            item = primaryItems.elementAt(i);
            if (((RecordItem) item).id == id) {
                location = new int[2];
                location[0] = LIST_PRIMARY;
                location[1] = i;
                return location;
            }
        }

        for (i = 0; i < altItemCount; i++) {
            item = secondaryItems.elementAt(i);
            if (((RecordItem) item).id == id) {
                location = new int[2];
                location[0] = LIST_ALT;
                location[1] = i;
                return location;
            }
        }
        return null;
    }

    public final RecordItem getEntry(int list, int index) {
        if (list == LIST_NONE) {
            if (index >= recentCount) {
                return null;
            }
            int[] loc;
            if ((loc = locateById(((Long) recentIds.elementAt(index)).longValue())) == null) {
                return null;
            }
            list = loc[0];
            index = loc[1];
        }
        RecordItem item = null;
        if (index < 0) {
            return null;
        } else if (list == LIST_PRIMARY && index < itemCount) {
            item = (RecordItem) primaryItems.elementAt(index);
        } else if (list == LIST_ALT && index < altItemCount) {
            item = (RecordItem) secondaryItems.elementAt(index);
        }
        return item;
    }

    // Moves the id to the end of the recent list, dropping the oldest when full.
    public final synchronized void addRecent(long id) {
        int i;
        long value;
        for (i = 0; i < recentCount; i++) {
            if ((value = ((Long) recentIds.elementAt(i)).longValue()) == id) {
                recentIds.removeElementAt(i);
                recentCount--;
                break;
            }
        }
        if (recentCount >= MAX_RECENT) {
            recentIds.removeElementAt(0);
            recentCount--;
        }
        recentIds.addElement(new Long(id));
        recentCount++;
    }

    public final synchronized void removeRecent(long id) {
        for (int i = 0; i < recentCount; i++) {
            long value;
            if ((value = ((Long) recentIds.elementAt(i)).longValue()) == id) {
                recentIds.removeElementAt(i);
                recentCount--;
                return;
            }
        }

    }

    public final void ensureRecentLoaded() {
        if (recentCount == 0) {
            StorageUtil.loadRecordList(6);
        }
    }

    public final void saveRecent() {
        if (recentCount > 0) {
            StorageUtil.saveRecordList(
                    recentIds,
                    6);
        }
    }
}
