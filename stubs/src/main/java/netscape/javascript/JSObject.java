/*
 * Stand-in for the browser plug-in's bridge to the page (netscape.javascript.JSObject), which no
 * browser provides any more: see README.md. The window it gives prints each call as JSON.
 */
package netscape.javascript;

import java.applet.Applet;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/** Prints the call of the page function with its arguments as JSON. */
	public Object call(String methodName, Object[] args) {
		System.out.println(new JSONObject().put("call", methodName)
				.put("args", (args == null) ? new JSONArray() : new JSONArray(args)));
		return null;
	}
}
