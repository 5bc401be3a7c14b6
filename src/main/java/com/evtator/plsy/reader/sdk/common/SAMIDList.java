/*
 * Keeps four fixed groups of identifier strings and merges them into one list on request. Nothing
 * changes the arrays, so every call yields the same contents.
 */
package com.evtator.plsy.reader.sdk.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SAMIDList {
	
	private static String[] samlist_plsy = {
		"05.13-20160726-0000156025-4235437589","05.03-20150131-0002895332-4252940832","05.13-20160420-0000051993-1353671966"
	};
	private static String[] samlist_zjld = {
		"05.13-20160420-0000051852-3357920223","05.13-20160420-0000051950-2304435951","05.13-20160420-0000051991-0073077139",
		"05.13-20160420-0000051889-1350265922","05.13-20160420-0000051869-2258661420","05.13-20160420-0000051956-1225469328",
		"05.13-20160420-0000051951-1319951699","05.13-20160420-0000051841-0526035253","05.13-20160420-0000051856-1421468046"
	};
	private static String[] samlist_whla = {
		"05.13-20201028-0002432465-1875366058"
	};
	
	private static String[] samlist_wxoy = {
		"05.13-20160420-0000051826-3277047266","05.13-20160420-0000051903-1366806052","05.13-20160420-0000051824-3883907088",
		"05.13-20160420-0000051902-3222685350"
	};

	/**
	 * Builds a fresh ArrayList on each call, so callers may change it without touching the arrays.
	 * The order is zjld, plsy, whla, wxoy rather than declaration order, giving 17 entries with no
	 * duplicate check.
	 */
	public static List<String> getSamidList() 
	{
		List<String> samList = new ArrayList<String>();
		
		Collections.addAll(samList, samlist_zjld);
		Collections.addAll(samList, samlist_plsy);
		Collections.addAll(samList, samlist_whla);
		Collections.addAll(samList, samlist_wxoy);
		
	    
	    return samList;
	}
}
