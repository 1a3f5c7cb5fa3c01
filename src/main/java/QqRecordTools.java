/*
 * Static helpers for a MIDP client: percent-encoding and decoding of field text, lookup of
 * `key=value` pairs, comma splitting, UTF-8 conversion, pixel-based word wrapping, recursive
 * string replacement, and persistence in the record store "QQDB". The store is laid out by
 * `initRecordStore` as six record slots. Record 1 holds the account fields cached in this class's
 * static variables, record 2 holds four int settings, and records 3, 4 and 6 hold entry lists
 * tagged with the current session uin. Every persistence method opens the store, checks that the
 * needed record exists, reads or writes that one record, and closes the store in `finally`,
 * logging and swallowing any exception. Until `initRecordStore` has run, the record-count checks
 * make every save and load return without doing anything.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class QqRecordTools {

    /**
     * Character code 20; `urlEncode` percent-encodes both this character and the character right
     * after it, whatever that second character is.
     */
    public static char escapeChar = 20;

    public static void log(String text) {
        System.out.println(text);
    }

    /**
     * Dumps class name, message, `toString` and stack trace to standard output; every catch block
     * in this class reports through here after a `log` line.
     */
    public static void logException(Exception e) {
        System.out.println(e.getClass().getName() + ": ");
        System.out.println(e.getMessage());
        System.out.println(e.toString());
        e.printStackTrace();
    }

    /**
     * Pads only values below ten, e.g. 7 gives "07" and 12 gives "12".
     */
    public static String twoDigits(int number) {
        return (number < 10 ? ("0" + number) : ("" + number));
    }

    public static void clearForm(Form form) {
        // Deletes from the last index down so the indices of items not yet deleted do not shift
        // during the loop.
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    /**
     * Lowercase hex with as many digits as the code needs, padded to two only for codes below 16,
     * e.g. '\n' (10) gives "%0a", ' ' gives "%20", and a char above 0xFF gives four digits such as
     * "%4e2d".
     */
    public static String percentEncodeChar(char ch) {
        String tmp = Integer.toHexString(ch);
        return (tmp.length() == 1 ? "%0" + tmp : "%" + tmp);
    }

    /**
     * Returns "" for null or empty input; otherwise copies each char, percent-encoding the
     * reserved set below and any escape pair.
     */
    public static String urlEncode(String text) {
        StringBuffer sb = new StringBuffer();
        if (text == null) {
            return "";
        }
        char[] a_textChars = text.toCharArray();
        int a_n_textLen = a_textChars.length;
        if (a_n_textLen == 0) {
            return "";
        }
        for (int i = 0; i < a_n_textLen; i++) {
            // These are the separators that `getQueryParam` (`&`, `=`) and `splitCsv` (`,`) split
            // on, plus whitespace and `%` itself, so an encoded value cannot break those formats
            // or be misread by `urlDecode`.
            if (a_textChars[i] == ' ' || a_textChars[i] == '&'
                     || a_textChars[i] == ',' || a_textChars[i] == '\r' || a_textChars[i] == '\t' || a_textChars[i] == '\n' || a_textChars[i] == '%' || a_textChars[i] == '=') {
                sb.append(percentEncodeChar(a_textChars[i]));
            } else if (a_textChars[i] == escapeChar) {
                sb.append(percentEncodeChar(a_textChars[i]));
            } else if (i > 0 && a_textChars[i - 1] == escapeChar) {
                sb.append(percentEncodeChar(a_textChars[i]));
            } else {
                sb.append(a_textChars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses `urlEncode` by turning each '%' plus the next two chars into one char read as hex;
     * other chars are copied unchanged.
     */
    public static String urlDecode(String text) {
        StringBuffer sb = new StringBuffer();
        if (text == null) {
            return "";
        }
        char[] a_textChars = text.toCharArray();
        int a_n_textLen = a_textChars.length;
        if (a_n_textLen == 0) {
            return "";
        }
        int i = 0;
        while (i < a_n_textLen) {
            if (a_textChars[i] == '%') {
                i++;
                // With fewer than two chars left, `hex` is empty, so `parseInt` throws; the error
                // is logged and the default space is appended instead.
                String hex = i + 2 <= a_n_textLen ? String.valueOf(a_textChars, i, 2) : "";
                char rs = ' ';
                try {
                    rs = (char) Integer.parseInt(hex, 16);
                } catch (Exception e) {
                    log("error in pkgtools-Decodecgi:wrong number format");
                    logException(e);
                }
                sb.append(rs);
                // This increment and the loop's own increment skip both hex digits; e.g. "a%20b":
                // at i=1, hex "20" yields ' ', i becomes 3, then 4 reads 'b', giving "a b".
                i++;
            } else {
                sb.append(a_textChars[i]);
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Returns the text between "key=" and the next '&' (or the string's end), undecoded, or ""
     * when either argument is null or the key is absent; e.g. key "b" in "a=1&b=22&c=3" gives
     * start 4, end 8, substring(6, 8) = "22".
     */
    public static String getQueryParam(String key, String queryParams) {
        int n_start = -1;
        int n_end = -1;
        int n_keylen = 0;
        if (key == null || queryParams == null) {
            return "";
        }
        key += "=";
        n_keylen = key.length();
        if (queryParams.length() == 0) {
            return "";
        }
        if (n_keylen == 0) {
            return "";
        }
        n_start = queryParams.indexOf(key);
        if (n_start == -1) {
            return "";
        }
        n_end = queryParams.indexOf('&', n_start);
        if (n_end == -1) {
            return queryParams.substring(n_start + n_keylen);
        } else {
            return queryParams.substring(n_start + n_keylen, n_end);
        }
    }

    /**
     * Fills `strings` from index 0 with the comma-separated fields and returns how many were
     * stored, or -1 for null input or a string of 2560 chars or more; once the array is full, any
     * remaining text is dropped. E.g. "x,,y" into a length-3 array gives "x", "", "y" and returns
     * 3; into a length-2 array it gives "x", "" and returns 2.
     */
    public static int splitCsv(String[] strings, String csv) {
        int n_string_nr = 0;
        int n_start = 0;
        int n_end = 0;
        if (strings == null || csv == null) {
            return -1;
        }
        if (csv.length() >= 2560) {
            return -1;
        }
        n_end = csv.indexOf(',');
        // Without any comma the whole string is the single field.
        if (n_end == -1) {
            strings[0] = csv;
            return 1;
        }
        strings[0] = csv.substring(0, n_end);
        n_string_nr++;
        if (n_string_nr == strings.length) {
            return n_string_nr;
        }
        int i = 0;
        String tmp = csv.substring(n_end + 1);
        while ((i = tmp.indexOf(',')) != -1) {
            strings[n_string_nr] = tmp.substring(0, i);
            n_string_nr++;
            if (n_string_nr == strings.length) {
                return n_string_nr;
            }
            tmp = tmp.substring(i + 1);
        }
        strings[n_string_nr] = tmp;
        n_string_nr++;
        return n_string_nr;
    }

    /**
     * Encodes each char on its own, so a UTF-16 surrogate pair becomes two three-byte sequences;
     * e.g. 'é' (0xE9) gives 0xC3 0xA9.
     */
    public static byte[] toUtf8(String str) {
        // Four bytes per char is an upper bound on the output; the used `p` bytes are copied into
        // an exact-size array at the end.
        final byte[] X = new byte[str.length() << 2];
        int p = 0;
        final int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            if (c < 0x80) {
                X[p++] = (byte) c;
            } else if (c < 0x800) {
                X[p++] = (byte) (0xC0 | (0x1F & (c >> 6)));
                X[p++] = (byte) (0x80 | (0x3F & c));
            } else if (c < 0x10000) {
                X[p++] = (byte) (0xE0 | (0xF & (c >> 12)));
                X[p++] = (byte) (0x80 | (0x3F & (c >> 6)));
                X[p++] = (byte) (0x80 | (0x3F & c));
            } else if (c < 0x200000) {
                X[p++] = (byte) (0xF0 | (7 & (c >> 18)));
                X[p++] = (byte) (0x80 | (0x3F & (c >> 12)));
                X[p++] = (byte) (0x80 | (0x3F & (c >> 6)));
                X[p++] = (byte) (0x80 | (0x3F & c));
            }
        }
        final byte[] X2 = new byte[p];
        for (int i = 0; i < p; i++) {
            X2[i] = X[i];
        }
        return X2;
    }

    /**
     * Splits text into `char[]` lines no wider than `a_nLineWidth` pixels, measured with
     * `charWidth`. A newline always ends a line and is dropped. When `escapeWidth` is positive, an
     * escape char and the char after it count as one unit of `escapeWidth`. An overflowing
     * printable ASCII char moves its whole word to the next line. E.g. "ab cdef" with 6-pixel
     * chars and width 30 gives "ab " and "cdef".
     */
    public static Vector wrapText(String sourceStr, Font a_txtFont, int a_nLineWidth, char escape, int escapeWidth) {
        Vector txtList = new Vector(5);
        int a_n_textWidth = 0;
        char[] tmp = null;
        int a_n_startChar = 0;
        int a_n_textLen = 0;
        char[] a_textChars = sourceStr.toCharArray();
        a_n_textLen = a_textChars.length;
        for (int i = 0; i < a_n_textLen; i++) {
            // The newline itself is not copied into either line; the next line starts just after
            // it.
            if (a_textChars[i] == '\n') {
                a_n_textWidth = 0;
                tmp = new char[i - a_n_startChar];
                System.arraycopy(a_textChars, a_n_startChar, tmp, 0, tmp.length);
                txtList.addElement(tmp);
                a_n_startChar = i + 1;
                continue;
            }
            char ch = a_textChars[i];
            if (escapeWidth > 0 && ch == escape) { //escape
                if (i + 1 == a_n_textLen) {
                    // a trailing escape has no code char: the text before it ends the last line
                    tmp = new char[i - a_n_startChar];
                    System.arraycopy(a_textChars, a_n_startChar, tmp, 0, tmp.length);
                    txtList.addElement(tmp);
                    break;
                }
                // If the pair does not fit, the decrement cancels the increment below, so `i`
                // stays on the escape char and the overflow check cuts the line before it;
                // otherwise `i` moves onto the code char so it is not measured as text.
                if (a_n_textWidth + escapeWidth > a_nLineWidth) { //full,next
                    i--;
                }
                a_n_textWidth += escapeWidth;
                i++;
            } else {
                int nCharWidth = a_txtFont.charWidth(ch);
                // Only printable ASCII (33 to 126) triggers the search for a word start; spaces,
                // control chars and non-ASCII chars overflow at their own position.
                if (a_n_textWidth + nCharWidth > a_nLineWidth && ch > 32 && ch < 127) {
                    int iOld = i;
                    // Walks back to the char just after the nearest space, non-ASCII char or
                    // escape code, i.e. the start of the current word, never going past the line's
                    // start.
                    for (i--; i > a_n_startChar; i--) { //循环找单词，找不到就用iOld
                        if ((a_textChars[i] <= 32 || a_textChars[i] >= 127)) { //space or non-ASCII
                            i++;
                            break;
                        } else if (i - 1 > 0 && a_textChars[i - 1] == escape) { //escape
                            i++;
                            break;
                        }
                    }
                    // No boundary since the line's start means the word is wider than a line, so
                    // it is split at the overflowing char instead.
                    if (i <= a_n_startChar) { //没一个完整的单词啊
                        i = iOld;
                    }
                }
                a_n_textWidth += nCharWidth;
            }
            // Emits [start, i) and starts the next line at `i`; the decrement makes the loop
            // measure the char at `i` again on the new line.
            if (a_n_textWidth > a_nLineWidth) { //word过长，大于屏幕款不可做1单词
                a_n_textWidth = 0;
                tmp = new char[i - a_n_startChar];
                System.arraycopy(a_textChars, a_n_startChar, tmp, 0, tmp.length);
                txtList.addElement(tmp);
                a_n_startChar = i;
                i--;
            } else if (i == a_n_textLen - 1) { //the end
                tmp = new char[i + 1 - a_n_startChar];
                System.arraycopy(a_textChars, a_n_startChar, tmp, 0, tmp.length);
                txtList.addElement(tmp);
                break;
            }
        }// end for
        return txtList;
    }

    /**
     * Returns `src` from `nBegin` on with every non-overlapping `key` replaced, recursing once per
     * match; e.g. ("a.b.c", 0, ".", "/") gives "a/b/c".
     */
    public static String replaceAll(String src, int nBegin, String key, String newKey) {
        int nLen = 0;
        int nKey = src.indexOf(key, nBegin);
        if (nKey == -1) {
            return src.substring(nBegin);
        }
        nLen = key.length();
        StringBuffer sb = new StringBuffer();
        sb.append(src.substring(nBegin, nKey)).append(newKey).append(replaceAll(src, nKey + nLen, key, newKey));
        return sb.toString();
    }

    /**
     * Tops the store up to six records by appending empty ones, so a new store gets record ids 1
     * to 6; existing records are kept, and a store with six or more gets nothing added.
     */
    public static void initRecordStore() {
        RecordStore rs = null;
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            int nRecords = rs.getNumRecords(); //1:account,2:settings,3,4,6:entry lists
            for (int i = 0; i < 6 - nRecords; i++) {
                rs.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
            log("write QQDB record error:0");
            logException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:0");
                logException(e);
            }
        }
    }

    /**
     * Overwrites record 1 with the cached account, password and remember flag in `writeUTF`,
     * `writeUTF`, `writeBoolean` order, the order `loadAccount` reads back.
     */
    public static void saveAccount() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // A store with no records was never set up by `initRecordStore`; returning here avoids
            // `setRecord(1)` failing on a missing id.
            if (rs.getNumRecords() < 1) {
                return;
            }
            dos.writeUTF(account);
            dos.writeUTF(password);
            dos.writeBoolean(remember);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            log("write QQDB record ok:1");
        } catch (Exception e) {
            log("write QQDB record error:1");
            logException(e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:1");
                logException(e);
            }
        }
    }

    /**
     * Fills the cached fields from record 1; an empty record, as created by `initRecordStore`,
     * leaves them at their defaults, and a read that fails midway keeps the fields read before it.
     */
    public static void loadAccount() {
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < 1) {
                return;
            }
            data = rs.getRecord(1);
            if (data != null && data.length > 0) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                account = dis.readUTF();
                password = dis.readUTF();
                remember = dis.readBoolean();
                log("read QQDB record ok:1");
            }
        } catch (Exception e) {
            log("read QQDB record error:1");
            logException(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:1");
                logException(e);
            }
        }
    }

    /**
     * In-memory copy of record 1, empty or false until `loadAccount` or `setAccount` sets it.
     */
    private static String account = "";
    private static String password = "";
    private static boolean remember = false;

    /**
     * Updates the cache first, because `saveAccount` writes from these fields rather than from its
     * arguments.
     */
    public static void setAccount(String _account, String _password, boolean _remember) {
        account = _account;
        password = _password;
        remember = _remember;
        saveAccount();
    }

    /**
     * Only the account name is trimmed; the password is returned as stored.
     */
    public static String getAccount() {
        return account.trim();
    }

    public static String getPassword() {
        return password;
    }

    public static boolean isRemember() {
        return remember;
    }

    /**
     * Needs at least four values and stores only the first four, as ints in record 2; shorter
     * arrays are ignored.
     */
    public static void saveSettings(int[] settingValues) {
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String recordName = "QQDB";
        if (settingValues.length < 4) {
            return;
        }
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < 2) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                dos.writeInt(settingValues[i]);
            }
            byte[] data = baos.toByteArray();
            rs.setRecord(2, data, 0, data.length);
            log("write QQDB record ok:2");
        } catch (Exception e) {
            log("write QQDB record error:2");
            logException(e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:2");
                logException(e);
            }
        }
    }

    /**
     * Always returns four ints, all zero when record 2 is missing or empty; an empty record makes
     * `readInt` throw, which is logged, and values read before a failure are kept.
     */
    public static int[] loadSettings() {
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int[] settingValues = new int[4];
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < 2) {
                return settingValues;
            }
            data = rs.getRecord(2);
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                for (int i = 0; i < 4; i++) {
                    settingValues[i] = dis.readInt();
                }
                log("read QQDB record ok:2");
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            log("read QQDB record error:2");
            logException(rsnfe);
        } catch (Exception e) {
            log("read QQDB record error:2");
            logException(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:2");
                logException(e);
            }
        }
        return settingValues;
    }

    /**
     * Rebuilds in-memory lists from record 3, 4 or 6; other indices are ignored. Layout: owner uin
     * as UTF, then longs ending at 0. Record 6 has bare uins passed to `addRecent`. Records 3 and
     * 4 add a UTF nickname and a short icon id after each uin. An empty record throws on the first
     * `readUTF` and is only logged.
     */
    public static void loadEntries(int nRecordIndex) {
        if (nRecordIndex != 3 && nRecordIndex != 4 && nRecordIndex != 6) {
            return;
        }
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < nRecordIndex) {
                return;
            }
            data = rs.getRecord(nRecordIndex);
            if (data != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // records are only loaded for the owner they were saved for
                if (dis.readUTF().equals(KQQMIDlet.session.uin)) {
                    if (nRecordIndex == 6) {
                        long uin = dis.readLong();
                        while (uin != 0L) {
                            KQQMIDlet.storage.addRecent(uin);
                            uin = dis.readLong();
                        }
                    } else {
                        long uin = dis.readLong();
                        while (uin != 0L) {
                            String nickname = dis.readUTF();
                            short iconId = dis.readShort();
                            if (nRecordIndex == 3) {
                                // Record 3 only updates entries `storage` already holds; uins it
                                // cannot locate are skipped.
                                int[] location = KQQMIDlet.storage.findLocationByUin(uin);
                                if (location != null) {
                                    KQQMIDlet.storage.setRecordInfo(location[0], location[1], true, nickname, iconId);
                                }
                            } else if (nRecordIndex == 4) {
                                // Record 4 creates new items with status 0x14 and adds them with
                                // second argument 3.
                                RecordItem record = new RecordItem(uin);
                                record.text = nickname;
                                record.iconId = iconId;
                                record.status = 0x14;
                                KQQMIDlet.storage.addRecordItem(record, 3);
                            }
                            uin = dis.readLong();
                        }
                    }
                    log("read QQDB record ok:" + nRecordIndex);
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            log("read QQDB record error:" + nRecordIndex);
            logException(rsnfe);
        } catch (Exception e) {
            log("read QQDB record error:" + nRecordIndex);
            logException(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:" + nRecordIndex);
                logException(e);
            }
        }
    }

    /**
     * Writes the list for record 3, 4 or 6 in the layout `loadEntries` reads, replacing the
     * record's old content; `entries` must hold `Long` for record 6 and `RecordItem` otherwise, or
     * the cast throws and the record stays unchanged.
     */
    public static void saveEntries(Vector entries, int nRecordIndex) {
        if (nRecordIndex != 3 && nRecordIndex != 4 && nRecordIndex != 6) {
            return;
        }
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        String recordName = "QQDB";
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() < nRecordIndex) {
                return;
            }
            dos.writeUTF(KQQMIDlet.session.uin);
            if (nRecordIndex == 6) {
                long uin = 0L;
                int[] location = null;
                for (int i = 0; i < entries.size(); i++) {
                    uin = ((Long) entries.elementAt(i)).longValue();
                    location = KQQMIDlet.storage.findLocationByUin(uin);
                    // Uins that `storage` cannot locate, or whose location's first value is 2, are
                    // left out of record 6.
                    if (location == null || location[0] == 2) {
                        continue;
                    }
                    dos.writeLong(uin);
                }
            } else {
                RecordItem record = null;
                for (int i = 0; i < entries.size(); i++) {
                    record = (RecordItem) entries.elementAt(i);
                    // Items with status 0 are not saved.
                    if (record.status == 0) {
                        continue;
                    }
                    dos.writeLong(record.id);
                    dos.writeUTF(record.text);
                    dos.writeShort(record.iconId);
                }
            }
            // a zero uin terminates the list
            dos.writeLong(0L);
            byte[] data = baos.toByteArray();
            rs.setRecord(nRecordIndex, data, 0, data.length);
            log("write QQDB record ok:" + nRecordIndex);
        } catch (Exception e) {
            log("write QQDB record error:" + nRecordIndex);
            logException(e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception e) {
                log("close QQDB record error:" + nRecordIndex);
                logException(e);
            }
        }
    }
}
