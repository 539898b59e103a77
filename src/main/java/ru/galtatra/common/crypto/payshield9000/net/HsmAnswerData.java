/*
 * Collects raw answer byte arrays in the order they are added; get_StringArray converts each one
 * with Util.byteArrayToHexString, and get_Count returns how many are held.
 */
package ru.galtatra.common.crypto.payshield9000.net;

import java.util.ArrayList;
import java.util.List;

import ru.galtatra.common.Util;

/**
 * The class represents a typical response from HSM
 */
public class HsmAnswerData
{
	public void AddAnswer(final byte[] item) { answer.add(item); }
	public String[] get_StringArray() 
	{
		List<String> string_list = new ArrayList<String>();
		
		for(byte[] item: answer) {
			string_list.add(Util.byteArrayToHexString(item));
		}
		return string_list.toArray(new String[0]);
	}

	public int get_Count() { return answer.size(); }
	public List<byte[]> answer = new ArrayList<byte[]>();

}
