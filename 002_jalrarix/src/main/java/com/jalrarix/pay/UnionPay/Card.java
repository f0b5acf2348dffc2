package com.jalrarix.pay.UnionPay;

import com.jalrarix.poscore.util.HEX;
import com.jalrarix.poscore.util.TLV;

import java.util.HashMap;

/**
 * Holds one card read. setCardInfo derives id, track 2 data, serial number and expiry from the raw
 * input. That is why toMap keeps only cardInfo, cardType and pin.
 */
public class Card implements Cloneable {
	public static final int CardInfoType_MAG=1;
	public static final int CardInfoType_ICC=2;
	public static final int CardInfoType_PICC=3;
	public static final int CardInfoType_Input=4;
	private String cardInfo;
	private int cardType;
	public String pin;
	public String id;
	public String cardSerialNumber;
	public String magneticCardData2;
	public String magneticCardData3;
	public String icCardData;
	public String getCardID(){
		return id;
	}
	public String getCardSerialNumber(){
		return cardSerialNumber;
	}
	public String getMagneticCardData2(){
		return magneticCardData2;
	}
	public String getMagneticCardData3(){
		return null;
	}
	public String getIcCardData(){
		return icCardData;
	}
	
	public Card() {
	}
	public Card(int cardType,String cardInfo,String pin) {
		setCardInfo(cardType, cardInfo);
		setPin(pin);
	}
	
	public int getCardType() {
		return cardType;
	}
	public String getCardInfo() {
		return cardInfo;
	}
	/**
	 * cardType is compared with the literal values of the CardInfoType_ constants. Any other value
	 * only stores cardInfo and clears id, expiry and serial number.
	 */
	public void setCardInfo(int cardType,String cardInfo) {
		this.cardType=cardType;
		this.cardInfo = cardInfo;
		this.id=null;
		this.validityPeriod=null;
		this.cardSerialNumber=null;
		if (cardType == 1) {
			// '=' becomes 'D' so one search finds the separator. For example, "1234=99" gives id
			// "1234". With no separator, or one at the start, the whole string is the id.
			cardInfo=cardInfo.replace('=', 'D');
			this.magneticCardData2=cardInfo;
			
			int i=cardInfo.indexOf('D');
			if (i>0) {
				id = cardInfo.substring(0, i);
			}else {
				id = cardInfo;
			}
		}
		else if (cardType == 2) {
			setIcCardData(cardInfo);
		}
		else if (cardType == 3) {
			setIcCardData(cardInfo);
		}
		else if (cardType == 4) {
			id = cardInfo;
		}
	}

	public Card(HashMap<String, String> map) {
		String cardInfo=map.get("cardInfo");
		int cardType=Integer.parseInt(map.get("cardType"));
		String pin=map.get("pin");
		
		setCardInfo(cardType, cardInfo);
		setPin(pin);
	}
	public HashMap<String, String> toMap(){
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("cardInfo", cardInfo);
		map.put("cardType", Integer.toString(cardType));
		map.put("pin", pin);
		return map;
	}
	
	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
	
	private String posInputType;
	public String validityPeriod;//有效期
	public String getValidityPeriod() {
		return validityPeriod;
	}
	
	/**
	 * Input is chip TLV data, optionally followed by a comma and tag 71 data. Both parts go into
	 * one tag map, and only the part before the comma stays in icCardData.
	 */
	private void setIcCardData(String f55) {
		this.icCardData=f55;
		if (f55==null) {
			return;
		}
		String[] tracks=f55.split(",");
		
		this.icCardData=tracks[0];
		String tag71="";
		if (tracks.length>=2) {
			tag71=tracks[1];
		}

		
		HashMap<String, String> map=new HashMap<String, String>();
		TLV.anaTag(HEX.hexToBytes(tracks[0]), map);
		TLV.anaTag(HEX.hexToBytes(tag71), map);
		
		
		//57: 二磁道等效数据，去掉末尾的F填充
		String id=map.get("57");
		id=id.replace('=', 'D');
		// Example: tag 57 "1234D99FF" gives track 2 "1234D99" and id "1234".
		while (id.endsWith("F")) {
			id=id.substring(0, id.length()-1);
		}
		this.magneticCardData2=id;
		
		int i=id.indexOf('D');
		if (i>0) {
			id = id.substring(0, i);
		}
		this.id = id;
		
		String tag5F34=map.get("5F34");
		if (tag5F34!=null) {
			this.cardSerialNumber=tag5F34;
		}
		
		String tag5F24 = map.get("5F24");
		if (tag5F24!=null) {
			// Tag 5F24 is YYMMDD, so "251231" becomes "2512".
			if (tag5F24.length()>4) {
				tag5F24=tag5F24.substring(0, 4);
			}
			this.validityPeriod=tag5F24;//有效期只取前四个字符
		}
		
		String tagEFA0 = map.get("EFA0");
		if (tagEFA0!=null) {
			posInputType=tagEFA0;
		}
	}
	
	/**
	 * The result is two entry-mode digits plus a PIN digit. Entry mode is "05" for chip (or tag
	 * EFA0 when present), "02" for track 2, otherwise "01". The PIN digit is "1" with a PIN and
	 * "2" without, so a chip card with a PIN gives "051".
	 */
	public String getInputType(){
		String r="";
		if (icCardData!=null) {
			r="05";
			if (posInputType != null) {
				r=posInputType;
			}
		}
		else if(magneticCardData2!=null){
			r="02";
		}
		else {
			r="01";
		}
		
		if (pin != null) {
			r+="1";
		} else {
			r+="2";
		}
		return r;
	}
	public String getTerminalCapability(){
		String inputType=getInputType();
		if (inputType.startsWith("07") || inputType.startsWith("91") || inputType.startsWith("96") || inputType.startsWith("98")) {

		}else {
			return "5";
		}
		
		return "6";
	}
	@Override
	public Card clone() {
		// This is a shallow copy, and all fields are strings or ints. Card implements Cloneable,
		// so the catch is not reached.
		try {
			return (Card)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
