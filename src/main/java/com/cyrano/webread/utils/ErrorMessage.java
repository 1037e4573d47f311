/*
 * Broadcasts each message to every registered observer. setChanged comes first because Observable
 * otherwise notifies nobody.
 */
package com.cyrano.webread.utils;

import java.util.Observable;

/**
 * 错误信息，设置后通知所有观察者
 */
public class ErrorMessage extends Observable {

	public void setMsg(String msg) {
		setChanged();
		notifyObservers(msg);
	}
}
