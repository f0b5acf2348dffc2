/*
 * Declares the operations a prepaid plugin offers, each returning a TradingItem, a string map, a
 * Card or a flag. PosPluginPrepaidFactory hands out implementations that forward every call
 * through IpcProxy over a binder bridge, so arguments and results must survive that transport.
 * Online calls take a Card, while readCard and the _offline calls start from a raw CardSource.
 */
package com.jalrarix.prepaid;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;

import java.util.HashMap;

public interface IPrepaidPlugin {
	HashMap<String, String> init(HashMap<String, String> params)
			throws Exception;

	void setParams(HashMap<String, String> params) throws Exception;

	HashMap<String, String> getParams(String[] names) throws Exception;

	boolean needQianDao() throws Exception;

	TradingItem qianDao(String userID) throws Exception;

	HashMap<String, String> canShuXiaZai() throws Exception;

	TradingItem chongZheng() throws Exception;

	boolean delChongZhengFlag() throws Exception;

	/**
	 * Unlike every other method here, this one declares no checked exception.
	 */
	boolean needChongZheng();

	TradingItem chaXunYuE(Card card) throws Exception;

	TradingItem chaXunYuE_offline(CardSource src) throws Exception;

	TradingItem xiaoFei(Card card, String amount) throws Exception;

	TradingItem xiaoFeiCheXiao(Card card, TradingItem ti) throws Exception;

	/**
	 * Produces the Card that the Card-taking calls such as chaXunYuE and xiaoFei expect.
	 */
	Card readCard(CardSource src) throws Exception;

	TradingItem xiaoFei_offline(CardSource src, String amount) throws Exception;

	TradingItem xiaoFeiShangSong_offline(TradingItem ti) throws Exception;

	TradingItem piJieSuan(HashMap<String, String> params) throws Exception;
}
