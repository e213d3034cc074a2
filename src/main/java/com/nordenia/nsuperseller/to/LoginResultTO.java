/*
 * Serializable login response: token, user, user count, team id, company name, error message and
 * status code.
 */
package com.nordenia.nsuperseller.to;

import com.nordenia.nsuperseller.vo.UserVO;

import java.io.Serializable;

public final class LoginResultTO implements Serializable{

	private static final long serialVersionUID = -1559077127813172654L;
	/**
	 * token
	 */
	public String token;
	public UserVO user;
	public int userCount;
	public long teamRemoteId;
	public String companyName;
	public String errorMsg;
	public int code;
}
