package yo.core.options;

import java.util.UUID;

/**
 * Identity of this copy of the app, made once when first asked for.
 */
public final class ClientInfo {
	private static String clientId;

	private ClientInfo() {
	}

	/**
	 * Synchronized so two first callers get one id; the id lives only in memory, so each process
	 * start makes a new one.
	 */
	public static synchronized String getClientId() {
		if (clientId == null) {
			clientId = UUID.randomUUID().toString();
		}
		return clientId;
	}
}
