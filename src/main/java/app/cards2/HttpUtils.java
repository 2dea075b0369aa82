/*
 * Fetches a URL's body as UTF-8 text through a blocking URLConnection and returns an empty string
 * on a malformed URL or I/O failure instead of throwing. fetchText opens the connection with
 * 30-second connect and read timeouts. It then hands the stream to readStream, which collects it
 * line by line and closes it.
 */
package app.cards2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class HttpUtils {
	private static String readStream(InputStream is) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		try {
			String contentLine;
			while ((contentLine = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n", so a one-line body "ok"
				// comes back as "ok\n".
				sb.append(contentLine + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			sb.setLength(0);
		} finally {
			try {
				// The stream is closed even when reading fails; a failed read returns "", as any
				// other I/O failure does.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return sb.toString();
	}

	public static String fetchText(String server) {
		String result = "";

		try {
			URL url = new URL(server);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream stream = connection.getInputStream();
			result = readStream(stream);
		} catch (MalformedURLException ignored) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
