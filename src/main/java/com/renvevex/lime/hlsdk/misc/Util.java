/*
 * Static helpers shared across the SDK: loose ID comparison, a minimal email check, connectivity
 * queries, app-link URI building, MD5 hex hashing, theme colour lookup, drawable tinting and the
 * device's Android ID. The methods keep no state and read only their arguments and the given
 * Context. tintDrawable resolves its tint through the private getColor, which falls back to
 * getAccentColor for accent ids.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.renvevex.lime.hlsdk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("unused")
public final class Util
{

	/**
	 * When either side is a String, the other side is compared by its toString(), so "42" and
	 * Integer 42 count as equal, and a null on the other side gives false. Otherwise two nulls are
	 * equal, and anything else goes through equals().
	 */
	public static boolean userIdsAreEqual(Object o1, Object o2)
	{
		if(o1 instanceof String)
		{
			return (o2 != null) && (o1.equals(o2.toString()));
		}
		else if(o2 instanceof String)
		{
			return (o1 != null) && (o2.equals(o1.toString()));
		}

		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

	public static boolean isValidEmailAddress(String _emailAddress)
	{
		// matches() tests the whole string: one or more characters, an @, then one or more
		// characters. So "a@b" passes and "@b" fails.
		return _emailAddress.matches("^.+@.+$");
	}

	public static boolean isNetworkAvailable(Context _context)
	{
		NetworkInfo networkInfo = ((ConnectivityManager) _context.getSystemService(
			Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * On API 23 and later it returns "WIFI", "CELLULAR" or "UNKNOWN" from the network
	 * capabilities. On older releases it returns the Wi-Fi type name or "MOBILE". It returns
	 * "ERROR" when there is no manager or no active network, or on older releases when there is no
	 * connection.
	 */
	public static String getNetworkType(Context _context)
	{
		String networkTypeStr = "ERROR";
		String connectionTypeStr = "NETWORK";
		ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(
			Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				final Network activeNetwork = connectivityManager.getActiveNetwork();
				if(activeNetwork != null)
				{
					final NetworkCapabilities connection = connectivityManager.getNetworkCapabilities(activeNetwork);
					if(connection != null)
					{
						connectionTypeStr = "UNKNOWN";
						if(connection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
						{
							connectionTypeStr = "WIFI";
						}
						else if(connection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
						{
							connectionTypeStr = "CELLULAR";
						}
						networkTypeStr = connectionTypeStr;
					}
				}
			}
			else
			{
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if(activeNetwork != null && activeNetwork.isConnected())
				{
					if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					{
						networkTypeStr = activeNetwork.getTypeName();
					}
					else
					{
						networkTypeStr = "MOBILE";
					}
				}
			}
		}
		return networkTypeStr;
	}

	public static Uri getHelpSpaceUrlFromPartial(Context _context, String _partialUrl)
	{
		if(TextUtils.isEmpty(_partialUrl))
		{
			return Uri.EMPTY;
		}
		_partialUrl = _partialUrl.substring(1);

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(_context.getResources().getString(R.string.APP_LINK_SCHEME))
			.authority(_context.getResources().getString(R.string.APP_LINK_HOST))
			.appendPath(_partialUrl);
		return builder.build();
	}

	public static String md5Convert(String input)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes());
			byte[] digestBytes = messageDigest.digest();
			StringBuilder hexBuilder = new StringBuilder();
			int length = digestBytes.length;
			for(int index = 0; ; index++)
			{
				if(index >= length)
				{
					return hexBuilder.toString();
				}
				int value = digestBytes[index];
				// Masking with 0xFF turns the signed byte -1 into 255, so it prints as "ff". The
				// 16 MD5 bytes give a 32-character lowercase hex string.
				hexBuilder.append(String.format("%02x", value & 0xFF));
			}
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return "";
	}

	public static int getAccentColor(Context context)
	{
		final TypedValue typedValue = new TypedValue();
		final TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorAccent});
		// Returns 0 when the accent attribute does not resolve. recycle() must follow the read,
		// and the array is not used after it.
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static Drawable tintDrawable(Context context, @DrawableRes int id, @ColorRes int tintColor)
	{
		Drawable drawable = ContextCompat.getDrawable(context, id);
		DrawableCompat.setTint(drawable, Util.getColor(context, tintColor));
		return DrawableCompat.unwrap(drawable);
	}

	private static int getColor(Context context, @ColorInt int id)
	{
		// Accent ids are read from the theme rather than as resources. Any other id that
		// ContextCompat cannot resolve is returned unchanged, so it becomes the tint colour
		// directly.
		if(id == android.R.attr.colorAccent || id == R.color.accentColor)
			return getAccentColor(context);
		try
		{
			return ContextCompat.getColor(context, id);
		}
		catch( Exception _eignore )
		{
		}
		return id;
	}

	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	private Util()
	{
	}

}
