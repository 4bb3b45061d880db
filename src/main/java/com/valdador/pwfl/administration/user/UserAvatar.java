/*
 * Maps one row of pm_user_avatars, keyed directly by the user name rather than by a generated id.
 * It holds the full-size and mini PNG bytes and the initials' background colour code. Any of these
 * may be null, and no setter exists for the key.
 */
package com.valdador.pwfl.administration.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The avatar of a user (PNG, normal and mini size) and the background colour of the user's initials.
 */
@Entity
@Table(name = "pm_user_avatars")
public class UserAvatar {

	/**
	 * The primary key is the user name itself, which UserAvatarService uses when calling
	 * Session.get.
	 */
	@Id
	@Column(name = "username")
	private String userName;

	/**
	 * The image bytes go into bytea columns.
	 */
	@Column(name = "avatar", columnDefinition = "bytea")
	private byte[] avatar;

	@Column(name = "miniavatar", columnDefinition = "bytea")
	private byte[] miniAvatar;

	/**
	 * The colour is stored as a DivanteColor code string, not as the enum.
	 */
	@Column(name = "backgroundcolor")
	private String backgroundColor;

	public UserAvatar() {
	}

	public UserAvatar(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public byte[] getMiniAvatar() {
		return miniAvatar;
	}

	public void setMiniAvatar(byte[] miniAvatar) {
		this.miniAvatar = miniAvatar;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
