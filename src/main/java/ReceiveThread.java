/*
 * Reads the communicator's socket input on its own thread and cuts it into lines ending in CR LF.
 * Each line is decoded as modified UTF-8, trimmed and handed to session.listener.onReceive.
 * connect opens the stream and starts the thread. halt sets stopped, wakes a waiting thread and
 * closes the stream. While the session is not in STATE_CONNECTED, the thread waits for a notify.
 * End of stream, a read error or an overlong line ends the thread and calls session.disconnect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.ConnectionNotFoundException;

public class ReceiveThread extends Thread
{

    public ReceiveThread(Communicator communicator)
    {
        session = communicator;
        buffer = new byte[1024];
    }

    /**
     * Returns true only when the stream opened and the thread started. Failures are logged and
     * give false.
     */
    public boolean connect()
    {
	    try
	    {
	        input = session.socket.openInputStream();
	        start();
	        return true;
	    }
	    catch(ConnectionNotFoundException connectionnotfoundexception)
	    {
	        QqRecordTools.log("CR ConnectionNotFoundException: " + connectionnotfoundexception.getMessage());
	    }
	    catch(IOException ioexception)
	    {
	        QqRecordTools.log("CR IOException: " + ioexception.getMessage());
	    }
	    catch(Exception e)
	    {
	        QqRecordTools.log("CR start recv exception");
	    }
	    
	    return false;
    }

    public void halt()
    {
        System.out.println("Want exit run");
        // stopped is set before notify, so a thread woken from wait sees it and leaves the loop.
        stopped = true;
        synchronized(this)
        {
            notify();
        }
        try
        {
            if(input != null)
            {
                input.close();
                input = null;
            }
        }
        catch(Exception exception)
        {
            QqRecordTools.log("CR Exit exception:" + exception);
            QqRecordTools.logException(exception);
        }
        
    }

    public void run()
    {
    	ByteArrayOutputStream line = new ByteArrayOutputStream();
        int inputData = 0, c2, readCount = 0;

        try
        {
            while (!stopped)
            {
                synchronized(this)
                {
                    // The state is checked once before waiting, not in a loop, so after any notify
                    // the thread goes on to read.
                    if(!stopped && session.state != Communicator.STATE_CONNECTED)
                    {
                        wait();
                    }
                }
                
                // Messages are separated by CR LF; a lone CR is kept as data
                while (!stopped && (inputData = input.read()) != -1)
                {
                    // Example: bytes A, CR, B are kept as three data bytes. A, CR, LF delivers the
                    // line "A".
                    if(inputData != 13)
                    {
                        appendByte(line, inputData);
                    }
                    else
                    {
                        c2 = input.read();
                        // A CR at the end of the stream still delivers the line. The next read
                        // then returns -1 and ends the connection.
                        if(c2 == -1)
                        {
                            handleBuffer(line);
                            line.reset();
                            break;
                        }
                        if(c2 == 10)
                        {
                            handleBuffer(line);
                            line.reset();
                            // After each line the outer loop checks stopped and the connection
                            // state again before reading more.
                            break;
                        }
                        else
                        {
                            appendByte(line, inputData);
                            appendByte(line, c2);
                        }
                    }
                }
                QqRecordTools.log("read -1 or exit");
                // If the loop ended because stopped was set, the thread exits quietly. Only -1
                // counts as the server closing.
                if(inputData == -1)
                    throw new EOFException("closed by server");
            }
        }
        catch(InterruptedException interruptedexception)
        {
            QqRecordTools.log("InterruptedException: " + interruptedexception.getMessage());
            QqRecordTools.logException(interruptedexception);
            // Every failure path ends the same way, with session.disconnect.
            session.disconnect();
        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
            QqRecordTools.log("CR ConnectionNotFoundException: " + connectionnotfoundexception.getMessage());
            QqRecordTools.logException(connectionnotfoundexception);
            session.disconnect();
        }
        catch(EOFException eoferror)
        {
            QqRecordTools.log("java.io.EOFException");
            QqRecordTools.logException(eoferror);
            session.disconnect();
        }
        catch(IOException ioexception)
        {
            QqRecordTools.log("CR IOException1: " + ioexception.getMessage());
            QqRecordTools.logException(ioexception);
            session.disconnect();
        }
        catch(Exception e)
        {
            QqRecordTools.log("CR Exception: " + e.getMessage());
            QqRecordTools.logException(e);
            session.disconnect();
        }
    }

    // A line must fit the 2-byte length prefix that readUTF expects
    private void appendByte(ByteArrayOutputStream line, int b) throws IOException
    {
        // A line can hold at most 65535 bytes, 0xFFFF; one more byte fails the whole connection.
        if(line.size() >= 0xFFFF)
            throw new IOException("Line exceeds 65535 bytes");
        line.write(b);
    }

    private void handleBuffer(ByteArrayOutputStream line)
    {
        int len = 0;
        String s = null;
        byte data[] = line.toByteArray();
        len = data.length;
        // Prefix the bytes with a 2-byte length so readUTF can decode them
        byte data1[] = new byte[len + 2];
        // Big-endian length. For example, 300 bytes gives 0x01 and 0x2C.
        data1[0] = (byte)(len >> 8);
        data1[1] = (byte)len;
        try
        {
            System.arraycopy(data, 0, data1, 2, len);
            ByteArrayInputStream bi = new ByteArrayInputStream(data1);
            DataInputStream di = new DataInputStream(bi);
            // readUTF rejects malformed modified UTF-8 with an exception, which is caught below.
            s = di.readUTF();
            di.close();
            bi.close();
        }
        catch(Exception exception)
        {
            QqRecordTools.log("CR.doReceive Exception: " + exception.getMessage());
            QqRecordTools.logException(exception);
            // A line that does not decode is dropped; the connection stays.
            return;
        }
        
    	// Trimming drops leading and trailing whitespace, including any stray control bytes left
    	// at the ends.
    	s = s.trim();
        QqRecordTools.log(Calendar.getInstance() + "\nreceive:" + s);
        session.listener.onReceive(session, s);
    }

    /**
     * Set by connect and cleared by halt.
     */
    public InputStream input;
    public Communicator session;
    public byte buffer[];
    /**
     * Once true, run stops reading and returns.
     */
    public boolean stopped;
}
