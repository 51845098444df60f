/*
 * Process-wide holder of branding state: a main colour, an in-call colour that follows it, a
 * product name, and an optional HLTheme whose images replace default drawables. The colour and the
 * name are persisted through SharedPrefsUtil, and reads fall back to the stored values when the
 * in-memory fields are empty. Changing the main colour can post MainColorChangedEvent on the
 * default EventBus. Style lookup snaps a colour to a coarse palette and looks up a style named
 * T_rrggbb. Drawable lookup maps a default id to an image name through a fixed map, then asks the
 * theme for that image.
 */
package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;

import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ThemeManager
{

	/**
	 * Created lazily by getInstance(), which is synchronized so that concurrent first calls build
	 * only one instance.
	 */
	private static ThemeManager sInstance;
	/**
	 * Keys are default drawable resource ids and values are the image names asked of the theme.
	 * The map is filled once, in the constructor.
	 */
	private Map<Integer, String> mResourceMap = new HashMap<>();
	private Integer mainColor = null;
	private Integer inCallColor = null;
	private String appName = null;
	private HLTheme mHLTheme;

	private ThemeManager()
	{
		setResourceMap();
	}

	public static synchronized ThemeManager getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new ThemeManager();
		}

		return sInstance;
	}

	public Integer getMainColor()
	{
		return mainColor ;
	}

	public void setMainColor(Context context, Integer mainColor, boolean postEventIf )
	{
		Integer oldColor  = this.mainColor ;
		this.mainColor = mainColor;

		if( mainColor != null )
		{
			// When a new colour is set, a non-zero stored colour replaces the field as the
			// baseline for change detection, so a colour held only in prefs still counts. For
			// example, with the field null, the stored value 0xFF0000 and the new value 0xFF0000,
			// no event is posted.
			int persisted = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color", 0);
			if( persisted != 0 )
			{
				oldColor = persisted;
			}
			SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_enterprise_color", mainColor.intValue());
		}
		else
		{
			// Clearing the colour wipes the stored value, and the change check then compares only
			// against the old field.
			SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_enterprise_color");
		}

		// The in-call colour always follows the main colour, null included.
		setInCallColor(mainColor);

		if( postEventIf && !Objects.equals(oldColor, this.mainColor) )
		{
			EventBus.getDefault().post(new MainColorChangedEvent());
		}
	}

	public Integer getInCallColor()
	{
		return inCallColor;
	}

	public void setInCallColor(Integer inCallColor)
	{
		this.inCallColor = inCallColor;
	}

	public boolean isMainColorChanged()
	{
		// True only while an in-memory main colour is set; a colour held only in prefs does not
		// count.
		return mainColor != null;
	}

	public String getAppName(Context context)
	{
		// Lookup order: the name set in this process, then the stored product name, then the
		// application label.
		if(appName != null)
			return appName;

		String rsp = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_product_name", null);
		if( rsp != null )
		{
			return rsp;
		}

		return context.getResources().getString(context.getApplicationInfo().labelRes);
	}

	public void setAppName(Context context, String productName)
	{
		if( productName != null )
		{
			SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_product_name", productName);
		}
		else
		{
			SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_product_name");
		}

		// Setting null also wipes the stored name, so later reads go straight to the application
		// label.
		this.appName = productName;
	}

	public int getDrawableResourceId(int _defaultDrawableResId)
	{
		// Without a theme the default id is returned unchanged. With a theme, only an Integer
		// result from getImage replaces the id; any other type is ignored.
		if(mHLTheme != null)
		{
			String overrideImageName = mResourceMap.get(_defaultDrawableResId);
			Object imageObj = mHLTheme.getImage(overrideImageName);
			if(imageObj != null &&
				imageObj instanceof Integer)
			{
				Timber.d("andrsdk-259 DOING IT");
				_defaultDrawableResId = (Integer) imageObj;
			}
		}
		return _defaultDrawableResId;
	}

	public void setHLTheme(HLTheme mHLTheme)
	{
		this.mHLTheme = mHLTheme;
	}

	private void setResourceMap()
	{
		// Called only from the constructor. clear() means a repeat call rebuilds the same entries
		// rather than adding to them.
		mResourceMap.clear();

		mResourceMap.put(R.drawable.hltheme_ic_camera_back_off, "image_camera_menu_back_camera_off");
		mResourceMap.put(R.drawable.hltheme_ic_camera_back_on, "image_camera_menu_back_camera_on");
		mResourceMap.put(R.drawable.hltheme_ic_camera_frontback_toggle, "image_camera_menu_switch_camera");
		mResourceMap.put(R.drawable.hltheme_ic_freeze_off, "image_camera_menu_freeze_off");
		mResourceMap.put(R.drawable.hltheme_ic_freeze_on, "image_camera_menu_freeze_on");
		mResourceMap.put(R.drawable.hltheme_ic_camera_front_off, "IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF");
		mResourceMap.put(R.drawable.hltheme_ic_camera_front_on, "image_camera_menu_front_camera_on");
		mResourceMap.put(R.drawable.hltheme_ic_ghop_on, "image_camera_menu_photo_on");
		mResourceMap.put(R.drawable.hltheme_ic_ghop_off, "image_camera_menu_photo_off");
		mResourceMap.put(R.drawable.hltheme_ic_doc_share_off, "image_main_menu_document_off");
		mResourceMap.put(R.drawable.hltheme_ic_doc_share_on, "image_main_menu_document_on");
		mResourceMap.put(R.drawable.hltheme_ic_live_video_off, "image_camera_menu_live_video_off");
		mResourceMap.put(R.drawable.hltheme_ic_live_video_on, "image_camera_menu_live_video_on");
		mResourceMap.put(R.drawable.hltheme_ic_torch_off, "image_main_menu_torch_off");
		mResourceMap.put(R.drawable.hltheme_ic_torch_on, "image_main_menu_torch_on");
		mResourceMap.put(R.drawable.hltheme_ic_invite, "image_main_menu_invite");
		mResourceMap.put(R.drawable.hltheme_ic_menu_white_48dp, "image_main_menu");

		mResourceMap.put(R.drawable.hltheme_ic_f2f_on, "image_mode_menu_face_to_face_on");
		mResourceMap.put(R.drawable.hltheme_ic_f2f_off, "image_mode_menu_face_to_face_off");
		mResourceMap.put(R.drawable.hltheme_ic_receive_help_on, "image_mode_menu_receiver_on");
		mResourceMap.put(R.drawable.hltheme_ic_receive_help_off, "image_mode_menu_receiver_off");
		mResourceMap.put(R.drawable.hltheme_ic_give_help_on, "image_mode_menu_giver_on");
		mResourceMap.put(R.drawable.hltheme_ic_give_help_off, "image_mode_menu_giver_off");
		mResourceMap.put(R.drawable.hltheme_ic_observer_on, "image_mode_menu_observer_on");
		mResourceMap.put(R.drawable.hltheme_ic_observer_off, "image_mode_menu_observer_off");

		mResourceMap.put(R.drawable.hltheme_ic_color_donut, "image_telestration_menu_color_unselected");
		mResourceMap.put(R.drawable.hltheme_ic_color_donut_filled, "image_telestration_menu_color_selected");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_arrow_on, "image_telestration_menu_arrow_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_arrow_off, "image_telestration_menu_arrow_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_arrow_blank, "image_telestration_menu_arrow_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_pen_on, "image_telestration_menu_pen_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_pen_off, "image_telestration_menu_pen_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_pen_blank, "image_telestration_menu_pen_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_2d_pin_off, "image_telestration_menu_2d_pin_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_2d_pin_on, "image_telestration_menu_2d_pin_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_2d_pin_blank, "image_telestration_menu_2d_pin_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_arrow_on, "image_telestration_menu_3d_arrow_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_arrow_off, "image_telestration_menu_3d_arrow_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_arrow_blank, "image_telestration_menu_3d_arrow_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pen_on, "image_telestration_menu_3d_pen_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pen_off, "image_telestration_menu_3d_pen_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pen_blank, "image_telestration_menu_3d_pen_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pin_off, "image_telestration_menu_3d_pin_off");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pin_on, "image_telestration_menu_3d_pin_on");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_3d_pin_blank, "image_telestration_menu_3d_pin_blank");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_undo, "image_telestration_undo");
		mResourceMap.put(R.drawable.hltheme_ic_telestration_erase, "image_telestration_clear_all");

		mResourceMap.put(R.drawable.hltheme_ic_phone_end, "image_end_call");
		mResourceMap.put(R.drawable.hltheme_ic_mic_on, "image_mic_on");
		mResourceMap.put(R.drawable.hltheme_ic_mic_off, "image_mic_off");

		mResourceMap.put(R.drawable.hltheme_ic_capture_unpressed, "image_screen_capture_unpressed");
		mResourceMap.put(R.drawable.hltheme_ic_capture_transition, "image_screen_capture_transition");
		mResourceMap.put(R.drawable.hltheme_ic_capture_pressed, "image_screen_capture_pressed");

		mResourceMap.put(R.drawable.hltheme_ic_user_avatar, "image_default_profile_icon");

		mResourceMap.put(R.drawable.hltheme_ic_debug_stats_off, "image_debug_stats_off");
		mResourceMap.put(R.drawable.hltheme_ic_debug_stats_on, "image_debug_stats_on");
	}

	public int getMainStyleResourceId(final Context context)
	{
		// The main and in-call styles differ only in which in-memory colour they pass.
		return getStyleResourceId(context, getMainColor());
	}

	public int getInCallStyleResourceId(final Context context)
	{
		return getStyleResourceId(context, getInCallColor());
	}

	private int getStyleResourceId(final Context context, final Integer customColor)
	{
		// The in-memory colour wins. When it is null the stored branding colour is used, and a
		// stored 0 means no style, so the method returns 0. getIdentifier also returns 0 when the
		// package has no style of that name.
		int enterpriseBrandingColor = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color",  0);

		int styleResId = 0;

		if (customColor != null)
		{
			String colorString = getBestFitColorString(customColor);
			styleResId = context.getResources().getIdentifier("T_" + colorString.toLowerCase(), "style", context.getPackageName());
		}
		else if (enterpriseBrandingColor != 0)
		{
			String colorString = getBestFitColorString(enterpriseBrandingColor);
			styleResId = context.getResources().getIdentifier("T_" + colorString.toLowerCase(), "style", context.getPackageName());
		}

		return styleResId;
	}

	// Rounds each RGB channel to the nearest multiple of 15 and returns it as a hex string
	private String getBestFitColorString(final Integer customColor)
	{
		// Only the low 24 bits are kept, so alpha is dropped before the value is split into
		// two-digit hex channels.
		String s = String.format("%06X", 0xFFFFFF & customColor);

		int red = Integer.valueOf(s.substring(0, 2), 16);
		int green = Integer.valueOf(s.substring(2, 4), 16);
		int blue = Integer.valueOf(s.substring(4, 6), 16);

		// A remainder above 7 rounds up. For 0x3A7F08: red 58 has remainder 13 and becomes 60
		// (3C), green 127 has remainder 7 and becomes 120 (78), and blue 8 becomes 15 (0F). The
		// result is "3C780F", which gives the style T_3c780f.
		int newRed = 15 * ((red % 15) > 7 ? ((red / 15) + 1) : (red / 15));
		int newGreen = 15 * ((green % 15) > 7 ? ((green / 15) + 1) : (green / 15));
		int newBlue = 15 * ((blue % 15) > 7 ? ((blue / 15) + 1) : (blue / 15));

		return String.format("%02X", (0xFF & newRed)) +
				String.format("%02X", (0xFF & newGreen)) +
				String.format("%02X", (0xFF & newBlue));
	}
}
