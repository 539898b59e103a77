/*
 * Builds one batched request buffer from HSM commands. Each command gets a four-byte header and a
 * two-byte big-endian length prefix and is appended to the buffer. A Header entry records the
 * header and the command's first two bytes so responses can be matched. addCommand(command) takes
 * the header from a counter shared by all instances; addCommand(command, header) uses the caller's
 * header, which needs at least four bytes, and the command needs at least two.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.galtatra.common.Util;

public class HsmRequestData
{
    public int getCount() { return headerList.size(); }
    byte[] getRequestData() { return request; }
    public void addCommand(byte[] command, byte[] header) {
        byte[] b = PrepareCommand(command, header);
        // The buffer is rebuilt on each add, so frames stay in the order their commands were
        // added.
        byte[] new_request = new byte[request.length + b.length];
        if (request.length > 0)
            System.arraycopy(request, 0, new_request, 0, request.length);
        System.arraycopy(b, 0, new_request, request.length, b.length);
        headerList.add(new Header(header, command));
        request = new_request;
    }
    public void addCommand(byte[] command)
    {
        byte[] header = GenerateWrapHeader();
        addCommand(command, header);
    }

    class Header
    {
	public static final int headerLength = 4;
	public static final int commandCodeLength = 2;
		
	public byte[] header;
	public byte[] commandCode;
		
	public Header(byte[] header, byte[] commandCode)
	{
            this.header = new byte[headerLength];		
            this.commandCode = new byte[commandCodeLength];		
            System.arraycopy(header, 0, this.header, 0, headerLength); 
            System.arraycopy(commandCode, 0, this.commandCode, 0, commandCodeLength); 
	}
    }	

    public Header get_HeaderByIndex(int index) { return headerList.get(index); }

    List<Header> headerList = new ArrayList<Header>();
    byte[] request = new byte[0];
	
    static byte[] PrepareCommand(byte[] command, byte[] header)
    {
        byte[] dataToSend = wrapCommand(command, header);
        dataToSend = appendLength(dataToSend);

        return dataToSend;
    }
    
    private static byte[] wrapCommand(byte[] command, byte[] wrapHeader)
    {
        byte[] buf = new byte[wrapHeader.length + command.length];
        System.arraycopy(wrapHeader, 0, buf, 0, wrapHeader.length);
        System.arraycopy(command, 0, buf, wrapHeader.length, command.length);
        
        return buf;
    }
    
    private static byte[] GenerateWrapHeader()
    {
        return Util.intToByteArray(headerSequenceNumber.getAndIncrement());
    }
    
    /**
     * For example, a 10-byte command with a 4-byte header gives 14 bytes, so the frame starts with
     * 0x00 0x0E and is 16 bytes long.
     */
    private static byte[] appendLength(byte[] dataToSend)
    {
        short dataLength = (short)dataToSend.length;
        byte[] buf = new byte[2 + dataLength];
        buf[0] = (byte)(dataLength >>> 8);
        buf[1] = (byte)(dataLength & 0x00FF);
        System.arraycopy(dataToSend, 0, buf, 2, dataLength);
        return buf;
    }    
    
    /**
     * Static and atomic, so concurrent requests from any instance get distinct header values.
     */
    private static AtomicInteger headerSequenceNumber = new AtomicInteger(0);    
}
