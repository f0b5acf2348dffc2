/*
 * Declares the operations a POS plugin offers; all of them return a TradingItem except init, the
 * two parameter methods and the boolean checks. Card operations take a Card, and several also take
 * an earlier TradingItem. The _WX_ZFB methods take no Card.
 */
package com.jalrarix.plugin;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;

import java.util.HashMap;

public interface IPosPlugin {

	/**
	 * 初始化
	 */
	HashMap<String,String> init(HashMap<String,String> in) throws Exception;

	void setParams(HashMap<String, String> params)throws Exception;
	
	HashMap<String, String> getParams(String[] name)throws Exception;

	/**
	 * @return  是否要签到
	 * @throws Exception 
	 */
	boolean needQianDao()throws Exception;
	
	/**
	 * 签到
	 * @throws Exception 
	 */
	TradingItem qianDao(String pwd)throws Exception;
	
	TradingItem chongZheng()throws Exception;

	boolean delChongZhengFlag()throws Exception;
	
	/**
	 * The only method here that declares no checked exception.
	 */
	boolean needChongZheng();
	
	TradingItem chaXunYuE(Card card) throws Exception;
	
	TradingItem xiaoFei(Card card, String yuanJi) throws Exception;
	TradingItem xiaoFeiCheXiao(Card card, TradingItem oldItem) throws Exception;
	
	
	TradingItem tuiHuo(Card card, TradingItem oldItem, String yuanJi) throws Exception;
	
	TradingItem yuShouQuan(Card card, String yuanJi) throws Exception;
	TradingItem yuShouQuanWanChengTongZhi(Card card, TradingItem oldItem, String yuanJi) throws Exception;
	TradingItem yuShouQuanWanChengQingQiu(Card card, TradingItem oldItem, String yuanJi) throws Exception;
	TradingItem yuShouQuanWanChengCheXiao(Card card, TradingItem oldItem) throws Exception;
	/**
	 * Shares its name with the previous method but takes eight arguments instead of two, so a
	 * lookup keyed by name and argument count tells the two apart.
	 */
	TradingItem yuShouQuanWanChengCheXiao(Card card, String batchNo, String serialNo, String cardSerialNo, String cardValidate, String oldDate, String cnt, String amount) throws Exception;
	TradingItem yuShouQuanCheXiao(Card card, TradingItem oldItem) throws Exception;

	
	TradingItem piJieSuan(HashMap<String,String> tradingItems) throws Exception;
	
	TradingItem piShangSong(TradingItem item)throws Exception;
	
	
	TradingItem xiaoFeiByCode_WX_ZFB(String code, String amount) throws Exception;
	
	TradingItem xiaoFeiGetCode_WX_ZFB(String amount) throws Exception;
	
	TradingItem jiaoYiChaXun_WX_ZFB(TradingItem  oldItem) throws Exception;
	
	TradingItem tuiHuo_WX_ZFB(TradingItem oldItem) throws Exception;
	
}
