/*
 * Writes values into an Android Parcel as a tagged stream. writeObject emits an int type tag and
 * then the payload, recursing for containers, so a Vector, Hashtable, array or map comes out as
 * tag, count, then its elements in order. Bytes, shorts and booleans are widened to full ints.
 * Card, TradingItem and CardSource are written as whatever their toMap returns, each under its own
 * tag. A reader must consume tags and counts in exactly this order, and an unsupported type throws
 * a RuntimeException.
 */
package com.jalrarix.poscore.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.prepaid.CardSource;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class LEDataOutputStreamParcel {
    private final Parcel p;

    public LEDataOutputStreamParcel(Parcel p) {
        super();
        this.p = p;
    }


    public void write(byte[] b) {
        p.writeByteArray(b);
    }


    public void write(byte[] b, int pos, int blen) {
        p.writeByteArray(b, pos, blen);
    }


    public void writeBoolean(boolean b) {
        p.writeInt(b ? 1 : 0);
    }


    public void writeByte(int b) {
        // The cast sign-extends, so 0xFF is written as the int -1.
        p.writeInt((byte) b);
    }

    public void writeInt(int n) {
        p.writeInt(n);
    }

    public void writeLong(long n) {
        p.writeLong(n);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void writeObject(Object o) {
        if (o == null) {
            // Tag 0 carries no payload, so null takes a single int.
            p.writeInt(0);
        } else if (o instanceof String) {
            p.writeInt(3);
            writeString((String) o);
		} else if (o instanceof Integer) {
			p.writeInt(1);
			p.writeInt((Integer) o);
		} else if (o instanceof Long) {
			p.writeInt(2);
			p.writeLong((Long) o);
		} else if (o instanceof byte[]) {
			p.writeInt(4);
			byte[] bs = (byte[]) o;
			// The explicit length comes before writeByteArray, which also writes its own length,
			// so the count appears twice in the stream.
			p.writeInt(bs.length);
			p.writeByteArray(bs);
		} else if (o instanceof short[]) {
			p.writeInt(5);
			short[] data = (short[]) o;
			int len = data.length;
			p.writeInt(len);
			for (int i = 0; i < len; i++) {
				writeShort(data[i]);
			}
		} else if (o instanceof int[]) {
			p.writeInt(6);
			int[] data = (int[]) o;
			p.writeInt(data.length);
			p.writeIntArray(data);
		} else if (o instanceof long[]) {
			p.writeInt(7);
			long[] data = (long[]) o;
			p.writeInt(data.length);
			p.writeLongArray(data);
		} else if (o instanceof Vector) {
			p.writeInt(8);
			Vector data = (Vector) o;
			int len = data.size();
			writeInt(len);
			for (int i = 0; i < len; i++) {
				writeObject(data.elementAt(i));
			}
		} else if (o instanceof Hashtable) {
			p.writeInt(9);
			Hashtable data = (Hashtable) o;
			writeInt(data.size());
			Enumeration e = data.keys();
			while (e.hasMoreElements()) {
				// Keys are cast to String, so a Hashtable with any other key type throws
				// ClassCastException partway through the write.
				String k = (String) e.nextElement();
				Object v = data.get(k);
				writeString(k);
				writeObject(v);
			}
		} else if (o instanceof Object[]) {
			p.writeInt(10);
			Object[] data = (Object[]) o;
			int len = data.length;
			p.writeInt(len);
			for (int i = 0; i < len; i++) {
				writeObject(data[i]);
			}
		} else if (o instanceof Boolean) {
			p.writeInt(11);
			p.writeInt(((Boolean) o).booleanValue() ? 1 : 0);
		} else if (o instanceof boolean[]) {
			p.writeInt(12);
			boolean[] bs = (boolean[]) o;
			p.writeInt(bs.length);
			p.writeBooleanArray(bs);
        } else if (o instanceof ParamMap) {
            p.writeInt(15);
            ParamMap map = (ParamMap) o;
            int len = map.size();
            String[] ks = map.keyBuf();
            Object[] vs = map.valueBuf();
            // Entries come from the first size slots of keyBuf and valueBuf, and the count is
            // written through writeByte instead of writeInt.
            writeByte(len);
            for (int i = 0; i < len; i++) {
                writeString(ks[i]);
                writeObject(vs[i]);
            }
		} else if (o instanceof char[]) {
			p.writeInt(16);
			char[] cs = (char[]) o;
			p.writeInt(cs.length);
			p.writeCharArray(cs);
		} else if (o instanceof HashMap) {
			p.writeInt(21);
			HashMap data = (HashMap) o;
			writeInt(data.size());
			// HashMap keys go through writeObject, so they may be any supported type and each
			// carries its own tag, unlike the plain-string Hashtable keys.
			for (Object s : data.keySet()) {
				writeObject(s);
				writeObject(data.get(s));
			}
		} else if (o instanceof Card) {
			p.writeInt(30);
			Card c = (Card) o;
			writeObject(c.toMap());
		} else if (o instanceof TradingItem) {
			p.writeInt(31);
			TradingItem c = (TradingItem) o;
			writeObject(c.toMap());
		} else if (o instanceof Parcelable) {
			p.writeInt(32);
			Parcelable pa = (Parcelable) o;
			p.writeParcelable(pa, 0);
		} else if (o instanceof CardSource) {
			p.writeInt(33);
			CardSource cs = (CardSource) o;
			writeObject(cs.toMap());
		} else if (o instanceof IBinder) {
			p.writeInt(34);
			IBinder b = (IBinder) o;
			p.writeStrongBinder(b);
		} else {
            throw new RuntimeException("未知的数据类型:"+o.getClass().getName());
        }
    }


    public void writeShort(int n) {
        p.writeInt((short) n);
    }


    public void writeString(String s) {
        p.writeString(s);
    }
}
