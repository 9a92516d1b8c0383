/*
 * Locates, installs and loads the payment plugin jar, and offers resource and view lookups by
 * name. getDexClassLoader first copies bundled asset plugins into the app's private plugins
 * directory. It then keeps only the lexicographically last totalpay*.jar, deletes the rest and
 * wraps the survivor in a DexClassLoader. The identifier helpers resolve a resource name to an id
 * and throw when the id is 0.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Util {
	static String TAG = "UtilExt";

	/**
	 * A file already in the plugins directory is never overwritten by the bundled copy. An
	 * IOException stops the loop for the remaining assets and is only printed.
	 */
	public static void copyExistBillingPlugins(Context context) {
		try {
			String[] plugis = context.getAssets().list("plugins");
			for (String plugin : plugis) {
				File dest = new File(getBillingPluginsDir(context) + File.separator + plugin);
				if(!dest.exists()){
					FileOutputStream fout = new FileOutputStream(dest);
					InputStream in = context.getAssets().open("plugins/" + plugin);
					byte[] buff = new byte[1024];
					int len = 0;
					// Copies in 1024-byte chunks until read reports no more bytes.
					while ((len = in.read(buff)) > 0) {
						fout.write(buff,0,len);
					}
					in.close();
					fout.close();
				}			
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An unknown name makes getViewIdentifier throw NullPointerException before findViewById runs.
	 */
	public static final View findViewByName(Context ctx, View v, String name) {
		return v.findViewById(getViewIdentifier(ctx, name));
	}

	public static String getBillingPluginsDir(Context context) {
		File dir = context.getDir("plugins", Context.MODE_PRIVATE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Depends on the loader set in TotalPayManager. If it is null, the resulting
	 * NullPointerException is caught by the general catch and the fallback string is returned.
	 */
	public static String getCarrierName() {
		Class<?> utilLegacy;
		try {
			utilLegacy = TotalPayManager.getClassLoader().loadClass("me.gall.totalpay.android.UtilLegacy");
			Method method = utilLegacy.getDeclaredMethod("getCarrierName");
			return (String)method.invoke(utilLegacy);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "未知";

	}

	/**
	 * Returns null when no matching jar exists, or when the chosen jar cannot be found on disk.
	 */
	public static DexClassLoader getDexClassLoader(Context context) {
		copyExistBillingPlugins(context);
		String[] plugs = new File(getBillingPluginsDir(context)).list();
		List<String> plugin = new ArrayList<String>();
		for (String plug : plugs) {
			// Only names that start with "totalpay" and end with ".jar" count; other files are
			// ignored and not deleted.
			if (plug.endsWith(".jar") && plug.startsWith("totalpay")) {
				plugin.add(plug);
				Log.d(TAG, "Find a plugin:" + plug);
			}
		}
		// Sorts by String order, so with totalpay_1.jar and totalpay_2.jar the last entry,
		// totalpay_2.jar, is picked.
		Collections.sort(plugin);
		// no plugin found: fall through to the "not exists" branch
		String dexPath = plugin.isEmpty() ? "" : plugin.get(plugin.size() - 1);
		Log.d(TAG, "Use newest plugin:" + dexPath);

		if (!dexPath.equals("")) {
			// Deletes every candidate except the last one, leaving a single plugin jar in the
			// directory.
			for (int i = 0; i < plugin.size() - 1; i++) {
				Log.d(TAG, "Delete old plugin:" + plugin.get(i));
				new File(getBillingPluginsDir(context) + File.separator + plugin.get(i)).delete();
			}
		}else{
			Log.e("tw", "totalpay plugin not exists");
			return null;
		}
		// Despite its name, this is the chosen jar itself.
		File optimizedDexOutputPath = new File(getBillingPluginsDir(context) + File.separator + dexPath);
		if(!optimizedDexOutputPath.exists()){
			Log.e("tw", "optimizedDexOutputPath not exists");
			return null;
		}
		// The plugins directory also receives the optimized dex output, and the app's loader is
		// the parent, so shared types such as TotalPayListener resolve to one class.
		return new DexClassLoader(optimizedDexOutputPath.getAbsolutePath(), getBillingPluginsDir(context), null,
				context.getClassLoader());
	}

	public static final int getDrawableIdentifier(Context context, String resource) throws FileNotFoundException {
		return getIdentifier(context, resource, "drawable");
	}

	/**
	 * Resources.getIdentifier returns 0 for an unknown name, which becomes a checked
	 * FileNotFoundException naming the type folder.
	 */
	public static final int getIdentifier(Context context, String resource, String type) throws FileNotFoundException {
		Resources r = context.getResources();
		int id = r.getIdentifier(resource, type, context.getPackageName());
		if (id == 0) {
			throw new FileNotFoundException(resource + " is not found in res/" + type + "/.");
		}
		return id;
	}

	public static final int getLayoutIdentifier(Context context, String resource) throws FileNotFoundException {
		return getIdentifier(context, resource, "layout");
	}

	public static final int getStringIdentifier(Context c, String resource) throws FileNotFoundException {
		return getIdentifier(c, resource, "string");
	}

	/**
	 * Turns the checked exception into an unchecked NullPointerException, so callers need no
	 * throws clause.
	 */
	public static final int getStyleIdentifer(Context ctx, String resource) {
		int id;
		try {
			id = getIdentifier(ctx, resource, "style");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(resource + " is not found.");
		}
		return id;
	}

	public static final int getViewIdentifier(Context ctx, String resource) {
		int id;
		try {
			id = getIdentifier(ctx, resource, "id");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(resource + " is not found.");
		}
		return id;
	}

	/**
	 * Inflates with a null root, so the view is not attached to any parent.
	 */
	public static final View inflateView(Context c, String name) throws FileNotFoundException {
		int layoutId = getLayoutIdentifier(c, name);
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(layoutId, null);
	}
}
