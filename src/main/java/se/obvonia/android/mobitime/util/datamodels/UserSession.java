package se.obvonia.android.mobitime.util.datamodels;

import java.io.Serializable;

/**
 * A user account session: the id the server issued.
 */
public class UserSession implements Serializable {
	public String session;

	public UserSession(String session) {
		this.session = session;
	}
}
