/*
 * Masks a card number by keeping its first six and last four characters and starring the middle.
 */
package com.jalrarix.poscore.util;

public class CardUtil {
	private final static String XS = "*****************************";
	public final static String mask(String card) {
		if (card == null) { return ""; }
		int need = card.length() - 10;
		if (need <= 0) { return card; }
		return card.substring(0, 6) + XS.substring(0, need) + card.substring(card.length()-4);
	}
}
