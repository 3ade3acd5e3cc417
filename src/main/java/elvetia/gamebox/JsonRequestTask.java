/*
 * Runs NodeListParser.buildResult on a JSON string in the background and reports the outcome on
 * the UI thread through a Callback. Failures travel from doInBackground to onPostExecute as fixed
 * marker strings, which become onFailure calls; any other string goes to onSuccess.
 */
package elvetia.gamebox;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<String, Integer, String> {

	public interface Callback {
		void onSuccess(String result);

		void onFailure(String msg);
	}

	Callback listener;
	public JsonRequestTask(Callback listener) {
		this.listener = listener;
	}
	@Override
	protected String doInBackground(final String... params) {
		String result;
		try {
			// Only params[0] is read, so execute needs at least one string.
			result = NodeListParser.getInstance().buildResult(new JSONObject(params[0]))
					.toString();
		} catch (JSONException e) {
			result = "JSONException";
		} catch (NodeListParser.ResolveException e) {
			result = "NoControlCodeException";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			if (result.equals("JSONException")) {
				listener.onFailure("Json格式异常");
			} else if (result.equals("NoControlCodeException")) {
				listener.onFailure("域名解析异常");
			} else {
				listener.onSuccess(result);
			}
		}
	}
}
