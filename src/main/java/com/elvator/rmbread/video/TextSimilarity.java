/*
 * Scores how alike two strings are from their Levenshtein edit distance, scaled to a value of at
 * most 1.
 */
package com.elvator.rmbread.video;

/**
 * 文章相似度算法
 */

public class TextSimilarity {

	private int min3(int a, int b, int c) {
		if (a > b) {
			a = b;
		}
		if (a > c) {
			a = c;
		}
		return a;
	}

	/**
	 * d[i][j] holds the fewest single-character inserts, deletes or substitutions turning the
	 * first i characters of s into the first j of t; "kitten" to "sitting" gives 3. Memory grows
	 * with m times n.
	 */
	private int levenshteinDistance(String s, String t) {
		int m = s.length();
		int n = t.length();
		if (m == 0)
			return n;
		if (n == 0)
			return m;
		int[][] d = new int[m + 1][n + 1];
		for (int i = 0; i <= m; i++) {
			d[i][0] = i;
		}
		for (int i = 0; i <= n; i++) {
			d[0][i] = i;
		}
		for (int i = 1; i <= m; i++) {
			char s_i = s.charAt(i - 1);
			for (int j = 1; j <= n; j++) {
				char t_j = t.charAt(j - 1);
				int cost = (s_i == t_j) ? 0 : 1;
				d[i][j] = min3(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1]
						+ cost);
			}
		}
		return d[m][n];
	}

	/**
	 * 1 minus the edit distance over the longer length. Example: "abc" vs "abd" gives 1 - 1/3 ≈
	 * 0.667. Two empty strings are alike, 1.
	 */
	public float similarity(String str1, String str2) {
		return 1 - (float) levenshteinDistance(str1, str2)
				/ Math.max(1, Math.max(str1.length(), str2.length()));

	}
}
