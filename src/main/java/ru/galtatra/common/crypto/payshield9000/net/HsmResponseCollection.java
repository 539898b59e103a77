/*
 * Holds one HsmResponseData per command, filled by AddResponse before any frames arrive.
 * AddResponseData hands a frame to the first entry with an equal header string, and
 * NeedMoreResponses stays true while any non-null entry still expects frames.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class HsmResponseCollection
{
	public HsmResponseCollection(int numberOfResponses) { responses = new HsmResponseData[numberOfResponses]; }
	public boolean NeedMoreResponses() 
	{
		for (HsmResponseData r : responses)
		{
			if (r != null && r.NeedMoreResponses())
				return true;
		}
		
		return false;
	}
	
	public void AddResponse(int idx, HsmResponseData response) { responses[idx] = response; }
    public void AddResponseData(String header, byte[] data) throws PayShield9000Exception
    {
        for (HsmResponseData e : responses) 
	{
            if (e.header.equals(header)) 
            {
                e.AddResponse(data);
                break;
            }
	}
    }
    
    public HsmResponseData[] responses = null;
}
