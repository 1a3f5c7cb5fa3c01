/*
 * Keeps the contact data behind the buddy screens: recent uins, friends, special entries and an
 * ignore list, with lookups by position and by uin. The recent list stores only Long uins and
 * reads names, status and icons by finding that uin in the other lists through findLocationByUin,
 * which checks the ignore list first, then friends, then special. Server data arrives through
 * addFriends, updateOnlineRecords and handleResult; handleResult answers the getInfo requests that
 * tickRefresh sends one at a time. addIgnored puts the same RecordItem object into the ignore
 * list, so a status change made through one list shows in the other. Lists are stored and loaded
 * through QqRecordTools under slot numbers 3, 4 and 6.
 */
import java.util.Vector;

/**
 * Holds four parallel lists, each kept with its own count: list type 0 is recent uins, 1 friends,
 * 2 special, 3 ignore list. Every loop bounds itself by the count fields, so each count must change
 * together with its Vector.
 */
public class FriendRecord implements ResponseListener {

    public int recentCount = 0;
    public int friendCount = 0;
    public int specialCount = 0;
    public int ignoreCount = 0;

    /**
     * Holds Long uins rather than RecordItem objects; the initial capacity of 10 matches the cap
     * that addRecent keeps.
     */
    private Vector recentUins = new Vector(10);
    private Vector friendList = new Vector();
    private Vector specialList = new Vector();
    private Vector ignoreList = new Vector();
    /**
     * Set by tickRefresh when no friend is left at status 0, so that the timer stops scanning.
     */
    private boolean allFetched = false;
    /**
     * Index just after the friend that findNextPendingUin returned last, so the next scan resumes
     * from there.
     */
    private int scanIndex = 0;
    private boolean autoRefresh = false;
    private int tickCount = 0;

    /**
     * Only list types 1 and 2 are handled; any other type adds nothing and returns false. Neither
     * case checks whether the uin is already present.
     */
    public boolean addRecord(String uin, int listType) {
        boolean added = false;
        switch (listType) {
            case 1:
            {
                // At 500 friends the uin is refused and false is returned.
                if (friendCount >= 500) break;
                try {
                    long uinValue = Long.parseLong(uin);
                    // Uins from 202000000 to 202999999 are refused without a log entry, so
                    // addRecord returns false for them.
                    if (uinValue >= 202000000L && uinValue <= 202999999L) break;
                } catch (NumberFormatException e) {
                    QqRecordTools.log("error in friendrecord-addRecord:wrong numberformat");
                    QqRecordTools.logException(e);
                    break;
                }
                RecordItem record = new RecordItem(uin);
                friendList.addElement(record);
                friendCount++;
                // Clearing the flag lets tickRefresh scan again, so the new record can have its
                // info fetched.
                allFetched = false;
                added = true;
                break;
            }
            case 2:
            {
                // Special entries have no size cap and no range check, unlike friends.
                RecordItem record = new RecordItem(uin);
                record.status = 10;
                specialList.addElement(record);
                // Only special entries are also passed to userInfoPage. Friend entries are not.
                KQQMIDlet.userInfoPage.requestInfo(uin, null);
                specialCount++;
                added = true;
                break;
            }
        }
        return added;
    }

    /**
     * No duplicate check is made. Only the friend list is capped here; ignore list entries are capped
     * by addIgnored.
     */
    public boolean addRecordItem(RecordItem record, int listType) {
        boolean added = false;
        switch (listType) {
            case 1:
                if (friendCount < 500) {
                    friendList.addElement(record);
                    friendCount++;
                    added = true;
                }
                break;
            case 2:
                specialList.addElement(record);
                specialCount++;
                added = true;
                break;
            // No cap is applied here, so records loaded through this path can push ignoreCount
            // past the limit of 10 that addIgnored enforces.
            case 3:
                ignoreList.addElement(record);
                ignoreCount++;
                added = true;
                break;
        }
        return added;
    }

    /**
     * The friend list is searched first, and at most one entry is removed. The ignore and recent
     * lists are not touched.
     */
    public RecordItem removeRecord(String uin) {
        RecordItem removed = null;
        long uinValue = 0L;
        // If the uin is not numeric, uinValue stays 0 and the search below looks for uin 0.
        try {
            uinValue = Long.parseLong(uin);
        } catch (NumberFormatException e) {
            QqRecordTools.log("error in friendrecord-deleteRecord:wrong numberformat");
            QqRecordTools.logException(e);
        }
        int index = indexOf(1, uinValue);
        if (index >= 0) {
            removed = (RecordItem)friendList.elementAt(index);
            friendList.removeElementAt(index);
            friendCount--;
        } else {
            index = indexOf(2, uinValue);
            if (index >= 0) {
                removed = (RecordItem)specialList.elementAt(index);
                specialList.removeElementAt(index);
                specialCount--;
            }
        }
        return removed;
    }

    /**
     * Returns the {listType, index} pair from findLocationByUin, or null when the uin is not
     * numeric or is in no list.
     */
    public int[] getLocationByUid(String uin) {
        int[] location = null;
        try {
            long uinValue = Long.parseLong(uin);
            location = findLocationByUin(uinValue);
        } catch (NumberFormatException e) {
            QqRecordTools.log("error in friendrecord-getLocationbyStrUID:wrong numberformat");
            QqRecordTools.logException(e);
        }
        return location;
    }

    /**
     * The whole array is refused with -1 when it has more than 500 uins, before anything is added.
     * Otherwise the result is the input length, including "0" entries and any uin that addRecord
     * refused. For example, {"1001","0","1002"} returns 3 but adds at most two records.
     */
    public int addFriends(String[] uins) {
        int count = uins.length;
        QqRecordTools.log("friendNo=" + count);
        if (count > 500) return -1;
        for (int i = 0; i < count; ++i) {
            if (uins[i].equals("0")) continue;
            addRecord(uins[i], 1);
        }
        return count;
    }

    /**
     * Returns -1 when there are more than 500 uins or the four arrays differ in length; otherwise
     * returns the number of uins given, even if some are skipped.
     */
    public int updateOnlineRecords(String[] uins, String[] nicknames, String[] icons, String[] statuses) {
        int count = uins.length;
        if (count > 500) return -1;
        if (count != nicknames.length || count != icons.length || count != statuses.length) return -1;
        // Friend and special records with a status above 0 and absent from messageBox are reset to
        // status 1. The server list below then overwrites the ones it names.
        for (int i = 0; i < friendCount; ++i) {
            RecordItem slot = (RecordItem)friendList.elementAt(i);
            if (KQQMIDlet.messageBox.indexOfMessage(slot.id) >= 0 || slot.status <= 0) continue;
            slot.status = 1;
        }
        for (int i = 0; i < specialCount; ++i) {
            RecordItem slot = (RecordItem)specialList.elementAt(i);
            if (KQQMIDlet.messageBox.indexOfMessage(slot.id) >= 0 || slot.status <= 0) continue;
            slot.status = 1;
        }
        // For each uin, its first special entry is removed, so a uin reported here leaves the
        // special list. It then either updates its friend record or is appended as a new friend.
        for (int i = 0; i < uins.length; ++i) {
            try {
                int special = indexOf(2, Long.parseLong(uins[i]));
                if (special >= 0) {
                    specialList.removeElementAt(special);
                    --specialCount;
                }
                int index = indexOf(1, Long.parseLong(uins[i]));
                if (index < 0) {
                    // A bad status or icon number aborts only this entry, and the new record is
                    // not added. For an existing friend, the nickname may already be written while
                    // the status or icon keeps its old value.
                    RecordItem record = new RecordItem(uins[i]);
                    record.text = QqRecordTools.urlDecode(nicknames[i]);
                    record.status = Short.parseShort(statuses[i]);
                    record.iconId = Short.parseShort(icons[i]);
                    // At 500 friends addRecordItem refuses the new record without any error.
                    addRecordItem(record, 1);
                    continue;
                }
                if (index >= friendCount) continue;
                RecordItem record = (RecordItem)friendList.elementAt(index);
                record.text = QqRecordTools.urlDecode(nicknames[i]);
                record.status = Short.parseShort(statuses[i]);
                record.iconId = Short.parseShort(icons[i]);
            } catch (NumberFormatException e) {
                QqRecordTools.log("error in friendrecord-updateOnlineRecord:wrong numberformat");
                QqRecordTools.logException(e);
            }
        }
        KQQMIDlet.listCanvas.reload();
        return count;
    }

    /**
     * An unknown uin is ignored. A bad status string or a lookup error is logged, and the record
     * is left unchanged.
     */
    public void setStatus(String uin, String statusStr) {
        try {
            int[] location = getLocationByUid(uin);
            if (location == null) {
                return;
            }
            RecordItem record = getRecord(location[0], location[1]);
            if (record != null) {
                record.status = Short.parseShort(statusStr);
            }
        } catch (Exception e) {
            QqRecordTools.logException(e);
        }
    }

    /**
     * For list type 0 the uin is read straight from recentUins. For other types it comes from the
     * record. 0 means no entry at that position.
     */
    public long getUin(int listType, int index) {
        if (listType == 0) {
            if (index < recentCount) {
                return ((Long)recentUins.elementAt(index)).longValue();
            }
            return 0L;
        }
        RecordItem record = getRecord(listType, index);
        if (record == null) {
            return 0L;
        }
        return record.id;
    }

    /**
     * For list type 0, the recent uin is first looked up in the other lists; a recent uin found in
     * none of them gives "".
     */
    public String getNickname(int listType, int index) {
        if (listType == 0) {
            if (index >= recentCount) return "";
            long uin = ((Long)recentUins.elementAt(index)).longValue();
            int[] location = findLocationByUin(uin);
            if (location == null) {
                return "";
            }
            listType = location[0];
            index = location[1];
        }
        RecordItem entry = getRecord(listType, index);
        if (entry != null) {
            return entry.text;
        }
        return "";
    }

    /**
     * Same resolution as getNickname. 0 is returned both for a missing entry and for a record
     * whose status is 0.
     */
    public short getStatus(int listType, int index) {
        if (listType == 0) {
            if (index >= recentCount) return 0;
            long uin = ((Long)recentUins.elementAt(index)).longValue();
            int[] location = findLocationByUin(uin);
            if (location == null) {
                return 0;
            }
            listType = location[0];
            index = location[1];
        }
        RecordItem entry = getRecord(listType, index);
        if (entry != null) {
            return entry.status;
        }
        return 0;
    }

    /**
     * Same resolution as getNickname; 0 is returned when no entry is found.
     */
    public short getIconId(int listType, int index) {
        if (listType == 0) {
            if (index >= recentCount) return 0;
            long uin = ((Long)recentUins.elementAt(index)).longValue();
            int[] location = findLocationByUin(uin);
            if (location == null) {
                return 0;
            }
            listType = location[0];
            index = location[1];
        }
        RecordItem entry = getRecord(listType, index);
        if (entry != null) {
            return entry.iconId;
        }
        return 0;
    }

    public String getNicknameByUin(long uin) {
        int[] location = findLocationByUin(uin);
        if (location != null) {
            return getNickname(location[0], location[1]);
        }
        // An unknown uin falls back to its digits, for example 12345 gives "12345".
        return "" + uin;
    }

    public short getIconIdByUin(long uin) {
        int[] location = findLocationByUin(uin);
        if (location != null) {
            return getIconId(location[0], location[1]);
        }
        // -1 marks an unknown uin, which differs from the 0 that getIconId returns for a missing
        // position.
        return -1;
    }

    public short getStatusByUin(long uin) {
        int[] location = findLocationByUin(uin);
        if (location != null) {
            return getStatus(location[0], location[1]);
        }
        return -1;
    }

    public int getFriendCount() {
        return friendCount;
    }

    // Round-robin search for the next friend whose info has not been fetched yet.
    private String findNextPendingUin() {
        // The first loop runs from scanIndex to the end, and the second wraps to the start.
        // Example: with friendCount 5, scanIndex 3 and status 0 at indexes 1 and 4, this returns
        // index 4 and sets scanIndex to 5. The next call finds index 1 and sets scanIndex to 2.
        for (int i = scanIndex; i < friendCount; ++i) {
            RecordItem record = (RecordItem)friendList.elementAt(i);
            if (record.status == 0) {
                scanIndex = i + 1;
                return "" + record.id;
            }
        }
        // A record whose status stays 0 is returned again on a later pass.
        for (int i = 0; i < scanIndex && i < friendCount; ++i) {
            RecordItem record = (RecordItem)friendList.elementAt(i);
            if (record.status == 0) {
                scanIndex = i + 1;
                return "" + record.id;
            }
        }
        return null;
    }

    public void enableAutoRefresh() {
        autoRefresh = true;
    }

    public void disableAutoRefresh() {
        autoRefresh = false;
    }

    /**
     * Does nothing unless enableAutoRefresh was called. With the counter at 40, 80, 120 and so on,
     * one pending friend is requested.
     */
    public void tickRefresh() {
        if (!autoRefresh) {
            return;
        }
        ++tickCount;
        // At most one info request goes out every 40 ticks. allFetched is set only when nothing
        // is left to fetch. It stops scanning until addRecord, handleResult or handleHttpError
        // clears it.
        if (tickCount % 40 == 0 && !allFetched) {
            String nextUin = findNextPendingUin();
            if (nextUin != null) {
                // Passing this as the listener sends the reply to handleResult or handleHttpError,
                // and both clear allFetched.
                KQQMIDlet.session.getInfo(nextUin, this);
            } else {
                allFetched = true;
            }
        }
    }

    /**
     * An unknown uin is ignored. A non-numeric iconStr is logged, and the record is not updated.
     */
    public void setInfo(String uin, boolean keepExisting, String nickname, String iconStr) {
        short iconId = 0;
        int[] location = getLocationByUid(uin);
        if (location != null) {
            try {
                iconId = Short.parseShort(iconStr);
                setRecordInfo(location[0], location[1], keepExisting, nickname, iconId);
            } catch (Exception e) {
                QqRecordTools.log("error in friendrecord-SetInfor:wrong numberformat");
                QqRecordTools.logException(e);
            }
        }
    }

    /**
     * For listType 0, getRecord resolves the record, but the branch below still tests the original
     * 0. Recent entries therefore take the else branch and are always updated.
     */
    public void setRecordInfo(int listType, int index, boolean keepExisting, String nickname, short iconId) {
        RecordItem record = getRecord(listType, index);
        if (record != null) {
            if (listType == 1) {
                // For friends, a record already past status 0 keeps its info when keepExisting is true,
                // as in handleResult. A record still at status 0 is always filled and moved to status
                // 1.
                if (record.status == 0) {
                    record.status = 1;
                } else if (keepExisting) {
                    return;
                }
                record.text = nickname;
                record.iconId = iconId;
            } else {
                // Special and ignore list records are always updated.
                if (record.status == 0) {
                    record.status = 1;
                }
                record.text = nickname;
                record.iconId = iconId;
            }
        }
    }

    /**
     * Pulls the CMD, RES, UN, NK and FC values out of the response text with getQueryParam.
     */
    public void handleResult(String key, String response) {
        String cmd = QqRecordTools.getQueryParam("CMD", response).toUpperCase();
        String res = QqRecordTools.getQueryParam("RES", response);
        // Only GETINFO with RES 0 updates a record. RES 20 logs out whatever the command was.
        if (cmd.equals("GETINFO") && res.equals("0")) {
            // keepExisting is true, so only friends still at status 0 take the fetched nickname
            // and icon.
            setInfo(QqRecordTools.getQueryParam("UN", response), true, QqRecordTools.urlDecode(QqRecordTools.getQueryParam("NK", response)), QqRecordTools.getQueryParam("FC", response));
        } else if (res.equals("20")) {
            KQQMIDlet.instance.logout(true);
        } else {
            QqRecordTools.log("error in friendrecord receiveHttpResponse:wrong response");
        }
        // Cleared after every reply so the next tick can look for another pending friend.
        allFetched = false;
    }

    public void handleHttpError(String key, String error) {
        QqRecordTools.log("handleHttpError" + error);
        allFetched = false;
    }

    /**
     * dest must hold every index returned: up to recentCount, friendCount, specialCount or
     * ignoreCount for list types 0 to 3. Friend and special records already in the ignore list are
     * left out.
     */
    public int collectIndices(int[] dest, int listType, int includeUnknown) {
        int count = 0;
        // The three scratch arrays are sized by friendCount whatever the list type, and only list
        // type 1 uses them.
        int[] idle = new int[friendCount];
        int idleCount = 0;
        int[] away = new int[friendCount];
        int awayCount = 0;
        int[] always = new int[friendCount];
        int alwaysCount = 0;
        switch (listType) {
            case 0:
                // Recent uins are written newest first, because addRecent appends at the end.
                for (int i = recentCount - 1; i >= 0; --i) {
                    dest[count++] = i;
                }
                break;
            case 1:
                for (int i = 0; i < friendCount; ++i) {
                    RecordItem record = (RecordItem)friendList.elementAt(i);
                    if (isIgnored(record.id)) continue;
                    // Friend order is status 10, then status 30, then every other status, which is
                    // included only when includeUnknown is nonzero.
                    if (record.status == 10) {
                        idle[idleCount++] = i;
                        continue;
                    }
                    if (record.status == 30) {
                        away[awayCount++] = i;
                        continue;
                    }
                    if (includeUnknown == 0) continue;
                    always[alwaysCount++] = i;
                }
                // Example: friend statuses [30, 10, 5, 10] give dest [1, 3, 0, 2] when
                // includeUnknown is nonzero, and [1, 3, 0] when it is 0.
                System.arraycopy(idle, 0, dest, count, idleCount);
                count += idleCount;
                System.arraycopy(away, 0, dest, count, awayCount);
                count += awayCount;
                System.arraycopy(always, 0, dest, count, alwaysCount);
                count += alwaysCount;
                break;
            case 2:
                for (int i = 0; i < specialCount; ++i) {
                    RecordItem record = (RecordItem)specialList.elementAt(i);
                    if (isIgnored(record.id)) continue;
                    dest[count++] = i;
                }
                break;
            case 3:
                for (int i = 0; i < ignoreCount; ++i) {
                    dest[count++] = i;
                }
                break;
        }
        return count;
    }

    public void reloadFriends() {
        QqRecordTools.loadEntries(3);
        KQQMIDlet.listCanvas.reload();
    }

    public void saveFriendList() {
        // An empty friend list is never written, so whatever was stored before stays stored.
        if (friendCount > 0) {
            QqRecordTools.saveEntries(friendList, 3);
        }
    }

    /**
     * Returns the first matching position in the given list, or -1 when there is no match or the
     * list type is unknown.
     */
    public int indexOf(int listType, long uin) {
        if (listType == 1) {
            for (int i = 0; i < friendCount; ++i) {
                RecordItem record = (RecordItem)friendList.elementAt(i);
                if (record.id != uin) continue;
                return i;
            }
        } else if (listType == 2) {
            for (int i = 0; i < specialCount; ++i) {
                RecordItem record = (RecordItem)specialList.elementAt(i);
                if (record.id != uin) continue;
                return i;
            }
        } else if (listType == 3) {
            for (int i = 0; i < ignoreCount; ++i) {
                RecordItem record = (RecordItem)ignoreList.elementAt(i);
                if (record.id != uin) continue;
                return i;
            }
        } else if (listType == 0) {
            for (int i = 0; i < recentCount; ++i) {
                long uinVal = ((Long)recentUins.elementAt(i)).longValue();
                if (uinVal != uin) continue;
                return i;
            }
        }
        return -1;
    }

    // Returns {listType, index}, or null if the uin is in none of the lists.
    public int[] findLocationByUin(long uin) {
        int[] location = null;
        // The ignore list is searched first, so an ignored friend reports {3, i} and not its
        // friend position.
        for (int i = 0; i < ignoreCount; ++i) {
            RecordItem record = (RecordItem)ignoreList.elementAt(i);
            if (record.id != uin) continue;
            return new int[]{3, i};
        }
        for (int i = 0; i < friendCount; ++i) {
            RecordItem record = (RecordItem)friendList.elementAt(i);
            if (record.id != uin) continue;
            return new int[]{1, i};
        }
        for (int i = 0; i < specialCount; ++i) {
            RecordItem record = (RecordItem)specialList.elementAt(i);
            if (record.id != uin) continue;
            return new int[]{2, i};
        }
        return location;
    }

    /**
     * Resolves recent entries to their record as the getters do. A negative index, an index at or
     * past the count, or an unknown type gives null.
     */
    public RecordItem getRecord(int listType, int index) {
        if (listType == 0) {
            if (index >= recentCount) return null;
            long uin = ((Long)recentUins.elementAt(index)).longValue();
            int[] location = findLocationByUin(uin);
            if (location == null) {
                return null;
            }
            listType = location[0];
            index = location[1];
        }
        RecordItem record = null;
        if (index < 0) {
            return record;
        }
        if (listType == 3 && index < ignoreCount) {
            record = (RecordItem)ignoreList.elementAt(index);
        } else if (listType == 1 && index < friendCount) {
            record = (RecordItem)friendList.elementAt(index);
        } else if (listType == 2 && index < specialCount) {
            record = (RecordItem)specialList.elementAt(index);
        }
        return record;
    }

    public void ensureIgnoreListLoaded() {
        if (ignoreCount == 0) {
            // Stored ignore list entries are loaded only while the list is empty.
            QqRecordTools.loadEntries(4);
        }
    }

    public void saveIgnoreList() {
        // Saved even when empty, unlike the friend and recent lists, so removing the last ignored
        // uin is stored too.
        QqRecordTools.saveEntries(ignoreList, 4);
    }

    public boolean isIgnored(long uin) {
        int index = indexOf(3, uin);
        if (index < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when the ignore list is full (10 entries), 0 when no record is at that position, and 1
     * when the uin is added or already on it.
     */
    public int addIgnored(int listType, int index) {
        int result = 0;
        if (ignoreCount >= 10) {
            result = -1;
        } else {
            RecordItem record = getRecord(listType, index);
            if (record != null) {
                // A uin already on the ignore list counts as success and is not added twice.
                if (isIgnored(record.id)) {
                    result = 1;
                } else {
                    // This marks the shared record itself, so its entry in the friend or special
                    // list also reads status 20.
                    record.status = 20;
                    ignoreList.addElement(record);
                    ++ignoreCount;
                    // Saved at once, so the ignore list survives a restart without an explicit
                    // save.
                    saveIgnoreList();
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Removes the first match and saves the ignore list at once.
     */
    public RecordItem removeIgnored(long uin) {
        RecordItem removed = null;
        for (int i = 0; i < ignoreCount; ++i) {
            RecordItem record = (RecordItem)ignoreList.elementAt(i);
            if (record.id == uin) {
                removed = record;
                ignoreList.removeElementAt(i);
                --ignoreCount;
                saveIgnoreList();
                break;
            }
        }
        return removed;
    }

    // Moves the uin to the end of the recent list, keeping at most 10 entries.
    public synchronized void addRecent(long uin) {
        for (int i = 0; i < recentCount; ++i) {
            long uinVal = ((Long)recentUins.elementAt(i)).longValue();
            if (uinVal != uin) continue;
            recentUins.removeElementAt(i);
            --recentCount;
            break;
        }
        // Example: with 10 recent uins and a new one, the oldest at index 0 is dropped. When the
        // uin was already present, the earlier removal leaves 9, and nothing is dropped.
        if (recentCount >= 10) {
            recentUins.removeElementAt(0);
            --recentCount;
        }
        recentUins.addElement(new Long(uin));
        ++recentCount;
    }

    /**
     * Removes only the first occurrence; an unknown uin leaves the list unchanged.
     */
    public synchronized void removeRecent(long uin) {
        for (int i = 0; i < recentCount; ++i) {
            long uinVal = ((Long)recentUins.elementAt(i)).longValue();
            if (uinVal != uin) continue;
            recentUins.removeElementAt(i);
            --recentCount;
            break;
        }
    }

    public void ensureRecentLoaded() {
        if (recentCount == 0) {
            // Stored recent uins are loaded only while the list is empty, so entries added this
            // session are not mixed with stored ones.
            QqRecordTools.loadEntries(6);
        }
    }

    public void saveRecent() {
        // As with friends, an empty recent list is not written.
        if (recentCount > 0) {
            QqRecordTools.saveEntries(recentUins, 6);
        }
    }
}
