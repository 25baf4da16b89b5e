// Stand-in for Apache Cordova's PluginManager: creates the plugins listed in res/xml/plugins.xml by class name
// and hands each call from the page to the named plugin's execute().
package org.apache.cordova.api;

import android.content.res.XmlResourceParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads name-to-class pairs from res/xml/plugins.xml once, makes each plugin on its first call and
 * reuses it, and queues execute()'s result for the page as a callback unless it is NO_RESULT.
 */
public class PluginManager {
	private final CordovaInterface ctx;
	private final Map<String, String> classNames = new HashMap<String, String>();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	public PluginManager(CordovaInterface ctx) {
		this.ctx = ctx;
		int id = ctx.getContext().getResources().getIdentifier("plugins", "xml", ctx.getContext().getPackageName());
		if (id == 0) {
			return;
		}
		XmlResourceParser xml = ctx.getContext().getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					classNames.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/plugins.xml", e);
		} finally {
			xml.close();
		}
	}

	public synchronized Plugin getPlugin(String service) {
		Plugin plugin = plugins.get(service);
		if (plugin == null && classNames.containsKey(service)) {
			try {
				plugin = (Plugin) Class.forName(classNames.get(service)).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				return null;
			}
			plugin.setContext(ctx);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	public void exec(String service, String action, String callbackId, String arguments) {
		PluginResult result;
		Plugin plugin = getPlugin(service);
		if (plugin == null) {
			result = new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
		} else {
			try {
				result = plugin.execute(action, new JSONArray(arguments), callbackId);
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		}
		if (result.getStatus() != PluginResult.Status.NO_RESULT) {
			ctx.sendJavascript(result.toCallbackString(callbackId));
		}
	}
}
