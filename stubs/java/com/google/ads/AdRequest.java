package com.google.ads;

import java.util.Map;
import java.util.Set;

/*
 * Stand-in for the old ad SDK's request (that SDK is served by no registry here): it only holds
 * what the app sets on it; no ad server is asked.
 */
public class AdRequest {
	Map<String, Object> _extras;
	Set<String> _keywords;

	public void setExtras(Map<String, Object> extras) {
		_extras = extras;
	}

	public void setKeywords(Set<String> keywords) {
		_keywords = keywords;
	}
}
