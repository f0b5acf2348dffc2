/*
 * Decodes tagged values from an Android Parcel, using the Parcel's own read position as the only
 * cursor. The tag numbers match the byte form. Extra tags cover short, int, long, boolean and char
 * arrays, Parcelables and Binders. Container tags recurse into readObject, so elements must be
 * read in exactly the order they were written, or every later value is misread.
 */
package com.jalrarix.poscore.util;

import android.os.Parcel;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.prepaid.CardSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads from a Parcel what LEDataOutputStreamParcel writes. An unknown tag throws IOException.
 */
public class LEDataInputStreamParcel {
	private final Parcel p;

	public LEDataInputStreamParcel(Parcel p) {
		this.p = p;
	}

	public int readInt() {
		return p.readInt();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object readObject() throws IOException {
		int type = p.readInt();
		switch (type) {
		case 0:
			return null;
		case 1:
			return p.readInt();
		case 2:
			return p.readLong();
		case 3:
			return p.readString();
		case 4:
			// This leading int is read and dropped. createByteArray then reads the Parcel's own
			// length-prefixed array, so skipping this read would shift every field that follows.
			p.readInt();
			return p.createByteArray();
		case 5: {
			// Parcel has no helper for short arrays, so each element is read as an int and
			// narrowed to short.
			short[] a = new short[p.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = (short) p.readInt();
			return a;
		}
		case 6:
			p.readInt();
			return p.createIntArray();
		case 7:
			p.readInt();
			return p.createLongArray();
		case 8: {
			int len = p.readInt();
			Vector v = new Vector();
			for (int i = 0; i < len; i++)
				v.add(readObject());
			return v;
		}
		case 9: {
			int len = p.readInt();
			Hashtable t = new Hashtable();
			// Hashtable keys are plain Parcel strings with no tag, unlike tag 21, whose keys are
			// full tagged objects.
			for (int i = 0; i < len; i++)
				t.put(p.readString(), readObject());
			return t;
		}
		case 10: {
			Object[] a = new Object[p.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readObject();
			return a;
		}
		case 11:
			return p.readInt() != 0;
		case 12:
			p.readInt();
			return p.createBooleanArray();
		case 15: {
			int len = p.readInt();
			ParamMap map = new ParamMap();
			for (int i = 0; i < len; i++)
				map.put(p.readString(), readObject());
			return map;
		}
		case 16:
			p.readInt();
			return p.createCharArray();
		case 21: {
			int len = p.readInt();
			HashMap m = new HashMap();
			for (int i = 0; i < len; i++)
				m.put(readObject(), readObject());
			return m;
		}
		case 30:
			return new Card((HashMap<String, String>) readObject());
		case 31:
			return new TradingItem((HashMap<String, Object>) readObject());
		case 32:
			// Resolves the Parcelable's class through the loader that loaded this class.
			return p.readParcelable(getClass().getClassLoader());
		case 33:
			return new CardSource((HashMap<String, Object>) readObject());
		case 34:
			return p.readStrongBinder();
		default:
			throw new IOException("未知的数据类型:" + type);
		}
	}
}
