package unnamed;

import java.util.Vector;

import javax.bluetooth.ServiceRecord;

/**
 * Collects the connection URLs of every OBEX Object Push service in range.
 */
public final class ObexServiceSearch {

	/**
	 * The URLs (String) the latest search found
	 */
	public static Vector connectionUrls = new Vector();

	public static void search() {
		Vector urls = new Vector();
		Vector records = new DeviceFinder().search(null);
		for (int i = 0; i < records.size(); i++) {
			String url = ((ServiceRecord) records.elementAt(i)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			if (url != null)
				urls.addElement(url);
		}
		connectionUrls = urls;
	}
}
