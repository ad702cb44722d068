// Stand-in for the ad service's request: it only keeps the keywords it is given.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	private final Set<String> keywords = new LinkedHashSet<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}
}
