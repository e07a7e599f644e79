/*
 * Shared base for models, with helpers to read and write one private preferences file and to read
 * JSON values without exceptions. It also reads a field by name through reflection, serializes
 * exposed fields with Gson, and normalizes text for searches.
 */
package com.dalmeria.inevent.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for models. Its preferences file is named after this package, and per-item keys look like
 * ".<class name>.<id>", e.g. ".com.dalmeria.inevent.content.Badge.7".
 */
@SuppressLint("CommitPrefEdits")
public abstract class AbstractModel
{
	/**
	 * Filled by prepareInsert the first time it receives a non-null activity; later calls leave it
	 * unchanged.
	 */
	protected Activity activity = null;

	protected static SharedPreferences prepareGenericLoad(Activity activity) throws NullPointerException
	{
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Activity.MODE_PRIVATE);
	}

	protected static String prepareLoad(int id, Activity activity, Class<?> loadedModel) throws NullPointerException
	{
		// Returns null when nothing is stored under the key for that class and id.
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Activity.MODE_PRIVATE).getString("." + loadedModel.getName() + "." + id, null);
	}

	protected SharedPreferences.Editor prepareInsert(Activity activity) throws NullPointerException
	{
		if (this.activity == null)
		{
			if (activity == null)
			{
				throw new NullPointerException();
			} else
			{
				this.activity = activity;
			}
		}

		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Activity.MODE_PRIVATE).edit();
	}

	/**
	 * Returns "" for a missing key instead of throwing. A present value, including JSON null,
	 * comes back as its toString text.
	 */
	protected String getWithEH(JSONObject contents, String key)
	{
		String ret = "";
		try
		{
			ret = contents.get(key).toString();
		} catch (JSONException e)
		{
		}
		return ret;
	}

	protected Object getValueOfField(String whichField) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException
	{
		Object ret = null;
		Class<?> objClass = this.getClass();
		// getDeclaredField searches only the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException. Accessibility is switched back off after the
		// read.
		Field field = objClass.getDeclaredField(whichField);
		field.setAccessible(true);
		ret = field.get(this);
		field.setAccessible(false);
		return ret;
	}

	@Override
	public String toString()
	{
		// Only fields marked @Expose are written, so activity and any unannotated field never
		// appear in the output.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}
	
	protected String normalize(String text)
	{
		// Decomposes accented letters, drops the combining marks and lowercases the result, so
		// "Café" becomes "cafe".
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}
}
