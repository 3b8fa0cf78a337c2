/*
 * Compares every pair from two lists of IP strings by a prefix score and keeps the indices of the
 * best-scoring pair, which the constructor logs.
 */
package com.syrorio.shelp.util;

/**
 * Picks the subnets which are most similar (out of all combinations) when
 * comparing two sets of IPs
 */
public class SubnetPicker {
	int bestMyIndex = 0;
	int bestTheirIndex = 0;

	public SubnetPicker(String myips[], String theirips[]) {
		int longestMatch = 0;
		for (int i = 0; i < myips.length; i++)
			for (int k = 0; k < theirips.length; k++) {
				int len = getMatchLength(myips[i], theirips[k]);
				// Strict comparison: a tie keeps the earlier pair, and if no pair shares a first
				// character, both indices stay 0.
				if (len > longestMatch) {
					bestMyIndex = i;
					bestTheirIndex = k;
					longestMatch = len;
				}
			}

		System.out.println("[SPicker] Best IPs are "+myips[bestMyIndex]+" "+theirips[bestTheirIndex]);
	}

	private int getMatchLength(String s1, String s2) {
		System.out.print("Comparing "+s1+" vs "+s2+"...");
		int score = 0;

		int len = Math.min(s1.length(), s2.length());
		for (int i = 0; i < len; i++) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(i);

			if (c1 != c2) {
				System.out.println(score);
				return score;
			} else {
				score++;
				if (c1 == '.')
					score += 99;
			}

		}
		
		System.out.println(score);
		return score;
	}

	public static void main(String[] args) {
		new SubnetPicker(new String[] { "192.168.1.66", "10.0.11.1" },
				new String[] { "192.168.133.56", "10.0.0.5" ,"192.168.1.33","10.0.11.5"});
	}
}
