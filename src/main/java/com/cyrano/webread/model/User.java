/*
 * With getters only, the fields can be filled just by reflection-based parsing; otherwise each
 * getter returns null.
 */
package com.cyrano.webread.model;

/**
 * 登录或注册成功后服务端返回的用户信息
 */
public class User {

	private String user_id;
	private String user_name;
	private String email;

	public String getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getEmail() {
		return email;
	}
}
