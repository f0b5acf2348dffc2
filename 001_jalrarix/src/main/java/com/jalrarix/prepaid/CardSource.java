/*
 * Wraps one card input as a type code plus a source object: an NFC Tag for chip or contactless
 * reads, or a String for magnetic stripe data. The pair converts to and from a map keyed "type"
 * and "src", so it can be passed where only maps travel.
 */
package com.jalrarix.prepaid;

import android.nfc.Tag;

import com.jalrarix.pay.UnionPay.Card;

import java.util.HashMap;

public class CardSource {
	public int type;
	public Object src;
	
	public HashMap<String,Object> toMap() {
		HashMap<String,Object> r = new HashMap<String,Object>();
		r.put("type", type);
		r.put("src",src);
		return r;
	}

	public CardSource() {
	}

	public CardSource(HashMap<String, Object> map) {
		setMap(map);
	}

	public void setMap(HashMap<String, Object> map) {
		// A missing "type" key unboxes null and throws NullPointerException, and a non-Integer
		// value throws ClassCastException.
		type = (Integer) map.get("type");
		src = map.get("src");
	}

	public static CardSource newIns_ICC(Tag tag) {
		CardSource r = new CardSource();
		r.type = Card.CardInfoType_ICC;
		r.src = tag;
		return r;
	}

	public static CardSource newIns_PICC(Tag tag) {
		CardSource r = new CardSource();
		r.type = Card.CardInfoType_PICC;
		r.src = tag;
		return r;
	}

	/**
	 * A tag whose ID has 10 or more bytes becomes ICC; a null or shorter ID, for example 4 or 7
	 * bytes, becomes PICC.
	 */
	public static CardSource newIns_NFC(Tag tag) {
		byte[] id = tag.getId();
		if (id != null && id.length >= 10)
			return newIns_ICC(tag);
		return newIns_PICC(tag);
	}

	public static CardSource newIns_MAG(String info) {
		CardSource r = new CardSource();
		r.type = Card.CardInfoType_MAG;
		r.src = info;
		return r;
	}
}
