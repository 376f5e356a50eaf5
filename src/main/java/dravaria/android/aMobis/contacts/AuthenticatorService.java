package dravaria.android.aMobis.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Declares the account type of ContactsHandler's account (R.string.ACCOUNT_TYPE) to Android, which
 * adds accounts only of a type that an authenticator of the app declares. The account is added by
 * ContactsHandler itself, so the authenticator offers nothing (each answer is null).
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new AbstractAccountAuthenticator(this) {
			@Override
			public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
				return null;
			}

			@Override
			public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
					String[] requiredFeatures, Bundle options) {
				return null;
			}

			@Override
			public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
				return null;
			}

			@Override
			public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
				return null;
			}

			@Override
			public String getAuthTokenLabel(String authTokenType) {
				return null;
			}

			@Override
			public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
				return null;
			}

			@Override
			public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
				return null;
			}
		}.getIBinder();
	}
}
