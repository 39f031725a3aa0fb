/*
 * Lets page script call into Java by naming a target and a method and passing JSON arguments.
 * js2java resolves the target through object, turns the JSON array into an Object[] with args,
 * then calls invokeNative to reflectively run a method that takes that array. Targets are either
 * the controller or Command instances created by class name and cached until onPark. Lookup and
 * invocation failures are logged and yield null.
 */
package com.welvavia.feedly.bridge;

import android.webkit.WebView;

import com.welvavia.feedly.Controller;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.command.Command;
import com.welvavia.feedly.command.Null;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoWayBridge extends Bridge {
	static Object[] EMPTY = new Object[0];

	private Controller fController;

	/**
	 * One Command per name is kept here so later calls reuse the same instance; object and onPark
	 * both lock this bridge while touching it.
	 */
	private final Map<String, Command> fDispatch = new HashMap<String, Command>(8, 0.95f);

	private FeedlyPreferences fPrefs;

	public TwoWayBridge(Controller ctrl, WebView wv) {
		super(wv, ctrl.getGivenName());
		fController = ctrl;
		fPrefs = FeedlyPreferences.INSTANCE;
	}

	@Override
	JSONObject getMainJSON() {
		return fController.getMainJson();
	}

	@Override
	void userSettings(JSONObject obj) {
		fPrefs.push(obj, 1);
		if (fController != null) {
			fController.contributeUserSettings(obj);
		}
	}

	/**
	 * After clearing, the next call for any name builds and wires a fresh Command.
	 */
	public synchronized void onPark() {
		// Clear the dispatch cache;
		fDispatch.clear();
	}

	@Override
	Object js2java(String obj, String method, String json) {
		return invokeNative(object(obj), method, args(json));
	}

	/**
	 * Returns EMPTY when json is not a valid array; for example "[1,\"a\"]" gives {1, "a"}.
	 */
	Object[] args(String json) {
		Object[] values = EMPTY;
		JSONArray arr;
		try {
			arr = new JSONArray(json);
			values = new Object[arr.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = arr.get(i);
			}

		} catch (JSONException t) {
			fLog.e("cannot convert arguments from json array ", json, t);
		}

		return values;
	}

	synchronized Object object(String name) {
		Object target;
		if ("self".equals(name)) {
			target = fController;
		} else {
			Command command = fDispatch.get(name);
			if (command == null) {
				try {
					// The name is appended to the command package, so it must be a simple class
					// name with a public no-argument constructor.
					command = (Command) Class.forName(
							"com.welvavia.feedly.command." + name).newInstance();
				} catch (Throwable t) {
					fLog.w("cannot create: ", name, " because ", t);
					// The Null is cached under the same name below, so creation is not retried
					// until onPark.
					command = new Null(name);
				}
				if (fController != null) {
					command.setMain(fController.getMain());
				}
				command.setSelf(fController);
				fDispatch.put(name, command);
			}
			target = command;
		}
		return target;
	}

	private Object invokeNative(Object target, String methodName,
			Object[] args) {
		Method m;
		Object toRet = null;
		try {
			// Only a public method with exactly one Object[] parameter matches, since
			// args.getClass() is Object[].class.
			m = target.getClass().getMethod(methodName, args.getClass());
		} catch (Throwable t) {
			fLog.e("cannot find method: ", methodName, " in object ", target,
					t);
			return toRet;
		}

		try {
			// Wrapping args makes the whole array that single parameter instead of spreading its
			// elements.
			toRet = m.invoke(target, new Object[] { args });
		} catch (InvocationTargetException ite) {
			fLog.e("invocation problem when running \"", m.getName(),
					"\" ...", ite.getTargetException());
		} catch (IllegalArgumentException iae) {
			fLog.e("argument problem when running \"", m.getName(), "\" ...",
					iae);
		} catch (Throwable t) {
			fLog.e("unexpected problem when running \"", m.getName(), "\" ...",
					t);
		}
		// Null when lookup or invocation failed, or when the method itself returned null.
		return toRet;
	}

}
