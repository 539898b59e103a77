/*
 * Tracks the response frames one command expects: A2, in any letter case, expects up to two, and
 * any other code expects one. Each accepted frame is kept as a pair of its error-code text and the
 * Util hex string of the whole frame. Accepting a frame raises the received count and lowers the
 * pending count.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.util.ArrayList;
import java.util.List;

import ru.galtatra.common.Pair;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class HsmResponseData 
{
    public HsmResponseData(String header, String commandCode)
    {
        this.header = header;
        this.commandCode = commandCode;
        
        numberOfResponsesToReceive = getNumberOfPossibleCommandResponses(commandCode);
        responses = new ArrayList<Pair<String, String>>(numberOfResponsesToReceive);
        numberOfResponsesReceived = 0;
    }
    
    public void AddResponse(byte[] data) throws PayShield9000Exception
    {
        // The error code is the two characters after the command code; parseAnswer's eight-byte
        // minimum guarantees they exist.
        String error = new String(data, commandCode.length(), errorCodeLength);

        if (data[0] != commandCode.getBytes()[0])
        {
            numberOfResponsesToReceive = 0;
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Command code is wrong");
        }
        
        responses.add(new Pair(error, Util.byteArrayToHexString(data)));
        numberOfResponsesReceived++;
        numberOfResponsesToReceive--;
        
        // A non-zero first byte ends the wait. For example, A2 whose first frame carries 00 still
        // waits for one more frame, but any other code stops it.
        byte errorCode = Util.hexStringToByteArray(error)[0];
        switch(errorCode) {
            case 0:
                break;
            default:
                numberOfResponsesToReceive = 0;
        }
    }
    
    public boolean NeedMoreResponses() { return numberOfResponsesToReceive > 0; }
    
    private static int getNumberOfPossibleCommandResponses(String commandCode) 
    {
        if (commandCode.equalsIgnoreCase("A2"))
            return 2;
        
        return 1;
    }

    public String header;
    public String commandCode;
    public int numberOfResponsesToReceive;
    public List<Pair<String,String>> responses;
    public int numberOfResponsesReceived;
    
    public static final int errorCodeLength = 2;    
}
