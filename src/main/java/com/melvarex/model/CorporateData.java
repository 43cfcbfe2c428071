/*
 * Keeps a list of corporate accounts, the last login used and two flags, and converts them to and
 * from JSON. signInCorporateAccount clears every account's flag and then flags one, matching
 * accounts by login and password through CorporateAccount.equals. fillObjectFromJSON replaces the
 * list only when the key is present. parseToJSON leaves the key out when the list is empty, so
 * reading that JSON back leaves any accounts already held untouched.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {

	private final List<CorporateAccount> corporateAccountList = new ArrayList<>();
	private String lastSignedInCorporateLogin;
	private boolean autoConnectEnabled;
	private boolean sessionProtectionEnabled;

	@Override
	public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
		// The list is cleared and rebuilt only when the key exists and is not null; otherwise the
		// accounts already held are kept.
		if(jsonObject.has("corporateAccountList") && !jsonObject.isNull("corporateAccountList")) {
			JSONArray corporateAccountListJsonArray = jsonObject.getJSONArray("corporateAccountList");
			if (!corporateAccountList.isEmpty()) {
				corporateAccountList.clear();
			}
			for (int i = 0; i < corporateAccountListJsonArray.length(); i++) {
				CorporateAccount corporateAccount = new CorporateAccount();
				corporateAccount.fillObjectFromJSON(corporateAccountListJsonArray.getJSONObject(i));
				corporateAccountList.add(corporateAccount);
			}
		}
		lastSignedInCorporateLogin = jsonObject.optString("lastSignedInCorporateLogin");
		// Auto-connect defaults to true when the key is absent, while session protection defaults
		// to false.
		autoConnectEnabled = jsonObject.optBoolean("autoConnectEnabled", true);
		sessionProtectionEnabled = jsonObject.optBoolean("sessionProtectionEnabled");
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			// An empty list is left out entirely rather than written as an empty array.
			if (!corporateAccountList.isEmpty()) {
				JSONArray corporateAccountListJsonArray = new JSONArray();
				for (CorporateAccount corporateAccount : corporateAccountList) {
					corporateAccountListJsonArray.put(corporateAccount.parseToJSON());
				}
				jsonObject.put("corporateAccountList", corporateAccountListJsonArray);
			}
			jsonObject.put("lastSignedInCorporateLogin", lastSignedInCorporateLogin);
			jsonObject.put("autoConnectEnabled", autoConnectEnabled);
			jsonObject.put("sessionProtectionEnabled", sessionProtectionEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
			// On failure the caller gets null rather than a partially filled object.
			return null;
		}
		return jsonObject;
	}

	public List<CorporateAccount> getCorporateAccountsList() {
		return corporateAccountList;
	}

	/**
	 * Returns the first account flagged as signed in. When none is flagged, it returns a new blank
	 * account with an empty login and a null profile, never null, so callers can test isNil
	 * instead.
	 */
	public CorporateAccount getSignedInCorporateAccount() {
		for (CorporateAccount corporateAccount : corporateAccountList) {
			if (corporateAccount.isSignedIn) {
				return corporateAccount;
			}
		}
		return new CorporateAccount();
	}

	/**
	 * Unflags every account, then flags the stored instance equal to the argument rather than the
	 * argument itself, or appends the argument if no match exists. For example, with [A signed in,
	 * B], passing a copy of B unflags A, flags the listed B and records B's login as the last one.
	 */
	public void signInCorporateAccount(CorporateAccount corporateAccount) {
		for (CorporateAccount corporateAccountInList : corporateAccountList) {
			corporateAccountInList.isSignedIn = false;
		}

		if (corporateAccountList.contains(corporateAccount)) {
			corporateAccount = corporateAccountList.get(corporateAccountList.indexOf(corporateAccount));
		} else {
			corporateAccountList.add(corporateAccount);
		}

		corporateAccount.isSignedIn = true;
		lastSignedInCorporateLogin = corporateAccount.corporateLogin;
	}

	public String getLastSignedInCorporateLogin() {
		return lastSignedInCorporateLogin;
	}

	/**
	 * The result tells callers whether any account had actually been signed in.
	 * lastSignedInCorporateLogin is left unchanged.
	 */
	public boolean signOutAllCorporateAccounts() {
		boolean corporateAccountsWereSignedIn = false;
		for (CorporateAccount corporateAccount : corporateAccountList) {
			if (corporateAccount.isSignedIn) {
				corporateAccountsWereSignedIn = true;
				corporateAccount.isSignedIn = false;
			}
		}
		return corporateAccountsWereSignedIn;
	}

	public boolean isAutoConnectEnabled() {
		return autoConnectEnabled;
	}

	public void setAutoConnectEnabled(boolean autoConnectEnabled) {
		this.autoConnectEnabled = autoConnectEnabled;
	}

	public boolean isSessionProtectionEnabled() {
		return sessionProtectionEnabled;
	}

	public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
		this.sessionProtectionEnabled = sessionProtectionEnabled;
	}

	/**
	 * One stored credential set. A new account starts with an empty login, password and token, a
	 * null profile and not signed in.
	 */
	public static class CorporateAccount implements JSONParcelable, NullObject {

		private String corporateLogin = "";
		private String corporatePassword = "";
		private String corporateProfile;
		private String corporateToken = "";
		private boolean isSignedIn;

		@Override
		public void fillObjectFromJSON(JSONObject jsonObject) {
			corporateLogin = jsonObject.optString("corporateLogin");
			corporatePassword = jsonObject.optString("corporatePassword");
			corporateProfile = jsonObject.optString("corporateProfile");
			corporateToken = jsonObject.optString("corporateToken");
			isSignedIn = jsonObject.optBoolean("isSignedIn");
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("corporateLogin", corporateLogin);
				jsonObject.put("corporatePassword", corporatePassword);
				jsonObject.put("corporateProfile", corporateProfile);
				jsonObject.put("corporateToken", corporateToken);
				jsonObject.put("isSignedIn", isSignedIn);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return jsonObject;
		}

		/**
		 * Equality compares only login and password; profile, token and sign-in state are ignored.
		 * This is what list lookups in signInCorporateAccount rely on.
		 */
		@Override
		public boolean equals(Object obj) {
			if (getClass() != obj.getClass()) {
				return false;
			}
			CorporateAccount personalDetails = (CorporateAccount) obj;
			return TextUtils.equals(personalDetails.corporateLogin, corporateLogin) && TextUtils.equals(personalDetails.corporatePassword, corporatePassword);
		}

		/**
		 * Returns "" for any value that Utils.isEmptyString treats as empty, so callers get a
		 * plain string.
		 */
		public String getCorporateLogin() {
			return Utils.isEmptyString(corporateLogin) ? "" : corporateLogin;
		}

		public String getCorporatePassword() {
			return Utils.isEmptyString(corporatePassword) ? "" : corporatePassword;
		}

		/**
		 * An empty argument keeps the current value, yet the account is marked signed in either
		 * way.
		 */
		public void setCorporateCredentials(String login, String password) {
			if (!Utils.isEmptyString(login)) {
				corporateLogin = login;
			}
			if (!Utils.isEmptyString(password)) {
				corporatePassword = password;
			}
			isSignedIn = true;
		}

		/**
		 * As with credentials, an empty profile keeps the old one, but the account is still marked
		 * signed in.
		 */
		public void setCorporateProfile(String profile) {
			if (!Utils.isEmptyString(profile)) {
				this.corporateProfile = profile;
			}
			isSignedIn = true;
		}

		public String getCorporateToken() {
			return corporateToken;
		}

		public void setCorporateToken(String corporateToken) {
			this.corporateToken = corporateToken;
		}

		public boolean isAccountSignedIn() {
			return isSignedIn;
		}

		/**
		 * Counts as nil only when both login and profile are empty, so an account with just a
		 * profile is not nil.
		 */
		@Override
		public boolean isNil() {
			return Utils.isEmptyString(corporateLogin) && Utils.isEmptyString(corporateProfile);
		}
	}
}
