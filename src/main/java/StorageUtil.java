/*
 * Provides static helpers for a MIDP application: escaping and unescaping query text, pulling
 * named values out of '&'-separated lines, splitting comma lists, UTF-8 encoding,
 * nearest-neighbour image scaling, and persisting login data, a session key and id lists in the
 * record store "QQDB16". Each persistence method opens the store, reads or writes one fixed
 * record, and closes it again. All failures are swallowed, so a failed load leaves the fields as
 * they were. Saves and loads quietly do nothing when their record does not exist yet, so
 * initRecordStore, which pads the store to seven records, has to run before them. Records 3, 4, 6
 * and 7 start with the current user's uin from KQQMIDlet.session, and loads skip any record
 * written for a different uin.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//*********************************************************************************
//**************** Helper functions for string encoding, record store
//**************** persistence and image scaling
//*********************************************************************************
public final class StorageUtil
  {
      /**
       * In-memory copies of the credentials; they keep these defaults (empty strings, auto-login
       * on) until loadCredentials or setCredentials replaces them.
       */
      static private  String userName = "";
      static private String password = "";
      static private boolean autoLogin = true;
      /**
       * Null means record 7 has not been read yet; getSessionKey stores "" when nothing usable is
       * found, so later calls stop going to the store.
       */
      static private String sessionKey = null;

      /**
       * Adds a leading zero only below 10, so 7 gives "07" while 12 gives "12".
       */
      public static String padNumber(int number)
      {
          if (number < 10)
          {
              return "0" + number;
          }
          return "" + number;
      }


      public static void clearForm(Form f)
      {
          // Deletes from the last index downward so that the indices still to be deleted do not
          // shift after each removal.
          for (int i = f.size() - 1; i >= 0; i--)
          {
              f.delete(i);
          }
      }


      /**
       * Escapes only the eight characters tested below as %XX of their code; every other
       * character, including non-ASCII, is copied unchanged.
       */
      public static String urlEncode(String s)
  {
      int len;
      StringBuffer ret = new StringBuffer();
      if (s == null)
      {
          return "";
      }
      char[] data = s.toCharArray();
      len = data.length;
      if (len == 0)
      {
          return "";
      }
      for (int i = 0; i < len; i++)
      {
          if (data[i] == ' ' || data[i] == '&' || data[i] == ','
                    || data[i] == '\r' || data[i] == '\t' || data[i] == '\n'
                    || data[i] == '%' || data[i] == '=')
          {
              String hexStr = Integer.toHexString(data[i]);
              // Single-digit hex codes are padded: '\t' gives hex "9" and becomes "%09", while ' '
              // gives "20" and becomes "%20".
              if (hexStr.length() == 1)
              {
                  ret.append("%0" + hexStr);
              }
              else
              {
                  ret.append("%" + hexStr);
              }
          }
          else
          {
              ret.append(data[i]);
          }
      }
      return ret.toString();
  }




  // ********************************************************
  public static String urlDecode(String s)
  {
      // Reverses %XX escapes; null or empty input gives "".
      int len;
      StringBuffer ret = new StringBuffer();
      if (s == null)
      {
          return "";
      }
      char[] data = s.toCharArray();
      len = data.length;
      if (len == 0)
      {
          return "";
      }

      for (int i = 0; i < len; )
      {
          if (data[i] == '%')
          {
              // A '%' with fewer than two characters after it ends decoding and drops the rest, so
              // "a%2" decodes to "a".
              if (i > len - 3)
              {
                  break;
              }

              String tmp = String.valueOf(data, i + 1, 2);
              // A pair that is not valid hex keeps this default and decodes to a space, so "%zz"
              // becomes " ".
              int ch = 0x20;
              try
              {
                  ch = Integer.parseInt(tmp, 16);
              }
              catch (Exception e)
              {
              }
              ret.append((char) ch);
              i += 3;
          }
          else
          {
              ret.append(data[i]);
              i++;
          }
      }
      return ret.toString();
      }


      /** ***********************************************************************
       * Returns the value of "property=" in a '&'-separated line, or "" if absent.
       *
       * @param property String
       * @param line String
       * @return String
       */
      public static String getQueryParam(String property, String line)
      {
          String ret = null;
          int prop_len;
          int line_len;
          int start_pos = 0;
          int end_pos = 0;

          if (property == null || line == null)
          {
              return "";
          }
          // prop_len counts the added '=', so the limit below accepts property names of at most
          // eight characters.
          property = property + "=";
          prop_len = property.length();
          line_len = line.length();
          if (line_len == 0)
          {
              return "";
          }
          if (prop_len == 0 || prop_len > 9)
          {
              return "";
          }
          // The match is a plain substring search where the first occurrence wins. For example,
          // "ST" in "A=1&ST=ok&B=2" is found at 4 and the next '&' is at 9, which yields
          // substring(7, 9) = "ok".
          start_pos = line.indexOf(property);
          if (start_pos == -1)
          {
              return "";
          }
          else
          {
              end_pos = line.indexOf('&', start_pos);
              if (end_pos == -1)
              {
                  ret = line.substring(start_pos + prop_len);
              }
              else
              {
                  ret = line.substring(start_pos + prop_len, end_pos);
              }
          }
          return ret;
      }
      //**************************************************************************
  //**************************************************************************
  public static String getCkeParam(String line)
  {
      // Unlike getQueryParam, this returns null when the line is empty or has no "CKE=", and ""
      // only when the key is present with an empty value.
      String ret = null;
      String property = "CKE=";
      int prop_len;
      int start_pos = 0;
          int end_pos = 0;

      prop_len = property.length();

      if (line == null || line.length() == 0)
      {
          return null;
      }
      start_pos = line.indexOf(property);
          if (start_pos == -1)
          {
              return null;
          }else
          {
              end_pos = line.indexOf('&', start_pos);
              // Handles "CKE=&..." directly: the '&' follows the '=' immediately, so the value is
              // empty.
              if(start_pos + prop_len == end_pos){
                  return "";
              }
              else if (end_pos == -1)
              {
                  ret = line.substring(start_pos + prop_len);
              }
              else
              {
                  ret = line.substring(start_pos + prop_len, end_pos);
              }
          }

      return ret;
      }
      //**************************************************************************
  public static int splitCsv(String[] result, String input)
  {
      // Fills result with the comma-separated fields and returns how many were stored. It returns
      // -1 for null arguments or input of 2560 or more characters; input without commas is stored
      // whole as one field, even when empty.
      int limit = 2560;
      String tmpval;
      int element_cnt = 0;
      if (result == null || input == null)
      {
          return -1;
      }
      int len = input.length();
      if (len >= limit)
      {
          return -1;
      }
      int cp_comma = input.indexOf(',');
      if (cp_comma == -1)
      {
          result[0] = input;
          return 1;
      }

      result[0] = input.substring(0, cp_comma);
      element_cnt++;
      // A one-slot result holds only the first field, and the remainder is discarded.
      if (1 == result.length)
      {
          return 1;
      }
      tmpval = input.substring(cp_comma + 1);

      while ((cp_comma = tmpval.indexOf(',')) != -1)
      {
          result[element_cnt] = tmpval.substring(0, cp_comma);
          element_cnt++;
          // Stops once result is full, so extra fields are dropped. "a,b,c" into a two-slot array
          // stores "a" and "b" and returns 2.
          if (element_cnt == result.length)
          {
              return element_cnt;
          }
          tmpval = tmpval.substring(cp_comma + 1);
      }
      // The text after the last comma becomes the final field, so "a,b," ends with an empty field
      // and a count of 3.
      result[element_cnt] = tmpval;
      element_cnt += 1;
      return element_cnt;
  }
  //**************************************************************************
  public static byte[] toUtf8Bytes(String source)
  {
    // Encodes each char by its value into one to three bytes; source must not be null. For example
    // 'é' (233) takes the two-byte branch: (233>>6)|0xC0 = 0xC3 and (233&0x3F)|0x80 = 0xA9.
    int bufferLength = source.length();
    int bufferIndex = 0;
    // Four bytes per char is the most any branch writes, so the buffer can never overflow.
    byte[] buffer = new byte[bufferLength << 2];
    for (int index = 0; index < bufferLength; index++)
    {
      int c = source.charAt(index);
      if (c < 128)
      {
        buffer[bufferIndex++] = (byte) c;
      }
      else if (c < 2048)
      {
        buffer[bufferIndex++] = (byte) ( ( ( (c >> 6) & 0x1f)) | 0xc0);
        buffer[bufferIndex++] = (byte) (  ( (c & 0x3f)) | 0x80);
      }
      else if (c < 65536)
      {
        buffer[bufferIndex++] = (byte) ( ( ( (c >> 12) & 0x0f)) | 0xe0);
        buffer[bufferIndex++] = (byte) (  ( ( (c >> 6) & 0x3f)) | 0x80);
        buffer[bufferIndex++] = (byte) (  ( (c & 0x3f)) | 0x80);
      }
      else if (c < 2097152)
      {
        buffer[bufferIndex++] = (byte) ( ( ( (c >> 18) & 0x07)) | 0xf0);
        buffer[bufferIndex++] = (byte) (  ( ( (c >> 12) & 0x3f)) | 0x80);
        buffer[bufferIndex++] = (byte) (  ( ( (c >> 6) & 0x3f)) | 0x80);
        buffer[bufferIndex++] = (byte) (  ( (c & 0x3f)) | 0x80);
      }
    }
    // Copies just the bytes written into an exactly sized array.
    byte[] ret = new byte[bufferIndex];
    for (int i = 0; i < bufferIndex; i++)
    {
      ret[i] = buffer[i];
    }
    return ret;
    }
    //*******************************************************************************

    public static void initRecordStore()
    {

        // Creates the store if needed and adds empty records until seven exist; in a fresh store
        // these get ids 1 to 7, which the other methods address directly.
        RecordStore rs = null;
        int i, c;
        try
        {
            rs = RecordStore.openRecordStore("QQDB16", true);
            c = rs.getNumRecords();//we need at least 7 records for the entire storage
            for (i = 0; i < 7 - c; i++)
            {
                rs.addRecord(null, 0, 0);
            }
        }
        catch (Exception err)
        {
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (Exception e)
            {
            }
        }
    }
      //**************************************************************************
            //Record 1 is "login user name password savepassword"
      //************************************************************************
  private static void saveCredentials()
  {
    // Writes the cached name, password and auto-login flag into record 1, in the same order
    // loadCredentials reads them back.
    RecordStore rs = null;
    int i;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try
    {
        rs = RecordStore.openRecordStore("QQDB16", true);
        i = rs.getNumRecords();
        // Without record 1 nothing is written, and the values live only in memory.
        if(i<1)
          return;
        dos.writeUTF(userName);
        dos.writeUTF(password);
        dos.writeBoolean(autoLogin);
        byte[] buffer = bos.toByteArray();
        rs.setRecord(1,buffer,0,buffer.length);

    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            dos.close();
            if (rs != null)
            {
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e)
        {
        }
    }
  }
      //**************************************************************************
  public static void loadCredentials()
  {
    // Fills the cached credentials from record 1 in the order saveCredentials wrote them.
    RecordStore rs = null;
    int i;
    byte buffer[] = null;
    DataInputStream dis = null;
    ByteArrayInputStream bis = null;

    try
    {
        rs = RecordStore.openRecordStore("QQDB16", true);
        i = rs.getNumRecords();
        if(i<=0)
            return;
        buffer = rs.getRecord(1);
        // An empty record, as created by initRecordStore, comes back null, so the defaults stay.
        // If reading fails partway, the fields read before the failure keep their new values.
        if(buffer!=null){
          bis = new ByteArrayInputStream(buffer);
          dis = new DataInputStream(bis);
          userName = dis.readUTF();
          password = dis.readUTF();
          autoLogin = dis.readBoolean();
        }
    }
    catch (RecordStoreNotFoundException error)
    {
        //Not expected, the store is opened with createIfNecessary
    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            if(dis!=null)
                dis.close();

            if (rs != null)
            {
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e)
        {
        }
    }
  }
      //**************************************************************************
    public static void setCredentials(String un, String pwd, boolean save)
    {
        // The cache is updated before the save, so the new values are used for this run even when
        // writing record 1 fails.
        userName = un;
        password = pwd;
        autoLogin = save;
        saveCredentials();

    }
      //**************************************************************************
      public static String getUserName(){
          // Only the returned copy is trimmed; the stored and saved name keeps its spaces.
          return userName.trim();
      }
      //**************************************************************************
      public static String getPassword(){
          return password;
      }
      //**************************************************************************
      public static boolean isAutoLogin(){
          return autoLogin;
      }




    //**************************************************************************
  //Record 7 holds the session key
  public static String getSessionKey()
  {
      // After the first call the cached value is returned even if the user changes, until
      // setSessionKey replaces it.
      if(sessionKey != null)
          return sessionKey;
    RecordStore rs = null;
    int i;
    String ret=null;
    String uin;
    byte buffer[] = null;
    DataInputStream dis = null;
    ByteArrayInputStream bis = null;

    try
    {
        rs = RecordStore.openRecordStore("QQDB16", true);
        i = rs.getNumRecords();
        if(i>=7)
        {
            //we have sessionKey record. check to see whether we read the correct sessionKey
                buffer = rs.getRecord(7);
                if (buffer != null)
                {
                    bis = new ByteArrayInputStream(buffer);
                    dis = new DataInputStream(bis);
                    uin = dis.readUTF();
                    // The key is bound to the uin it was saved under; for any other user it counts
                    // as absent and "" is cached.
                    if (uin.equals(KQQMIDlet.session.uin))
                        ret = dis.readUTF();
                    else
                        ret = "";
                    sessionKey = ret;
                }

        }
    }
    catch (RecordStoreNotFoundException error)
    {
        //Not expected, the store is opened with createIfNecessary
    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            if(dis!=null)
                dis.close();
            if (rs != null)
            {
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e)
        {
        }
    }
    // Covers a missing record 7, empty record data, or any read error, including a missing session
    // object. All of these end as a cached "".
    if(ret == null){
        sessionKey = "";
        ret = sessionKey;
    }
    return ret;
  }

    //**************************************************************************
  public static void setSessionKey(String sk)
  {
      // Null is ignored and leaves both the cache and record 7 untouched.
      if(sk==null)
          return ;
      // An unchanged key skips the store write.
      if(sessionKey !=null && sessionKey.equals(sk))//we already have it
          return;

      // Cached before writing, so the key is available even when record 7 is missing and the write
      // is skipped.
      sessionKey = sk;

      RecordStore rs = null;
      int i;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      try
      {
          rs = RecordStore.openRecordStore("QQDB16", true);
          i = rs.getNumRecords();
          if(i<7)
              return;
          // Record layout: owning uin, then the key, which getSessionKey checks in that order.
          dos.writeUTF(KQQMIDlet.session.uin);
          dos.writeUTF(sk);
          byte[] buffer = bos.toByteArray();
          rs.setRecord(7,buffer,0,buffer.length);

      }
      catch (Exception err)
      {
      }
      finally
      {
          try
          {
              dos.close();
              if (rs != null)
              {
                  rs.closeRecordStore();
                  rs = null;
              }
          }
          catch (Exception e)
          {
          }
      }

  }


      //**************************************************************************
  public static void loadRecordList(int rsindex)
  {
      // Only records 3, 4 and 6 hold lists; any other index does nothing.
      if(rsindex!=3 && rsindex!=4 && rsindex!=6)
          return;

    RecordStore rs = null;
    int i;
    DataInputStream dis = null;
    ByteArrayInputStream bis = null;

    try
    {

        rs = RecordStore.openRecordStore("QQDB16", true);
        i = rs.getNumRecords();
        if(i<rsindex)
            return;
        byte[] buffer_in = rs.getRecord(rsindex);

        if(buffer_in!=null){
          bis = new ByteArrayInputStream(buffer_in);
          dis = new DataInputStream(bis);

          String uin = dis.readUTF();
          // A list saved for a different uin is ignored entirely.
          if(uin.equals(KQQMIDlet.session.uin)){//we have the correct one
              if(rsindex==6){
                  // Record 6 is a run of long ids ended by 0, each handed to addRecent in stored
                  // order. If data ends before the 0, the EOF exception is swallowed and the ids
                  // read so far stay added.
                  long l = dis.readLong();
                  while(l!=0){
                      KQQMIDlet.storage.addRecent(l);
                      l = dis.readLong();
                  }
              }else{
                  long l = dis.readLong();
                  // Records 3 and 4 repeat id, UTF text, short icon id, ended by a 0 id. Record 3
                  // only updates entries already found by id; record 4 creates new items.
                  while(l!=0){
                      String nickname = dis.readUTF();
                      short iconId = dis.readShort();
                      if(rsindex==3){
                          int[] index = KQQMIDlet.storage.findLocationByUin(l);
                          if(index!=null)
                              KQQMIDlet.storage.setRecordInfo(index[0],index[1],true,nickname,iconId);
                      }else if(rsindex==4){
                          // New items from record 4 get status 20 and are added with 3 as the
                          // second argument. An id of 0 would end the loop, so it can never be
                          // restored.
                          RecordItem ri = new RecordItem(l);
                          ri.text = nickname;
                          ri.iconId = iconId;
                          ri.status = 20;
                          KQQMIDlet.storage.addRecordItem(ri,3);
                      }
                      l = dis.readLong();
                  }
              }
          }
        }
    }
    catch (RecordStoreNotFoundException error)
    {
        //Not expected, the store is opened with createIfNecessary
    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            if(dis!=null)
                dis.close();

            if (rs != null)
            {
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e)
        {
        }
    }
  }
  //**************************************************************************
  public static void saveRecordList(Vector v,int rsindex){
      // Mirrors loadRecordList: same indices and layout, uin first and a 0 id last. The whole
      // record is replaced.
      if(rsindex!=3 && rsindex!=4 && rsindex!=6)
          return;

    RecordStore rs = null;
    int i;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    try
    {
        rs = RecordStore.openRecordStore("QQDB16", true);
        i = rs.getNumRecords();
        if(i<rsindex)
          return;
        dos.writeUTF(KQQMIDlet.session.uin);
        if(rsindex==6){
            Long l = null;
            int[] index;
            for(i=0; i<v.size(); i++){
                l = (Long)(v.elementAt(i));
                index = KQQMIDlet.storage.findLocationByUin(l.longValue());
                // Record 6 keeps only ids that findLocationByUin locates with a first index other
                // than 2; the others are left out of the saved list.
                if(index!=null && index[0]!=2)
                {
                    dos.writeLong(l.longValue());
                }
            }
        }else{//rsindex == 3 or 4
            RecordItem ri;
            for(i=0; i<v.size(); i++){
                ri = (RecordItem)(v.elementAt(i));
                // Items whose status is 0 are not saved.
                if(ri.status!=0){
                    dos.writeLong(ri.id);
                    dos.writeUTF(ri.text);
                    dos.writeShort(ri.iconId);
                }
            }
        }


        // loadRecordList stops at this 0, so the list needs no stored count.
        dos.writeLong(0);//terminating 0

        byte[] buffer = bos.toByteArray();
        rs.setRecord(rsindex,buffer,0,buffer.length);

    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            dos.close();
            if (rs != null)
            {
                rs.closeRecordStore();
                rs = null;
            }
        }
        catch (Exception e)
        {
        }
  }
  }
  //***********************************************************************
    // Scales an image to the given width and height.
    public static Image scaleImage(Image srcImg, int w, int h)
    {
        // Scales in two passes, columns then rows, using 16.16 fixed-point steps. Both w and h
        // must be positive.
        int sw = srcImg.getWidth();
        int sh = srcImg.getHeight();
        // don't scale if not needed
        if (sw == w && sh == h)
            return srcImg;

        // The intermediate image already has the target width but keeps the source height. Mutable
        // images start white and opaque, so transparent source pixels come out white.
        Image im = Image.createImage(w, sh);
        Graphics g = im.getGraphics();
        // Step is source pixels per target pixel, starting half a step in. For example sw=100,
        // w=50 gives dx=131072 (2.0) and sx=65536 (1.0), so target columns 0, 1, 2 take source
        // columns 1, 3, 5.
        int dx = (sw << 16) / w;
        int sx = dx / 2;
        for (int x = 0; x < w; x++)
        {
            // Clipping to one column and shifting the whole source left by sx>>16 makes only that
            // source column land in target column x.
            g.setClip(x, 0, 1, sh);
            g.drawImage(srcImg, x - (sx >> 16), 0, Graphics.TOP | Graphics.LEFT);
            sx += dx;
        }

        // create the final image
        Image result = Image.createImage(w, h);
        g = result.getGraphics();
        // The same sampling down the rows of the intermediate image yields the final w by h
        // result.
        int dy = (sh << 16) / h;
        int sy = dy / 2;
        for (int y = 0; y < h; y++)
        {
            g.setClip(0, y, w, 1);
            g.drawImage(im, 0, y - (sy >> 16), Graphics.TOP | Graphics.LEFT);
            sy += dy;
        }
        return result;
    }

  //*************************************************************************
  //**************************************************************************

}
