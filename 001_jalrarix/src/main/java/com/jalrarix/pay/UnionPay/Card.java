/*
 * Holds one bank card's raw data and the values derived from it: display ID, track-2 string, card
 * sequence number, expiry and IC read mode. The two-argument and map constructors both go through
 * setCardInfo, which parses the raw string according to the card type. IC and contactless data are
 * passed on to setIcCardData, which reads TLV tags. toMap and setMap carry only the raw input,
 * type, PIN and extra info, so derived fields are rebuilt when a card is loaded. getInputType and
 * getTerminalCapability turn the derived state into short codes.
 */
package com.jalrarix.pay.UnionPay;

import com.jalrarix.poscore.util.HEX;
import com.jalrarix.poscore.util.TLV;

import java.util.HashMap;

/**
 * 描述银行卡信息
 * 
 */
public class Card implements Cloneable {

    /** 卡信息-磁条卡 */
    public static final int CardInfoType_MAG = 1;
    /** 卡信息-IC卡{@link #icCardData} */
    public static final int CardInfoType_ICC = 2;
    /** 卡信息-非接触卡 */
    public static final int CardInfoType_PICC = 3;
    /** 卡信息-手工输入 */
    public static final int CardInfoType_Input = 4;
    public static final int CardInfoType_BLE = 5;
    public static final int CardInfoType_QR = 6;
    public static final int CardInfoType_SOUND = 7;

    /**  卡信息-用户自定义类型起始值10000 */
    public static final int CardInfoType_CustomBase = 10000;

    /** 卡ID(用户查看) */
    public String id;
    /** 卡序列号 tag 5F34 */
    public String cardSerialNumber;
    /** 磁道信息2 */
    public String magneticCardData2;
    /** 磁道信息3 */
    public String magneticCardData3;
    /** IC卡信息 */
    public String icCardData;
    /** 有效期 */
    public String validityPeriod;

    /** PIN */
    public String pin;
    /** 卡信息 */
    private String cardInfo;
    /** 卡信息类型(CardInfoType_XXXX) */
    private int cardType;

    /** 用于IC卡交易。tag EFA0 IC卡数据读取方式 */
    private String posInputType;

    /**
     * 额外的卡信息。
     */
    public String exCardInfo;

    public String getCardID() {
        return id;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public String getMagneticCardData2() {
        return magneticCardData2;
    }

    public String getMagneticCardData3() {
        return null;
    }

    public String getIcCardData() {
        return icCardData;
    }

    /**
     * 构造一个空的卡<br>
     * 跟{@link #setCardInfo(int, String)}配合使用
     */
    public Card() {

    }

    /**
     * 构造一张卡
     * 
     * @param cardType
     *            类型{@link #CardInfoType_MAG}等
     * @param cardInfo
     *            卡信息
     * @param pin
     *            密码，可以为null
     * @see #setCardInfo(int, String)
     * @see #setPin(String)
     */
    public Card(int cardType, String cardInfo, String pin) {
        // The card info is set before the PIN, but the order does not matter because setCardInfo
        // does not read or reset pin.
        setCardInfo(cardType, cardInfo);
        setPin(pin);
    }

    public int getCardType() {
        return this.cardType;
    }

    /**
     * 获取原始卡信息
     */
    public String getCardInfo() {
        return this.cardInfo;
    }

    /**
     * 更新原始卡信息
     * 
     * @param cardType
     *            类型{@link #CardInfoType_MAG}等
     * @param cardInfo
     *            卡信息
     */
    public void setCardInfo(int cardType, String cardInfo) {
        this.cardType = cardType;
        this.cardInfo = cardInfo;

        // Only these three derived fields are reset here. magneticCardData2, icCardData and
        // posInputType keep any earlier value unless the branch for the new type overwrites them.
        this.id = null;
        this.validityPeriod = null;
        this.cardSerialNumber = null;

        // With null info, the type is still recorded and the three fields above stay null.
        if (cardInfo == null)
            return;

        if (cardType == CardInfoType_MAG) {
            // Track 2 may use '=' or 'D' as the separator. Normalizing to 'D' lets a single
            // indexOf find it. Example: "123456=2512" becomes "123456D2512" and the id is
            // "123456".
            cardInfo = cardInfo.replace('=', 'D');
            this.magneticCardData2 = cardInfo;
            // If no separator is found, or it is the first character (i is -1 or 0), the whole
            // string becomes the id.
            int i = cardInfo.indexOf('D');
            if (i > 0)
                this.id = cardInfo.substring(0, i);
            else
                this.id = cardInfo;
            return;
        }

        if (cardType == CardInfoType_ICC) {
            setIcCardData(cardInfo);
            return;
        }
        // Contactless data is parsed the same way as contact IC data.
        if (cardType == CardInfoType_PICC) {
            setIcCardData(cardInfo);
            return;
        }

        // Manual entry keeps the raw string as the id and derives nothing else. Other types,
        // including custom ones from 10000, only record type and info.
        if (cardType == CardInfoType_Input) {
            this.id = cardInfo;
            return;
        }

    }

    public Card(HashMap<String, String> map) {
        setMap(map);
    }

    /**
     * Expects "cardType" to hold a decimal integer. A missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException before any field is changed.
     */
    public void setMap(HashMap<String, String> map) {
        String cardInfo = map.get("cardInfo");
        int cardType = Integer.parseInt(map.get("cardType"));
        String pin = map.get("pin");
        setCardInfo(cardType, cardInfo);
        setPin(pin);
        this.exCardInfo = map.get("ex");
    }

    /**
     * Derived fields are left out on purpose, because setMap recomputes them through setCardInfo.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("cardInfo", cardInfo);
        map.put("cardType", Integer.toString(cardType));
        map.put("pin", pin);
        map.put("ex", exCardInfo);
        return map;
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getValidityPeriod() {
        return this.validityPeriod;
    }

    private void setIcCardData(String data) {
        this.icCardData = data;
        if (data == null)
            return;

        // The input may be "mainHex,extraHex". The part after the comma is optional and is parsed
        // into the same tag map, so a tag found there overwrites the same tag from the main part.
        String ts[] = data.split(",");

        // Only the part before the comma is kept as icCardData.
        this.icCardData = ts[0];
        String ex = ts.length < 2 ? "" : ts[1];

        HashMap<String, String> map = new HashMap<String, String>();
        TLV.anaTag(HEX.hexToBytes(ts[0]), map);
        TLV.anaTag(HEX.hexToBytes(ex), map);

        // Tag 57 is required here: the code uses its value without a null check to build the
        // track-2 string and the id.
        String id = map.get("57");
        id = id.replace('=', 'D');
        // Trailing 'F' padding is stripped. Example: "123456D2512FF" becomes "123456D2512".
        while (id.endsWith("F"))
            id = id.substring(0, id.length() - 1);

        this.magneticCardData2 = id;

        int i = id.indexOf('D');
        if (i > 0)
            id = id.substring(0, i);

        this.id = id;
        String no = map.get("5F34");
        if (no != null)
            this.cardSerialNumber = no;

        // Only the first four characters are kept. Example: "251231" becomes "2512".
        String vd = map.get("5F24");
        if (vd != null) {
            if (vd.length() > 4)
                vd = vd.substring(0, 4);
            this.validityPeriod = vd;
        }

        // Saved for getInputType, where it replaces the default IC code "05".
        String v = map.get("EFA0");
        if (v != null) {
            this.posInputType = v;
        }
    }

    /**
     * The code is a two-character entry mode plus a PIN digit. IC data gives "05", or the EFA0
     * value if present; otherwise track-2 data gives "02"; otherwise "01". Example: IC card
     * without EFA0 and with a PIN gives "051". A swiped card with no PIN gives "022".
     */
    public String getInputType() {
        String type = "";

        if (this.icCardData != null) { // 可能是IC卡
            type = "05";
            if (this.posInputType != null)
                type = posInputType;
        } else if (this.magneticCardData2 != null) {
            type = "02";
        } else
            type = "01";

        // 用于上送 支持PIN 0 2 为不支持PIN 1 为支持PIN
        if (this.pin != null) {
            type += "1";
        } else {
            type += "2";
        }

        return type;
    }

    public String getTerminalCapability() {
        String r = getInputType();
        // The prefixes 07, 91, 96 and 98 can only come from an EFA0 value, because the built-in
        // codes are 05, 02 and 01. Example: EFA0 "07" gives "071", which returns "6".
        if (r.startsWith("07") || r.startsWith("91") || r.startsWith("96") || r.startsWith("98")) {
            return "6";
        } else
            return "5";
    }

    @Override
    public Card clone() {
        try {
            // This is a shallow copy, so the String fields are shared. That is harmless because
            // strings are immutable. The catch cannot run, since the class implements Cloneable.
            return (Card) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

}
