/*
 * Stores Java-serializable objects in SharedPreferences as Base64 text and reads them back. Saving
 * serializes with ObjectOutputStream and then Base64-encodes the bytes, and loading reverses both
 * steps. Failures either way are printed and swallowed: a failed save leaves the preference
 * unchanged, and a failed load returns null.
 */
package qc.utillibrary;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

public class ObjectUtil {
	public static void saveObjectToSharedPreference(SharedPreferences sp, String key, Object data) {
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream outputStream;
		try {
			outputStream = new ObjectOutputStream(arrayOutputStream);
			// data must be Serializable; otherwise writeObject throws and nothing is stored.
			outputStream.writeObject(data);
			String objectToSave = new String(Base64.encodeBase64(arrayOutputStream.toByteArray()));

			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, objectToSave);
			// apply writes to disk asynchronously; older versions fall back to the blocking
			// commit.
			if (SystemInfoUtil.isAboveGINGERBREAD()) {
				editor.apply();
			} else {
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Object loadObjectFromSharedPreference(SharedPreferences sp, String key) {
		String savedString = sp.getString(key, null);

		Object object = null;

		// A missing key returns null, the same as a failed decode.
		if (savedString != null) {
			byte[] saveData = Base64.decodeBase64(savedString.getBytes());

			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(saveData);
			ObjectInputStream inputStream;
			try {
				inputStream = new ObjectInputStream(arrayInputStream);
				object = inputStream.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return object;
	}
}
