package tr.melvilia.msign.client.api.domain;

import java.io.Serializable;

/**
 * The end user on whose behalf a call is made, sent along as endUserInfoIp and
 * endUserInfoUsername.
 */
public class EndUserInfo implements Serializable {
	private String ip;
	private String username;

	public EndUserInfo(String ip, String username) {
		this.ip = ip;
		this.username = username;
	}

	public String getIp() {
		return ip;
	}

	public String getUsername() {
		return username;
	}

}
