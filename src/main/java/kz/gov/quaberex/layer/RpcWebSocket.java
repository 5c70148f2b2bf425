/*
 * Handles one WebSocket connection as a JSON call bridge to the server's service objects. On open
 * it sends the version. Each text message is either a heartbeat, which is echoed back, or a JSON
 * object with a method, an optional class, uuid and args array. The method is found by name and
 * argument count, JSON values are converted to parameters, and the method is invoked reflectively.
 * The wrapped result, or an errorCode object, is sent back.
 */
package kz.gov.quaberex.layer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

final class RpcWebSocket extends NanoWSD.WebSocket {

	private final NCAWebSocketServer server;

	public RpcWebSocket(NCAWebSocketServer server, NanoHTTPD.IHTTPSession handshake) {
		super(handshake);
		this.server = server;
	}

	@Override
	protected final void onOpen() {
		JSONStringer jsonStringer = new JSONStringer();
		try {
			send(jsonStringer.object().key("result").object().key("version")
					.value(NCAWebSocketServer.implementationVersion)
					.endObject().endObject().toString());
		} catch (IOException e) {
			System.err.println(e);
		}
		System.out.println("Opened");
	}

	@Override
	protected final void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
		System.out.println("C [" + (initiatedByRemote ? "Remote" : "Self") + "] "
				+ ((code != null) ? code : "UnknownCloseCode[" + code + "]")
				+ ((reason != null && !reason.isEmpty()) ? ": " + reason : ""));
	}

	@Override
	protected final void onMessage(NanoWSD.WebSocketFrame message) {
		try {
			// check client
			final String httpClientIp = getHandshakeRequest().getHeaders()
					.get("http-client-ip");
			if (!"127.0.0.1".equals(httpClientIp)) {
				System.err.println(httpClientIp + " has tried to connect!");
				close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation,
						"I am able to handle requests only from localhost!",
						false);
				return;
			}
			String msgText = message.getTextPayload();
			// Frames sent by the server must not be masked under the WebSocket protocol, and this
			// frame is echoed back as the heartbeat reply.
			message.setUnmasked();
			if ("--heartbeat--".equals(msgText)) {
				sendFrame(message);
				return;
			}
			JSONObject msg = new JSONObject(msgText);
			String uuid = msg.optString("uuid");
			String className = msg.optString("class");
			String methodName = msg.getString("method");
			JSONArray args = msg.optJSONArray("args");
			Object result = null;
			Object service = null;
			// A missing args array counts as zero arguments, so only methods without parameters
			// can match it.
			int argsCount = (args != null) ? args.length() : 0;
			Method method = null;
			// An empty class name searches every service. Within a class, the first declared
			// method with the same name and parameter count is taken, so overloads of equal arity
			// are not told apart.
			for (int i = 0; i < server.services.length; ++i) {
				if (className.isEmpty()
						|| className.equals(server.services[i].getClass().getName())) {
					for (Method m : server.services[i].getClass().getDeclaredMethods()) {
						if (m.getName().equals(methodName)
								&& m.getParameterTypes().length == argsCount) {
							method = m;
							break;
						}
					}
					if (method != null) {
						service = server.services[i];
						break;
					}
				}
			}
			try {
				if (method == null) {
					throw new NoSuchMethodException();
				}
				// paramVal stays null when args is absent, which invoke accepts for a method
				// without parameters.
				Object[] paramVal = null;
				if (args != null) {
					paramVal = new Object[argsCount];
				}
				for (int i = 0; i < argsCount; ++i) {
					Object arg = args.get(i);
					if (args.isNull(i)) {
						paramVal[i] = null;
					} else if (arg instanceof JSONArray) {
						JSONArray array = (JSONArray) arg;
						// A JSON array becomes an int[] or a String[] when the parameter type
						// accepts one, and an Object[] otherwise. For example, [1,2] passed to an
						// int[] parameter gives {1,2}. A parameter declared as Object also accepts
						// int[], so it takes the first branch, and getInt then throws on any
						// non-numeric element.
						if (method.getParameterTypes()[i]
								.isInstance(NCAWebSocketServer.emptyIntArray)) {
							int[] intArray = new int[array.length()];
							for (int j = 0; j < intArray.length; ++j) {
								intArray[j] = array.getInt(j);
							}
							paramVal[i] = intArray;
						} else if (method.getParameterTypes()[i]
								.isInstance(NCAWebSocketServer.emptyStringArray)) {
							String[] stringArray = new String[array.length()];
							for (int j = 0; j < stringArray.length; ++j) {
								stringArray[j] = array.getString(j);
							}
							paramVal[i] = stringArray;
						} else {
							Object[] objectArray = new Object[array.length()];
							for (int j = 0; j < objectArray.length; ++j) {
								objectArray[j] = array.get(j);
							}
							paramVal[i] = objectArray;
						}
					} else {
						paramVal[i] = arg;
					}
				}
				// wrap turns maps and beans into a JSONObject and collections or arrays into a
				// JSONArray; a null return becomes JSONObject.NULL.
				result = JSONObject.wrap(method.invoke(service, paramVal));
				String res;
				if (uuid.isEmpty()) {
					res = result.toString();
				} else {
					// With a uuid, the wrapped result must be a JSONObject. Any other type throws
					// ClassCastException, which is reported as an errorCode.
					res = ((JSONObject) result).put("uuid", uuid).toString();
				}
				send(res);
			} catch (Exception e) {
				// Any failure in lookup, conversion, invocation or reply becomes a reply without
				// the uuid, e.g. errorCode "java.lang.NoSuchMethodException. Method: foo".
				JSONStringer jsonStringer = new JSONStringer();
				jsonStringer.object().key("errorCode")
				.value(e + ". Method: " + methodName).endObject();
				send(jsonStringer.toString());
			}
		} catch (IOException e) {
			// An IOException from send or close is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final void onPong(NanoWSD.WebSocketFrame pong) {
		// Do nothing
	}

	@Override
	protected final void onException(IOException exception) {
		exception.printStackTrace();
	}

}
